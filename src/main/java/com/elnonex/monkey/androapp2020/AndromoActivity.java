package com.elnonex.monkey.androapp2020;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's layout, puts its toolbar up as the action bar
 * (with an Up arrow when a parent screen is reachable) and tells the subclass the toolbar's
 * colours once its views exist. Analytics are not rebuilt; the subclass only names itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated there can take the colours.
     * The toolbar colour is the theme's colorPrimary. The status-bar colour, colorPrimaryDark, is
     * passed only to a screen that handles a custom window colour; the others get Color.WHITE,
     * which stands for no colour chosen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            int statusBarColor = getHandleCustomWindowColor()
                    ? ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark)
                    : Color.WHITE;
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), statusBarColor);
        }

        getWindow().getDecorView().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the subclass's options menu: item icons (drawn black) are tinted with the toolbar
     * theme's text colour so they show on the toolbar. Icons inside submenus, which open on a
     * light popup, are tinted only when tintSubMenus is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean tintSubMenus) {
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getTextColor(ThemeUtils.getForegroundColor(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                tintIcon(item, color);
                if (tintSubMenus && item.hasSubMenu()) {
                    Menu subMenu = item.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        tintIcon(subMenu.getItem(j), color);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private static void tintIcon(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow goes back to the screen this one was opened from.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen has been laid out; ads load here, after the content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colours are known; Color.WHITE stands for no colour chosen.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
    }

    /**
     * Sets the screen's layout; it must hold a Toolbar with id toolbar when isToolbarEnabled().
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names (without the package prefix) of the screens that can lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Decides whether a screen has a parent to go Up to: some screen other than itself among its
     * parent class names.
     */
    public static class ParentChecker {

        /**
         * The app has a single navigation style, so style does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            String[] parentNames = activity.getParentClassNamesArray();
            if (parentNames != null) {
                for (String name : parentNames) {
                    if (!ownName.equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
