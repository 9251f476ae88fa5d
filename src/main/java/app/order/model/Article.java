/*
 * Holds one article's display text and image reference, plus a checked flag; the getters return
 * the stored strings unchanged.
 */
package app.order.model;

public class Article {
    public String title, date, tagline, content, image;
    /**
     * Defaults to false; only the boolean constructor can set it true.
     */
    public boolean checked = false;
    /**
     * Fields are stored as given; nothing is trimmed or parsed, so date stays the caller's text.
     */
    public Article(String id, String title, String date, String tagline, String content, String image) {
        this.title = title; this.date = date; this.tagline = tagline; this.content = content; this.image = image;
    }
    /**
     * Leaves every string field null; only checked is set here.
     */
    public Article(boolean checked) { this.checked = checked; }
    public String getContent() { return content; }
    public String getImage() { return image; }
    public String getDate() { return date; }
    public String getTagline() { return tagline; }
    public String getTitle() { return title; }
}
