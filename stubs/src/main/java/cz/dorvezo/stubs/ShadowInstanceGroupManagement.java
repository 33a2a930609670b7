// Engine stand-in for cz.dorvezo.libsoftphone.Instance.GroupManagement (group chats on the messaging
// server): with no server, every request is applied at once to the local stream and its callback told
// success from the message loop; nothing is ever pending.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.messaging.CreateGroupChatResultCallback;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.libsoftphone.messaging.GroupChatProperties;
import cz.dorvezo.libsoftphone.messaging.ModifyGroupChatResultCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(Instance.GroupManagement.class)
public class ShadowInstanceGroupManagement {
    private static int nextRequest = 1;

    @Resetter
    public static void reset() {
        nextRequest = 1;
    }

    private static int done(EventStream stream, ModifyGroupChatResultCallback callback) {
        int request = nextRequest++;
        boolean success = stream != null;
        if (success)
            stream.save();
        if (callback != null)
            Notify.later(() -> callback.onResult(request, success));
        return request;
    }

    /** A new generated stream with the name and members; the callback gets its key. */
    @Implementation
    protected static int createGroupChat(String accountId, GroupChatMetadata metadata, CreateGroupChatResultCallback callback) {
        int request = nextRequest++;
        EventStream stream = EventStream.generate();
        if (metadata != null) {
            if (metadata.name != null)
                stream.setAttribute(EventStream.Attributes.NAME, metadata.name);
            for (StreamParty member : metadata.members)
                stream.addStreamParty(member);
        }
        stream.save();
        if (callback != null)
            Notify.later(() -> callback.onResult(request, stream.key));
        return request;
    }

    @Implementation
    protected static int updateGroupChat(String accountId, EventStream stream, GroupChatProperties properties, ModifyGroupChatResultCallback callback) {
        if (stream != null && properties != null && properties.name != null)
            stream.setAttribute(EventStream.Attributes.NAME, properties.name);
        return done(stream, callback);
    }

    @Implementation
    protected static int addMembers(String accountId, EventStream stream, StreamParty[] parties, ModifyGroupChatResultCallback callback) {
        if (stream != null && parties != null)
            for (StreamParty party : parties)
                stream.addStreamParty(party);
        return done(stream, callback);
    }

    @Implementation
    protected static int updateMembers(String accountId, EventStream stream, StreamParty[] parties, ModifyGroupChatResultCallback callback) {
        if (stream != null && parties != null)
            for (StreamParty party : parties)
                stream.updateStreamParty(party);
        return done(stream, callback);
    }

    @Implementation
    protected static int removeMembers(String accountId, EventStream stream, int[] memberIndices, ModifyGroupChatResultCallback callback) {
        if (stream != null && memberIndices != null) {
            int[] indices = memberIndices.clone();
            Arrays.sort(indices);
            for (int i = indices.length - 1; i >= 0; i--)
                stream.removeStreamParty(indices[i]);
        }
        return done(stream, callback);
    }

    /** Requests end at once, so there is nothing left to cancel. */
    @Implementation
    protected static boolean cancel(String accountId, int requestId) {
        return false;
    }

    @Implementation
    protected static boolean isPending(String accountId) {
        return false;
    }

    @Implementation
    protected static String getErrorMessage(String accountId) {
        return null;
    }
}
