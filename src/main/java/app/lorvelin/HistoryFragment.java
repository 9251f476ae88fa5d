/*
 * Builds a two-page history screen: a tab strip over a swipeable pager whose pages are a
 * HistoryTabFragment and a KonsultasiFragment. onCreateView inflates the layout once and adds two
 * tabs so their count sizes the adapter. It then attaches the adapter to the pager and binds the
 * tabs to it, so the tab titles come from getPageTitle.
 */
package app.lorvelin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import id.co.obnedor.www.larissaapp.R;

public class HistoryFragment extends Fragment {

    /**
     * Cached root view, kept across onCreateView calls so the tab and pager setup below runs once
     * per fragment instance.
     */
    public View view;

    public class TabPagerAdapter
            extends FragmentPagerAdapter {
        /**
         * Indexed by page position. It needs at least tabCount entries, or getPageTitle throws
         * ArrayIndexOutOfBoundsException.
         */
        public String[] titles = new String[] {"Transaksi", "Konsultasi"};


        public int tabCount;

        public TabPagerAdapter(FragmentManager fragmentManager, int tabCount) {
            // With this behaviour only the visible page's fragment is resumed, and pages off
            // screen stay at most started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.tabCount = tabCount;
        }

        // number of pages
        @Override
        public int getCount() {
            return tabCount;
        }

        // title shown on the tab for the page
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        // fragment shown on the page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HistoryTabFragment();
                case 1:
                    return new KonsultasiFragment();
                default:
                    return null;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_lorvelin, container, false);

            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_histori);


                // Two tabs are added so that getTabCount returns 2, which becomes the adapter's
                // page count below.
                tabLayout.addTab(tabLayout.newTab());
                tabLayout.addTab(tabLayout.newTab());

            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager_histori);


            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);



            // The child fragment manager ties the page fragments to this fragment's lifecycle
            // rather than the activity's.
            final TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());

            viewPager.setAdapter(adapter);

            // keeps the tabs in sync with page swipes
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            // Runs after setAdapter because setupWithViewPager rebuilds the tab list from the
            // adapter, replacing the two tabs added above with ones titled by getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

            // Fixed mode spreads both tabs across the full width instead of scrolling them.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        return  view;
    }


}
