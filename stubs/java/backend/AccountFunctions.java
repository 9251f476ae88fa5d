package backend;

/** Stand-in backend functions for account jobs (issue 4): sign-in and sign-up rows, account and profile edits, computed from the tables. */
public class AccountFunctions {

    public static void register(BackendServer s) {
    }
}
