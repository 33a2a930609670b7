// The start command (not a stand-in and not a test: its name does not end in Test, so the normal
// test run skips it). It starts the program the way Android does: Robolectric creates the
// Application that the manifest names (attachBaseContext, onCreate: services registered and
// started), then Application.start() runs as the first activity would run it (engine loaded, the
// provisioning read, the engine context created). It prints what there is to see so far.
//
//   mvn -B -o -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
package cz.dorvezo.stubs;

import android.content.pm.PackageManager;

import androidx.lifecycle.Lifecycle;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        PrintStream out = System.out;
        android.app.Application created = RuntimeEnvironment.getApplication();
        Application app = (Application) created;
        out.println();
        out.println("=== " + app.getString(app.getApplicationInfo().labelRes) + " (" + app.getPackageName() + ")");
        out.println("Application:      " + app.getClass().getName());
        out.println("Theme class:      " + app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("cz.dorvezo.theme"));
        out.println("Services (onCreate): " + app.getServiceManager().getState());
        printServices(out, app.getServiceManager());

        // What the first activity does when the app is not running yet.
        Application.start();
        ShadowLooper.idleMainLooper();

        out.println("Running:          " + Application.isRunning());
        out.println("Engine library:   " + Instance.library);
        File dataFile = new File(Application.Path.data(), "provisioning.xml");
        out.println("Provisioning:     " + (ShadowGroundwireApplication.getProvisioning() != null
                ? "read (" + ShadowGroundwireApplication.getProvisioning().getName() + ")"
                : "none (no provisioning.xml in the theme, the assets or " + dataFile + ")"));
        GuiContext context = GuiContext.instance();
        out.println("Engine context:   " + context.getClass().getName());
        out.println("Key salt:         " + ShadowGroundwireApplication.getKeySalt());
        out.println("Observer set:     " + (Engine.observer == Application.listeners ? "Application.listeners" : Engine.observer));
        out.println("Push handler:     " + app.getPushHandler().getClass().getSimpleName()
                + " (available: " + app.getPushHandler().isAvailable() + ")");
        out.println("Engine got from the context:");
        for (Object o : ShadowGroundwireApplication.getAppInterfaces()) {
            out.println("  " + (o == null ? "null" : o.getClass().getName()));
        }
        String[] accounts = Instance.Registration.getAccounts();
        out.println("Accounts:         " + accounts.length);
        for (String id : accounts) {
            AccountXml account = Instance.Registration.getAccount(id);
            out.println("  " + id + "  \"" + (account == null ? "?" : account.getString("title")) + "\"  "
                    + Instance.Registration.getRegistrationState(id)
                    + (Instance.Registration.isAccountEnabled(id) ? "" : " (disabled)"));
        }
        out.println("Settings:         incomingCallsMode=" + context.incomingCallsMode.get()
                + ", tabOrder=" + context.tabOrder.get() + ", maxAccounts=" + context.maxAccounts.get());
        out.println("Screen:           none yet; the launcher activity (home tabs, or the new-account form when");
        out.println("                  there is no account) comes with the home screen");
        out.println();
    }

    private static void printServices(PrintStream out, ServiceManager<?> manager) {
        Map<Class<?>, ServiceManager.RuntimeService<?>> services = ReflectionHelpers.getField(manager, "mInstances");
        for (Map.Entry<Class<?>, ServiceManager.RuntimeService<?>> e : services.entrySet()) {
            Lifecycle.State state = e.getValue().getLifecycle().getCurrentState();
            out.println("  " + e.getKey().getSimpleName() + " -> " + e.getValue().getClass().getName() + " [" + state + "]");
        }
    }
}
