/*
 * Tests the do-not-disturb rule list reached from Settings and from an account form, after the
 * app's locale is cleared before each test. addWorkNights adds one rule through the editor, 22:00
 * to 07:00 with Saturday and Sunday off, and hands the editor's result to the list by hand. swipe
 * sends real touch events to the list's first row. The tests check how a rule is shown and stored
 * in Instance.preferences, that a left swipe toggles it and a right swipe deletes it with undo,
 * and that deleting checked rules ends edit mode. They also check that rules edited for an account
 * are written only when the account form is saved.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.forms.widget.DndItemDaysIndicator;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DndRulesActivityTest {

    /** The app's language choice outlives a test; these screens are read in the system's. */
    @Before
    public void systemLanguage() {
        // Clearing the chosen locale makes texts such as 10:00 PM and the day labels follow the
        // system language.
        LocaleUtil.clear();
    }

    static DndRulesActivity fromSettings() {
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Do not disturb");
        // The Do not disturb row starts the list screen, and its recorded intent is started
        // directly.
        return start(DndRulesActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    /** "+" → 22:00–07:00, Saturday and Sunday off → Add. */
    static void addWorkNights(DndRulesActivity rules) {
        // The add button starts the rule editor for a result, and the intent is kept so the result
        // can be delivered back.
        rules.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(rules).getNextStartedActivityForResult().intent;
        NewDndRuleActivity edit = start(NewDndRuleActivity.class, intent);
        // Robolectric's TabHost shadow has no TabWidget outside an activity, so the range dialog
        // cannot be shown here; its Set button hands the range to the editor so.
        edit.onTimeRangeSelected(22, 0, 7, 0);
        text(edit, "Sat").performClick();
        text(edit, "Sun").performClick();
        text(edit, "Add").performClick();
        // Delivers the editor's result to the list by hand, then idles so the list shows the new
        // rule.
        shadowOf(rules).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Drags the first row by dx and lets go. */
    static void swipe(DndRulesActivity rules, float dx) {
        RecyclerView list = rules.findViewById(R.id.dnd_rules_list);
        View row = list.getChildAt(0);
        // Starts the touch in the middle of the first row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Spreads the drag over ten moves, 10 ms apart, each a tenth further. With dx = -480, x
        // moves by -48, -96, and so on to -480, then the finger lifts at t + 110 at the full
        // distance.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Moves the looper clock on by one second so the swipe's settling and any update it causes
        // have finished.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static float width(Activity activity) {
        // Passing this as dx swipes the full row width. The list must already be laid out, or the
        // width is zero.
        return activity.findViewById(R.id.dnd_rules_list).getWidth();
    }

    static Xml storedRule() {
        // The first stored rule, which the delete test expects to be null once no rule is stored.
        return Instance.preferences.doNotDisturb.get().getChild("dndEntry");
    }

    @Test
    public void addedRuleShowsItsRangeAndDaysAndIsStored() {
        DndRulesActivity rules = fromSettings();
        assertEquals("Do not disturb", ((Toolbar) rules.findViewById(cz.dorvezo.gui.R.id.toolbar)).getTitle());
        assertTrue(text(rules, "No rules yet").isShown());
        addWorkNights(rules);

        // The range is shown in 12-hour form with an en dash between the two times.
        assertTrue(text(rules, "10:00 PM – 7:00 AM").isShown());
        assertEquals(View.GONE, rules.findViewById(R.id.empty_rules_view).getVisibility());
        DndItemDaysIndicator days = rules.findViewById(R.id.days_indicator);
        // The indicators follow the locale's week order, so each child is paired with its day
        // number through getOrderedDaysOfWeek.
        int[] order = Util.getOrderedDaysOfWeek();
        for (int i = 0; i < 7; i++) {
            // Days are numbered 0 = Saturday, 1 = Sunday (drawn in the rest colours), 2 = Monday.
            int colour = order[i] == 0 ? cz.dorvezo.gui.R.color.dnd_day_inactive
                    : order[i] == 1 ? cz.dorvezo.gui.R.color.dnd_day_rest_inactive : cz.dorvezo.gui.R.color.dnd_day_active;
            // Each day's image is expected to carry a MULTIPLY tint in its colour.
            assertEquals("day " + order[i], new PorterDuffColorFilter(AndroidUtil.getColor(colour), PorterDuff.Mode.MULTIPLY),
                    ((ImageView) days.getChildAt(i)).getDrawable().getColorFilter());
        }

        Xml rule = storedRule();
        assertEquals("22:00", rule.getChildValue("from"));
        assertEquals("07:00", rule.getChildValue("to"));
        assertEquals("31", rule.getChildValue("weekdays"));
        assertEquals("1", rule.getChildValue("enabled"));
        // A newly opened list still shows the rule, so it was read back from storage.
        assertTrue(text(fromSettings(), "10:00 PM – 7:00 AM").isShown());
    }

    @Test
    public void swipeLeftTogglesTheRule() {
        DndRulesActivity rules = fromSettings();
        addWorkNights(rules);
        assertTrue(text(rules, "Disable").isShown());
        // A full-width left swipe toggles the rule and does not delete it, and the row's label
        // switches between Disable and Enable.
        swipe(rules, -width(rules));
        assertEquals("0", storedRule().getChildValue("enabled"));
        assertTrue(text(rules, "Enable").isShown());
        // A disabled rule's range is drawn in the disabled text colour.
        assertEquals(AndroidUtil.getColor(cz.dorvezo.gui.R.color.dnd_rule_disabled_text), text(rules, "10:00 PM – 7:00 AM").getCurrentTextColor());
        swipe(rules, -width(rules));
        assertEquals("1", storedRule().getChildValue("enabled"));
    }

    @Test
    public void deletingCheckedRulesEndsEditModeSoATapOpensTheEditor() {
        DndRulesActivity rules = fromSettings();
        addWorkNights(rules);
        addWorkNights(rules);
        RecyclerView list = rules.findViewById(R.id.dnd_rules_list);
        // The long press puts the list into edit mode with this row checked.
        list.getChildAt(0).findViewById(R.id.main_view).performLongClick();
        ShadowLooper.idleMainLooper();
        rules.findViewById(R.id.delete_rules).performClick();
        ShadowLooper.idleMainLooper();
        // Of the two equal rules, only the checked one is removed.
        assertEquals(1, list.getAdapter().getItemCount());
        // After the delete, a tap opens the editor, which shows that edit mode has ended.
        list.getChildAt(0).findViewById(R.id.main_view).performClick();
        assertEquals(NewDndRuleActivity.class.getName(),
                shadowOf(rules).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void swipeRightDeletesAndUndoRestores() {
        DndRulesActivity rules = fromSettings();
        addWorkNights(rules);
        swipe(rules, width(rules));
        // The rule leaves storage at once, while the snackbar is still showing.
        assertNull(storedRule());
        assertTrue(text(rules, "No rules yet").isShown());
        assertTrue(text(rules, "Rule deleted").isShown());

        text(rules, "Undo").performClick();
        // Undo writes the rule back with its original values and shows it again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("22:00", storedRule().getChildValue("from"));
        assertTrue(text(rules, "10:00 PM – 7:00 AM").isShown());
    }

    @Test
    public void accountRulesLandInTheAccountWhenItIsSaved() {
        String id = AccountActivityTest.addAccount("Office");
        AccountActivity form = AccountActivityTest.form(id, AccountActivity.EDIT_ACCOUNT);
        // An edit made on another page before is kept along with the rule.
        tap(form, "Advanced");
        // Kept so the advanced page's values can be returned to the form by hand.
        Intent advancedIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        AccountActivity advanced = start(AccountActivity.class, advancedIntent);
        // Makes the advanced page see the form as its caller, as a real start for a result would.
        shadowOf(advanced).setCallingActivity(form.getComponentName());
        AccountActivityTest.type(advanced, "Proxy", "proxy.example.com");
        advanced.onBackPressed();
        shadowOf(form).receiveResult(advancedIntent, Activity.RESULT_OK, shadowOf(advanced).getResultIntent());

        tap(form, "Do not disturb");
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        // Opened from the account form, the list edits that account's rules, not the global ones.
        DndRulesActivity rules = start(DndRulesActivity.class, intent);
        addWorkNights(rules);
        rules.onBackPressed();
        // The list's result brings the rules back to the form, but they are not yet in the stored
        // account.
        shadowOf(form).receiveResult(intent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        assertNull(Instance.Registration.getAccount(id).getXml().getChild("doNotDisturb"));

        // Saving the form writes both the rule and the proxy from the advanced page, and no global
        // rule is stored.
        AccountActivityTest.done(form);
        Xml account = Instance.Registration.getAccount(id).getXml();
        assertEquals("22:00", account.getChild("doNotDisturb").getChild("dndEntry").getChildValue("from"));
        assertEquals("proxy.example.com", account.getChildValue("proxy"));
        assertNull(storedRule());
    }
}
