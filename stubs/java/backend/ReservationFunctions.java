package backend;

/** Stand-in backend functions for treatment reservations (issue 7), computed from the tables. */
public class ReservationFunctions {

    public static void register(BackendServer s) {
    }
}
