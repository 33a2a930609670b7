/*
 * Robolectric tests of the number-rewriting rule list, rule editor, test page and help page.
 * editRule() opens the editor from a tap and runs the given edit. It then presses Done and hands
 * the editor's result back to the list screen. add() picks a condition or action from the dialog
 * it opens and types its parameter. stroke() replays a finger drag as touch events, so the
 * RecyclerView's own drag and swipe handling runs. Results are checked on screen through shown()
 * and in the engine through NumberRewriting.rewrite, where null picks the global rules and an
 * account id picks that account's rules.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.addAccount;
import static cz.dorvezo.forms.activity.AccountActivityTest.done;
import static cz.dorvezo.forms.activity.AccountActivityTest.form;
import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.all;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

// A tall screen keeps a dragged row inside the list, so the drag does not scroll it.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class NumberRewritingActivityTest {

    static NumberRewritingActivity openFromSettings() {
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Number rewriting");
        return start(NumberRewritingActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    /** Taps the opener (the add button or a rule), edits the rule in the editor and hands Done's result back. */
    static void editRule(NumberRewritingActivity rules, View opener, Consumer<Activity> edit) {
        opener.performClick();
        // The intent is taken from the for-result queue so the same intent can route the editor's
        // result back through receiveResult.
        Intent intent = shadowOf(rules).getNextStartedActivityForResult().intent;
        RewritingRuleEditActivity editor = start(RewritingRuleEditActivity.class, intent);
        edit.accept(editor);
        done(editor);
        // Passes the editor's result code and data back as if the editor had just finished; the
        // idle runs work queued by that result.
        shadowOf(rules).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item from the list that the button opens and types its parameter (if it takes one). */
    static void add(Activity editor, String button, String item, String param) {
        text(editor, button).performClick();
        // The choices are the first ListView in the latest dialog's window.
        ListView list = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Clicks each entry whose text equals the item. If no entry matches, nothing is clicked
        // and nothing fails here, so a later assert catches it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i).toString()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
        // The parameter goes into the last EditText in the editor, so the field of the item just
        // added is taken to be the last one.
        List<EditText> edits = all(editor.getWindow().getDecorView(), EditText.class);
        if (param != null)
            edits.get(edits.size() - 1).setText(param);
    }

    static RecyclerView list(NumberRewritingActivity rules) {
        return rules.findViewById(R.id.settings_number_rewriting_rules_list);
    }

    static View row(NumberRewritingActivity rules, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only rows
        // on screen can be reached; the tall screen keeps both rules there.
        return list(rules).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rules as listed, "condition -> action". */
    static List<String> shown(NumberRewritingActivity rules) {
        List<String> rows = new ArrayList<>();
        // Each entry is the condition text, " -> " and the action text, e.g. "Starts with 420 ->
        // Replace prefix = +".
        for (int i = 0; i < list(rules).getAdapter().getItemCount(); i++)
            rows.add(((TextView) row(rules, i).findViewById(R.id.number_rewriting_rule_condition)).getText() + " -> "
                    + ((TextView) row(rules, i).findViewById(R.id.number_rewriting_rule_action)).getText());
        return rows;
    }

    /** A finger stroke over the list from (x, y) by (dx, dy), in steps; the list is drawn after each. */
    static void stroke(RecyclerView list, float x, float y, float dx, float dy) {
        // Ten events: DOWN at step 0, MOVE for steps 1 to 8, UP at step 9. f = (step - 1) / 7, so
        // with dy = 70 the moves run 0, 10 … 70, and the UP lands at 80, one step past the full
        // stroke.
        for (int step = 0; step <= 9; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 9 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = step == 0 ? 0 : (step - 1) / 7f;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, x + f * dx, y + f * dy, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            // Each step advances the clock 20 ms. Drawing into a throwaway bitmap after each one
            // gives the list the draw pass a real screen would.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        // One more second lets any settling motion finish before the last draw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void rulesAreAddedEditedReorderedAndDeletedWithUndo() {
        NumberRewritingActivity rules = openFromSettings();
        View addButton = rules.findViewById(R.id.settings_number_rewriting_add_rule_button);
        // First rule: starts with 00, replace the prefix with +.
        editRule(rules, addButton, e -> {
            add(e, "+ Condition", "Starts with", "00");
            add(e, "+ Action", "Replace prefix", "+");
        });
        // Second rule has an action only, so its condition shows as "Empty".
        editRule(rules, addButton, e -> add(e, "+ Action", "Add suffix", "#"));
        // Reopens the first rule and changes the first EditText, its "Starts with" value, from 00
        // to 420.
        editRule(rules, row(rules, 0), e -> all(e.getWindow().getDecorView(), EditText.class).get(0).setText("420"));
        assertEquals(List.of("Starts with 420 -> Replace prefix = +", "Empty -> Add suffix = #"), shown(rules));

        // Drag the first rule by its handle below the second.
        View handle = row(rules, 0).findViewById(R.id.number_rewriting_rule_drag_image);
        int height = row(rules, 0).getHeight();
        // The drag starts at the handle's centre and goes down 1.25 row heights, past the second
        // row, so the two rules swap.
        stroke(list(rules), handle.getLeft() + handle.getWidth() / 2f, handle.getTop() + handle.getHeight() / 2f, 0, 1.25f * height);
        assertEquals(List.of("Empty -> Add suffix = #", "Starts with 420 -> Replace prefix = +"), shown(rules));

        // Swipe the first rule away, then undo.
        stroke(list(rules), 5, row(rules, 0).getTop() + height / 2f, list(rules).getWidth(), 0);
        assertEquals(List.of("Starts with 420 -> Replace prefix = +"), shown(rules));
        // The Undo button is found by its text among every Button in the window.
        for (Button button : all(rules.getWindow().getDecorView(), Button.class))
            if ("Undo".contentEquals(button.getText()))
                button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Empty -> Add suffix = #", "Starts with 420 -> Replace prefix = +"), shown(rules));

        // Back finishes the screen; the assert below shows the new order has reached the engine's
        // global rules.
        rules.onBackPressed();
        assertTrue(rules.isFinishing());
        // The rule without a condition now comes first, so it is the one applied.
        assertEquals("420123#", Instance.Contacts.NumberRewriting.rewrite("420123", (String) null).number);
    }

    @Test
    public void accountRulesGoBackIntoTheAccount() {
        // Creates an account and uses its id, so the rules can be checked per account in the
        // engine afterwards.
        String id = addAccount("Office");
        AccountActivity account = form(id, AccountActivity.EDIT_ACCOUNT);
        tap(account, "Number rewriting");
        // The rule list is opened for a result from the account form, and its result goes back
        // through the same intent.
        Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
        NumberRewritingActivity rules = start(NumberRewritingActivity.class, intent);
        editRule(rules, rules.findViewById(R.id.settings_number_rewriting_add_rule_button), e -> {
            add(e, "+ Condition", "Starts with", "00");
            add(e, "+ Action", "Strip prefix", null);
        });
        rules.onBackPressed();
        // The rules come back into the account form before Done, so they are saved with the
        // account.
        shadowOf(account).receiveResult(intent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        done(account);

        // The account's rule strips the 00 prefix, while the global rules, which were left empty,
        // keep the number as it is.
        assertEquals("123", Instance.Contacts.NumberRewriting.rewrite("00123", id).number);
        assertEquals("00123", Instance.Contacts.NumberRewriting.rewrite("00123", (String) null).number);
    }

    /** The global rules hold one: numbers starting 00 get + instead. */
    static RewritingTestActivity openTestPage() {
        // Sets the global rules in the engine before the screen opens, so the test page starts
        // with this one rule.
        Instance.Contacts.NumberRewriting.setRewriterRules(null, Xml.parse("<rewriting><rule><conditions>"
                + "<condition type=\"1\" param=\"00\"/></conditions><actions><action type=\"2\" param=\"+\"/></actions></rule></rewriting>"));
        NumberRewritingActivity screen = openFromSettings();
        text(screen, "Test").performClick();
        return start(RewritingTestActivity.class, shadowOf(screen).getNextStartedActivity());
    }

    /**
     * The first EditText takes the number and the second shows the result. It is read right after
     * setText, so the test expects the result to update at once.
     */
    static String typeNumber(RewritingTestActivity test, String number) {
        List<EditText> fields = all(test.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(number);
        return fields.get(1).getText().toString();
    }

    @Test
    public void testPageShowsTheRewrittenNumber() {
        RewritingTestActivity test = openTestPage();
        // "00420123" becomes "+420123", while "123" does not start with 00 and is kept as it is.
        assertEquals("+420123", typeNumber(test, "00420123"));
        assertEquals("123", typeNumber(test, "123"));
    }

    @Test
    public void testPageTakesInvalidInput() {
        RewritingTestActivity test = openTestPage();
        // Letters and symbols after the prefix are kept, "00" alone becomes "+", empty input gives
        // empty output, and the page stays open throughout.
        assertEquals("+ab*#", typeNumber(test, "00ab*#"));
        assertEquals("+", typeNumber(test, "00"));
        assertEquals("", typeNumber(test, ""));
        assertFalse(test.isFinishing());

        // Rules that do not parse close the page instead.
        Intent broken = new Intent(RuntimeEnvironment.getApplication(), RewritingTestActivity.class)
                .putExtra(RewritingBase.INTENT_EXTRA_REWRITING_TYPE, RewritingBase.REWRITING_TYPE_GLOBAL)
                .putExtra("INTENT_EXTRA_REWRITING_DATA", "<rewriting>");
        // A "<rewriting>" with no closing tag is passed as the rule data, and the page finishes at
        // once.
        assertTrue(start(RewritingTestActivity.class, broken).isFinishing());
    }

    @Test
    public void helpPageShowsItsText() {
        NumberRewritingActivity rules = openFromSettings();
        text(rules, "Help").performClick();
        RewritingHelpActivity help = start(RewritingHelpActivity.class, shadowOf(rules).getNextStartedActivity());
        // The help page must show the help text resource and the "Number rewriting" title.
        text(help, rules.getString(R.string.number_rewriting_help_content));
        text(help, "Number rewriting");
    }
}
