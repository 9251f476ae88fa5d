package backend;

/** Stand-in backend functions for home tab, news and branch map (issue 6), computed from the tables. */
public class HomeFunctions {

    public static void register(BackendServer s) {
    }
}
