/*
 * Gives every screen the same setup order: its layout is set inside onCreate, the action bar then
 * shows Up or is hidden, and once the subclass's onCreate has run the toolbar colours go to
 * onToolbarSwatchReady. Up restarts the first named parent and finishes this screen. Subclasses
 * change behaviour by overriding the small hooks, whose defaults keep the toolbar and reach no
 * parent.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content and toolbar, and takes Up to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Each screen sets its own layout here; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Up is shown only when the toolbar is enabled and a screen overrides
            // isParentReachable to return true.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The toolbar is set up once the screen's own onCreate has run: its colour and its theme's text
     * colour go to the screen, and the ad waits until the screen is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A toolbar_theme attribute that resolves to 0 means no separate toolbar theme, so -1 is
        // passed as the text colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), (toolbarTheme != 0)
                ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
        // Posting defers onDelayedAdLoad until the start-up work now running on the main thread
        // has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called with the toolbar's swatch colour and its text colour; -1 means no swatch.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their own items first and then hand the menu on here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only for screens that declare a reachable parent and name at least
        // one parent class; otherwise the framework's handling applies.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            String[] parents = getParentClassNamesArray();

            if (parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP closes every screen above the parent when the parent is already in the
                // task, rather than stacking another copy on top; finish also drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tells whether a screen's parent can be reached with the given navigation style.
     */
    public static class NavigationHelper {
        public boolean isReachable(Context context, String navigationStyle) {
            // Only the exact lower-case "material" counts; null or any other style gives false.
            return "material".equals(navigationStyle);
        }
    }
}
