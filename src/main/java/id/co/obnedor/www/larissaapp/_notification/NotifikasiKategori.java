/*
 * Lists notification categories with a count badge on each row and opens the matching list screen
 * when a row is tapped. onCreate sets up the views and click handlers, sets the reservasi badge
 * from the local AppHelper count and hides the other three badges. Every onResume then asks the
 * server for the promo, info and live counts of the signed-in Firebase user and fills those badges
 * in. Child screens are started with REQUEST_NOTIFIKASI. When a child returns status
 * "perform_belanja", this screen passes the same result to its own caller and finishes.
 */
package id.co.obnedor.www.larissaapp._notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import app.home.AppHelper;
import app.home.OnClickAction;
import app.home.SessionPrefs;
import app.larissa.network.ProductPostRequest;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifikasiKategori extends AppCompatActivity {

    /**
     * Supplies the API token for the count request and is handed to AppHelper.fetchApiToken; it is
     * created in onCreate, which runs before the first onResume calls loadCountBagde.
     */
    private SessionPrefs sharePrefManager;

    /**
     * Only setKategoriBadge changes this badge, using AppHelper.getBadgeCount(); the server count
     * response never touches it.
     */
    private TextView textViewBadgeReservasi;
    private TextView textViewBadgePromo;

    private TextView textViewBadgeInfo;

    private TextView textViewBadgeLive;

    /**
     * Used both as the request code for every child screen and as the result code passed to
     * setResult, so a parent that checks for this value can recognise the forwarded result.
     */
    public static final int REQUEST_NOTIFIKASI = 2350;

    /**
     * Runs only when a Firebase user is signed in; with no user the badges keep whatever
     * setKategoriBadge last set. It posts getNotifikasiKategoriCount with the user's uid. The
     * callback dismisses the blocking dialog on every path and updates the three server-driven
     * badges.
     */
    private void loadCountBagde() {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if(currentUser != null) {
            // The dialog cannot be cancelled, so every branch of the callback below must dismiss
            // it or the screen stays blocked.
            final AlertDialog pDialog = AppHelper.showLoadingDialog(this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

            HashMap<String, String> stringMap = new HashMap<>();
            stringMap.put("funcName", "getNotifikasiKategoriCount");
            stringMap.put("id_member", currentUser.getUid());
            JSONObject json_obj = AppHelper.buildAndroRequest(stringMap);

            ProductPostRequest productPostRequest = new ProductPostRequest(getApplicationContext(), json_obj.toString(), sharePrefManager.getApiToken(), null, pDialog, null, null);

            productPostRequest.submitRequest(new ProductPostRequest.ResultListener() {
                @Override
                public void onSuccess(final JSONArray result, String status) {
                    // Status "112" only dismisses the dialog and asks AppHelper for a new token;
                    // the badges are not refreshed until the next resume.
                    if (status.equals("112")) {
                        pDialog.dismiss();
                        AppHelper.fetchApiToken(sharePrefManager, null, null);
                    } else if (status.equals("20")) {
                        pDialog.dismiss();
                    } else {
                        if (result != null) {
                            pDialog.dismiss();

                            // Hiding all three first means a category that is missing from the
                            // result, or whose count has dropped to zero, does not keep a badge
                            // from an earlier resume.
                            textViewBadgePromo.setVisibility(View.GONE);
                            textViewBadgeInfo.setVisibility(View.GONE);
                            textViewBadgeLive.setVisibility(View.GONE);

                            try {
                                for (int k = 0; k < result.length(); k++) {
                                    JSONObject badge = result.getJSONObject(k);
                                    // Lowercasing makes the type match case-insensitive, so
                                    // "Promo" and "promo" both hit the promo badge; "total" is
                                    // passed to Integer.parseInt, so it must be integer text.
                                    String tipe_badge = badge.getString("tipe").toLowerCase();
                                    String total_badge = badge.getString("total");

                                    if (tipe_badge.equals("promo") && Integer.parseInt(total_badge) > 0) {
                                        textViewBadgePromo.setVisibility(View.VISIBLE);
                                        textViewBadgePromo.setText(total_badge);

                                        // The raw total is set first and then replaced when it is
                                        // above 99, so a total of 42 shows "42" and 150 shows
                                        // "99+".
                                        if (Integer.parseInt(total_badge) > 99) {
                                            textViewBadgePromo.setText("99+");
                                        }
                                    }

                                    if (tipe_badge.equals("info") && Integer.parseInt(total_badge) > 0) {
                                        textViewBadgeInfo.setVisibility(View.VISIBLE);
                                        textViewBadgeInfo.setText(total_badge);

                                        if (Integer.parseInt(total_badge) > 99) {
                                            textViewBadgeInfo.setText("99+");
                                        }
                                    }

                                    if (tipe_badge.equals("live") && Integer.parseInt(total_badge) > 0) {
                                        textViewBadgeLive.setVisibility(View.VISIBLE);
                                        textViewBadgeLive.setText(total_badge);

                                        if (Integer.parseInt(total_badge) > 99) {
                                            textViewBadgeLive.setText("99+");
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A JSONException ends the loop; badges already set by earlier
                                // entries stay visible.
                                e.printStackTrace();
                            }

                        } else {
                            pDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NOTIFIKASI) {
            // data is null when the child finishes without a result intent; otherwise its extras
            // must contain "status", which is read with toString().
            if(data!=null) {
                if (data.getExtras().get("status").toString().equals("perform_belanja")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", "perform_belanja");
                    // The same result code and status are forwarded upward, so a chain of these
                    // screens unwinds one level per finish.
                    setResult(REQUEST_NOTIFIKASI, returnIntent);

                    finish();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, MainActivity is started before the normal
        // back handling finishes this one, so the user lands on the main screen instead of leaving
        // the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifikasi_kategori);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Notifikasi");

        // Must exist before onResume, because loadCountBagde reads the API token from it.
        sharePrefManager = new SessionPrefs(getApplicationContext());

        textViewBadgeReservasi = findViewById(R.id.txtBadgeReservasi);

        textViewBadgePromo = findViewById(R.id.txtBadgePromo);

        textViewBadgeInfo = findViewById(R.id.txtBadgeInfo);

        textViewBadgeLive = findViewById(R.id.txtBadgeLive);

        // The reservasi row opens Notifikasi; the other three rows open NotifikasiKategoriPromo
        // with a "kategori" filter and a "kategori_name" title.
        findViewById(R.id.lyt_notifikasi_reservasi).setOnClickListener(new OnClickAction() {
            @Override
            public void performClick(View view) {
                Intent intent = new Intent(getApplicationContext(), Notifikasi.class);
                startActivityForResult(intent, REQUEST_NOTIFIKASI);
            }
        });

        findViewById(R.id.lyt_notifikasi_promo).setOnClickListener(new OnClickAction() {
            @Override
            public void performClick(View view) {
                Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromo.class);
                // "kategori" is sent to the server as the category filter, and "kategori_name"
                // becomes the toolbar title of the opened screen.
                intent.putExtra("kategori","promo");
                intent.putExtra("kategori_name","Promo");
                startActivityForResult(intent, REQUEST_NOTIFIKASI);
            }
        });

        findViewById(R.id.lyt_notifikasi_info).setOnClickListener(new OnClickAction() {
            @Override
            public void performClick(View view) {
                Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromo.class);
                intent.putExtra("kategori","info");
                intent.putExtra("kategori_name","Info");
                startActivityForResult(intent, REQUEST_NOTIFIKASI);
            }
        });

        findViewById(R.id.lyt_notifikasi_live).setOnClickListener(new OnClickAction() {
            @Override
            public void performClick(View view) {
                Intent intent = new Intent(getApplicationContext(),NotifikasiKategoriPromo.class);
                intent.putExtra("kategori","live");
                intent.putExtra("kategori_name","Live");
                startActivityForResult(intent, REQUEST_NOTIFIKASI);
            }
        });

        // Sets only the starting state; onResume runs after onCreate and replaces the promo, info
        // and live badges with the server counts.
        setKategoriBadge();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes this screen and, when it is the task root, opens MainActivity, in the same
        // way as the back handling.
        if (id == android.R.id.home) {
            finish();
            if (isTaskRoot()) {
                startActivity(new Intent(this, MainActivity.class));
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, before the counts are requested.
        AppHelper.listenNotifications();

        loadCountBagde();
    }

    /**
     * Shows the local badge count on the reservasi row, capped at "99+" (for example 7 shows "7"
     * and 120 shows "99+"), and hides the three server-driven badges until loadCountBagde fills
     * them.
     */
    public void setKategoriBadge()
    {
        if(AppHelper.getBadgeCount()>0) {
            final String msg = AppHelper.getBadgeCount() > 99 ? "99+" : String.valueOf(AppHelper.getBadgeCount());

            textViewBadgeReservasi.setText(msg);
            textViewBadgeReservasi.setVisibility(View.VISIBLE);
        }
        else{
             textViewBadgeReservasi.setVisibility(View.GONE);
        }

        textViewBadgePromo.setVisibility(View.GONE);

        textViewBadgeInfo.setVisibility(View.GONE);

        textViewBadgeLive.setVisibility(View.GONE);
    }

}
