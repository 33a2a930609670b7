// The start command (not a stand-in and not a test: its name does not end in Test, so the normal
// test run skips it). It starts the program the way Android does: Robolectric creates the
// Application that the manifest names (attachBaseContext, onCreate: services registered and
// started), then the launcher activity of the manifest is created and shown (it starts the engine:
// engine loaded, the provisioning read, the engine context created). It prints what the first
// screen shows, and the screen that it opens itself (the new-account form when there is no account).
//
//   mvn -B -o -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
package cz.dorvezo.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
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

        // The launcher: the activity (or alias) of the MAIN/LAUNCHER intent filter.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        out.println("Launcher:         " + launcher.getComponent().getClassName() + " -> " + target);
        Activity first = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launcher).setup().get();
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
        printScreen(out, "First screen:     ", first);
        // The screens that the first one opens by itself, in turn.
        Intent opened;
        while ((opened = Shadows.shadowOf(app).getNextStartedActivity()) != null && opened.getComponent() != null) {
            Activity next = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
            ShadowLooper.idleMainLooper();
            printScreen(out, "It opened:        ", next);
        }
        out.println();
    }

    /** The screen's class and the texts it shows, in layout order. */
    private static void printScreen(PrintStream out, String label, Activity activity) {
        out.println(label + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        out.println("                  shows: " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void printServices(PrintStream out, ServiceManager<?> manager) {
        Map<Class<?>, ServiceManager.RuntimeService<?>> services = ReflectionHelpers.getField(manager, "mInstances");
        for (Map.Entry<Class<?>, ServiceManager.RuntimeService<?>> e : services.entrySet()) {
            Lifecycle.State state = e.getValue().getLifecycle().getCurrentState();
            out.println("  " + e.getKey().getSimpleName() + " -> " + e.getValue().getClass().getName() + " [" + state + "]");
        }
    }
}
