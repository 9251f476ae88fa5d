package app.order.model;

/**
 * Mutable holder; token is public and can change after construction.
 */
public class SessionData {
    public String token;
    public SessionData(String token, String name, String email, boolean loggedIn) {
        this.token = token;
    }
}
