/*
 * Carries one notification row for a list: the ten-argument constructor fills a data row, and the
 * boolean constructor builds the placeholder row shown while more items load.
 */
package app.order.model;

/**
 * One promo notification. The list shows tag as tagline, date_post as time and is_read as
 * readStatus (the text "false" means unread). The read date is not kept.
 */
public class NotificationItem {
    public String id, tipe, time, textButton, actionButton, body, readStatus, title, tagline;
    /**
     * True only for the loading row; every string field then stays null.
     */
    public boolean progress = false;

    public NotificationItem(String id, String tipe, String datePost, String textButton, String actionButton,
                            String body, String isRead, String dateRead, String title, String tag) {
        // Values are copied as given, with no null or format checks, so an empty datePost or
        // isRead reaches the list unchanged.
        this.id = id; this.tipe = tipe; this.time = datePost; this.textButton = textButton;
        this.actionButton = actionButton; this.body = body; this.readStatus = isRead;
        this.title = title; this.tagline = tag;
    }

    public NotificationItem(boolean progress) { this.progress = progress; }
}
