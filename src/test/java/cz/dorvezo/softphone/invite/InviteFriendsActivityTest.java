/*
 * Tests the invitation screen for a contact's number. The helper adds an account, sets the
 * invitation mode, enables the stubbed service through ShadowSmart and starts the screen from the
 * intent that startInviteActivity issues. The tests cover "none" mode sending to the service, the
 * checks on a blank message and an empty recipient list, and "sms" mode opening an SMS composer.
 */
package cz.dorvezo.softphone.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.stubs.ShadowSmart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {

    /**
     * The contact detail's Invite: it starts the screen for the contact's number (the detail
     * screen itself is another job's; its sendInvite makes this same call).
     */
    static InviteFriendsActivity inviteFromContactDetail(String number, String invitationMode) {
        HomeActivityTest.addAccount("Office");
        SoftphoneGuiContext.instance().invitationMode.set(invitationMode);
        ShadowSmart.setEnabled(true);
        ShadowSmart.setInvitationService(true);
        InviteFriendsActivity.startInviteActivity(number);
        // The start goes through the application, so the intent is taken from the application's
        // shadow, not from an activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return invite;
    }

    static String recipient(InviteFriendsActivity invite, int index) {
        // Recipients are the container's children in order, each read as a TextView.
        return ((TextView) ((ViewGroup) invite.findViewById(R.id.address_recipients)).getChildAt(index)).getText().toString();
    }

    /**
     * Fills the message and taps Invite; idling lets the screen act on the tap before the caller
     * asserts.
     */
    static void invite(InviteFriendsActivity invite, String message) {
        ((EditText) invite.findViewById(R.id.invite_message_text)).setText(message);
        invite.findViewById(R.id.invite_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anInvitationFromAContactGoesToTheServiceAndTheScreenCloses() {
        // The engine's default mode, "none": no message field, and no message is asked for.
        InviteFriendsActivity invite = inviteFromContactDetail("+420603123456", "none");
        assertEquals("+420603123456", recipient(invite, 0));
        assertEquals(View.GONE, invite.findViewById(R.id.invite_message_text).getVisibility());

        invite.findViewById(R.id.invite_button).performClick();
        ShadowLooper.idleMainLooper();
        // ShadowSmart records what would be sent; exactly one invitation, addressed by its
        // "invitee" field.
        List<Json.Dict> sent = ShadowSmart.invitations();
        assertEquals(1, sent.size());
        assertEquals("+420603123456", sent.get(0).getString("invitee").orElse(null));
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void recipientsAndThenAMessageAreAskedForFirst() {
        InviteFriendsActivity invite = inviteFromContactDetail("+420603123456", "sms");
        // A message of spaces only counts as no message while a recipient is present.
        invite(invite, "  ");
        assertEquals("Enter an invitation message", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) invite.findViewById(R.id.address_recipients)).getChildAt(0).performClick();   // removes it
        invite(invite, "join me");
        assertEquals("Add at least one contact to invite", ShadowToast.getTextOfLatestToast());
        // Neither failed attempt sends anything or closes the screen.
        assertTrue(ShadowSmart.invitations().isEmpty());
        assertFalse(invite.isFinishing());
    }

    @Test
    public void inSmsModeTheSmsComposerOpensForTheInvitees() {
        // The telephony feature is declared before the screen is built, so whatever the screen
        // reads at setup already sees it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        InviteFriendsActivity invite = inviteFromContactDetail("+420603123456", "sms");

        invite(invite, "join me");
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The composer gets an smsto URI with the invitee's number, and the message goes in the
        // "sms_body" extra.
        assertEquals("smsto:+420603123456", sms.getDataString());
        assertEquals("join me", sms.getStringExtra("sms_body"));
        assertTrue(invite.isFinishing());
    }
}
