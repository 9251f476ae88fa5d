/*
 * Lists the user's orders in six tabs. onCreate sets up the toolbar and calls setupViews, which
 * attaches an OrderPagerAdapter to the ViewPager and links the TabLayout to it. The adapter builds
 * all six fragments in advance, each with a "TAB" index and most with a "STATUS", and takes page
 * titles from TAB_TITLES by position, so the two must keep the same order and length.
 * onActivityResult passes a successful result for request 1299 on to this activity's own caller
 * and finishes. Up and back open MainActivity when this is the task root.
 */
package id.co.obnedor.www.larissaapp._pesanan;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.home.AppHelper;
import app.order.expired.ExpiredOrderFragment;
import app.order.expired.FailedOrdersFragment;
import app.order.expired.OrderListFragment;
import app.order.expired.PackedOrderFragment;
import app.order.expired.PendingOrderFragment;
import app.order.expired.ShippedOrdersFragment;

import id.co.obnedor.www.larissaapp.MainActivity;
import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class Pesanan extends AppCompatActivity implements View.OnClickListener {

    /**
     * getPageTitle indexes this array by position, so a fragment added without a matching title
     * here throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] TAB_TITLES = new String[]{"Belum Dibayar", "Diproses", "Dikirim", "Selesai", "Gagal Terkirim", "Batal"};
    public static String[] getTabTitles() {
        return TAB_TITLES;
    }

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public OrderPagerAdapter pagerAdapter;

    /**
     * Must run after setContentView; onCreate calls it inside a try block, so a failure here
     * finishes the activity.
     */
    public final void setupViews() {
        tabLayout = findViewById(R.id.tab_layout_pesanan);
        viewPager = findViewById(R.id.viewpager_pesanan);

        pagerAdapter = new OrderPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        AppHelper.setTabLayout(tabLayout);
    }

    public class OrderPagerAdapter extends FragmentPagerAdapter {

        public List<Fragment> fragments = new ArrayList<>();

        public OrderPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment is resumed; the other pages stay
            // at most STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            Bundle belumdibayar = new Bundle();
            belumdibayar.putString("TAB", "0");
            belumdibayar.putString("STATUS", "pending");
            Fragment pendingOrderFragment = new PendingOrderFragment();
            pendingOrderFragment.setArguments(belumdibayar);

            Bundle diproses = new Bundle();
            diproses.putString("TAB", "1");
            diproses.putString("STATUS", "dikemas");
            Fragment packedOrderFragment = new PackedOrderFragment();
            packedOrderFragment.setArguments(diproses);

            // The "dikirim" and "selesai" bundles carry only a TAB value and no STATUS.
            Bundle dikirim = new Bundle();
            dikirim.putString("TAB", "2");
            Fragment shippedOrderFragment = new ShippedOrdersFragment();
            shippedOrderFragment.setArguments(dikirim);

            Bundle selesai = new Bundle();
            selesai.putString("TAB", "3");
            Fragment doneOrderFragment = new OrderListFragment();
            doneOrderFragment.setArguments(selesai);

            Bundle failed = new Bundle();
            failed.putString("TAB", "4");
            failed.putString("STATUS", "failed");
            Fragment failedOrdersFragment = new FailedOrdersFragment();
            failedOrdersFragment.setArguments(failed);

            Bundle batal = new Bundle();
            batal.putString("TAB", "5");
            batal.putString("STATUS", "batal");
            Fragment expiredOrderFragment = new ExpiredOrderFragment();
            expiredOrderFragment.setArguments(batal);

            // The order of these adds fixes tab positions 0 to 5, which match both the TAB
            // arguments and TAB_TITLES.
            fragments.add(pendingOrderFragment);
            fragments.add(packedOrderFragment);
            fragments.add(shippedOrderFragment);
            fragments.add(doneOrderFragment);
            fragments.add(failedOrdersFragment);
            fragments.add(expiredOrderFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitles()[position];

        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment
            // stored for that position, so after recreation the restored fragments are reused and
            // the instances built above go unused.
            return fragments.get(position);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1299 is checked as the request code and sent back as the result code; a null data intent
        // is ignored.
        if (requestCode == 1299) {
            if (data != null) {
                // toString is called directly on each value, so every extra read in this block
                // must be present in data.
                if (data.getExtras().get("status").toString().equals("ok")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("status", "ok");
                    returnIntent.putExtra("waktu", data.getExtras().get("waktu").toString());
                    returnIntent.putExtra("no_faktur", data.getExtras().get("no_faktur").toString());
                    returnIntent.putExtra("telp", data.getExtras().get("telp").toString());
                    returnIntent.putExtra("penerima", data.getExtras().get("penerima").toString());
                    returnIntent.putExtra("total", data.getExtras().get("total").toString());
                    returnIntent.putExtra("pending", data.getExtras().get("pending").toString());
                    // Copies the extras into a new intent and finishes, so the activity that
                    // opened Pesanan receives the same result.
                    setResult(1299, returnIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (isTaskRoot()) {
            Intent parentIntent = new Intent(this, MainActivity.class);
            startActivity(parentIntent);
        }

        super.onBackPressed();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesanan);

        // Any exception during toolbar or view setup finishes the activity instead of letting
        // onCreate throw.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setTitle("Pesanan Saya");
            }
            setupViews();
        } catch (Exception e) {
            finish();
        }

    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // As in the notification screen, MainActivity is started after finish when this is the
        // task root, so up navigation never leaves the app empty.
        if (id == android.R.id.home) {
            finish();
            if (isTaskRoot()) {
                Intent parentIntent = new Intent(this, MainActivity.class);
                startActivity(parentIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
