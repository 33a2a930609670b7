/*
 * Checks the URL command service as the app uses it. Links followed in the single-page browser
 * that name a settings command start PreferencesActivity instead of being loaded into the page.
 * Commands the app has no page for are not handled. A command turned into an intent for a
 * notification becomes a link of the app's command scheme routed through RouterActivity. started
 * builds the settings screen from the next started intent, title reads its toolbar, and shows
 * searches its view tree for a text.
 */
package cz.dorvezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.browser.BrowserFragmentTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GuiUrlCommandServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The settings page that the link started. */
    private static PreferencesActivity started() {
        // Takes the next intent from the queue of started activities, so each call uses up one
        // start, in order.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static String title(PreferencesActivity page) {
        return String.valueOf(((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Depth-first search through the view tree that returns true as soon as any TextView shows
     * exactly the given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static boolean shows(PreferencesActivity page, String text) {
        return shows(page.getWindow().getDecorView(), text);
    }

    @Test
    public void linksInAPageOpenTheSettingsPagesTheyName() throws Exception {
        Uri page = BrowserActivityTest.page(folder, "<a href='app://settings/prefs'>Preferences</a>");
        WebView web = BrowserActivityTest.open(page, "Close", null).findViewById(R.id.web_view);

        // A plain app command that names the preferences page.
        BrowserFragmentTest.follow(web, "app://settings/prefs");
        PreferencesActivity prefs = started();
        assertEquals("Preferences", title(prefs));
        assertEquals(true, shows(prefs, "Contact sort order"));

        // The same kind of command, carried percent-encoded in the _cmd parameter of an https
        // link; without a path it opens the top settings page rather than preferences.
        BrowserFragmentTest.follow(web, "https://example.org/home?_cmd=app%3A%2F%2Fsettings");
        PreferencesActivity settings = started();
        assertEquals("Settings", title(settings));
        assertEquals(true, shows(settings, "Accounts"));
        // Neither link was loaded into the page.
        assertEquals(page.toString(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aCommandTheAppDoesNotKnowIsNotHandled() {
        UrlCommandService service = Application.getService(UrlCommandService.class);
        // A settings command for a page the app does not know and a command with another action
        // are both refused, and nothing is started.
        assertFalse(service.tryHandleCommand(RuntimeEnvironment.getApplication(), UrlCommandService.URLCommand.fromUri(Uri.parse("app://settings/sounds"))));
        assertFalse(service.tryHandleCommand(RuntimeEnvironment.getApplication(), UrlCommandService.URLCommand.fromUri(Uri.parse("app://call/123"))));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCommandForANotificationIsALinkOfTheCommandSchemeThroughTheRouter() {
        UrlCommandService service = Application.getService(UrlCommandService.class);
        // The query value a%26b decodes to a&b inside the command.
        Intent intent = service.createIntentForCommand(UrlCommandService.URLCommand.fromUri(Uri.parse("app://settings/prefs?x=a%26b")));
        assertEquals(RouterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The whole command is percent-encoded again as the _cmd parameter, so its own %26 becomes
        // %2526; the triple slash after app: shows the command is written back with an empty
        // authority and the action as the first path part.
        assertEquals("dorvezo:?_cmd=app%3A%2F%2F%2Fsettings%2Fprefs%3Fx%3Da%2526b", intent.getDataString());
        UrlCommandService.URLCommand back = UrlCommandService.URLCommand.fromUri(intent.getData());
        // Parsing the intent's data again gives the same action and decoded query, so the round
        // trip loses nothing.
        assertEquals("settings", back.getAction());
        assertEquals("a&b", back.getQuery().get("x"));
    }
}
