/*
 * Tests of the History tab and helpers that other tests reuse. missedCall and outgoingCall produce
 * finished calls through the stub repository and Instance, then advance the clock a minute so each
 * is in the history. openHistory taps the tab by its title and finds the attached HistoryFragment.
 * row, rows, texts, find and withText read the list and walk view trees depth-first. The tests
 * cover clearing missed-call badges and notifications, grouping, filtering, calling back, deleting
 * in edit mode and paging. They also check that deletion follows the checked call when a new row
 * arrives.
 */
package cz.dorvezo.softphone.history.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandlerTest;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.history.HistoryListView;
import cz.dorvezo.softphone.history.mvxview.HistoryModel;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /** A call from {@code from} rings and the caller gives up: a missed call. */
    public static CallEvent missedCall(String account, String from) {
        CallEvent call = CallRepository.incomingCall(account, from);
        CallRepository.remoteHangup(call);
        // A minute on the clock lets the hung-up call finish and reach the history; settle() then
        // lets the missed-call notifications catch up.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        CommonNotificationHandlerTest.settle();
        return call;
    }

    /** A call to {@code to} that this side hangs up before it is answered. */
    public static CallEvent outgoingCall(String account, String to) {
        CallEvent call = new CallEvent(account, to);
        // Posting the event starts the outgoing call, and hanging up at once ends it unanswered.
        Instance.Events.post(call);
        Instance.Calls.hangup(call);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        return call;
    }

    /** Taps the History tab of the home screen and returns the tab's fragment. */
    public static HistoryFragment openHistory(HomeActivity home) {
        ViewGroup strip = (ViewGroup) ((ViewPagerTabs) home.findViewById(R.id.tabs)).getChildAt(0);
        // Clicks every tab whose text is "History"; idling then lets the fragment attach before
        // the fragment manager is searched.
        for (int i = 0; i < strip.getChildCount(); i++)
            if ("History".contentEquals(((TextView) strip.getChildAt(i)).getText()))
                strip.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof HistoryFragment)
                return (HistoryFragment) fragment;
        throw new AssertionError("No history tab");
    }

    public static HistoryListView list(HistoryFragment history) {
        return find(history.getView(), HistoryListView.class);
    }

    /** The row's view, as the list shows it. */
    public static View row(HistoryFragment history, int position) {
        HistoryListView list = list(history);
        // A null convertView makes the adapter build a fresh row each time, independent of what is
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first line of each row (party, with the number of calls when more than one). */
    public static List<String> rows(HistoryFragment history) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(history).getAdapter().getCount(); i++)
            names.add(texts(row(history, i)).get(0));
        return names;
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // CheckBox is a TextView subclass; it is skipped so its label never counts as a row's
        // text.
        if (view instanceof TextView && !(view instanceof CheckBox))
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself before its children and returns the first match in depth-first
        // order, or null when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static View withText(View view, String text) {
        // contentEquals compares any CharSequence, so styled text matches as well as plain
        // strings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void choose(HomeActivity home, String title) {
        Menu menu = shadowOf(home).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Selects the item the way the options panel would; idling lets the action finish
                // before the caller asserts.
                home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        // On failure the message lists the titles that were there.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        throw new AssertionError("No menu item " + title + " in " + titles);
    }

    private static int missedBadge() {
        // Reads the count of the calls badge channel, which opening the tab should reset.
        return SDKServices.get(BadgeService.class).getBadgeCount(new BadgeChannel.Calls().getAddress());
    }

    /** Whether the missed-calls summary notification shows (cancelling it takes its group with it). */
    private static boolean missedCallsNotified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary uses NotificationType.MissedCall's id; a null lookup means it is not shown.
        return shadowOf(manager).getNotification(NotificationType.MissedCall.getId()) != null;
    }

    @Test
    public void callsShowNewestFirstFilterCallBackDeleteAndPageAndTheTabClearsTheMissedCalls() {
        String account = HomeActivityTest.addAccount("Office");
        outgoingCall(account, "sip:carol@example.com");
        missedCall(account, "sip:bob@example.com");
        missedCall(account, "sip:bob@example.com");
        HomeActivity home = HomeActivityTest.launch().get();
        // Before the tab opens, the two missed calls leave both a badge and a notification.
        assertTrue(missedBadge() > 0 && missedCallsNotified());

        HistoryFragment history = openHistory(home);
        assertEquals(0, missedBadge());
        assertTrue(!missedCallsNotified());
        // Bob's two consecutive missed calls share one row with the count "(2)". His is the
        // newest, so it sits above Carol's.
        assertEquals(List.of("sip:bob@example.com (2)", "sip:carol@example.com"), rows(history));
        assertTrue(texts(row(history, 0)).get(1).startsWith("Missed, "));

        // The filter narrows the rows.
        withText(history.getView(), "Outgoing").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("sip:carol@example.com"), rows(history));
        withText(history.getView(), "All").performClick();
        ShadowLooper.idleMainLooper();

        // Tapping a row calls the party back.
        HistoryListView list = list(history);
        // Position 1 is Carol's row; tapping it places the call back.
        list.performItemClick(row(history, 1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Instance.Calls.getNonTerminalCount());
        CallEvent back = Application.getService(GuiCallHandler.class).getControlledCall();
        assertEquals("sip:carol@example.com", back.getRemoteUser().getTransportUri());
        Instance.Calls.hangup(back);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // The callback is a new row at the top. It does not join the older Carol row, because
        // Bob's group lies between them.
        assertEquals(List.of("sip:carol@example.com", "sip:bob@example.com (2)", "sip:carol@example.com"), rows(history));

        // Edit mode: the checked row goes, the other stays.
        ((CheckBox) find(row(history, 1), CheckBox.class)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertTrue(history.isEditMode());
        choose(home, "Delete");
        // With Bob's row gone, the two Carol rows are adjacent and regroup into one row with
        // "(2)".
        assertEquals(List.of("sip:carol@example.com (2)"), rows(history));

        // Scrolling near the end of a full page brings the next one.
        for (int i = 0; i < HistoryModel.PAGE_SIZE; i++)
            missedCall(account, "sip:" + (100 + i) + "@example.com");
        assertEquals(HistoryModel.PAGE_SIZE, list.getAdapter().getCount());
        list.setSelection(HistoryModel.PAGE_SIZE - 1);
        ShadowLooper.idleMainLooper();
        // Selection alone is not enough: the idle scroll state is what checks the position and
        // loads the next page, adding the one remaining row.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertEquals(HistoryModel.PAGE_SIZE + 1, list.getAdapter().getCount());
    }

    @Test
    public void aCallThatComesInWhileARowIsCheckedLeavesThatRowToDelete() {
        String account = HomeActivityTest.addAccount("Office");
        outgoingCall(account, "sip:carol@example.com");
        outgoingCall(account, "sip:bob@example.com");
        HomeActivity home = HomeActivityTest.launch().get();
        HistoryFragment history = openHistory(home);
        ((CheckBox) find(row(history, 1), CheckBox.class)).setChecked(true);
        ShadowLooper.idleMainLooper();

        outgoingCall(account, "sip:dave@example.com");
        assertEquals(List.of("sip:dave@example.com", "sip:bob@example.com", "sip:carol@example.com"), rows(history));
        choose(home, "Delete");
        // Bob's row goes even though Dave's call moved it to position 2, so the check stays with
        // the call and not the position.
        assertEquals(List.of("sip:dave@example.com", "sip:bob@example.com"), rows(history));
    }
}
