/*
 * Pins the parsing rules of URLCommand.fromUri. An app-scheme link splits into an action taken
 * from the host, path params, a decoded query map and a fragment. Any other link yields a command
 * only through a _cmd parameter that holds an app-scheme link, and null means no command.
 */
package cz.dorvezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import cz.dorvezo.browser.UrlCommandService.URLCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlCommandServiceTest {

    private static URLCommand parse(String uri) {
        return URLCommand.fromUri(Uri.parse(uri));
    }

    @Test
    public void anAppLinkIsActionParamsQueryAndFragment() {
        // The trailing slash keeps an empty last param, and %20 in the query value decodes to a
        // space.
        assertEquals(new URLCommand("settings", List.of("prefs", ""), Map.of("a", "1 2"), "top"),
                parse("app://settings/prefs/?a=1%202#top"));
        // The form without // gives the same action and params.
        assertEquals(new URLCommand("settings", List.of("prefs"), Map.of(), null), parse("app:settings/prefs"));
    }

    @Test
    public void aLinkCarriesACommandInItsCmdParameter() {
        assertEquals(new URLCommand("settings", List.of(), Map.of(), null),
                parse("https://example.org/page?x=1&_cmd=app%3A%2F%2Fsettings"));
        assertEquals(new URLCommand("settings", List.of("prefs"), Map.of(), null), parse("dorvezo:?_cmd=app%3A%2F%2Fsettings%2Fprefs"));
    }

    @Test
    public void aCommandMergedIntoABaseUrlKeepsItsPort() {
        // The command's params are appended to the base path, its query is merged after the base
        // query, and its fragment is kept; the base port 8080 survives the merge.
        assertEquals("http://host:8080/tab/prefs?a=1&b=2#top",
                parse("app://browser/prefs?b=2#top").mergeWithBaseline(Uri.parse("http://host:8080/tab?a=1")).toString());
    }

    @Test
    public void otherLinksCarryNoCommand() {
        assertNull(parse("https://example.org/page"));
        assertNull(parse("app://"));
        // A carried link of another scheme, or any link with a port, is no command.
        assertNull(parse("https://example.org/?_cmd=https%3A%2F%2Fexample.org"));
        // A port on the outer link rules out a command, even when the _cmd value itself is valid.
        assertNull(parse("https://example.org:8080/?_cmd=app%3A%2F%2Fsettings"));
        assertNull(parse("app://settings:8080/prefs"));
    }
}
