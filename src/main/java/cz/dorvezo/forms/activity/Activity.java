package cz.dorvezo.forms.activity;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;

/**
 * Subclass of {@link cz.dorvezo.app.Activity} that sets the toolbar title from the {@link #EXTRA_LABEL} intent extra.
 */
public class Activity extends cz.dorvezo.app.Activity {
    /**
     * EXTRA_LABEL is read as JSON in setContentView: an integer is a string resource id, anything
     * else is resolved through the theme.
     */
    public static final String EXTRA_LABEL = "LABEL";
    public static final String INTENT_EXTRA_REWRITING_DATA = "INTENT_EXTRA_REWRITING_DATA";

    @Override
    public void setContentView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            String label = getIntent().getStringExtra(EXTRA_LABEL);
            // JSON is tried first. Text that doesn't parse as JSON is looked up in the theme as it
            // is.
            Json json = Json.parse(label);
            if (json != null) {
                if (json.isInt()) {
                    label = getString(json.asInt());
                } else {
                    label = Theme.getString(json);
                }
            } else {
                label = Theme.getString(label);
            }
            // A null label leaves the toolbar's existing title in place.
            if (label != null) toolbar.setTitle(label);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        super.setContentView(view);
    }

    /**
     * AppCompat inflates a layout id straight into the content without setContentView(View), so
     * the layout is inflated here and passed there for its toolbar to get the label.
     */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(android.R.id.content), false));
    }
}
