/*
 * Keeps a list of call events shown together as one history entry, with summary values derived
 * from them: the direction of the first event, whether any event has a recording, and the stream
 * party of a remote user. The add and set overrides update those values one event at a time
 * through checkInfo, while remove, update and updateGroupInfo rebuild them from the whole list.
 * updateLatestEvent decides whether a new event joins the group at its head. Parceling carries
 * only event ids, and the receiving side loads the events again by id.
 */
package cz.dorvezo.softphone.history;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public class HistoryGroup extends ArrayList<CallEvent> implements Parcelable {

    private static final long serialVersionUID = 6525730959695069984L;

    /**
     * Direction of the group's first event; 0 until an event is added.
     */
    private int mDirection = 0;
    private StreamParty mStreamParty;
    /**
     * True once any added event has a recording; checkInfo only ever raises it, so it returns to
     * false only through a full rebuild or updateLatestEvent.
     */
    private boolean mHasRecording;

    @Override
    public boolean add(CallEvent event) {
        // The summary is updated before inserting, so checkInfo still sees an empty list for the
        // first event and takes its direction.
        checkInfo(event);
        return super.add(event);
    }

    @Override
    public void add(int index, CallEvent event) {
        // Inserting at index 0 into a non-empty list leaves mDirection as it was, since checkInfo
        // sets it only while the list is empty.
        checkInfo(event);
        super.add(index, event);
    }

    @Override
    public boolean remove(Object object) {
        boolean removed = super.remove(object);
        // Removal can drop the event that set the direction or the only recording, so the summary
        // is rebuilt from the remaining events rather than adjusted.
        if (removed) {
            updateGroupInfo();
        }
        return removed;
    }

    @Override
    public CallEvent set(int index, CallEvent event) {
        checkInfo(event);
        return super.set(index, event);
    }

    /**
     * Linear search by event id that returns null when nothing matches; because the parameter is a
     * long, calls with an int index still reach ArrayList.get(int).
     */
    public CallEvent get(long eventId) {
        for (CallEvent event : this) {
            if (eventId == event.getEventId()) {
                return event;
            }
        }
        return null;
    }

    /**
     * Rebuilds the summary only when an event with this id is in the group, and returns whether it
     * was found.
     */
    public boolean update(long eventId) {
        for (CallEvent event : this) {
            if (eventId == event.getEventId()) {
                updateGroupInfo();
                return true;
            }
        }
        return false;
    }

    private void resetGroupInfo() {
        mDirection = 0;
        mHasRecording = false;
        mStreamParty = null;
    }

    public void updateGroupInfo() {
        // Clearing mStreamParty first matters, because resolveStreamParty stops at once on an
        // existing party that already has a contact.
        resetGroupInfo();
        for (int i = 0; i < this.size(); i++) {
            if (i == 0) {
                mDirection = this.get(i).getDirection();
            }
            if (!mHasRecording) {
                mHasRecording = this.get(i).hasRecording();
            }
        }
        resolveStreamParty();
    }

    public boolean updateLatestEvent(CallEvent latestEvent) {
        // Expects a non-empty group, since get(0) throws on an empty list; the first event is the
        // reference for the match.
        CallEvent firstEvent = this.get(0);

        String streamUri = firstEvent.getRemoteUser(0).getTransportUri();
        int streamDir = firstEvent.getDirection();
        Date streamDate = firstEvent.getDate();

        String latestUri = latestEvent.getRemoteUser(0).getTransportUri();
        int latestDir = latestEvent.getDirection();
        Date latestDate = latestEvent.getDate();

        // the event belongs to this group if it has the same remote user, direction and day
        if (latestUri != null
                && latestUri.equalsIgnoreCase(streamUri)
                && latestDir == streamDir
                && DateTimeFormatter.INSTANCE.isSameDay(latestDate, streamDate)) {
            // The same id means a newer copy of the head event, so it replaces the head instead of
            // adding a duplicate.
            if (latestEvent.getEventId() != firstEvent.getEventId()) {
                this.add(0, latestEvent);
            } else {
                this.set(0, latestEvent);
            }

            // Recomputes the recording flag from all events: for events without, with and without
            // a recording, the loop returns true at the second; if none has one, the flag ends
            // false.
            boolean resetRecording = false;
            for (CallEvent event : this) {
                if (event.hasRecording()) {
                    mHasRecording = true;
                    return true;
                } else {
                    resetRecording = true;
                }
            }
            if (resetRecording) {
                mHasRecording = false;
            }

            return true;
        }
        // A non-matching event leaves the group untouched.
        return false;
    }

    /**
     * Incremental summary update for one incoming event, called before the event is stored.
     */
    private void checkInfo(CallEvent event) {
        if (this.size() == 0) {
            mDirection = event.getDirection();
        }
        if (!mHasRecording) {
            mHasRecording = event.hasRecording();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes ahead of the ids so createFromParcel can size the array that
        // readLongArray fills, which must match the written length.
        dest.writeInt(this.size());
        long[] array = new long[this.size()];
        for (int i = 0; i < this.size(); i++) {
            array[i] = this.get(i).getEventId();
        }
        dest.writeLongArray(array);
    }

    public static final Parcelable.Creator<HistoryGroup> CREATOR =
            new Parcelable.Creator<HistoryGroup>() {

                public HistoryGroup createFromParcel(Parcel in) {
                    HistoryGroup data = new HistoryGroup();
                    long[] array = new long[in.readInt()];
                    in.readLongArray(array);

                    // Each loaded event is cast to CallEvent, so the ids must belong to call
                    // events, and data.add rebuilds the direction and recording flag through
                    // checkInfo.
                    Event[] events = Instance.Events.load(array);
                    for (Event e : events) {
                        data.add((CallEvent) e);
                    }
                    return data;
                }

                public HistoryGroup[] newArray(int size) {
                    return new HistoryGroup[size];
                }
            };

    public StreamParty getStreamParty() {
        // Resolved lazily, which covers groups built through add or the parcel creator, where no
        // stream party has been set.
        if (mStreamParty == null) resolveStreamParty();
        return mStreamParty;
    }

    public int getDirection() {
        return mDirection;
    }

    public boolean isHasRecording() {
        return mHasRecording;
    }

    /**
     * Takes the stream party of the events' remote users, stopping at the first one that
     * has a contact. Falls back to a dummy stream party when no event has a remote user.
     */
    private void resolveStreamParty() {
        for (CallEvent event : this) {
            if (mStreamParty != null && mStreamParty.contactId != null) {
                break;
            }
            RemoteUser remoteUser = event.getRemoteUser();
            if (remoteUser != null) {
                mStreamParty = remoteUser.toStreamParty();
            }
        }
        if (mStreamParty == null) {
            mStreamParty = Utils.createDummyStreamParty();
        } else {
            // Only a party taken from a remote user is matched against the default account id; a
            // dummy party is used as created.
            mStreamParty.match(Instance.Registration.getDefaultAccountId());
        }
    }
}
