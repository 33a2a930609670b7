/*
 * Exercises AccountUtil against accounts actually saved through Instance.Registration after
 * Application.start. It covers the displayed account name, the message preview mode, the
 * incoming-calls mode resolved against the global GuiContext setting, call forwarding and deleting
 * all accounts. Each account is built from an XML fragment. The main looper is idled after start
 * and after each save, so anything these calls post to the main thread has run before the checks.
 * Unknown account ids give empty or default results rather than failing.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Optional;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {

    @Before
    public void start() {
        Application.start();
        // Runs what start posted to the main thread before the test touches accounts.
        ShadowLooper.idleMainLooper();
    }

    /** Saves an account with the given values, e.g. "<title>Office</title>", and returns its id. */
    private static String save(String values) {
        // Wraps the fragment in an account element; the returned id is what the AccountUtil
        // lookups take.
        String id = Instance.Registration.saveAccount(new AccountXml(Xml.parse("<account>" + values + "</account>")));
        ShadowLooper.idleMainLooper();
        return id;
    }

    @Test
    public void accountNameIsTheTitleElseTheUsername() {
        String office = save("<title>Office</title><username>alice</username><host>h</host>");
        String bare = save("<username>bob</username><host>h</host>");

        // The title wins over the username, and the username is used when no title is set; an
        // unknown id gives Optional.empty, not an exception.
        assertEquals(Optional.of("Office"), AccountUtil.getAccountName(office));
        assertEquals(Optional.of("bob"), AccountUtil.getAccountName(bare));
        assertEquals(Optional.empty(), AccountUtil.getAccountName("no-such-account"));
    }

    @Test
    public void messagePreviewIsNoneSenderOrFullAndFullByDefault() {
        assertEquals("sender", AccountUtil.getMessagePreviewMode(save("<messagePreview>sender</messagePreview>")));
        assertEquals("none", AccountUtil.getMessagePreviewMode(save("<messagePreview>none</messagePreview>")));
        // An unrecognised value falls back to "full", as do a missing element and an unknown
        // account id.
        assertEquals("full", AccountUtil.getMessagePreviewMode(save("<messagePreview>bogus</messagePreview>")));
        assertEquals("full", AccountUtil.getMessagePreviewMode(save("")));
        assertEquals("full", AccountUtil.getMessagePreviewMode("no-such-account"));
    }

    @Test
    public void accountIncomingCallsModeOverridesTheGlobalOneUnlessAuto() {
        // With the global mode off, only an account's own mode can enable incoming calls.
        GuiContext.instance().incomingCallsMode.set("off");
        String push = save("<icm>push</icm>");
        String auto = save("<icm>auto</icm>");

        assertEquals("push", AccountUtil.getEffectiveIncomingCallsMode(push));
        // "auto" defers to the global mode, here "off".
        assertEquals("off", AccountUtil.getEffectiveIncomingCallsMode(auto));
        assertTrue(AccountUtil.isAnyAccountPush());
        // Neither the push account nor the auto account resolving to off keeps the app awake.
        assertFalse(AccountUtil.isAnyAccountKeepAwake());

        // An unset (or auto) global mode counts as keep awake.
        GuiContext.instance().incomingCallsMode.set("auto");
        // The auto account now resolves through the global auto to keepAwake.
        assertEquals("keepAwake", AccountUtil.getEffectiveIncomingCallsMode(auto));
        assertTrue(AccountUtil.isAnyAccountKeepAwake());
    }

    @Test
    public void onlyEnabledAccountsCountForIncomingCalls() {
        GuiContext.instance().incomingCallsMode.set("off");
        // enabled 0 disables the account, so its keepAwake mode counts neither for keeping awake
        // nor for incoming calls being enabled.
        save("<icm>keepAwake</icm><enabled>0</enabled>");

        assertFalse(AccountUtil.isAnyAccountKeepAwake());
        assertFalse(AccountUtil.isIncomingCallsEnabled());

        save("<icm>keepAwake</icm>");
        assertTrue(AccountUtil.isAnyAccountKeepAwake());
        // A second, enabled keepAwake account is enough to switch both answers to true.
        assertTrue(AccountUtil.isIncomingCallsEnabled());
    }

    @Test
    public void forwardingRuleCountsOnlyWithItsNumberAndTheGlobalRuleJoinsIn() {
        // Busy forwarding has its number, so it counts; no-answer forwarding is enabled but has no
        // number, so it is left out of the set.
        String id = save("<forwardingBusyEnabled>1</forwardingBusyEnabled><forwardingBusyNumber>123</forwardingBusyNumber>"
                + "<forwardingNoAnswerEnabled>1</forwardingNoAnswerEnabled>");
        // Forwarding is off here even though a number is set, so the account alone reports no
        // forwarding.
        String none = save("<forwardingEnabled>0</forwardingEnabled><forwardingNumber>5</forwardingNumber>");

        assertEquals(Set.of("forwardingBusyEnabled"), AccountUtil.getAccountForwardingEnabled(id));
        assertFalse(AccountUtil.isAccountForwardingEnabled(none));

        // Once enabled with a number, the global rule joins each saved account's set as
        // "forwardingEnabled", even for an account with its own forwarding off, while an unknown
        // id still gets an empty set.
        GuiContext.instance().forwardingEnabled.set(true);
        GuiContext.instance().forwardingNumber.set("555");
        assertEquals(Set.of("forwardingBusyEnabled", "forwardingEnabled"), AccountUtil.getAccountForwardingEnabled(id));
        assertTrue(AccountUtil.isAccountForwardingEnabled(none));
        assertTrue(AccountUtil.getAccountForwardingEnabled("no-such-account").isEmpty());
    }

    @Test
    public void deleteAllAccountsRemovesDisabledOnesToo() {
        save("<title>a</title>");
        save("<title>b</title><enabled>0</enabled>");

        AccountUtil.deleteAllAccounts();

        // The disabled account is removed along with the enabled one.
        assertEquals(0, Instance.Registration.getAccountCount());
    }
}
