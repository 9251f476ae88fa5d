package backend;

/** Stand-in backend functions for cart, checkout and payment (issue 9), computed from the tables. */
public class CheckoutFunctions {

    public static void register(BackendServer s) {
    }
}
