/*
 * Drives the address screens end to end: Alamat lists the member's addresses, AlamatAddEdit adds
 * or edits one, and AlamatPilih picks a province, city or district. Robolectric never runs a
 * started activity, so next builds the following screen from the intent its caller started, and
 * giveBack returns that screen's result. Each hop is therefore two explicit steps in a fixed
 * order. After saves and deletes, the tests also check the server's "alamat" table, so a change
 * must reach the backend and not only the list.
 */
package id.co.obnedor.www.larissaapp._alamat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.home.AppHelper;
import id.co.obnedor.www.larissaapp.AppTest;
import id.co.obnedor.www.larissaapp.R;

/** The address jobs: list, add, edit, delete, and the region pickers. */
public class AlamatTest extends AppTest {

    /**
     * Firebase uid of the member signed in for this test; the seeded address rows are moved to it.
     */
    String uid;

    @Before
    public void signInWithAddresses() throws Exception {
        // Each sign-in gets its own uid, so rows seeded under "uid-member-001" are rewritten to it
        // for the member's address query to find them. The app context is set directly because
        // these tests start Alamat without MainActivity.
        uid = signIn("Dewi Lestari").getUid();
        AppHelper.setAppContext(context);
        for (JSONObject row : server.table("alamat")) {
            if (row.optString("id_").equals("uid-member-001")) {
                row.put("id_", uid);
            }
        }
    }

    /** Alamat as the account tab starts it (MainActivity has set the app context by then), once its list is shown. */
    Alamat openList() throws Exception {
        Alamat list = Robolectric.buildActivity(Alamat.class, new Intent(context, Alamat.class)).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Each poll moves the clock 20 ms so posted work and delayed view updates can run. The
        // list counts as shown only once it is visible and has at least one child.
        waitFor(() -> { advance(20); return rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0; });
        return list;
    }

    /** The texts of list row i, scrolled into view. */
    List<String> row(Alamat list, int i) {
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // RecyclerView only lays out rows near the viewport, and findViewByPosition gives null for
        // a row not laid out. So the test scrolls first and advances for the layout pass.
        rv.scrollToPosition(i);
        advance(20);
        return texts(rv.getLayoutManager().findViewByPosition(i));
    }

    /** The screen its caller started for result, started with that intent. */
    <T extends Activity> T next(Activity caller, Class<T> type) {
        // peek leaves the started intent queued. The later giveBack can then take that same intent
        // with getNextStartedActivityForResult, which pairs each next with one giveBack.
        Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        // Fails at once when the caller started a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished screen's result back to the one that started it. */
    void giveBack(Activity caller, Activity done) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Robolectric matches the started intent to its request code, so the caller's
        // onActivityResult gets the finished screen's result code and data.
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Taps a picker row (province, city or district) and picks the row named. */
    void pick(AlamatAddEdit form, int picker, String name) throws Exception {
        form.findViewById(picker).performClick();
        AlamatPilih pilih = next(form, AlamatPilih.class);
        RecyclerView rv = pilih.findViewById(R.id.recyclerView);
        // Picker rows load asynchronously, so the test polls until one exists, then lets 1500 ms
        // pass before tapping. The list tests make the same pause before their row buttons.
        waitFor(() -> { advance(20); return rv.getChildCount() > 0; });
        advance(1500);
        // Only rows currently laid out as children are searched, so the named row must be among
        // them.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(name)) {
                rv.getChildAt(i).findViewById(R.id.lyt_parent).performClick();
            }
        }
        // A successful pick finishes AlamatPilih, which is checked before its result is passed
        // back.
        assertTrue(pilih.isFinishing());
        giveBack(form, pilih);
    }

    /** Taps save and answers the snackbar text it shows (null: none), letting earlier ones go first. */
    String save(AlamatAddEdit form) {
        // Advancing 3000 ms lets any earlier snackbar leave, so a bar found afterwards belongs to
        // this tap. A null return then really means this tap showed no message.
        advance(3000);
        form.findViewById(R.id.lyt_alamat_proses).performClick();
        TextView bar = form.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? null : bar.getText().toString();
    }

    void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachAddressWithTheMainBadge() throws Exception {
        Alamat list = openList();

        // Row 0 is the main address, so its texts start with the "Utama" badge, and row 1 has one
        // entry fewer. The region line reads "district - city" (e.g. "Depok - Kab. Sleman"), and
        // phones are shown with the +62 prefix.
        assertEquals(Arrays.asList("Utama", "Dewi Lestari", "+6281234567801", "Jl. Kaliurang Km 5 No. 12",
                "Depok - Kab. Sleman", "DI Yogyakarta", "55281"), row(list, 0));
        assertEquals(Arrays.asList("Budi Santoso", "+6281398765432", "Jl. Urip Sumoharjo No. 20",
                "Gondokusuman - Kota Yogyakarta", "DI Yogyakarta", "55222"), row(list, 1));
        assertEquals(View.GONE, list.findViewById(R.id.not_found_page).getVisibility());
    }

    @Test
    public void memberWithoutAddressesSeesTheNotFoundPage() throws Exception {
        server.table("alamat").clear();
        // Built directly rather than through openList, because openList waits for rows that will
        // never come.
        Alamat list = Robolectric.buildActivity(Alamat.class, new Intent(context, Alamat.class)).setup().get();

        waitFor(() -> texts(list).contains("Belum ada alamat"));
        assertEquals(View.GONE, list.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void addedAddressIsListed() throws Exception {
        Alamat list = openList();
        // The add menu item starts AlamatAddEdit for a result.
        shadowOf(list).clickMenuItem(R.id.action_add);
        AlamatAddEdit form = next(list, AlamatAddEdit.class);

        // The picks must go province, then city, then district, since each picker needs the level
        // above. Picking the district fills the postcode dropdown, here with five suggestions
        // starting at "50263".
        pick(form, R.id.view_add_alamat_provinsi, "Jawa Tengah");
        pick(form, R.id.view_add_alamat_kota, "Kota Semarang");
        pick(form, R.id.view_add_alamat_kecamatan, "Banyumanik");
        AutoCompleteTextView kodePos = form.findViewById(R.id.txt_add_alamat_kodepos);
        assertEquals(5, kodePos.getAdapter().getCount());
        assertEquals("50263", kodePos.getAdapter().getItem(0));
        kodePos.setText("50263");
        type(form, R.id.txt_add_alamat_nama, "Sari Utami");
        // Typed as "081255554444", the number is listed as "+6281255554444": the leading 0 is
        // replaced by +62.
        type(form, R.id.txt_add_alamat_notelp, "081255554444");
        type(form, R.id.txt_add_alamat_detail, "Jl. Setiabudi No. 7");
        // null means validation showed no snackbar. The form then saves and finishes
        // asynchronously, hence the wait.
        assertNull(save(form));
        waitFor(form::isFinishing);
        giveBack(list, form);

        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The list reloads on the returned result; the third row appears once that reload lands.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Sari Utami", "+6281255554444", "Jl. Setiabudi No. 7",
                "Banyumanik - Kota Semarang", "Jawa Tengah", "50263"), row(list, 2));
        // Besides the typed fields, the stored row carries a kota_jnt value of "SEMARANG" for the
        // picked city.
        assertEquals("SEMARANG", server.table("alamat").get(2).getString("kota_jnt"));
    }

    @Test
    public void editedAddressOpensFilledAndIsListedChangedAsTheOnlyMain() throws Exception {
        Alamat list = openList();
        // Row 1 (Budi Santoso) is edited. The form fills asynchronously, so the test waits for the
        // name field before reading it.
        advance(1500);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.btn_alamat_edit).performClick();
        AlamatAddEdit form = next(list, AlamatAddEdit.class);
        waitFor(() -> text(form, R.id.txt_add_alamat_nama).length() > 0);

        // The form opens prefilled from the row, region names included. The postcode dropdown
        // already holds the district's five suggestions without a new pick.
        assertEquals(Arrays.asList("Budi Santoso", "+6281398765432", "DI Yogyakarta", "Kota Yogyakarta",
                "Gondokusuman", "55222", "Jl. Urip Sumoharjo No. 20"), Arrays.asList(text(form, R.id.txt_add_alamat_nama),
                text(form, R.id.txt_add_alamat_notelp), text(form, R.id.txt_add_alamat_provinsi),
                text(form, R.id.txt_add_alamat_kota), text(form, R.id.txt_add_alamat_kecamatan),
                text(form, R.id.txt_add_alamat_kodepos), text(form, R.id.txt_add_alamat_detail)));
        assertEquals(5, ((AutoCompleteTextView) form.findViewById(R.id.txt_add_alamat_kodepos)).getAdapter().getCount());
        type(form, R.id.txt_add_alamat_detail, "Jl. Urip Sumoharjo No. 22");
        ((SwitchCompat) form.findViewById(R.id.switch_add_alamat_utama)).setChecked(true);
        assertNull(save(form));
        waitFor(form::isFinishing);
        giveBack(list, form);

        // Row texts change only after the list reloads, so the row itself is polled.
        waitFor(() -> { advance(20); return row(list, 1).contains("Jl. Urip Sumoharjo No. 22"); });
        assertEquals(Arrays.asList("Utama", "Budi Santoso"), row(list, 1).subList(0, 2));
        assertEquals("Dewi Lestari", row(list, 0).get(0));
        assertEquals(2, server.table("alamat").size());
    }

    @Test
    public void deletedAddressIsGone() throws Exception {
        Alamat list = openList();
        advance(1500);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.btn_alamat_delete).performClick();
        // The delete button only opens a confirmation; nothing is removed until its confirm button
        // is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Hapus Alamat ?"));
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The list must be visible again and down to one row; the remaining one is Budi Santoso.
        waitFor(() -> { advance(20); return rv.getVisibility() == View.VISIBLE && rv.getChildCount() == 1; });
        assertEquals("Budi Santoso", row(list, 0).get(0));
        assertEquals(1, server.table("alamat").size());
    }

    @Test
    public void rejectedDeleteShowsTheListAgain() throws Exception {
        Alamat list = openList();
        advance(1500);
        // A token the server refuses, so the delete request fails.
        session.putString("API_TOKEN_JWT", "expired");
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        rv.getChildAt(0).findViewById(R.id.btn_alamat_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // The error text appears and the list stays visible and unchanged. Index 1 is "Dewi
        // Lestari" because index 0 is the "Utama" badge.
        waitFor(() -> texts(list).contains("Gagal menghapus alamat. ulangi lagi"));
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals("Dewi Lestari", row(list, 0).get(1));
        assertEquals(2, server.table("alamat").size());
    }

    @Test
    public void pickersNeedTheLevelAboveAndAHigherPickClearsTheLower() throws Exception {
        // The "is_edit" extra of "false" opens the form in add mode without going through the
        // list.
        Intent add = new Intent(context, AlamatAddEdit.class).putExtra("is_edit", "false");
        AlamatAddEdit form = Robolectric.buildActivity(AlamatAddEdit.class, add).setup().get();

        // Tapping the city picker before a province only shows a message; the test then confirms
        // no screen was started.
        form.findViewById(R.id.view_add_alamat_kota).performClick();
        assertTrue(texts(form).contains("Provinsi belum dipilih."));
        pick(form, R.id.view_add_alamat_provinsi, "DI Yogyakarta");
        form.findViewById(R.id.view_add_alamat_kecamatan).performClick();
        assertTrue(texts(form).contains("Kota/Kabupaten belum dipilih."));
        assertNull(shadowOf(form).peekNextStartedActivityForResult());

        pick(form, R.id.view_add_alamat_kota, "Kab. Sleman");
        pick(form, R.id.view_add_alamat_kecamatan, "Mlati");
        assertEquals("55284", ((AutoCompleteTextView) form.findViewById(R.id.txt_add_alamat_kodepos)).getAdapter().getItem(0));
        // Picking a new province clears both the city and the district below it.
        pick(form, R.id.view_add_alamat_provinsi, "Jawa Tengah");
        assertEquals(Arrays.asList("Jawa Tengah", "", ""), Arrays.asList(text(form, R.id.txt_add_alamat_provinsi),
                text(form, R.id.txt_add_alamat_kota), text(form, R.id.txt_add_alamat_kecamatan)));

        form.findViewById(R.id.view_add_alamat_kota).performClick();
        AlamatPilih pilih = next(form, AlamatPilih.class);
        RecyclerView rv = pilih.findViewById(R.id.recyclerView);
        waitFor(() -> { advance(20); return rv.getChildCount() > 0; });
        // For Jawa Tengah, the city list in the server's data holds only "Kota Semarang".
        assertEquals(Arrays.asList("Kota Semarang"), texts(rv));
        // Going offline after the list has loaded: tapping a row then shows the connection toast,
        // and the picker stays open instead of returning.
        online(false);
        advance(1500);
        rv.getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        assertEquals("Error in connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(pilih.isFinishing());
    }

    @Test
    public void saveRejectsEachBadFieldInTurn() throws Exception {
        Intent add = new Intent(context, AlamatAddEdit.class).putExtra("is_edit", "false");
        AlamatAddEdit form = Robolectric.buildActivity(AlamatAddEdit.class, add).setup().get();

        // Fields are checked in a fixed order: name, phone, province, city, district, detail,
        // postcode. Each step fixes one field and expects the next message.
        assertEquals("Nama harus diisi", save(form));
        type(form, R.id.txt_add_alamat_nama, "Sari Utami");
        // "08123" is too short and "0812-5555-4444" has dashes; both are rejected.
        // "+6281255554444" passes.
        type(form, R.id.txt_add_alamat_notelp, "08123");
        assertEquals("No. Telepon tidak valid.", save(form));
        type(form, R.id.txt_add_alamat_notelp, "0812-5555-4444");
        assertEquals("No. Telepon tidak valid.", save(form));
        type(form, R.id.txt_add_alamat_notelp, "+6281255554444");
        assertEquals("Provinsi belum dipilih.", save(form));
        pick(form, R.id.view_add_alamat_provinsi, "DI Yogyakarta");
        assertEquals("Kota/Kabupaten belum dipilih.", save(form));
        pick(form, R.id.view_add_alamat_kota, "Kota Yogyakarta");
        assertEquals("Kecamatan belum dipilih.", save(form));
        pick(form, R.id.view_add_alamat_kecamatan, "Gondokusuman");
        // "Jl. " has 4 characters, one under the minimum of 5. "Jl. Melati 4" passes.
        type(form, R.id.txt_add_alamat_detail, "Jl. ");
        assertEquals("Alamat detail minimal 5 karakter", save(form));
        type(form, R.id.txt_add_alamat_detail, "Jl. Melati 4");
        assertEquals("Kode Pos harus diisi", save(form));
        // None of the rejected saves reached the server, which still has its two rows.
        assertEquals(2, server.table("alamat").size());

        // With every field valid but a refused token, the save fails on the server side. The form
        // shows the error text and stays open.
        session.putString("API_TOKEN_JWT", "expired");
        type(form, R.id.txt_add_alamat_kodepos, "55221");
        save(form);
        waitFor(() -> texts(form).contains("Tidak dapat menambahakan. ulangi lagi"));
        assertFalse(form.isFinishing());
    }
}
