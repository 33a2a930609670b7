// Engine stand-in for cz.dorvezo.libsoftphone.event.StreamParty (a member of an engine conversation):
// getCurrentTransportUri and the match-type precedence getMatchOrder; match and toRemoteUser go to the
// event-store stand-in (ShadowRemoteUser).
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(StreamParty.class)
public class ShadowStreamParty {
    /** Lower index wins: an address-book contact, then a quick-dial item, then the rest. */
    private static final String[] MATCH_ORDER = {
            StreamParty.CONTACTS,
            StreamParty.QUICK_DIAL,
            StreamParty.SMART_CONTACTS,
            StreamParty.BUDDIES,
            StreamParty.DISPLAY_NAME,
    };

    @RealObject
    protected StreamParty real;

    @Implementation
    protected String getCurrentTransportUri() {
        return ReflectionHelpers.getField(real, "currentTransportUri");
    }

    @Implementation
    protected static String[] getMatchOrder() {
        return MATCH_ORDER.clone();
    }

    @Implementation
    protected StreamParty match(String sipURI) {
        return ShadowRemoteUser.match(real);
    }

    @Implementation
    protected RemoteUser toRemoteUser() {
        return ShadowRemoteUser.fromParty(real);
    }
}
