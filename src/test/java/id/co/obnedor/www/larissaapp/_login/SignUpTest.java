/*
 * Drives registration through Daftars on its phone and email tabs, and through VerificationCode
 * for SMS codes. Each test checks the member row sent to the server, the FirebaseAuth users and
 * the session. tab() keeps the Daftars controller and activity in fields, so later helpers and
 * lifecycle calls act on the same instance. Email sign-up ends signed out with a verification
 * mail, while phone and Google sign-up end logged in, so those run inside restarts before the
 * session is read. Failure tests set a Firestore writeFailure or null the verification id, then
 * check that the progress dialog closes and Firebase has no current user.
 */
package id.co.obnedor.www.larissaapp._login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

/** Sign-up with email, with a phone number and its SMS code, and with Google (Daftars, VerificationCode). */
public class SignUpTest extends AccountJobsTest {

    /**
     * Set by tab(). emailSignUpEndsWhenTheUserHasLeft drives it to destroy the screen in the
     * middle of registration.
     */
    ActivityController<Daftars> controller;
    Daftars daftars;

    /** Opens Daftars from the login tab and shows the tab (0 phone, 1 email); returns the tab's view. */
    View tab(int tab) throws Exception {
        MainActivity main = accountTab();
        tap(main.loginFragment.getView().findViewById(R.id.btn_daftar));
        Intent intent = started();
        controller = Robolectric.buildActivity(Daftars.class, intent).setup();
        daftars = controller.get();
        ViewPager pager = daftars.findViewById(R.id.viewpager_loginsignup4);
        pager.setCurrentItem(tab);
        // Setting the page and then idling the main looper lets the pager create the fragment, so
        // its view exists when read from the adapter's fragments list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Daftars.TabPagerAdapter) pager.getAdapter()).fragments.get(tab).getView();
    }

    void register(View tab, String email, String pass, String pass2) {
        ((EditText) tab.findViewById(R.id.txt_daftar_email)).setText(email);
        ((EditText) tab.findViewById(R.id.txt_daftar_email_pass)).setText(pass);
        ((EditText) tab.findViewById(R.id.txt_daftar_email_pass_confirm)).setText(pass2);
        // Returns without waiting, so validation failures can be asserted straight after. A
        // successful registration needs a wait for Daftars to finish.
        tap(tab.findViewById(R.id.btnLoginCreateAccount));
    }

    /** Types the number on the phone tab and sends it; returns the VerificationCode intent, or null. */
    Intent phone(View tab, String number) {
        ((EditText) tab.findViewById(R.id.txt_daftar_nohp)).setText(number);
        tap(tab.findViewById(R.id.btnLoginCreateAccount));
        // null when validation stopped the flow and no VerificationCode screen was launched.
        return started();
    }

    @Test
    public void emailSignUpCreatesMemberAndSendsVerificationMail() throws Exception {
        List<JSONObject> inserts = new ArrayList<>();
        BackendServer.Function insert = server.functions.get("insertMembers");
        // Wraps the server's insertMembers so each request Daftars sends is recorded and still
        // handled by the original function.
        server.functions.put("insertMembers", (p, s) -> {
            inserts.add(p);
            return insert.call(p, s);
        });
        View tab = tab(1);
        register(tab, "nina@mail.example", "rahasia1", "rahasia1");
        waitFor(() -> daftars.isFinishing());
        assertEquals("Email verifikasi terkirim. mohon cek email kembali.", sweetAlert().getContentText());
        assertEquals("[nina@mail.example]", FirebaseAuth.getInstance().sentVerificationMails.toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("rahasia1", FirebaseAuth.getInstance().users.get(0).password);
        // the password stays with the auth
        assertEquals("-", inserts.get(0).getString("pass"));
        // The newest member row is keyed by the Firebase uid and marked EMAIL_PASSWD. The session
        // stays logged out after email sign-up.
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        assertEquals(FirebaseAuth.getInstance().users.get(0).getUid(), member.getString("uid"));
        assertEquals("nina@mail.example", member.getString("email_akun"));
        assertEquals("EMAIL_PASSWD", member.getString("auth"));
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void emailSignUpThatCannotBeStoredIsUndone() throws Exception {
        View tab = tab(1);
        // writeFailure is set only after the tab has opened, so only the registration's Firestore
        // write fails.
        FirebaseFirestore.getInstance().writeFailure = new Exception("PERMISSION_DENIED");
        register(tab, "nina@mail.example", "rahasia1", "rahasia1");
        assertEquals("account registration failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The Firebase user created before the failed write is gone, which is why the same address
        // can register again below.
        assertEquals(0, FirebaseAuth.getInstance().users.size());
        // the address can sign up again
        FirebaseFirestore.getInstance().writeFailure = null;
        register(tab, "nina@mail.example", "rahasia1", "rahasia1");
        waitFor(() -> daftars.isFinishing());
    }

    @Test
    public void emailSignUpEndsWhenTheUserHasLeft() throws Exception {
        View tab = tab(1);
        register(tab, "nina@mail.example", "rahasia1", "rahasia1");
        // The activity is paused, stopped and destroyed right after the tap, before registration
        // has finished. The mail is still sent and the dialog still shown.
        controller.pause().stop().destroy();
        waitFor(() -> !FirebaseAuth.getInstance().sentVerificationMails.isEmpty());
        // Idling runs the callback that shows the dialog once the mail has gone out.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Email verifikasi terkirim. mohon cek email kembali.", sweetAlert().getContentText());
    }

    @Test
    public void emailSignUpChecksItsFields() throws Exception {
        // The address already has an account before the screen opens, for the final "already used"
        // check.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nina@mail.example", "rahasia1");
        FirebaseAuth.getInstance().signOut();
        View tab = tab(1);
        // Checks come in order: an empty password, a malformed address, passwords that differ, one
        // under six characters, then the taken address. None of them adds a user or finishes the
        // screen.
        register(tab, "nina@mail.example", "", "rahasia1");
        assertEquals("Data tidak valid.", snackbar(daftars));
        register(tab, "nina@mail", "rahasia1", "rahasia1");
        assertEquals("Alamat email tidak valid.", snackbar(daftars));
        register(tab, "nina@mail.example", "rahasia1", "rahasia2");
        assertEquals("Password tidak cocok.", snackbar(daftars));
        register(tab, "nina@mail.example", "rahas", "rahas");
        assertEquals("Password minimal 6 karakter.", snackbar(daftars));
        register(tab, "nina@mail.example", "rahasia1", "rahasia1");
        assertEquals("Email sudah digunakan.", snackbar(daftars));
        assertEquals(1, FirebaseAuth.getInstance().users.size());
        assertFalse(daftars.isFinishing());
    }

    @Test
    public void phoneCodeSignsInAsPhoneMember() throws Exception {
        Intent intent = phone(tab(0), "081234567890");
        // The leading 0 of 081234567890 becomes +62, giving +6281234567890.
        assertEquals("+6281234567890", intent.getStringExtra("phoneNumber"));
        VerificationCode verification = Robolectric.buildActivity(VerificationCode.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Types the code FirebaseAuth recorded as sent to that number.
        type(verification, R.id.txt_kode_verifikasi_phone, FirebaseAuth.getInstance().sentSmsCodes.get("+6281234567890"));
        restarts(() -> {
            tap(verification, R.id.btn_verify);
            waitFor(() -> false);
        });
        assertTrue(session.isLoggedIn());
        assertEquals("PHONE", session.getLoginType());
        assertEquals("+6281234567890", session.getPhoneNumber());
        assertEquals("No Name", session.getCustomerName());
        assertTrue(server.tokens.contains(session.getApiToken()));
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), member.getString("uid"));
        // The number is stored as no_hp_akun with auth PHONE, and the session shows the name "No
        // Name".
        assertEquals("+6281234567890", member.getString("no_hp_akun"));
        assertEquals("PHONE", member.getString("auth"));
    }

    @Test
    public void phoneNumberAndCodeAreChecked() throws Exception {
        View tab = tab(0);
        // 0812345 is refused with a snackbar and no intent. The other forms all normalise to
        // +6281234567890: 6281234567890 gains a +, +6281234567890 is kept as it is, and
        // 81234567890 gains +62.
        assertNull(phone(tab, "0812345"));
        assertEquals("No. handphone tidak valid.", snackbar(daftars));
        assertEquals("+6281234567890", phone(tab, "6281234567890").getStringExtra("phoneNumber"));
        assertEquals("+6281234567890", phone(tab, "+6281234567890").getStringExtra("phoneNumber"));
        Intent intent = phone(tab, "81234567890");
        assertEquals("+6281234567890", intent.getStringExtra("phoneNumber"));

        VerificationCode verification = Robolectric.buildActivity(VerificationCode.class, intent).setup().get();
        // A five-digit code is refused by the screen with a snackbar. A wrong six-digit code
        // reaches Firebase and fails with a toast, leaving no current user.
        type(verification, R.id.txt_kode_verifikasi_phone, "12345");
        tap(verification, R.id.btn_verify);
        assertEquals("Kode verifikasi tidak valid.", snackbar(verification));
        String code = FirebaseAuth.getInstance().sentSmsCodes.get("+6281234567890");
        // Picks a six-digit code that differs from the one sent.
        type(verification, R.id.txt_kode_verifikasi_phone, code.equals("000000") ? "111111" : "000000");
        tap(verification, R.id.btn_verify);
        assertEquals("Kode verifikasi tidak valid.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Resend starts disabled. After 240000 ms (four minutes) it is enabled and verify is
        // disabled, and a resend enables verify again.
        View resend = verification.findViewById(R.id.btn_verify_ulang);
        assertFalse(resend.isEnabled());
        advance(240000);
        assertTrue(resend.isEnabled());
        assertFalse(verification.findViewById(R.id.btn_verify).isEnabled());
        // Clearing the sent codes first means the length check can only see the freshly sent code.
        FirebaseAuth.getInstance().sentSmsCodes.clear();
        tap(resend);
        assertEquals("Kode verifikasi telah dikirim.", snackbar(verification));
        assertEquals(6, FirebaseAuth.getInstance().sentSmsCodes.get("+6281234567890").length());
        assertTrue(verification.findViewById(R.id.btn_verify).isEnabled());
    }

    @Test
    public void phoneSignInFailuresFreeTheScreen() throws Exception {
        Intent intent = phone(tab(0), "081234567890");
        VerificationCode verification = Robolectric.buildActivity(VerificationCode.class, intent).setup().get();
        // a code typed before the code-sent answer (the stand-in answers at once: its id is not there yet)
        String verificationId = verification.verificationId;
        verification.verificationId = null;
        type(verification, R.id.txt_kode_verifikasi_phone, "123456");
        verification.findViewById(R.id.btn_verify).performClick();
        // With no verification id, the progress dialog must still close and the invalid-code toast
        // appear.
        assertFalse(verification.progressDialog.isShowing());
        assertEquals("Kode verifikasi tidak valid.", ShadowToast.getTextOfLatestToast());
        // the users document cannot be written after the sign-in
        verification.verificationId = verificationId;
        // With the id restored and Firestore writes failing, the right code signs in to Firebase
        // but the users document write fails. The exception message is then toasted and the user
        // signed out.
        FirebaseFirestore.getInstance().writeFailure = new Exception("PERMISSION_DENIED");
        type(verification, R.id.txt_kode_verifikasi_phone, FirebaseAuth.getInstance().sentSmsCodes.get("+6281234567890"));
        tap(verification, R.id.btn_verify);
        assertFalse(verification.progressDialog.isShowing());
        assertEquals("PERMISSION_DENIED", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void googleAccountSignsUp() throws Exception {
        View tab = tab(0);
        GoogleSignIn.chooseAccount("ayu.pratiwi@gmail.example", "Ayu Pratiwi");
        // Google sign-up starts from the phone tab's button. Its result goes to Daftars, the
        // activity that hosts the tab fragment.
        tap(tab.findViewById(R.id.btnSignGoogle));
        Intent signIn = started();
        restarts(() -> {
            shadowOf(daftars).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            waitFor(() -> false);
        });
        // The new member is the last row, keyed by the Google user's uid and marked GOOGLE.
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), member.getString("uid"));
        assertEquals("GOOGLE", member.getString("auth"));
        assertEquals("GOOGLE", session.getLoginType());
        assertEquals("Ayu Pratiwi", session.getCustomerName());
    }
}
