/*
 * Quick dial tile that inflates either the grid or the horizontal item layout, chosen by mode, and
 * shows the busy lamp state for one account/uri pair. subscribe stores the pair, registers with
 * the application listeners at most once, and draws the current state. onDialogEvent then redraws
 * only for events on the stored account. unsubscribe clears the pair, resets the status and
 * unregisters. mRegistered keeps registration and unregistration balanced across repeated
 * subscribe and unsubscribe calls on a recycled view.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.EditModeBar;
import cz.dorvezo.theme.Theme;

/**
 * view of a qd tile
 */
public class QuickDialItemView extends LinearLayout implements Listeners.OnDialogEvent {
    private static final Log LOG = new Log(QuickDialItemView.class);

    private ContactCircleView mCircleView;
    private TextView mBusyLampText;
    /**
     * True while this view is registered with Application.listeners.
     */
    private boolean mRegistered;
    private String mItemAccount;
    private String mItemUri;
    /**
     * The XML constructors leave this at its default of 0, and init compares it with
     * EditModeBar.QD_GRID to pick a layout.
     */
    private int mMode;

    public QuickDialItemView(Context context, int mode) {
        super(context);
        this.mMode = mode;
        init(context);
    }

    public QuickDialItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickDialItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        // the grid mode has the grid layout, anything else the horizontal one
        addView(mMode == EditModeBar.QD_GRID ?
                LayoutInflater.from(context).inflate(R.layout.quickdial_item, null) :
                LayoutInflater.from(context).inflate(R.layout.quickdial_item_horizontal, null),
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // These lookups search the child inflated just above, so they must run after addView.
        mBusyLampText = (TextView) findViewById(R.id.blf_status);
        mCircleView = (ContactCircleView) findViewById(R.id.photo);
    }

    /**
     * The circle always receives the state. The text stays hidden for the Unknown,
     * WaitingForFirstStatusUpdate and NotFound states. Error is always shown in the error colour,
     * while every other state is shown only when showBlfStatusText is on.
     */
    private void updateBusyLamp(BusyLampField status) {
        mCircleView.setStatus(status.state);

        if (status.state == BusyLampField.State.Unknown ||
                status.state == BusyLampField.State.WaitingForFirstStatusUpdate ||
                status.state == BusyLampField.State.NotFound) {
            mBusyLampText.setVisibility(INVISIBLE); // Keep occupied space
        } else {
            mBusyLampText.setVisibility(VISIBLE); // Display status

            if (status.state == BusyLampField.State.Error) {
                mBusyLampText.setText(R.string.dorvezo_blf_state_error);
                mBusyLampText.setTextColor(Theme.getColorInt("@busy_lamp_error"));
            } else if (SoftphoneGuiContext.instance().showBlfStatusText.get()) {
                String stateStr;
                int stateColor;
                // Ringing and Established get their own text and colour; any other state falls
                // through to the idle text.
                if (status.state == BusyLampField.State.Ringing) {
                    stateStr = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_ringing);
                    stateColor = Theme.getColor("@busy_lamp_ringing").intValue();
                } else {
                    if (status.state == BusyLampField.State.Established) {
                        stateStr = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_on_call);
                        stateColor = Theme.getColorInt("@busy_lamp_busy");
                    } else {
                        stateStr = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_idle);
                        stateColor = Theme.getColorInt("@busy_lamp_available");
                    }
                }

                mBusyLampText.setText(stateStr);
                mBusyLampText.setTextColor(stateColor);
            } else {
                mBusyLampText.setVisibility(INVISIBLE); // Keep occupied space
            }
        }
    }

    @Override
    public void onDialogEvent(String account) {
        // Events for other accounts are ignored, and so are all events after unsubscribe, since
        // mItemAccount is then null.
        if (account != null && account.equals(mItemAccount))
            updateBusyLamp(Instance.Registration.getBlf(mItemAccount, mItemUri));
    }

    public void subscribe(String account, String uri) {
        mItemUri = uri;
        mItemAccount = account;
        // Resubscribing a bound view to a new item only replaces the pair and does not register it
        // a second time.
        if (!mRegistered) {
            Application.listeners.register(this);
            mRegistered = true;
        }
        // Draws the current state right away instead of waiting for the next dialog event.
        updateBusyLamp(Instance.Registration.getBlf(account, uri));

    }

    public void unsubscribe() {
        mItemAccount = null;
        mItemUri = null;
        // Clears the circle's status so a recycled tile does not show the previous item's lamp.
        mCircleView.setStatus(BusyLampField.State.Unknown);
        if (mRegistered) {
            Application.listeners.unregister(this);
            mRegistered = false;
        }
        mBusyLampText.setVisibility(INVISIBLE);
    }
}
