/*
 * Sign-up screen with two swipeable tabs, "No. Handphone" and "Email". Both tabs are instances of
 * RegisterFragment, told apart by a "TAB" argument of "0" or "1". The pager adapter builds both
 * fragments up front, and the TabLayout takes its titles from the adapter.
 */
package id.co.obnedor.www.larissaapp._login;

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

import app.account.RegisterFragment;

import com.google.android.material.tabs.TabLayout;

import id.co.obnedor.www.larissaapp.R;

import java.util.ArrayList;
import java.util.List;

public class Daftars extends AppCompatActivity implements View.OnClickListener {

    /**
     * Indexed by pager position. It must stay the same length and order as the fragments added in
     * the adapter.
     */
    private static final String[] TITLES = new String[]{"No. Handphone", "Email"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daftar);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Daftar");
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_loginsignup4);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_loginsignup4);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // Links tabs to pages so the tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment is moved to the resumed state;
            // the other is held at started.
            super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            Bundle bundle1 = new Bundle();
            // "0" selects the phone-number variant of RegisterFragment, matching title index 0;
            // "1" below matches "Email".
            bundle1.putString("TAB", "0");

            Fragment f1 = new RegisterFragment();
            f1.setArguments(bundle1);

            Bundle bundle2 = new Bundle();
            bundle2.putString("TAB", "1");
            Fragment f2 = new RegisterFragment();
            f2.setArguments(bundle2);

            fragments.add(f1);
            fragments.add(f2);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Valid only for positions 0 and 1, the count of fragments added.
            return TITLES[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
    @Override
    public void onClick(View v) {

    }
}
