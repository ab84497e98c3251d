// Stands in for appcompat-v7's ActionBar as returned by AppCompatActivity.getSupportActionBar(),
// forwarding to the framework action bar, which may be null.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled(boolean). */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        // With no framework bar the call is dropped here; in appcompat a missing bar is a null
        // getSupportActionBar(), and calling it throws.
        if (bar != null) bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled(boolean). */
    public void setHomeButtonEnabled(boolean enabled) {
        if (bar != null) bar.setHomeButtonEnabled(enabled);
    }
}
