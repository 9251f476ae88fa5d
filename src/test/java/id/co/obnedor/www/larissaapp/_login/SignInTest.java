/*
 * Drives email/password sign-in, Google sign-in and forgot-password through the real screens,
 * checking what each path leaves in the session, the server's member table, Firestore and
 * FirebaseAuth. Each test opens Masuks the way a user would with masuks(), seeds accounts with
 * account() and fills the form with signIn(). Failure paths are forced by changing the Firebase
 * and server objects directly: a Firestore writeFailure, a replaced server function or a removed
 * member row. Flows that end logged in run inside restarts, and the session is read only after
 * that block returns.
 */
package id.co.obnedor.www.larissaapp._login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

/** Login tab, sign-in with email and password, with Google, and forgot password (Masuks, LupaPassword). */
public class SignInTest extends AccountJobsTest {

    /** Opens Masuks from the login tab as the user does. */
    Masuks masuks() throws Exception {
        MainActivity main = accountTab();
        tap(main.loginFragment.getView().findViewById(R.id.btn_masuk));
        // Masuks is built from the intent the tap actually launched, so it starts with exactly
        // what the login tab sent.
        Intent intent = started();
        return Robolectric.buildActivity(Masuks.class, intent).setup().get();
    }

    /** A Firebase account with a member row on the server, signed out. */
    FirebaseUser account(String email, boolean verified) throws Exception {
        // The user is read before the sign-out below, because after signOut getCurrentUser no
        // longer returns it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "rahasia1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // emailVerified decides whether sign-in goes ahead or stops to offer the verification
        // mail.
        user.emailVerified = verified;
        FirebaseAuth.getInstance().signOut();
        // The row links the Firebase uid to the name, email and avatar that a successful sign-in
        // copies into the session. Tests that need a Firebase account without a member remove this
        // last row again.
        server.table("member").add(new JSONObject().put("uid", user.getUid()).put("nama_akun", "Sari Dewanti")
                .put("email_akun", email).put("avatar", "0f1e2d3c4b5a69788796a5b4c3d2e1f0.webp").put("auth", "EMAIL_PASSWD"));
        return user;
    }

    /**
     * The token the start asked for, once the requests that the start's first lists made (each
     * "112" asks for another) have all been answered: no reply came in for 1.5 s.
     */
    String settledToken() throws InterruptedException {
        // Loops until the session holds a token the server has actually issued, so a null or early
        // token does not end the wait. For example, if the first quiet 1.5 s ends while the token
        // is still null, another 1.5 s wait follows.
        do {
            waitQuiet(1500);
        } while (session.getApiToken() == null || !server.tokens.contains(session.getApiToken()));
        return session.getApiToken();
    }

    /**
     * Returns right after the tap. Callers assert synchronous outcomes at once, or wait
     * themselves.
     */
    void signIn(Masuks masuks, String user, String password) {
        type(masuks, R.id.txt_masuk_user, user);
        type(masuks, R.id.txt_masuk_password, password);
        tap(masuks, R.id.btnLoginMasukCreateAccount);
    }

    @Test
    public void loginTabOpensSignInAndSignUp() throws Exception {
        MainActivity main = accountTab();
        tap(main.loginFragment.getView().findViewById(R.id.btn_masuk));
        // started() is read once after each tap, so each check sees only the screen its own button
        // opened.
        assertEquals(Masuks.class.getName(), started().getComponent().getClassName());
        tap(main.loginFragment.getView().findViewById(R.id.btn_daftar));
        assertEquals(Daftars.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void verifiedAccountSignsInAndRestarts() throws Exception {
        FirebaseUser user = account("sari@mail.example", true);
        Masuks masuks = masuks();
        // The token is taken before sign-in. The later comparison requires sign-in to keep this
        // token rather than fetch a new one.
        String token = settledToken();
        // The condition given to waitFor never holds, so the block cannot end by the wait
        // succeeding. The session is read only after restarts returns.
        restarts(() -> {
            signIn(masuks, "sari@mail.example", "rahasia1");
            waitFor(() -> false);
        });
        assertTrue(session.isLoggedIn());
        assertEquals("EMAIL_PASSWD", session.getLoginType());
        assertEquals("Sari Dewanti", session.getCustomerName());
        assertEquals("sari@mail.example", session.getEmail());
        assertEquals("0f1e2d3c4b5a69788796a5b4c3d2e1f0.webp", session.getLoginAvatar());
        assertEquals(token, session.getApiToken());
        // The FirebaseInstanceId token must appear both as the session's last sign-in and as
        // token_device in the users/<uid> Firestore document.
        String device = FirebaseInstanceId.getInstance().token;
        assertEquals(device, session.getLastSignIn());
        assertEquals(device, FirebaseFirestore.getInstance().documents.get("users/" + user.getUid()).get("token_device"));
        assertEquals(user, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void unverifiedAccountIsOfferedTheVerificationMail() throws Exception {
        account("sari@mail.example", false);
        Masuks masuks = masuks();
        signIn(masuks, "sari@mail.example", "rahasia1");
        // Sign-in stops before login; the dialog asks whether to send a verification mail.
        assertEquals("Email belum terverifikasi, kirim verifikasi ?", sweetAlert().getContentText());
        sweetAlert().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Idling the main looper lets the send's callback replace the dialog text before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Email verifikasi terkirim. mohon cek email kembali.", sweetAlert().getContentText());
        assertEquals("[sari@mail.example]", FirebaseAuth.getInstance().sentVerificationMails.toString());
        // After sending, the unverified user is not left signed in to Firebase, and the session
        // stays logged out.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void unknownAccountsAndBadInputAreRefused() throws Exception {
        Masuks masuks = masuks();
        // Checks come in order: a malformed address first, then a password under six characters
        // ("rahas" has five). Only well-formed input reaches Firebase, where no account exists
        // yet.
        signIn(masuks, "sari@mail", "rahasia1");
        assertEquals("Email/Password tidak valid.", snackbar(masuks));
        signIn(masuks, "sari@mail.example", "rahas");
        assertEquals("Password minimal 6 karakter.", snackbar(masuks));
        signIn(masuks, "sari@mail.example", "rahasia1");
        // This dialog is kept so that the later wait can tell a new "not registered" dialog apart
        // from it.
        SweetAlertDialog noAccount = sweetAlert();
        assertEquals("Login tidak terdaftar.", noAccount.getContentText());

        // a Firebase account the server has no member for
        account("sari@mail.example", true);
        // Drops the member row account() just added, leaving a Firebase account with no server
        // member.
        server.table("member").remove(server.table("member").size() - 1);
        signIn(masuks, "sari@mail.example", "rahasia1");
        waitFor(() -> sweetAlert() != null && sweetAlert() != noAccount);
        // Firebase accepted the password, yet the user ends signed out because the server has no
        // member.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Login tidak terdaftar.", sweetAlert().getContentText());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void expiredApiTokenSignsOutAndIsRenewed() throws Exception {
        account("sari@mail.example", true);
        Masuks masuks = masuks();
        settledToken();
        // Replaces the stored API token with a value that is not in server.tokens.
        session.putString("API_TOKEN_JWT", "expired");
        signIn(masuks, "sari@mail.example", "rahasia1");
        // The wait ends once the session again holds a token the server knows. By then the user
        // has been signed out of Firebase and the session.
        waitFor(() -> server.tokens.contains(session.getApiToken()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(session.isLoggedIn());
        // A second sign-in, now with the renewed token, completes the login.
        restarts(() -> {
            signIn(masuks, "sari@mail.example", "rahasia1");
            waitFor(() -> false);
        });
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void googleAccountSignsInAsMember() throws Exception {
        Masuks masuks = masuks();
        // chooseAccount sets the account the Google sign-in screen returns. The RESULT_OK result
        // delivered to Masuks then carries the sign-in forward.
        GoogleSignIn.chooseAccount("ayu.pratiwi@gmail.example", "Ayu Pratiwi");
        tap(masuks, R.id.btnSignGoogle);
        Intent signIn = started();
        restarts(() -> {
            shadowOf(masuks).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            waitFor(() -> false);
        });
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("ayu.pratiwi@gmail.example", user.getEmail());
        // The newest member row is the one this sign-in inserted, keyed by the Firebase uid and
        // named from the Google account.
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        assertEquals(user.getUid(), member.getString("uid"));
        assertEquals("GOOGLE", member.getString("auth"));
        assertEquals("Ayu Pratiwi", member.getString("nama_akun"));
        assertEquals("GOOGLE", session.getLoginType());
        assertEquals("Ayu Pratiwi", session.getCustomerName());
        assertEquals("ayu.pratiwi@gmail.example", session.getEmail());
        assertTrue(server.tokens.contains(session.getApiToken()));
    }

    @Test
    public void googleAccountSignedInBeforeSignsInOnce() throws Exception {
        Masuks masuks = masuks();
        GoogleSignIn.chooseAccount("ayu.pratiwi@gmail.example", "Ayu Pratiwi");
        // With the chosen account already signed in, the button takes the silent path without
        // waiting for the screen's result.
        GoogleSignIn.signedInAccount = GoogleSignIn.chosenAccount;
        restarts(() -> {
            // the silent sign-in starts at once; the account the sign-in screen gives too is dropped
            tap(masuks, R.id.btnSignGoogle);
            // The progress dialog is captured before the screen's result arrives. It must be the
            // same object afterwards, showing the late result did not start a second sign-in.
            AlertDialog first = masuks.progressDialog;
            shadowOf(masuks).receiveResult(started(), Activity.RESULT_OK, new Intent());
            assertSame(first, masuks.progressDialog);
            waitFor(() -> false);
        });
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void googleSignInThatCannotBeStoredFreesTheScreen() throws Exception {
        Masuks masuks = masuks();
        GoogleSignIn.chooseAccount("ayu.pratiwi@gmail.example", "Ayu Pratiwi");
        // the server refuses the member
        server.functions.put("insertMembers", (p, s) -> BackendServer.message("20", "Gagal"));
        tap(masuks, R.id.btnSignGoogle);
        shadowOf(masuks).receiveResult(started(), Activity.RESULT_OK, new Intent());
        // The progress dialog closing shows that the failure path releases the screen instead of
        // leaving it blocked.
        waitFor(() -> !masuks.progressDialog.isShowing());
        assertEquals("Login gagal.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // the users document cannot be written
        GoogleSignIn.signedInAccount = null;
        FirebaseFirestore.getInstance().writeFailure = new Exception("PERMISSION_DENIED");
        tap(masuks, R.id.btnSignGoogle);
        shadowOf(masuks).receiveResult(started(), Activity.RESULT_OK, new Intent());
        waitFor(() -> !masuks.progressDialog.isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        account("sari@mail.example", true);
        Masuks masuks = masuks();
        tap(masuks, R.id.txt_lupa_pwd);
        Intent intent = started();
        LupaPassword lupa = Robolectric.buildActivity(LupaPassword.class, intent).setup().get();
        // Three attempts on one screen: a malformed address is refused locally, an address with no
        // account gets the send-failure snackbar, and the registered address sends the mail and
        // finishes LupaPassword.
        type(lupa, R.id.txt_lupa_email, "sari@mail");
        tap(lupa, R.id.btn_lupa_kirim);
        assertEquals("Email tidak valid.", snackbar(lupa));
        type(lupa, R.id.txt_lupa_email, "lain@mail.example");
        tap(lupa, R.id.btn_lupa_kirim);
        assertEquals("Gagal mengirim email reset password.", snackbar(lupa));
        type(lupa, R.id.txt_lupa_email, "sari@mail.example");
        tap(lupa, R.id.btn_lupa_kirim);
        assertTrue(lupa.isFinishing());
        assertEquals("[sari@mail.example]", FirebaseAuth.getInstance().sentPasswordResetMails.toString());
        // LupaPassword's result code and intent are handed back to Masuks, which then shows the
        // reset confirmation.
        shadowOf(masuks).receiveResult(intent, shadowOf(lupa).getResultCode(), shadowOf(lupa).getResultIntent());
        assertEquals("Reset password sukses dikirim.\nMohon cek kembali email anda.", sweetAlert().getContentText());
    }
}
