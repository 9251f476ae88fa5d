package backend;

/** Stand-in backend functions for products, favourites and reviews (issue 8), computed from the tables. */
public class ShopFunctions {

    public static void register(BackendServer s) {
    }
}
