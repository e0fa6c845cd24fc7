/*
 * Gives a PreferenceActivity AppCompat behaviour by forwarding content-view, menu, action bar and
 * title calls to one AppCompatDelegate that is created on first use. Lifecycle callbacks keep an
 * order: in onCreate the delegate installs its view factory and runs its own onCreate before the
 * superclass does, while later callbacks notify the delegate after super. Activity results and
 * resume are wrapped in enter and exit log entries.
 */
package easy.fw;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import liuyuns.ezlog.Logger;

public class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Null until appCompatDelegate() first runs, then reused so every forwarded call reaches the
     * same delegate for the activity's lifetime.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate appCompatDelegate() {

        if (delegate == null) {
            // A null callback is passed, so the delegate reports nothing back to this activity.
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    /**
     * Builds a logger tagged with the runtime subclass's simple name on each call rather than
     * caching it.
     */
    private Logger logger() {
        return Logger.of(this.getClass().getSimpleName());
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        appCompatDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return appCompatDelegate().getSupportActionBar();
    }

    public void showToast(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return appCompatDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        appCompatDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the codes and intent before the superclass handles the result, and exits after it.
        logger().enterFormat("request code: %d, result code: %d, data: %s", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        logger().exit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        appCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate so it is in place before any view is
        // inflated for this activity.
        appCompatDelegate().installViewFactory();
        appCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appCompatDelegate().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        appCompatDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        appCompatDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty message marks entry only; the resume itself has already run in super.
        logger().enterMessage("");
        logger().exit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appCompatDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies the new title to the delegate so the support action bar shows it too.
        appCompatDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Content goes through the delegate so it sits inside the delegate's decor, under its
        // action bar.
        appCompatDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        appCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        appCompatDelegate().setContentView(view, params);
    }
}
