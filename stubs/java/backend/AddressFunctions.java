package backend;

/** Stand-in backend functions for shipping addresses and regions (issue 5), computed from the tables. */
public class AddressFunctions {

    public static void register(BackendServer s) {
    }
}
