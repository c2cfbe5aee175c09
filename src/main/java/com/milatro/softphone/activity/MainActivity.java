package com.milatro.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.milatro.softphone.service.ConnectMilatroService;
import com.milatro.stringeex.R;

import java.util.ArrayList;
import java.util.List;

import app.search.ContactSearchFragment;
import app.search.ContactsFragment;
import app.search.DialFragment;
import app.search.HistoryFragment;
import app.search.SettingsFragment;
import app.search.TicketListFragment;
import app.helpers.PrefsHelper;
import base.BaseActivity;

/**
 * The main screen: one tab per area (recent calls, contacts, dial pad, tickets, settings) above
 * the tab bar, and the R.id.v_fragment overlay where the tabs open their search ("SEARCH") and
 * filter ("FILTER") panels.
 */
public class MainActivity extends BaseActivity {

    private final List<Fragment> tabs = new ArrayList<>();
    private TabLayout tabLayout;
    private int currentTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabLayout = findViewById(R.id.tab_layout);
        addTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabReselect(tabs.get(tab.getPosition()));
            }
        });
        if (!tabs.isEmpty()) {
            int first = getIntent().getBooleanExtra("show_miss_call", false) ? recentsTab() : 0;
            TabLayout.Tab tab = tabLayout.getTabAt(first);
            if (tab != null) {
                tab.select();
            }
        }
        startConnection();
    }

    /** Adds each area's tab, in the order the tab bar shows them. */
    private void addTabs() {
        addTab(R.string.tab_recents, new HistoryFragment());
        addTab(R.string.tab_contacts, new ContactsFragment());
        addTab(R.string.tab_dial, new DialFragment());
        addTab(R.string.tab_ticket, new TicketListFragment());
        addTab(R.string.tab_settings, new SettingsFragment());
    }

    private void addTab(int titleRes, Fragment fragment) {
        Fragment kept = getSupportFragmentManager().findFragmentByTag("tab" + tabs.size());
        tabs.add(kept != null ? kept : fragment);
        tabLayout.addTab(tabLayout.newTab().setText(titleRes), false);
    }

    /** The recent-calls tab, opened by the missed-call notification. */
    private int recentsTab() {
        return 0;
    }

    /** Each tab's fragment is added once and then only hidden and shown, so it keeps its view. */
    private void showTab(int position) {
        currentTab = position;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment tab : tabs) {
            if (tab.isAdded()) {
                transaction.hide(tab);
            }
        }
        if (tabs.get(position).isAdded()) {
            transaction.show(tabs.get(position));
        } else {
            transaction.add(R.id.container, tabs.get(position), "tab" + position);
        }
        transaction.commitNow();
        invalidateOptionsMenu();
    }

    /** Tapping the open tab again scrolls its list back to the top. */
    private void onTabReselect(Fragment fragment) {
        if (fragment instanceof ContactsFragment) {
            ((ContactsFragment) fragment).scrollListToTop();
        }
        if (fragment instanceof TicketListFragment) {
            ((TicketListFragment) fragment).scrollToTop();
        }
    }

    /** Starts the background service that keeps the signalling connection. */
    private void startConnection() {
        if (PrefsHelper.getInstance(this).getBoolean("com.milatro.softphone.logined", false)) {
            Intent intent = new Intent(this, ConnectMilatroService.class);
            intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            startService(intent);
        }
    }

    /** The search mode of the open tab, as ContactSearchFragment reads it from "searchType". */
    private int searchType() {
        Fragment tab = tabs.isEmpty() ? null : tabs.get(currentTab);
        if (tab instanceof HistoryFragment) {
            return 1;
        }
        if (tab instanceof ContactsFragment) {
            return ContactsFragment.contactType;
        }
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_search).setVisible(searchType() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            openSearch(searchType());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSearch(int searchType) {
        ContactSearchFragment fragment = new ContactSearchFragment();
        Bundle args = new Bundle();
        args.putInt("searchType", searchType);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.v_fragment, fragment, "SEARCH").commit();
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
