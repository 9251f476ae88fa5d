/*
 * Lists the signed-in user's latest 20 notifications from the Firebase Realtime Database under
 * notifikasi/<uid>, with the newest at the top. onCreate builds the query and list only when a
 * user is signed in, otherwise it shows the not-found page. onStart attaches a new
 * FirebaseRecyclerAdapter over the query, and onStop cleans it up. Each bound row reads its
 * notification once more, fills the holder, colours it read or unread, and gets a click handler.
 * The handler writes read = "true" and, on success, opens NotifikasiDetail. The not-found page is
 * shown at each start and hidden once any row's data arrives.
 */
package id.co.obnedor.www.larissaapp._notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import app.home.AppHelper;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;
import id.co.obnedor.www.larissaapp._models.NotifikasiModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Notifikasi extends AppCompatActivity {

    /**
     * Points at the single notification of the row being bound.
     */
    private DatabaseReference dbNotifikasi;
    private String strCurrentIdUser;
    private Query qry;
    private ImageView imageView;
    private Button btnOk;
    private View lyt_no_connection, not_found_page;
    private String strImageNotifikasiUrl;
    private ProgressBar progress_bar;
    /**
     * The loading dialog of the most recent row click. It is dismissed when that click's read
     * update completes.
     */
    private androidx.appcompat.app.AlertDialog pDialog;
    /**
     * Time of the last accepted row click. It is shared by every row, so within 1000 ms of one
     * accepted click, clicks on any row are ignored.
     */
    private long lastClickTime = 0;
    /**
     * Counts row data callbacks since the last onStart and decides whether the not-found page
     * stays hidden.
     */
    private int totalItemCount = 0;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private FirebaseRecyclerAdapter<NotifikasiModel, NotifikasiViewHolder> firebaseRecyclerAdapter;

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, MainActivity is started first, so going
        // back lands there instead of leaving the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    //ViewHolder Notifikasi
    public static class NotifikasiViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root view of the row layout. Every setter looks its child up by id on each call.
         */
        public View mView;
        /**
         * Needed by the background setters to resolve colours, so SetContext must run before
         * SetBackgroundRead or SetBackgroundUnread.
         */
        public Context ctx;

        public NotifikasiViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Each text setter also makes its view visible, so a row stays hidden until its data
         * arrives.
         */
        public void SetTitle(String title) {
            TextView notifTitle = mView.findViewById(R.id.notif_title);
            notifTitle.setVisibility(View.VISIBLE);
            notifTitle.setText(title);
        }

        public void SetTagline(String tagline) {
            TextView notifTagline = mView.findViewById(R.id.notif_tagline);
            notifTagline.setVisibility(View.VISIBLE);
            notifTagline.setText(tagline);
        }

        public void SetWaktu(String waktu) {
            TextView notifWaktu = mView.findViewById(R.id.notif_waktu);
            notifWaktu.setVisibility(View.VISIBLE);
            notifWaktu.setText(waktu);
        }

        public void SetContext(Context c) {
            ctx = c;
        }

        /**
         * Unread rows get the green_A100 background and read rows get white.
         */
        public void SetBackgroundUnread() {
            View lyt_notif = mView.findViewById(R.id.lyt_main_notif);
            lyt_notif.setBackgroundColor(ContextCompat.getColor(ctx, R.color.green_A100));
        }

        public void SetBackgroundRead() {
            View lyt_notif = mView.findViewById(R.id.lyt_main_notif);
            lyt_notif.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
        }

        /**
         * Non-reminder rows use the mail icons and reminder rows use the notif_ icons.
         */
        public void SetImageUnRead() {
            ImageView img_read = mView.findViewById(R.id.image_history);
            img_read.setImageResource(R.drawable.img_mailnew);
        }

        public void SetImageRead() {
            ImageView img_read = mView.findViewById(R.id.image_history);
            img_read.setImageResource(R.drawable.img_mailopen);
        }

        public void SetImageReadReminder() {
            ImageView img_read = mView.findViewById(R.id.image_history);
            img_read.setImageResource(R.drawable.notif_read);
        }

        public void SetImageUnReadReminder() {
            ImageView img_read = mView.findViewById(R.id.image_history);
            img_read.setImageResource(R.drawable.notif_unread);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if the theme provides no action bar. The exception is caught by the try below,
        // like every other failure in this block.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Reservasi");

        //check firebase login
        try {

            not_found_page = findViewById(R.id.not_found_page);

            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

            FirebaseUser currentUser = firebaseAuth.getCurrentUser();

            // qry and recyclerView are assigned only on this branch. onStart checks for a
            // signed-in user and for qry before using them.
            if (currentUser != null) {

                strCurrentIdUser = currentUser.getUid();

                not_found_page.setVisibility(View.GONE);

                //initialize data
                qry = FirebaseDatabase.getInstance().getReference().child("notifikasi").child(strCurrentIdUser).orderByChild("waktu").limitToLast(20);
                // keepSynced keeps this query's data synced on the device even while no adapter is
                // listening.
                qry.keepSynced(true);

                //menampilkan notifikasi
                final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
                // The query returns the latest 20 by waktu in ascending order, so reversing the
                // layout puts the newest at the top.
                mLinearLayoutManager.setReverseLayout(true); //urutkan descending
                mLinearLayoutManager.setStackFromEnd(true);   //urutkan descending

                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(mLinearLayoutManager);

            } else { //if user not login
                // With no user, qry stays null and onStart attaches nothing, so this page is all
                // that shows.
                not_found_page.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, and opens MainActivity when nothing else is in the task.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            if (isTaskRoot()) {
                startActivity(new Intent(this, MainActivity.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is built on every start, so returning to the screen binds rows from the
        // query again. onStop cleans up the previous one.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && qry != null) {

            // Resets the count so it reflects only the callbacks of the adapter built below.
            totalItemCount = 0;
            // The adapter maps each child of qry to a NotifikasiModel and inflates
            // activity_notification_item into a NotifikasiViewHolder. It calls populateViewHolder
            // for each row it binds.
            firebaseRecyclerAdapter =
                    new FirebaseRecyclerAdapter<NotifikasiModel, NotifikasiViewHolder>(
                            NotifikasiModel.class,
                            R.layout.activity_notification_item,
                            NotifikasiViewHolder.class,
                            qry
                    ) {
                        @Override
                        public void populateViewHolder(final NotifikasiViewHolder viewHolder, NotifikasiModel model, int position) {

                            //get list id notifikasi
                            final DatabaseReference refNotifikasi = getRef(position);

                            // Overwritten on every bind. It is only used right here to read this
                            // row once; the adapter binds the row again when it changes.
                            dbNotifikasi = FirebaseDatabase.getInstance().getReference().child("notifikasi").child(strCurrentIdUser).child(refNotifikasi.getKey());

                            //update status notifikasi menjadi baca
                            final DatabaseReference dbUpdate = FirebaseDatabase.getInstance().getReference();

                            //mengambil data title,tagline,body dari firebase notifikasi
                            dbNotifikasi.addListenerForSingleValueEvent(new ValueEventListener() {
                                // Runs later on the main thread, after onStart has returned. This
                                // is why the check after setAdapter always sees a count of 0.
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // Counts data callbacks, not distinct rows, and is reset on each
                                    // start.
                                    totalItemCount += 1;

                                    // The holder is filled from this fresh single read rather than
                                    // from the model the adapter passed in.
                                    final NotifikasiModel notifikasiM = dataSnapshot.getValue(NotifikasiModel.class);
                                    // A row deleted before its read arrives has no value.
                                    if (notifikasiM == null) return;
                                    // The context must be set before the background setters below
                                    // use it.
                                    viewHolder.SetContext(getApplicationContext());
                                    viewHolder.SetTitle(notifikasiM.getTitle());
                                    viewHolder.SetTagline(notifikasiM.getTagline());
                                    viewHolder.SetWaktu(AppUtils.formatTimestamp(notifikasiM.getWaktu()));

                                    //set background dari tab card view notifikasi
                                    if (notifikasiM.getRead().equals("true")) {
                                        viewHolder.SetBackgroundRead();
                                        // A null kategori is treated as a non-reminder.
                                        if (notifikasiM.getKategori() != null && notifikasiM.getKategori().equals("reminder")) {
                                            viewHolder.SetImageReadReminder();
                                        } else {
                                            viewHolder.SetImageRead();
                                        }
                                    } else {
                                        viewHolder.SetBackgroundUnread();
                                        if (notifikasiM.getKategori() != null && notifikasiM.getKategori().equals("reminder")) {
                                            viewHolder.SetImageUnReadReminder();
                                        } else {
                                            viewHolder.SetImageUnRead();
                                        }
                                    }

                                    //update status notifikasi menjadi baca dan pindah ke detail notifikasi
                                    viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            // preventing double, using threshold of 1000 ms
                                            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                                return;
                                            }
                                            lastClickTime = SystemClock.elapsedRealtime();

                                            // Shown before the write starts, and dismissed in
                                            // onComplete whether or not the write succeeds.
                                            pDialog = AppHelper.showLoadingDialog(Notifikasi.this);
                                            pDialog.setCanceledOnTouchOutside(false);

                                            //set read
                                            Map<String, Object> childUpdates = new HashMap<>();
                                            childUpdates.put("read", "true");

                                            //update status notifikasi
                                            dbUpdate.child("notifikasi").child(strCurrentIdUser).child(dataSnapshot.getKey()).updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener() {
                                                @Override
                                                public void onComplete(Task task) {
                                                    //set tampilan to read
                                                    if (task.isSuccessful()) {

                                                        // With a kategori, only the icon is switched to
                                                        // read. Without one, the background is switched as
                                                        // well.
                                                        if (notifikasiM.getKategori() != null) {
                                                            if (notifikasiM.getKategori().equals("reminder")) {
                                                                viewHolder.SetImageReadReminder();
                                                            } else {
                                                                viewHolder.SetImageRead();
                                                            }
                                                        } else {
                                                            viewHolder.SetBackgroundRead();
                                                            viewHolder.SetImageRead();
                                                        }

                                                        //redirect to notifikasi detail
                                                        Intent intent = new Intent(view.getContext(), NotifikasiDetail.class);
                                                        intent.putExtra("title", notifikasiM.getTitle());
                                                        intent.putExtra("tagline", notifikasiM.getTagline());
                                                        intent.putExtra("body", notifikasiM.getBody());
                                                        intent.putExtra("waktu", notifikasiM.getWaktu());
                                                        view.getContext().startActivity(intent);
                                                    }

                                                    pDialog.dismiss();
                                                }
                                            });
                                        }
                                    });

                                    //initial check total notifikasi
                                    if (totalItemCount > 0) {
                                        // The first row whose data arrives hides the page shown at
                                        // start.
                                        not_found_page.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                        }
                    };

            //set adapter di list
            recyclerView.setAdapter(firebaseRecyclerAdapter);

            //if null data
            if (totalItemCount == 0) {
                // The callbacks for this adapter arrive later, so this always runs. The page shows
                // until the first row's data comes in.
                not_found_page.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The next onStart builds a new adapter, so this one stops listening to the query.
        if (firebaseRecyclerAdapter != null) {
            // Stops this adapter from listening to qry. Without this, a new adapter on each start
            // would add another listener.
            firebaseRecyclerAdapter.cleanup();
        }
    }
}
