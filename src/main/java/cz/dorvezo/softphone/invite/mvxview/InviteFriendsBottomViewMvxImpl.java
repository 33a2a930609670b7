/*
 * Inflates the invite bottom layout directly into the given container and forwards each Invite
 * button click to every registered listener, in registration order. The message field is shown,
 * hidden and read through the interface methods.
 */
package cz.dorvezo.softphone.invite.mvxview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import cz.dorvezo.gui.softphone.R;

/**
 * Inflates the message field and the Invite button into a container.
 */
public class InviteFriendsBottomViewMvxImpl implements InviteFriendsBottomViewMvx {

    /**
     * A LinkedHashSet, so registering the same listener twice has no effect and calls keep
     * registration order.
     */
    private final Set<Listener> mListeners = new LinkedHashSet<>();
    private final EditText mMessage;

    public InviteFriendsBottomViewMvxImpl(Activity activity, ViewGroup container) {
        // With attachToRoot set to true, inflate returns the container rather than the new layout.
        // The lookups below therefore search the whole container.
        View root = LayoutInflater.from(activity).inflate(R.layout.invite_bottom_view, container, true);
        mMessage = root.findViewById(R.id.invite_message_text);
        root.findViewById(R.id.invite_button).setOnClickListener(v -> {
            // Iterates a copy, so a listener may unregister itself during the callback without
            // breaking the loop.
            for (Listener listener : new ArrayList<>(mListeners))
                listener.onInviteButtonClicked();
        });
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setTextInputVisibility(int visibility) {
        mMessage.setVisibility(visibility);
    }

    @Override
    public String getTextInputText() {
        // Trimmed, so a message of only spaces comes back as an empty string.
        return mMessage.getText().toString().trim();
    }
}
