/*
 * Tests the history detail screen opened from a row's info button. The test records a missed call
 * and then a 75-second answered call from the same party, opens the History tab and taps the first
 * row's ImageButton. It builds the activity from the intent that tap started and reads the texts
 * its RecyclerView would show. shown() reads the header from the list's first child and binds
 * every other row through the adapter, so rows need not be laid out on screen.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.history.fragment.HistoryFragmentTest;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class HistoryDetailActivityTest {

    /**
     * Depth-first walk that keeps the text of each VISIBLE view with the id; a view hidden with
     * GONE or INVISIBLE adds nothing, and a matching view must be a TextView or the cast fails.
     */
    private static void collect(View view, int id, List<String> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** The texts of the views with this id in all rows of the list (as scrolling through it shows them). */
    private static List<String> shown(RecyclerView list, int id) {
        List<String> found = new ArrayList<>();
        // Raw cast to a holder-typed adapter so createViewHolder and bindViewHolder can be called
        // generically; this is why the class suppresses unchecked warnings.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Row 0 is the header, which the list holds.
        collect(list.getChildAt(0), id, found);
        // Each row from 1 gets a fresh holder of its own view type, bound at its position as the
        // adapter would bind it while scrolling.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            collect(holder.itemView, id, found);
        }
        return found;
    }

    private static String time(HistoryDetailActivity detail, CallEvent call) {
        // Builds the expected text the way the screen should, with date and time in the activity's
        // locale, so the assert does not depend on a fixed format.
        return DateUtils.formatDateTime(detail, call.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    @Test
    public void theInfoOfARowShowsThePartysCallsWithTheirTimesAndResults() {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent missed = HistoryFragmentTest.missedCall(account, "sip:bob@example.com");
        CallEvent answered = CallRepository.incomingCall(account, "sip:bob@example.com");
        Instance.Calls.answerIncoming(answered, Call.DesiredMedia.voiceOnly());
        // Advances the clock 75 seconds while the call is up, so its duration shows as 01:15 (75 =
        // 1 × 60 + 15).
        ShadowLooper.idleMainLooper(75, TimeUnit.SECONDS);
        CallRepository.remoteHangup(answered);
        HomeActivity home = HomeActivityTest.launch().get();
        HistoryFragment history = HistoryFragmentTest.openHistory(home);

        // Row 0 is Bob's group; its ImageButton is the info button that opens the detail.
        HistoryFragmentTest.find(HistoryFragmentTest.row(history, 0), ImageButton.class).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), next.getComponent().getClassName());
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        RecyclerView list = detail.findViewById(R.id.info_listview);
        assertEquals(List.of("sip:bob@example.com"), shown(list, R.id.contact_name));
        // Newest first: the answered call follows the missed one, so "Accepted" comes before
        // "Missed". Only the answered call has a duration.
        assertEquals(List.of("Accepted", "Missed"), shown(list, R.id.call_result));
        assertEquals(List.of("01:15"), shown(list, R.id.call_duration));
        assertEquals(List.of(time(detail, answered), time(detail, missed)), shown(list, R.id.call_time));
    }
}
