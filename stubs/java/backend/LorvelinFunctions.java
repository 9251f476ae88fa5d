package backend;

/** Stand-in backend functions for treatment transactions, consultations and their ratings (issue 11), computed from the tables. */
public class LorvelinFunctions {

    public static void register(BackendServer s) {
    }
}
