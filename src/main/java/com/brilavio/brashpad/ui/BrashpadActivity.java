package com.brilavio.brashpad.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.brilavio.brashpad.R;

/**
 * The app's start: the Painters and Gallery pages, switched by action bar tabs, and an options
 * menu with Credits and, while a page has registered for it, Refresh.
 */
public class BrashpadActivity extends ActionBarActivity implements ActionBar.TabListener {

    private static final String[] PAGE_TAGS = {"painters", "gallery"};
    private static final String STATE_PAGE = "page";
    private Fragment[] pages = new Fragment[PAGE_TAGS.length];
    private GalleryFragment refreshable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brashpad);

        // Both pages stay added, only the selected one is shown. After a restart the fragment
        // manager brings them back by tag.
        FragmentManager fm = getFragmentManager();
        for (int i = 0; i < PAGE_TAGS.length; i++)
            pages[i] = fm.findFragmentByTag(PAGE_TAGS[i]);
        if (pages[0] == null) {
            pages[0] = new PaintersFragment();
            pages[1] = new GalleryFragment();
            fm.beginTransaction()
                    .add(R.id.pages, pages[0], PAGE_TAGS[0])
                    .add(R.id.pages, pages[1], PAGE_TAGS[1])
                    .hide(pages[1])
                    .commit();
            // The pages must be attached before the first tab selects one of them.
            fm.executePendingTransactions();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.painters).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.gallery).setTabListener(this));
        if (savedInstanceState != null)
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_PAGE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, getSupportActionBar().getSelectedNavigationIndex());
    }

    /**
     * Keeps the page whose refresh the Refresh item runs; null hides the item.
     */
    public void enableRefresh(GalleryFragment fragment) {
        refreshable = fragment;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.brashpad, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.refresh).setVisible(refreshable != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            refreshable.doRefresh(true);
            return true;
        case R.id.credits:
            startActivity(new Intent(this, CreditsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment page = pages[tab.getPosition()];
        getFragmentManager().beginTransaction().show(page).commit();
        page.setUserVisibleHint(true);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment page = pages[tab.getPosition()];
        getFragmentManager().beginTransaction().hide(page).commit();
        page.setUserVisibleHint(false);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
