/*
 * Lets the user pick a payment method during checkout and returns it to the caller. onCreate uses
 * the session and network state to choose between the not-found page and loadPaymentMethods.
 * loadPaymentMethods binds the list from AppHelper.getPaymentMethods() to a PaymentMethodAdapter
 * and sends no request. A row tap, when online and outside the one-second debounce, ends the
 * activity with result code 1231 and the method's title and label as extras. The adapter forwards
 * row taps through OnPaymentMethodClickListener.
 */
package id.co.obnedor.www.larissaapp._shopping;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.AppHelper;
import app.home.SessionPrefs;
import app.home.model.PaymentMethod;
import app.format.AppUtils;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class MetodePembayaranCheckout extends AppCompatActivity {

    public SessionPrefs session;
    public RecyclerView recyclerView;
    public PaymentMethodAdapter adapter;
    public View noConnectionView, notFoundView;
    /**
     * Shared by the refresh view, the retry view and row taps. The refresh view sets it without
     * checking it, so a row tap within a second after a refresh is ignored.
     */
    public long lastClickTime = 0;
    public ProgressBar progressBar;

    public final void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Metode Pembayaran");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.setStatusBarColor(this,R.color.grey_5);
        AppUtils.setLightStatusBar(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metode_pembayaran);
        initToolbar();

        session = new SessionPrefs(getApplicationContext());

        noConnectionView = findViewById(R.id.lyt_no_connection);
        progressBar = findViewById(R.id.progress_bar);
        notFoundView = findViewById(R.id.not_found_page);

        notFoundView.setVisibility(View.GONE);

        // Reloads at once on every tap, with no debounce of its own.
        findViewById(R.id.view_refresh).setOnClickListener(v -> {

            lastClickTime = SystemClock.elapsedRealtime();
            progressBar.setVisibility(View.VISIBLE);
            notFoundView.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.GONE);
            loadPaymentMethods();

        });

        // no valid session while online: show the not-found page
        if ((!session.isLoggedIn() || session.getCustomerId().length() != 13)
                && AppHelper.isNetworkAvailable(getApplicationContext())) {
            // Traced: logged in with a 12-character id while online, the page shows here but the
            // later load hides it again. Signed out while online, it stays. Offline, it is never
            // shown here.
            progressBar.setVisibility(View.GONE);
            notFoundView.setVisibility(View.VISIBLE);
        }

        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;

            lastClickTime = SystemClock.elapsedRealtime();
            progressBar.setVisibility(View.VISIBLE);
            noConnectionView.setVisibility(View.GONE);
            loadPaymentMethods();
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(AppHelper.getAppContext()));

        recyclerView.setHasFixedSize(true);
        // Hidden until loadPaymentMethods binds the list.
        recyclerView.setVisibility(View.GONE);

        // signed out while online: the not-found page stays (a member without a customer id still pays)
        if (session.isLoggedIn() || !AppHelper.isNetworkAvailable(getApplicationContext()))
            loadPaymentMethods();

    }

    /**
     * Fills the list from the methods AppHelper holds, without a network call. The list must be
     * non-null because the adapter calls size() on it. Each call builds a new adapter and
     * listener.
     */
    public final void loadPaymentMethods() {

        notFoundView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        List<PaymentMethod> paymentMethods = AppHelper.getPaymentMethods();

        // set data and list adapter
        adapter = new PaymentMethodAdapter(paymentMethods);
        // The listener is set after setAdapter. This still works because rows read it through
        // getListener() only when tapped.
        recyclerView.setAdapter(adapter);

        // on item list clicked
        adapter.setListener(new OnPaymentMethodClickListener() {
            @Override
            public void onItemClick(View view, PaymentMethod obj, int position) {

                if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                    return;

                lastClickTime = SystemClock.elapsedRealtime();

                // Offline, the tap is dropped silently after the debounce stamp is taken, so the
                // next tap must wait a second.
                if (!AppHelper.isNetworkAvailable(getApplicationContext())) {
                    return;
                }

                Intent i = new Intent();
                // "paymethod" carries obj.title and "paymethod_title" carries obj.label.
                i.putExtra("paymethod",obj.title);
                i.putExtra("paymethod_title",obj.label);
                i.putExtra("status","ok");

                // Result code 1231 is not RESULT_OK, so the caller must compare against 1231;
                // "status" is always "ok".
                setResult(1231, i);
                finish();

            }
        });

        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Callback from a tapped row, with the row view, its PaymentMethod and its position.
     */
    public interface OnPaymentMethodClickListener {
        void onItemClick(View view, PaymentMethod obj, int position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list passed in, not a copy, so it shows whatever that list holds; the constructor
     * replaces the initial empty ArrayList.
     */
    public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public List<PaymentMethod> items = new ArrayList<>();
        public OnPaymentMethodClickListener listener = null;

        public PaymentMethodAdapter(List<PaymentMethod> items) {
            this.items = items;
        }

        public OnPaymentMethodClickListener getListener() {
            return listener;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public void setListener(OnPaymentMethodClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof PaymentMethodViewHolder) {
                PaymentMethodViewHolder viewHolder = (PaymentMethodViewHolder) holder;
                final PaymentMethod obj = this.items.get(position);

                // set image
                viewHolder.icon.setImageResource(obj.iconRes);

                viewHolder.checkButton.setVisibility(View.GONE);
                viewHolder.infoText.setText(obj.caption);

                // on item list clicked
                viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, a tap does nothing.
                        if (getListener() == null) return;
                        getListener().onItemClick(view, obj, position);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_metode_pembayaran_item, parent, false);
            return new PaymentMethodViewHolder(v);
        }

        public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView infoText;
            public ImageButton checkButton;
            public View parentView;

            /**
             * Looks up the four row views once per holder, so binding doesn't search the layout
             * again.
             */
            public PaymentMethodViewHolder(View v) {
                super(v);
                icon = v.findViewById(R.id.payicon);
                checkButton = v.findViewById(R.id.view_pilih_paymethod_check);
                infoText = v.findViewById(R.id.view_pilih_paymethod_info);
                parentView = v.findViewById(R.id.lyt_parent);
            }
        }

    }

}
