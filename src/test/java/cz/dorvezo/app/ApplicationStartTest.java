/*
 * Checks the app start path under Robolectric. The application's onCreate has already registered
 * and started its services before the test runs. A provisioning document written into the data
 * folder is then read by Application.start, and the flavour's context becomes the single
 * GuiContext. A context-created listener records what it sees at the moment it fires, so the test
 * also proves the order of steps: the context exists, the app counts as running and the engine
 * observer is wired before listeners run. ShadowGroundwireApplication and the Engine stub expose
 * what the start did.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.network.NetworkService;
import cz.dorvezo.softphone.aliengroundwire.app.GroundwireApplication;
import cz.dorvezo.softphone.aliengroundwire.content.GroundwireContext;
import cz.dorvezo.stubs.Engine;
import cz.dorvezo.stubs.ShadowGroundwireApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /** The start as the first screen makes it: services up, provisioning from the data folder, the flavour's context, registration. */
    @Test
    public void startCreatesTheEngineContextFromProvisioning() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GroundwireApplication);
        // Services are registered and started by onCreate, before anything starts the engine.
        assertEquals(ServiceManager.State.Started, app.getServiceManager().getState());
        assertNotNull(Application.getService(NetworkService.class));

        // The file has to exist before start is called, since start reads provisioning from the
        // data folder; its confirmExit pref and its single account are checked below.
        Files.write(new File(Application.Path.data(), "provisioning.xml").toPath(), (
                "<provisioning><prefs><confirmExit>1</confirmExit></prefs>"
                        + "<account><title>Office</title><username>alice</username><host>sip.example.com</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8));

        List<String> seenWhenCreated = new ArrayList<>();
        // The text is built inside the listener rather than after start, so it records the state
        // at the moment the context is announced.
        Runnable listener = () -> seenWhenCreated.add(GuiContext.instance().getClass().getSimpleName()
                + " running=" + Application.isRunning() + " observer=" + (Engine.observer == Application.listeners));
        app.registerOnContextCreatedListener(listener);

        Application.start();
        // Runs the work posted to the main looper, so any part of the start that was queued there
        // completes before the assertions.
        ShadowLooper.idleMainLooper();

        assertTrue(GuiContext.instance() instanceof GroundwireContext);
        assertSame(GuiContext.instance(), GroundwireContext.instance());
        assertEquals("provisioning", ShadowGroundwireApplication.getProvisioning().getName());
        assertEquals(Boolean.TRUE, GuiContext.instance().confirmExit.get());
        assertSame(Application.listeners, Engine.observer);
        assertEquals(1, ShadowGroundwireApplication.getProvisionedAccounts().size());
        String account = ShadowGroundwireApplication.getProvisionedAccounts().get(0);
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(account));
        // A single entry proves the listener fired exactly once and already saw the flavour's
        // context.
        assertEquals(List.of("GroundwireContext running=true observer=true"), seenWhenCreated);
    }
}
