package cz.dorvezo.softphone.invite.mvxview;

/**
 * The bottom of the invite screen: the invitation message and the Invite button.
 */
public interface InviteFriendsBottomViewMvx {

    interface Listener {
        void onInviteButtonClicked();
    }

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);

    /** Shows or hides the message field (View.VISIBLE, GONE, ...). */
    void setTextInputVisibility(int visibility);

    /** The message typed, trimmed. */
    String getTextInputText();
}
