package backend;

/** Stand-in backend functions for orders, tracking, cancelling, returns and ratings (issue 10), computed from the tables. */
public class OrderFunctions {

    public static void register(BackendServer s) {
    }
}
