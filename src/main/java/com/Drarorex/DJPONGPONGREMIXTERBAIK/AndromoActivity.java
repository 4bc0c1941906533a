package com.Drarorex.DJPONGPONGREMIXTERBAIK;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the nine playlist screens. onCreate calls the screen's no-arg setContentView() hook,
 * so the screen's findViewById works right after super.onCreate. The title given with
 * setToolbarTitle shows on the action bar while isToolbarEnabled(); Up shows only when
 * isParentReachable(), and leads to the first class of getParentClassNamesArray() the app has.
 * Once the screen's own onCreate has run, onToolbarSwatchReady gets the toolbar colour (-1 for
 * none), and after start-up onDelayedAdLoad runs once.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean adLoadPosted;

    /**
     * Decides whether Up navigation is offered: a parent is reachable when the screen names,
     * in getParentClassNamesArray(), an activity this app declares.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * name is the navigation style the screen asks about ("material"); every style reaches
         * the parent the same way here.
         */
        public boolean isReachable(Context context, String name) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            return ((AndromoActivity) context).findParentClassName() != null;
        }
    }

    /** Inflates the screen's layout; called by onCreate before the screen's own onCreate goes on. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** toolbarSwatch and accentSwatch are colours, -1 when there is none. */
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its views by now, so the swatch can be applied.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * The screens inflate their own menu and return into this; showSearch is kept for their call
     * (no search is offered).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    String findParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
