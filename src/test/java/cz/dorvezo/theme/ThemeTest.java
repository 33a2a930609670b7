package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The job: what the code asks the theme for by name comes from the app's resources, and the
 * stylesheet shipped in the assets styles the views of a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void namesResolveFromResourcesAndTheAssetStylesheetStylesAScreen() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

        assertEquals(0xFF1565C0, Theme.getColorInt("@toolbar_background"));
        assertEquals(Math.round(16 * density), (int) Theme.instance().getDimensions().get("@main_content_lr_padding"));
        Drawable add = Theme.getDrawable("@contact_add");
        assertTrue(add instanceof GradientDrawable);
        assertEquals(0xFF43A047, ((GradientDrawable) add).getColor().getDefaultColor());
        assertEquals("Call-through", Theme.getString("@call_through_contact"));

        // assets/style.json: text fields get the idle-status grey for their hints, other text does not.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(0xFF9E9E9E, screen.field.getCurrentHintTextColor());
        assertTrue(screen.label.getCurrentHintTextColor() != 0xFF9E9E9E);
    }

    public static class Screen extends ThemedActivity {
        EditText field;
        TextView label;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            field = new EditText(this);
            field.setHint("Number");
            label = new TextView(this);
            label.setHint("Label");
            layout.addView(field);
            layout.addView(label);
            setContentView(layout);
        }
    }
}
