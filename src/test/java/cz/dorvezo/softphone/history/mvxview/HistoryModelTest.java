/*
 * Tests HistoryModel directly: grouping of consecutive calls and the four filters. rows() sets a
 * filter, loads the model and renders each group as the user part of its newest call's URI plus
 * the group's size.
 */
package cz.dorvezo.softphone.history.mvxview;

import static org.junit.Assert.assertEquals;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.history.HistoryGroup;
import cz.dorvezo.softphone.history.fragment.HistoryFragmentTest;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryModelTest {

    private static List<String> rows(HistoryModel model, int filter) {
        model.setFilter(filter);
        model.load();
        List<String> rows = new ArrayList<>();
        for (HistoryGroup group : model.getGroups())
            rows.add(group.get(0).getRemoteUser().getTransportUri().replaceAll("sip:|@.*", "") + " " + group.size());
        return rows;
    }

    @Test
    public void rowsGroupConsecutiveCallsAndEachFilterKeepsItsCalls() {
        String account = HomeActivityTest.addAccount("Office");
        HistoryFragmentTest.missedCall(account, "sip:bob@example.com");
        HistoryFragmentTest.outgoingCall(account, "sip:bob@example.com");
        HistoryFragmentTest.outgoingCall(account, "sip:bob@example.com");
        CallEvent rejected = CallRepository.incomingCall(account, "sip:carol@example.com");
        // Hanging up Carol's incoming call unanswered makes it incoming but not missed; the missed
        // filter leaves it out.
        Instance.Calls.hangup(rejected);
        HistoryFragmentTest.missedCall(account, "sip:bob@example.com");

        HistoryModel model = new HistoryModel();
        // Newest first: the last missed call, Carol's rejected call, the two outgoing calls joined
        // into one group, then the first missed call.
        assertEquals(List.of("bob 1", "carol 1", "bob 2", "bob 1"), rows(model, HistoryModel.FILTER_ALL));
        // Grouping runs on the filtered calls, so Bob's two missed calls, apart in the full list,
        // become adjacent and join.
        assertEquals(List.of("bob 2"), rows(model, HistoryModel.FILTER_MISSED));
        assertEquals(List.of("bob 1", "carol 1", "bob 1"), rows(model, HistoryModel.FILTER_INCOMING));
        assertEquals(List.of("bob 2"), rows(model, HistoryModel.FILTER_OUTGOING));
    }
}
