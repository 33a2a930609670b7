// Engine stand-in for cz.dorvezo.libsoftphone.telecom.ConnectionService (the telecom service of engine
// calls): a new connection is tied to its call (CallRepository drives it from then on), and the states
// the service reports are kept for tests.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.telecom.Connection;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

@Implements(ConnectionService.class)
public class ShadowTelecomConnectionService extends ShadowService {
    private static final List<ConnectionService.State> reported = new ArrayList<>();

    @Resetter
    public static void reset() {
        reported.clear();
    }

    /** The states ConnectionService told the engine, oldest first. */
    public static List<ConnectionService.State> getReportedStates() {
        return new ArrayList<>(reported);
    }

    @Implementation
    protected void onNewConnection(Connection connection) {
        CallRepository.connectionCreated(connection);
    }

    @Implementation
    protected static void onStateChanged(ConnectionService.State newState) {
        reported.add(newState);
    }
}
