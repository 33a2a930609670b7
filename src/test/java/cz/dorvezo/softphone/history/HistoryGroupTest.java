/*
 * Checks when HistoryGroup.updateLatestEvent adds a later call to an existing group: only for the
 * same party, direction and day. call() saves a call on a fixed date at the given hour, so day
 * boundaries are under the test's control.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryGroupTest {

    private static CallEvent call(String account, String uri, int direction, int hour) {
        Calendar time = Calendar.getInstance();
        // Calendar is lenient by default, so an hour of 24 + 9 rolls over to 09:00 on the next
        // day.
        time.set(2026, Calendar.MARCH, 10, hour, 0, 0);
        CallEvent call = new CallEvent(account, uri);
        call.setDirection(direction);
        call.setTimestamp(Timestamp.fromMilliseconds(time.getTimeInMillis()));
        call.save();
        return call;
    }

    @Test
    public void aLaterCallJoinsOnlyWithTheSamePartyDirectionAndDay() {
        String account = HomeActivityTest.addAccount("Office");
        HistoryGroup group = new HistoryGroup();
        group.add(call(account, "sip:bob@example.com", Event.Direction.INCOMING, 9));

        assertFalse(group.updateLatestEvent(call(account, "sip:bob@example.com", Event.Direction.OUTGOING, 10)));
        assertFalse(group.updateLatestEvent(call(account, "sip:carol@example.com", Event.Direction.INCOMING, 10)));
        // Same party and direction but the next day: rejected.
        assertFalse(group.updateLatestEvent(call(account, "sip:bob@example.com", Event.Direction.INCOMING, 24 + 9)));
        // The scheme and user differ only in letter case, yet the call joins, so party matching
        // ignores case there.
        CallEvent later = call(account, "SIP:BOB@example.com", Event.Direction.INCOMING, 11);
        assertTrue(group.updateLatestEvent(later));
        assertEquals(2, group.size());
        // The joined call becomes index 0, so the group keeps its newest call first.
        assertEquals(later.getEventId(), group.get(0).getEventId());
        // The same call again replaces its copy.
        assertTrue(group.updateLatestEvent(later));
        assertEquals(2, group.size());
    }
}
