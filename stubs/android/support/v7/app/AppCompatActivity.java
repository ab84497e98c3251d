// Stands in for appcompat-v7's AppCompatActivity, over support-v4 r7's FragmentActivity;
// the toolbar becomes the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    /** getSupportActionBar(); the bar may be absent in a screen without a toolbar. */
    public ActionBar getSupportActionBar() {
        // Never null, unlike AppCompat's, which may return null.
        return new ActionBar(getActionBar());
    }

    /** setSupportActionBar(Toolbar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** onSupportContentChanged(): runs after the content view is set. */
    public void onSupportContentChanged() {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        onSupportContentChanged();
    }

}
