/*
 * Exercises the account tab for a signed-in member. open signs in, keeps the member's server row
 * and opens the tab. row taps a tab row and builds the screen from the intent that tap started.
 * save and back return an edit screen's result to MainActivity, whose handling updates the tab.
 * Most tests check all three places a change must land: the tab's texts, the session prefs and the
 * server's member row.
 */
package id.co.obnedor.www.larissaapp._login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.canhub.cropper.CropImage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import app.account.AccountFragment;
import app.home.SessionPrefs;
import cn.pedant.SweetAlert.SweetAlertDialog;
import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._alamat.Alamat;
import id.co.obnedor.www.larissaapp._favorite.Favorite;
import id.co.obnedor.www.larissaapp._member.DaftarMember;
import id.co.obnedor.www.larissaapp._pesanan.Pesanan;

/** The account tab and what it opens: profile edits, membership, password, member card, photo, logout. */
public class AccountTest extends AccountJobsTest {

    /**
     * Set by open or membershipForm; the row, save, back and text helpers read them.
     */
    MainActivity main;
    AccountFragment account;

    /** Signs the member in, launches the app and opens the account tab. */
    JSONObject open(String name) throws Exception {
        signIn(name);
        // The newly signed-in member's row is the last one in the table. The same object is read
        // again after edits, so server-side updates to it show there.
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        main = accountTab();
        account = main.accountFragment;
        return member;
    }

    /** Taps an account row; returns the started screen, built with the intent the row sent. */
    <T extends Activity> T row(int id, Class<T> screen) {
        tap(account.getView().findViewById(id));
        // started() gives the newest intent, which must target the expected screen class.
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Saves the edit and hands its result back to the account tab, as Android does when it finishes. */
    void save(Activity edit) throws Exception {
        tap(edit, R.id.btnAkunEdit);
        // A successful save finishes the screen only after the server answers, so the test waits
        // before passing the result back.
        waitFor(edit::isFinishing);
        back(edit);
    }

    void back(Activity screen) {
        // The result is keyed on the screen's own intent, which is the one MainActivity started,
        // because row built the screen with that intent.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    String text(int id) {
        return ((TextView) account.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void accountTabShowsTheSessionAndOpensItsRows() throws Exception {
        open("Dewi Anggraini");
        int[] fields = {R.id.txt_akun_nama, R.id.txt_akun_nohandphone, R.id.txt_akun_email, R.id.txt_akun_idcustomer, R.id.txt_akun_tgllahir};
        // Expected values are the session fields filled from the member row that signIn created.
        String[] shown = {"Dewi Anggraini", "+6281234567899", "member@mail.example", "3404010100009", "1990-01-01"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], text(fields[i]));
        }
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.lyt_akun_kartu_saya).getVisibility());
        int[] rows = {R.id.lyt_akun_pesanan, R.id.lyt_akun_alamat, R.id.lyt_akun_favorite, R.id.lyt_akun_kartu_saya,
                R.id.txt_akun_nama, R.id.lyt_akun_nohandphone, R.id.lyt_akun_email, R.id.lyt_akun_password};
        // The first four rows open other screens, checked by class. The rest all open AkunEdit and
        // pick the field with the "mode" extra.
        String[] opened = {Pesanan.class.getName(), Alamat.class.getName(), Favorite.class.getName(), KartuSaya.class.getName(),
                "nama", "no_handphone", "email", "passwd"};
        for (int i = 0; i < rows.length; i++) {
            tap(account.getView().findViewById(rows[i]));
            Intent intent = started();
            assertEquals(opened[i], i < 4 ? intent.getComponent().getClassName() : intent.getStringExtra("mode"));
        }
        // The customer-id row opens nothing for a member who already has an id.
        tap(account.getView().findViewById(R.id.lyt_akun_idcustomer));
        assertNull(started());
    }

    @Test
    public void namePhoneAndEmailEditsReachServerAndTab() throws Exception {
        JSONObject member = open("Dewi Anggraini");
        AkunEdit edit = row(R.id.txt_akun_nama, AkunEdit.class);
        type(edit, R.id.txt_akun_nama_edit, "Dewi Anggraini Putri");
        save(edit);
        edit = row(R.id.lyt_akun_nohandphone, AkunEdit.class);
        // Typed as "081298765432" and expected back as "+6281298765432" in the tab, the session
        // and the server row.
        type(edit, R.id.txt_akun_handphone_edit, "081298765432");
        save(edit);
        edit = row(R.id.lyt_akun_email, AkunEdit.class);
        type(edit, R.id.txt_akun_email_edit, "dewi.putri@mail.example");
        save(edit);
        assertEquals("Dewi Anggraini Putri", text(R.id.txt_akun_nama));
        assertEquals("+6281298765432", text(R.id.txt_akun_nohandphone));
        assertEquals("dewi.putri@mail.example", text(R.id.txt_akun_email));
        assertEquals("Dewi Anggraini Putri", session.getCustomerName());
        assertEquals("+6281298765432", session.getPhoneNumber());
        assertEquals("dewi.putri@mail.example", session.getEmail());
        assertEquals("Dewi Anggraini Putri", member.getString("nama_akun"));
        assertEquals("+6281298765432", member.getString("no_hp_akun"));
        assertEquals("dewi.putri@mail.example", member.getString("email_akun"));
    }

    @Test
    public void editsCheckTheirInput() throws Exception {
        open("Dewi Anggraini");
        AkunEdit edit = row(R.id.txt_akun_nama, AkunEdit.class);
        // " Ayu " is rejected, so the length is measured after trimming: 3 characters against a
        // minimum of 4.
        type(edit, R.id.txt_akun_nama_edit, " Ayu ");
        tap(edit, R.id.btnAkunEdit);
        assertEquals("Nama minimal 4 karakter.", snackbar(edit));

        edit = row(R.id.lyt_akun_nohandphone, AkunEdit.class);
        // A number that is too short, one with dashes, and one too long are rejected at once, with
        // no wait for the server.
        for (String bad : new String[]{"08123", "0812-3456-789", "+62812345678901"}) {
            type(edit, R.id.txt_akun_handphone_edit, bad);
            tap(edit, R.id.btnAkunEdit);
            assertEquals(bad, "No. Handphone tidak valid.", snackbar(edit));
        }
        // a number another member holds
        type(edit, R.id.txt_akun_handphone_edit, "081234567801");
        tap(edit, R.id.btnAkunEdit);
        AkunEdit taken = edit;
        // The number another member holds is only refused after the server answers, hence the
        // poll.
        waitFor(() -> "No. Handphone tidak valid.".equals(snackbar(taken)));
        // All three spellings normalize to "+6281298765432": with 62, with +62, and with no
        // prefix. The screen is reopened each time because a successful save finishes it.
        for (String good : new String[]{"6281298765432", "+6281298765432", "81298765432"}) {
            edit = row(R.id.lyt_akun_nohandphone, AkunEdit.class);
            type(edit, R.id.txt_akun_handphone_edit, good);
            tap(edit, R.id.btnAkunEdit);
            AkunEdit done = edit;
            waitFor(done::isFinishing);
            assertEquals(good, "+6281298765432", shadowOf(edit).getResultIntent().getStringExtra("no_handphone"));
        }

        edit = row(R.id.lyt_akun_email, AkunEdit.class);
        // "dewi@mail" fails the local format check. A well-formed address held by another member
        // fails once the server answers. The screen stays open and the session email is unchanged.
        type(edit, R.id.txt_akun_email_edit, "dewi@mail");
        tap(edit, R.id.btnAkunEdit);
        assertEquals("Email tidak valid.", snackbar(edit));
        type(edit, R.id.txt_akun_email_edit, "dewi.lestari@mail.example");
        tap(edit, R.id.btnAkunEdit);
        AkunEdit takenEmail = edit;
        waitFor(() -> "Email tidak valid.".equals(snackbar(takenEmail)));
        assertFalse(edit.isFinishing());
        assertEquals("member@mail.example", session.getEmail());
    }

    /** Opens the membership form of a signed-in member who is no store member yet. */
    AkunEdit membershipForm() throws Exception {
        signIn("Rina Wulandari");
        JSONObject member = server.table("member").get(server.table("member").size() - 1);
        // Blanking id_customer and tgl_lahir before launch makes the member no store member, so
        // the card row is hidden. The phone is set so the registration form can be checked as
        // prefilled later.
        member.put("id_customer", "").put("tgl_lahir", "").put("no_hp_akun", "+6281234567811");
        main = accountTab();
        account = main.accountFragment;
        assertEquals(View.GONE, account.getView().findViewById(R.id.lyt_akun_kartu_saya).getVisibility());
        AkunEdit edit = row(R.id.lyt_akun_idcustomer, AkunEdit.class);
        assertEquals("tgl_lahir", edit.getIntent().getStringExtra("mode"));
        return edit;
    }

    /** Picks a birth date in the form's date picker, opened by touching the field as the user does, or by a click. */
    void pickBirthDate(AkunEdit edit, boolean click, int year, int month, int day) {
        View field = edit.findViewById(R.id.txt_akun_tgllahir_edit);
        if (click) {
            tap(field);
        } else {
            // An ACTION_DOWN at (0,0) stands for the user's finger; the other path goes through
            // tap's click.
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar latest = Calendar.getInstance();
        latest.setTimeInMillis(picker.getDatePicker().getMaxDate());
        // The picker's latest allowed date lies ten years before the current year; only the year
        // is compared.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 10, latest.get(Calendar.YEAR));
        // DatePicker months are zero-based, so month 6 is passed as 5. Picking 1995, 6, 15 is
        // stored as "1995-06-15".
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void storeMembershipIsVerifiedAndTheCardShows() throws Exception {
        AkunEdit edit = membershipForm();
        // The touch path skips tap's 2000 ms pause, so the clock is moved here instead.
        advance(2000);
        pickBirthDate(edit, false, 1995, 6, 15);
        type(edit, R.id.txt_akun_idcustomer_edit, "3303010100001");
        // This id and birth date are accepted as a pair. The session, the tab, the server row and
        // the card row all reflect it afterwards.
        save(edit);
        assertEquals("3303010100001", session.getCustomerId());
        assertEquals("1995-06-15", session.getBirthDate());
        assertEquals("3303010100001", text(R.id.txt_akun_idcustomer));
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.lyt_akun_kartu_saya).getVisibility());
        assertEquals("3303010100001", server.table("member").get(server.table("member").size() - 1).getString("id_customer"));
    }

    @Test
    public void membershipChecksDateIdAndThePair() throws Exception {
        AkunEdit edit = membershipForm();
        // Saving with no date picked gives the date message first.
        tap(edit, R.id.btnAkunEdit);
        assertEquals("Tanggal lahir tidak valid.", snackbar(edit));
        // a click (keyboard, accessibility) opens the same picker as a touch
        pickBirthDate(edit, true, 1995, 6, 16);
        // Twelve digits, one short of the 13 expected, so the id is refused locally.
        type(edit, R.id.txt_akun_idcustomer_edit, "330301010000");
        tap(edit, R.id.btnAkunEdit);
        assertEquals("Id Customer tidak valid.", snackbar(edit));
        type(edit, R.id.txt_akun_idcustomer_edit, "3303010100001");
        // The same 13-digit id was accepted with 1995-06-15 in the other test. With 1995-06-16 the
        // server refuses the pair.
        tap(edit, R.id.btnAkunEdit);
        waitFor(() -> "Tgl Lahir/Id Customer tidak valid.".equals(snackbar(edit)));
        // an id another member already holds
        type(edit, R.id.txt_akun_tgllahir_edit, "1990-01-01");
        type(edit, R.id.txt_akun_idcustomer_edit, "3404010100001");
        tap(edit, R.id.btnAkunEdit);
        waitFor(() -> "Tgl Lahir/Id Customer tidak valid.".equals(snackbar(edit)));
        assertFalse(edit.isFinishing());
        // After every refusal the session's customer id is still empty.
        assertEquals("", session.getCustomerId());
    }

    @Test
    public void storeMemberRegistrationComesBackToTheAccountTab() throws Exception {
        AkunEdit edit = membershipForm();
        // The registration link starts DaftarMember, prefilled with the account's name and phone.
        tap(edit, R.id.txt_akun_daftarmember);
        Intent intent = started();
        DaftarMember daftar = Robolectric.buildActivity(DaftarMember.class, intent).setup().get();
        assertEquals("Rina Wulandari", ((EditText) daftar.findViewById(R.id.txt_member_nama)).getText().toString());
        assertEquals("+6281234567811", ((EditText) daftar.findViewById(R.id.txt_member_handphone)).getText().toString());
        type(daftar, R.id.txt_member_tgllahir, "1995-06-15");
        tap(daftar, R.id.btn_member_daftar);
        waitFor(daftar::isFinishing);
        // DaftarMember returns to AkunEdit, which then finishes itself; its own result goes back
        // to the tab through back.
        shadowOf(edit).receiveResult(intent, shadowOf(daftar).getResultCode(), shadowOf(daftar).getResultIntent());
        assertTrue(edit.isFinishing());
        back(edit);
        String id = server.table("member").get(server.table("member").size() - 1).getString("id_customer");
        // The server assigns a 13-character customer id, which then shows in the session and the
        // tab.
        assertEquals(13, id.length());
        assertEquals(id, session.getCustomerId());
        assertEquals(id, text(R.id.txt_akun_idcustomer));
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.lyt_akun_kartu_saya).getVisibility());
    }

    @Test
    public void passwordChangesInTheAuth() throws Exception {
        open("Dewi Anggraini");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        AkunEdit edit = row(R.id.lyt_akun_password, AkunEdit.class);
        type(edit, R.id.txt_akun_passwd_edit, "baru123");
        type(edit, R.id.txt_akun_passwd_ulang_edit, "baru124");
        tap(edit, R.id.btnAkunEdit);
        // The match is checked before the length. "baru1" matches but has 5 characters, under the
        // minimum of 6, and the auth user keeps "secret1".
        assertEquals("Password tidak cocok.", snackbar(edit));
        type(edit, R.id.txt_akun_passwd_edit, "baru1");
        type(edit, R.id.txt_akun_passwd_ulang_edit, "baru1");
        tap(edit, R.id.btnAkunEdit);
        assertEquals("Password minimal 6 karakter.", snackbar(edit));
        assertEquals("secret1", user.password);
        type(edit, R.id.txt_akun_passwd_edit, "baru123");
        type(edit, R.id.txt_akun_passwd_ulang_edit, "baru123");
        tap(edit, R.id.btnAkunEdit);
        // A valid change finishes the screen without waiting. Signing in again with "baru123" must
        // then succeed.
        assertTrue(edit.isFinishing());
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("member@mail.example", "baru123").isSuccessful());
    }

    @Test
    public void memberCardShowsNameAndCustomerId() throws Exception {
        open("Dewi Anggraini");
        KartuSaya card = row(R.id.lyt_akun_kartu_saya, KartuSaya.class);
        assertTrue(texts(card).contains("Dewi Anggraini"));
        assertTrue(texts(card).contains("3404010100009"));
    }

    @Test
    public void croppedPhotoIsUploadedStoredAndShown() throws Exception {
        JSONObject member = open("Dewi Anggraini");
        tap(account.getView().findViewById(R.id.image_profile));
        // Tapping the photo starts the cropper. The test writes a 300x300 PNG to the cache and
        // returns it as a successful crop result, as the cropper would.
        Intent crop = started();
        File file = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent data = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, Uri.fromFile(file), null, new float[0], new Rect(), 0, new Rect(), 1));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, data);
        // The upload ends with a 32-character avatar name in the session. The file is stored as
        // "img_profile_new/<name>.webp", the member row's avatar is updated, and the image view
        // shows the session bitmap.
        waitFor(() -> session.getLoginAvatar().length() == 32);
        String name = session.getLoginAvatar();
        assertTrue(server.files.containsKey("img_profile_new/" + name + ".webp"));
        assertEquals(name + ".webp", member.getString("avatar"));
        ImageView image = account.getView().findViewById(R.id.image_profile);
        assertEquals(session.getAvatarBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());

        tap(account.getView().findViewById(R.id.image_profile));
        Intent failed = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, null, new IllegalStateException("no image"), new float[0], new Rect(), 0, new Rect(), 1));
        shadowOf(main).receiveResult(started(), CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, failed);
        // A crop error result shows "Cropping failed: " followed by the exception's text.
        assertEquals("Cropping failed: java.lang.IllegalStateException: no image", ShadowToast.getTextOfLatestToast());
        // an upload that cannot start: the auth no longer has the user
        FirebaseAuth.getInstance().signOut();
        tap(account.getView().findViewById(R.id.image_profile));
        shadowOf(main).receiveResult(started(), Activity.RESULT_OK, data);
        // The progress dialog must not stay up when the upload cannot start, and the toast starts
        // with "Upload failed: ".
        assertFalse(account.progressDialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload failed: "));
        // the next start loads the stored image from the server
        SessionPrefs.avatarBitmap = null;
        accountTab();
        // With the cached bitmap cleared, opening the tab again must reload the image and set the
        // static field.
        waitFor(() -> SessionPrefs.avatarBitmap != null);
    }

    @Test
    public void logoutSignsOutClearsTheSessionAndRestarts() throws Exception {
        open("Dewi Anggraini");
        // A Google login type with a signed-in Google account, so logout has to clear that account
        // too.
        session.putString("LOGIN_TYPE", "GOOGLE");
        GoogleSignIn.chooseAccount("member@mail.example", "Dewi Anggraini");
        GoogleSignIn.signedInAccount = GoogleSignIn.chosenAccount;
        // Offline, logout only shows the connection toast and changes nothing. Online, it asks for
        // confirmation first.
        online(false);
        tap(account.getView().findViewById(R.id.lyt_logout));
        assertEquals("Error in connection.", ShadowToast.getTextOfLatestToast());
        online(true);
        tap(account.getView().findViewById(R.id.lyt_logout));
        SweetAlertDialog confirm = sweetAlert();
        assertEquals("Logout ?", confirm.getContentText());
        // Confirming ends in a restart. Afterwards the auth user, the Google account and every
        // session field are cleared; the concatenation is empty only when each of them is.
        restarts(() -> confirm.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(GoogleSignIn.signedInAccount);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getCustomerName() + session.getCustomerId() + session.getPhoneNumber() + session.getEmail()
                + session.getBirthDate() + session.getLoginType() + session.getApiToken());
    }
}
