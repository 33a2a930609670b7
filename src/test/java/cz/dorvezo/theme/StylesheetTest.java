/*
 * Builds stylesheets from JSON arrays of blocks and applies them to small view trees. A block's
 * "@class" and "@id" keys choose the views it styles, and every one of them must match. Its other
 * keys are rules, applied to each chosen view while walking down from the root, and later blocks
 * override earlier ones. A view can take a rule over through OnThemeListener, or hear through
 * OnThemedListener that its subtree has been styled; the two nested classes record both for the
 * last test.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StylesheetTest {
    /**
     * Robolectric's application, used to create every view in these tests.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void aBlockAppliesOnlyWhereAllItsMatchersMatch() {
        TextView both = text(R.id.menu_item_search);
        // Id 0 is one the block does not name.
        TextView wrongId = text(0);
        ImageView wrongClass = new ImageView(mContext);
        // This view has the right id but is not a TextView, so the block must skip it.
        wrongClass.setId(R.id.menu_item_search);

        FrameLayout root = new FrameLayout(mContext);
        root.addView(both);
        root.addView(wrongId);
        root.addView(wrongClass);

        // The tint rule is included so an ImageView would show it: the null colour filter below
        // proves the block skipped that view.
        sheet("[{\"@class\": \"TextView\", \"@id\": \"menu_item_search\", \"tint\": \"#f00\", \"color\": \"#f00\"}]").apply(root);

        assertEquals(Color.RED, both.getCurrentTextColor());
        assertNotEquals(Color.RED, wrongId.getCurrentTextColor());
        assertNull(wrongClass.getColorFilter());
    }

    @Test
    public void aClassMatchesSubclassesAndBlocksApplyInSourceOrderDownTheTree() {
        FrameLayout root = new FrameLayout(mContext);
        EditText field = new EditText(mContext);
        root.addView(field);

        // An EditText is a TextView, so both blocks match it, and the later blue block wins.
        sheet("[{\"@class\": \"TextView\", \"color\": \"#f00\"}, {\"@class\": \"EditText\", \"color\": \"blue\"}]").apply(root);

        assertEquals(Color.BLUE, field.getCurrentTextColor());
    }

    @Test
    public void slashKeysNestCommentsAreSkippedAndUnknownRulesDropped() {
        EditText field = new EditText(mContext);

        // "# note" is skipped as a comment and "nonsense" is dropped. "hint/color" acts as a
        // nested hint object with a color key. In padding, start and horizontal overlap.
        sheet("[{\"# note\": 1, \"nonsense\": 2, \"hint/color\": \"@badge\", \"padding\": {\"horizontal\": \"3px\", \"start\": \"1px\"}}]").apply(field);

        assertEquals(0xFFD32F2F, field.getCurrentHintTextColor());
        // In a left-to-right layout start is the left side, and start overrides horizontal there,
        // while the right side keeps 3 px.
        assertEquals(1, field.getPaddingLeft());
        assertEquals(3, field.getPaddingRight());
    }

    @Test
    public void imagesComeFromReferencesOrInlineShapes() {
        ImageView named = new ImageView(mContext);
        named.setId(R.id.menu_item_search);
        ImageView inline = new ImageView(mContext);

        sheet("[{\"@id\": \"menu_item_search\", \"image\": \"@contact_add\"}]").apply(named);
        // An inline image object describes a shape drawable with a fill colour.
        sheet("[{\"@class\": \"ImageView\", \"image\": {\"shape\": \"oval\", \"color\": \"#0f0\"}}]").apply(inline);

        // The reference resolves to a shape drawable from the app, and its fill colour is read
        // back.
        assertEquals(0xFF43A047, ((GradientDrawable) named.getDrawable()).getColor().getDefaultColor());
        assertEquals(Color.GREEN, ((GradientDrawable) inline.getDrawable()).getColor().getDefaultColor());
    }

    @Test
    public void aViewMayTakeARuleOverAndHearsWhenItsTreeIsThemed() {
        Taking taking = new Taking(mContext);
        Themed themed = new Themed(mContext);
        themed.addView(taking);
        themed.addView(text(0));

        sheet("[{\"color\": \"#f00\"}]").apply(themed);

        // Taking received the colour rule and, by returning true, kept it from being applied, so
        // its text is not red.
        assertTrue(taking.took instanceof ColorRule);
        assertNotEquals(Color.RED, taking.getCurrentTextColor());
        // onThemed runs after the children have been styled, so the plain child was already red.
        assertTrue(themed.childRedWhenThemed);
    }

    private Stylesheet sheet(String json) {
        // The parsed array is the stylesheet's only source.
        return new Stylesheet(Collections.singletonList(Json.parse(json).asArray()));
    }

    private TextView text(int id) {
        TextView view = new TextView(mContext);
        view.setId(id);
        return view;
    }

    /**
     * Stores each rule it is offered and claims it by returning true.
     */
    static class Taking extends TextView implements OnThemeListener {
        Rule took;

        Taking(Context context) {
            super(context);
        }

        @Override
        public boolean onTheme(Rule rule) {
            took = rule;
            return true;
        }
    }

    /**
     * When told its tree was themed, records whether the plain child was already red.
     */
    static class Themed extends FrameLayout implements OnThemedListener {
        boolean childRedWhenThemed;

        Themed(Context context) {
            super(context);
        }

        @Override
        public void onThemed() {
            // Index 1 is the plain TextView, added after the Taking view.
            childRedWhenThemed = ((TextView) getChildAt(1)).getCurrentTextColor() == Color.RED;
        }
    }
}
