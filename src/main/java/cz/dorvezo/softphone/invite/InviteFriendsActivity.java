/*
 * Screen for inviting people: the user picks recipients by contact or number and, unless
 * invitation mode is "none", types a message. The invite button then sends one request through
 * Instance.Contacts.Smart.invite. The activity is the callback for that request, and a
 * non-cancelable progress dialog shows while it runs. The response either shows a toast or, in
 * "sms" mode, opens the device's sms app for invitees with a sending or sent status, and the
 * screen closes after any response. startInviteActivity opens it from any context with a number
 * already filled in.
 */
package cz.dorvezo.softphone.invite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.InviteCallback;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.invite.mvxview.InviteFriendsBottomViewMvx;
import cz.dorvezo.softphone.invite.mvxview.InviteFriendsBottomViewMvxImpl;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvx;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvxImpl;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;

public class InviteFriendsActivity extends SoftphoneActivity
        implements AddressViewMvx.Listener,
        InviteFriendsBottomViewMvx.Listener,
         InviteCallback {

    private ProgressDialog mProgressDialog;
    private AddressViewMvxImpl mAddressView;
    private InviteFriendsBottomViewMvx mMessageTextView;

    /**
     * Intent extra key for a number to prefill as a recipient.
     */
    public static final String PHONE_NUMBER = "phone_number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends);
        // Only contacts with a phone number are offered, under the current contact filter.
        ContactLoader contactLoader = new ContactLoader(ContactFilterHelper.getCurrentContactFilter(), ContactLoader.ContentFilter.HasPhoneNumber);
        ImageLoader imageLoader = ImageLoader.create(this);
        mAddressView = new AddressViewMvxImpl(this,this.getLifecycle(),(ViewGroup)findViewById(R.id.addressView), contactLoader, imageLoader);
        mAddressView.registerListener(this);
        mAddressView.addNumberToRecipientsList(getIntent().getStringExtra(PHONE_NUMBER));
        mMessageTextView = new InviteFriendsBottomViewMvxImpl(this,(ViewGroup) findViewById(R.id.bottom_container));
        mMessageTextView.registerListener(this);

        // In "none" mode no message is entered, so the message field is hidden and focus moving
        // down from the address view stays on the address input.
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("none")) {
            mMessageTextView.setTextInputVisibility(View.GONE);
            mAddressView.setNextFocusDown(R.id.address_input);
        } else {
            mAddressView.setNextFocusDown(R.id.invite_message_text);
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(Util.getFontSpannableString(getString(R.string.sending_invite)));
        mProgressDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot close the dialog before onInviteResponse dismisses
        // it.
        mProgressDialog.setCancelable(false);
    }

    @Override
    public void onInviteButtonClicked() {
        // The checks run in order (recipients, message, connectivity), and only the first failing
        // one is shown. The message is asked for only when its field shows (not in "none" mode).
        if (mAddressView.getRecipientsList().getValue().isEmpty()) {
            Toast.makeText(this, getString(R.string.add_invite_contacts), Toast.LENGTH_LONG).show();
        } else if (!SoftphoneGuiContext.instance().invitationMode.get().equals("none")
                && TextUtils.isEmpty(mMessageTextView.getTextInputText())) {
            Toast.makeText(this, getString(R.string.enter_invite_message), Toast.LENGTH_LONG).show();
        } else if (Instance.Network.get() == Network.None) {
            Toast.makeText(this, getString(R.string.no_connectivity_message), Toast.LENGTH_LONG).show();
        } else {
            mProgressDialog.show();
            // Recipients are passed as an array, and this activity receives the result through
            // onInviteResponse.
            Handle requestId = Instance.Contacts.Smart.invite(
                    mAddressView.getRecipientsList().getValue().toArray(new String[0]),
                    mMessageTextView.getTextInputText(),
                    this
            );
            // A null handle is taken to mean no request started, so the dialog is hidden here and
            // the activity stays open for another try.
            if (requestId == null) {
                mProgressDialog.hide();
            }
        }
    }

    /**
     *  Invite Callback
     */
    @Override
    public void onInviteResponse(String requestId, Json.Array allInvitations) {
        // Dismissed first, because every path below ends by finishing the activity.
        mProgressDialog.dismiss();

        //In sms mode the invitation is sent by the device itself, so the recipients
        //of all successful invitations are collected for the sms window.
        if (SoftphoneGuiContext.instance().invitationMode.get().equals("sms")) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Json json : allInvitations) {
                Json.Dict invitation = json.asDict();
                String status = invitation.get("status").asString();
                // Only these three statuses count, and invitations with any other status are left
                // out of the sms recipients.
                if (status.equalsIgnoreCase("WAITING_FOR_SENDING") ||
                        status.equalsIgnoreCase("SENT") ||
                        status.equalsIgnoreCase("SENT_JUST_VIA_MOBILE")) {
                    stringBuilder.append(invitation.get("invitee").asString());
                    stringBuilder.append(",");
                }
            }
            // Trims the trailing comma, so "a,b," becomes "a,b"; an empty builder opens no window,
            // and neither does a lone comma left by an empty invitee.
            if (stringBuilder.length() > 1) {
                stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());

                openSmsWindow(stringBuilder.toString());
            }
        } else {
            Toast.makeText(this, getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
        }

        // Finishes whether or not an sms window was opened or any invitation succeeded.
        finish();
    }

    private void openSmsWindow(String to) {
        if (Utils.canSendSms()) {
            // Several recipients go into one smsto URI separated by commas, and the message text
            // is passed as the sms_body extra.
            Uri smsUri = Uri.parse("smsto:" + to);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.putExtra("sms_body", mMessageTextView.getTextInputText());
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.device_donot_support_sms), Toast.LENGTH_LONG).show();
        }
    }

    public static void startInviteActivity(String phoneNumber){
        final Context context = AndroidUtil.getContext();
        final Intent intent = new Intent(context, InviteFriendsActivity.class);
        intent.putExtra(InviteFriendsActivity.PHONE_NUMBER, phoneNumber);
        // NEW_TASK is required by Android when an activity is started from a context that is not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onRecipientViewsChanged() {

    }

    @Override
    public void onBackClick() {
        // Back closes the screen without sending anything.
        finish();
    }
}
