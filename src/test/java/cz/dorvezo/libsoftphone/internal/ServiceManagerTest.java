/*
 * Tests the service manager's lifecycle. Services are registered, then all are created before any
 * is started, and they can look each other up during creation. Release stops them and returns the
 * manager to its initial state. The recording services log each callback into a list owned by the
 * test instance, so the order of calls can be checked.
 */
package cz.dorvezo.libsoftphone.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    /**
     * Common service type that the manager is parameterised with.
     */
    interface Base extends ServiceManager.Service {
    }

    /**
     * Callback log shared by all services of one test. JUnit makes a new test instance per test,
     * so the log starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Inner rather than static, so each service can append to the test's log.
     */
    private class Recording extends ServiceManager.RuntimeService<Base> implements Base {
        final String name;

        Recording(String name) {
            this.name = name;
        }

        @Override
        public void onServiceCreated() {
            events.add(name + " created");
        }

        @Override
        public void onServiceStarted() {
            events.add(name + " started");
        }

        @Override
        public void onServiceStopped() {
            events.add(name + " stopped");
        }
    }

    private class First extends Recording {
        First() {
            super("first");
        }
    }

    private class Second extends Recording {
        Base found;

        Second() {
            super("second");
        }

        @Override
        public void onServiceCreated() {
            super.onServiceCreated();
            // Looks up First while Second is still being created, before either service has
            // started.
            found = getService(First.class);
        }
    }

    @Test
    public void everyServiceIsCreatedBeforeAnyIsStarted() {
        ServiceManager<Base> manager = new ServiceManager<>();
        manager.register(First.class, new First());
        manager.register(Second.class, new Second());
        manager.concludeRegistrationAndStart(context);
        assertEquals(4, events.size());
        // The first two entries are both creations and the last two both starts, so no service
        // starts before every service is created.
        assertEquals(2, events.subList(0, 2).stream().filter(e -> e.endsWith("created")).count());
        assertEquals(2, events.subList(2, 4).stream().filter(e -> e.endsWith("started")).count());
    }

    @Test
    public void servicesFindEachOtherWhileBeingCreated() {
        ServiceManager<Base> manager = new ServiceManager<>();
        First first = new First();
        Second second = new Second();
        manager.register(First.class, first);
        manager.register(Second.class, second);
        manager.concludeRegistrationAndStart(context);
        // Second received the very instance registered for First, the same one get returns after
        // the start.
        assertSame(first, second.found);
        assertSame(first, manager.get(First.class));
    }

    @Test
    public void servicesCannotBeFetchedBeforeTheyStart() {
        ServiceManager<Base> manager = new ServiceManager<>();
        manager.register(First.class, new First());
        // get throws until the manager has been started.
        assertThrows(RuntimeException.class, () -> manager.get(First.class));
    }

    @Test
    public void noServiceCanBeRegisteredAfterTheStart() {
        ServiceManager<Base> manager = new ServiceManager<>();
        manager.concludeRegistrationAndStart(context);
        // Registration is closed once the manager starts, even when no services were registered.
        assertThrows(RuntimeException.class, () -> manager.register(First.class, new First()));
    }

    @Test
    public void releaseStopsStartedServicesAndEmptiesTheRegistry() {
        ServiceManager<Base> manager = new ServiceManager<>();
        manager.register(First.class, new First());
        manager.concludeRegistrationAndStart(context);
        manager.release();
        // Each callback ran once and in order, and the manager is back in Initialized.
        assertEquals(List.of("first created", "first started", "first stopped"), events);
        assertEquals(ServiceManager.State.Initialized, manager.getState());
    }
}
