package backend;

/** Stand-in backend functions for notifications (issue 12), computed from the tables. */
public class NotificationFunctions {

    public static void register(BackendServer s) {
    }
}
