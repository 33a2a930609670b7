/*
 * Runs the dial pad screen: key taps, hardware keys and accessibility clicks all append to one
 * number field, and the call, mobile-network and voicemail buttons turn that text into a call
 * through a dial action. Every change to the number goes through onNumberChanged, which resets the
 * matched contact, updates the flag and delete button, matches a contact again and schedules a
 * delayed call-rate query. Most edits also call refreshContacts, which asks the host activity's T9
 * contact list whether to show matches for the current text. Touch-exploration state decides the
 * wiring: with it on, buttons get plain click and long-click listeners; with it off, touch
 * listeners feed gesture detectors that tell taps, double taps and long presses apart. Dialed
 * codes of the form *#...# that equal a SpecialNumber entry open diagnostic actions instead of
 * placing a call.
 */
package cz.dorvezo.softphone.keypad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.FirebaseTestingEventFragment;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.contact.ContactContract;
import cz.dorvezo.softphone.contact.ContactDetailActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.tracking.Tracking;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.tracking.TrackingType;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.BadgeView;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.theme.Strings;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class KeypadFragment extends HomeFragment implements Listeners.OnVoicemail, T9ContactsControl.T9ContactsControlListener {

    public static final int EDIT_CONTACT_REQUEST_CODE = 1001;

    /**
     * Each constant carries the exact text that handleSpecialNumber compares the whole typed
     * number against; only an exact, full match triggers its action.
     */
    private enum SpecialNumber {
        IMEI("*#06#"),
        LOGGING("*#5644464#"),
        ACCOUNT("*#2226868#"),
        PREFKEY("*#7733539#"),
        FIREBASE("*#34732273#");

        public final String number;

        SpecialNumber(String number) {
            this.number = number;
        }
    }

    /**
     * Called for voicemail counter updates; it forwards to the same routine onResume uses, so the
     * badge and button visibility follow the latest counter for that account.
     */
    @Override
    public void onVoicemail(String smartId, Voicemail.Record voicemailsCounter) {
        setupVoicemailButtonForAccount(smartId, voicemailsCounter);
    }

    private static final Log LOG = new Log(KeypadFragment.class);
    /**
     * Delete-repeat step in milliseconds: each repeat of the held-delete runnable lowers its delay
     * by this much while the delay is still above this value.
     */
    private static final long MIN_DELETE_REPEAT_TIME = 80;
    /**
     * Delay before a rate query is sent after the number changes, so fast typing produces only one
     * query for the final text.
     */
    private static final int GET_RATE_SLEEP_TIME = 2000; // [milliseconds]
    /**
     * Bundle keys under which onSaveInstanceState stores the voicemail and mobile-network layout
     * visibilities, which onCreateView restores.
     */
    private static final String VOICEMAIL_LAYOUT_VISIBILITY = "VOICEMAIL_LAYOUT_VISIBILITY";
    private static final String GSM_LAYOUT_VISIBILITY = "GSM_LAYOUT_VISIBILITY";

    private TextWithSwKeyboardLayout mNumberInput;
    private ImageButton mDeleteButton;
    protected FrameLayout mCallLayout;
    protected RelativeLayout mVoicemailLayout;
    protected FrameLayout mGsmLayout;
    private ImageButton mGsmButton;
    private ImageButton mCallButton;
    private ImageButton mVoicemailButton;
    private TextView mContact;
    private View mCountryLayout;
    private TextView mCountryText;
    private ImageView mFlagImage;
    /**
     * Read by performCallActionForNumber: when true, a successful call leaves the text in the
     * field instead of clearing it.
     */
    private boolean mLongPress = false; // Keeps the dialed number after a long-press call.
    private Runnable mDeleteRunnable;
    /**
     * Set once the held-delete runnable has deleted at least one character; the ACTION_UP branch
     * only removes the runnable when this is true, so a quick tap still gets its single deletion.
     */
    private boolean isDeleteExecuted;
    protected TextView mRateView;
    /**
     * Handle returned by the last rate query; a null handle right after queryRate makes the rate
     * label hide.
     */
    protected Handle mRateHandle;
    /**
     * The pending or most recent rate query; its callback compares itself to this field and drops
     * results from queries that have since been replaced.
     */
    private Runnable mRateRunnable;
    /**
     * True when the matched number has a smart contact record; decides whether the rate shown is
     * the smart-call price or the normal call price.
     */
    private boolean mSmart;
    private StreamParty mStreamParty;
    private GestureDetector mCallButtonGestureDetector;
    private GestureDetector mGsmButtonGestureDetector;
    /**
     * Computed on deselection: true when the contact permission is missing but the address book is
     * enabled, so the next resume or selection matches the contact again once the permission
     * exists.
     */
    private boolean mNeedContactsPermission;
    private ImageLoader mImageLoader;
    private ActivityResultLauncher<String> mAddContactLauncher;
    private BadgeView mNewVoiceCounter;
    /**
     * Holds a number passed to fillNumber before the view exists; onCreateView copies it into the
     * field and then clears it.
     */
    private String mNumberToDial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidX requires result launchers to be registered before the fragment is started,
        // hence onCreate; the add-contact result is ignored.
        mAddContactLauncher = registerForActivityResult(new ContactContract.AddContact(), result -> {});
    }

    /**
     * Safe to call before onCreateView: without a number field the value is parked in
     * mNumberToDial and applied when the view is built.
     */
    public void fillNumber(final String number) {
        if(mNumberInput != null) {
            mNumberInput.setText(number);
        } else {
            mNumberToDial = number;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default account drives both the voicemail button and the rate queries; with no
        // default account the voicemail layout is hidden.
        String accountId = Instance.Registration.getDefaultAccountId();
        setupGsmButton();
        if(accountId != null) {
            setupVoicemailButtonForAccount(accountId, Instance.Registration.getVoicemail(accountId));
        } else {
            mVoicemailLayout.setVisibility(View.GONE);
        }

        // Contact refresh and rematching only happen when this tab is the selected one, matching
        // what onSelected does when the tab becomes visible.
        if (isSelected()) {
            refreshContacts();
            if (mNeedContactsPermission && Permissions.CONTACT.isGranted()) {
                // Rematch an empty stream party to match the new contact permission grant
                mStreamParty = null;
                matchContact();
            }
        }
    }

    /**
     * Call button gestures used when touch exploration is off; each one picks its dial action from
     * the GUI settings, and a single tap on an empty field fills in the last dialed URI instead of
     * calling.
     */
    private final GestureDetector.SimpleOnGestureListener mCallButtonGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    logGesture("long press");
                    // Marks the call as long-press so performCallActionForNumber keeps the dialed
                    // text afterwards; the other gestures reset it.
                    mLongPress = true;
                    performCallAction(SoftphoneGuiContext.instance().dialActionOnLongPress.get());
                    super.onLongPress(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    logGesture("double tap");
                    mLongPress = false;
                    performCallAction(SoftphoneGuiContext.instance().dialActionOnDoubleTap.get());
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    logGesture("single tap");
                    mLongPress = false;
                    // Only whitespace counts as empty, so "  " recalls the last number rather than
                    // trying to dial blanks.
                    if (TextUtils.isEmpty(mNumberInput.getText().trim())) {
                        mNumberInput.setText(SoftphoneGuiContext.instance().lastDialedUri.get());
                    } else {
                        performCallAction(SoftphoneGuiContext.instance().dialActionOnTap.get());
                    }
                    return true;
                }
            };

    /**
     * Same gesture scheme for the mobile-network button, but each gesture takes its dial action
     * from the separate gsm settings.
     */
    private final GestureDetector.SimpleOnGestureListener mGsmButtonGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    logGesture("long press");
                    performCallAction(SoftphoneGuiContext.instance().gsmDialActionOnLongPress.get());
                    super.onLongPress(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    logGesture("double tap");
                    performCallAction(SoftphoneGuiContext.instance().gsmDialActionOnDoubleTap.get());
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    logGesture("single tap");
                    if (TextUtils.isEmpty(mNumberInput.getText().trim())) {
                        mNumberInput.setText(SoftphoneGuiContext.instance().lastDialedUri.get());
                    } else {
                        performCallAction(SoftphoneGuiContext.instance().gsmDialActionOnTap.get());
                    }
                    return true;
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Every view lookup below must succeed before any listener is wired, because
        // setAccessibilityActions and the key listener use these fields at once.
        View root = inflater.inflate(R.layout.fragment_keypad, container, false);

        mRateView = root.findViewById(R.id.rate);

        mNumberInput = root.findViewById(R.id.number);

        mDeleteButton = root.findViewById(R.id.delete);

        mContact = root.findViewById(R.id.contact);

        mCountryLayout = root.findViewById(R.id.country);
        mCountryText = root.findViewById(R.id.country_name);
        mFlagImage = root.findViewById(R.id.country_flag);

        mCallLayout = root.findViewById(R.id.call_layout);
        mCallButton = mCallLayout.findViewById(R.id.call);

        mGsmLayout = root.findViewById(R.id.gsm_layout);
        mGsmButton = mGsmLayout.findViewById(R.id.gsm);

        mVoicemailLayout = root.findViewById(R.id.voicemail_layout);
        mVoicemailButton = mVoicemailLayout.findViewById(R.id.voicemail);
        mNewVoiceCounter = root.findViewById(R.id.voicemail_badge);

        mImageLoader = ImageLoader.create(inflater.getContext());
        // The T9 list belongs to the host activity and is only reachable inside a HomeActivity;
        // this fragment becomes its listener so a picked match lands in onNumberSelected.
        if (getT9ContactsControl() != null) {
            getT9ContactsControl().setListener(this);
            getT9ContactsControl().setImageLoader(mImageLoader);
        }
        // Starts hidden; updateDeleteAndFlag shows it once a national number is known.
        mCountryLayout.setVisibility(View.INVISIBLE);

        mCallButtonGestureDetector = new GestureDetector(getActivity(), mCallButtonGestureListener);
        mGsmButtonGestureDetector = new GestureDetector(getActivity(), mGsmButtonGestureListener);

        // A new view gets a new listener bound to the new root; the old one is removed first so
        // repeated view creation never leaves two listeners registered.
        final AccessibilityManager am = (AccessibilityManager) AndroidUtil.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            if (mTouchExplorationStateChangeListener != null) {
                am.removeTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
            }
            mTouchExplorationStateChangeListener = new TouchExplorationStateChangeListener(root);
            am.addTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
        }

        // Restores the layout visibilities saved in onSaveInstanceState so the buttons don't
        // flicker before onResume recomputes them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(VOICEMAIL_LAYOUT_VISIBILITY)) {
                mVoicemailLayout.setVisibility(savedInstanceState.getInt(VOICEMAIL_LAYOUT_VISIBILITY));
            }
            if (savedInstanceState.containsKey(GSM_LAYOUT_VISIBILITY)) {
                mGsmLayout.setVisibility(savedInstanceState.getInt(GSM_LAYOUT_VISIBILITY));
            }
        }

        // Initial wiring follows whether TalkBack is running; later touch-exploration changes
        // rewire through TouchExplorationStateChangeListener.
        setAccessibilityActions(Utils.isTalkBackEnabled(), root);
        mNumberInput.setChangeListener(this::onNumberChanged);

        // With no matched party, or one whose contact priority resolves to "undefined", the tap
        // offers to add the typed text as a new contact; otherwise it opens the matched contact's
        // details.
        mContact.setOnClickListener(v -> {
            if (mStreamParty == null || mStreamParty.resolveContactPriority(null).equals("undefined")) {
                String contactName = mNumberInput.getText();
                mAddContactLauncher.launch(contactName);
            } else {
                ContactDetailActivity.startContactDetailActivity(mStreamParty);
            }
        });

        // we need to catch key events from h/w keyboards
        Utils.setOnKeyListenerToAll(root, (view1, keyCode, event) -> {
            // Only key-down events add text, so one key press adds one character and not two.
            if(event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            // getUnicodeChar returns 0 for keys without a printable character; the check below
            // rejects that and every other control character under 0x20.
            char c = (char) event.getUnicodeChar();
            if(c < 0x20)
                return false;
            mNumberInput.addChar(c);
            return true;
        }, mNumberInput.getEditText());

        // Applies a number handed to fillNumber while no view existed; clearing it afterwards
        // keeps it from being refilled on the next view creation.
        if(!TextUtils.isEmpty(mNumberToDial)) {
            mNumberInput.setText(mNumberToDial);
        }
        mNumberToDial = null;

        mVoicemailButton.setOnClickListener(v -> {
            tryCallVoicemail(true);
        });
        return root;
    }

    /**
     * Returns true only when the default account has a voicemail number and a call to it was
     * started with AUTO_CALL; on failure it may explain why in a snackbar.
     */
    private boolean tryCallVoicemail(boolean showErrorMessageOnFail) {
        final AccountXml account = Instance.Registration.getDefaultAccount();
        final String voicemail = account != null ? account.getString("voiceMailNumber") : null;

        if(!TextUtils.isEmpty(voicemail)) {
            performCallActionForNumber(voicemail, DialActionSet.dialActionSetForDialAction(DialAction.AUTO_CALL));
            return true;
        }

        if (showErrorMessageOnFail) {
            Snackbar snackbar;
            if (account != null) {
                // SIP accounts can hold a voicemail number, so they get a "not configured" hint;
                // every other account type gets "not supported".
                switch (account.getType()) {
                    case SIP:
                        // no voicemail number set for this account - warn
                        snackbar = Snackbar.make(getView(), R.string.voice_mail_not_configured, Snackbar.LENGTH_LONG);
                        // The configure action is only added for business setups that can supply a
                        // settings intent for this account.
                        if(SoftphoneGuiContext.instance().isBusiness.get()) {
                            Intent intent = SoftphoneGuiContext.instance().getAccountSettingsIntent(account);
                            if (intent != null) {
                                snackbar.setAction(R.string.configure, v -> startActivity(intent));
                            }
                        }
                        break;
                    default:
                        snackbar = Snackbar.make(getView(), R.string.voice_mail_not_supported, Snackbar.LENGTH_LONG);
                        break;
                }

            } else {
                snackbar = Snackbar.make(getView(), R.string.no_enabled_account, Snackbar.LENGTH_LONG);
            }
            ViewUtil.applyFontToSnackbar(snackbar);
            snackbar.show();
            return false;
        }
        return false;
    }

    private void addKeyToNumberInput(final char digit) {
        mNumberInput.addChar(digit);
        refreshContacts();
    }

    /**
     * Returns the key's Unicode character for the digit keys 0–9, numpad 0–9, star and pound; any
     * other key yields null so the caller leaves it unhandled.
     */
    private Character extractCharFromKeyCode(int keyCode, KeyEvent event) {
        final char digit = (char)event.getUnicodeChar();

        if (
                (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ||
                (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) ||
                (keyCode == KeyEvent.KEYCODE_STAR) ||
                (keyCode == KeyEvent.KEYCODE_POUND)) {
            return digit;
        }
        return null;
    }

    /**
     * Handles hardware key-ups only when no input method is accepting text; otherwise the editor
     * already receives the key and handling it here would add the character twice.
     */
    private boolean handleHWInput(int keyCode, KeyEvent event) {
        /*
         * Process only when no input method is accepting text
         */
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            return false;
        }

        // Delete removes one character and refreshes the T9 list; digit keys append through
        // addKeyToNumberInput.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mNumberInput.deleteChar();
            refreshContacts();
            return true;
        } else {
            Character c = extractCharFromKeyCode(keyCode, event);
            if (c != null) {
                addKeyToNumberInput(c);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Call and headset-hook keys always act like the call button and are consumed; other keys fall
     * through to hardware digit handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_CALL) || (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)) {
            // performClick returns false when no click listener is set, which is the case with
            // touch exploration off; a synthetic down and up touch pair is then dispatched so the
            // gesture detector sees a tap, which later fires onSingleTapConfirmed.
            if (!mCallButton.performClick()) {
                long currentTime = System.currentTimeMillis();
                MotionEvent downEvent = MotionEvent.obtain(
                        currentTime,
                        currentTime + 1,
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        0);
                mCallButton.dispatchTouchEvent(downEvent);
                MotionEvent upEvent = MotionEvent.obtain(
                        currentTime + 1,
                        currentTime + 2,
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0);
                mCallButton.dispatchTouchEvent(upEvent);
            }
            return true;
        } else {
            if (handleHWInput(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebinds all button listeners on the saved root whenever touch exploration is switched on or
     * off while the view exists.
     */
    class TouchExplorationStateChangeListener implements AccessibilityManager.TouchExplorationStateChangeListener {
        private final View mView;

        public TouchExplorationStateChangeListener(View view) {
            mView = view;
        }

        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            setAccessibilityActions(enabled, mView);
        }
    }

    private TouchExplorationStateChangeListener mTouchExplorationStateChangeListener;

    /**
     * Switches every call, mobile-network, delete and digit button between the click-based scheme
     * for touch exploration and the touch-listener scheme with gesture detectors; each branch
     * clears the other scheme's listeners so both are never active at once.
     */
    private void setAccessibilityActions(boolean enabled, View root) {
        LOG.debug("Setting accessibility actions, accessibility %s", enabled ? "enabled" : "disabled");
        if (enabled){
            mCallButton.setOnTouchListener(null);
            mGsmButton.setOnTouchListener(null);
            mDeleteButton.setOnTouchListener(null);
            // In accessibility mode long click replaces the long-press gesture and uses the
            // long-press dial action set.
            mCallButton.setOnLongClickListener(v -> {
                logGesture("long click");
                mLongPress = true;
                performCallActionForNumber(mNumberInput.getText(), DialActionSet.dialActionSetForLongPress());
                return true;
            });
            // With touch exploration the delete button deletes one character per click; the
            // auto-repeating hold delete is only available through the touch listener.
            mDeleteButton.setOnClickListener(v -> mNumberInput.deleteChar());
            mDeleteButton.setOnLongClickListener(null);
            mCallButton.setOnClickListener(v -> {
                logGesture("single click");
                mLongPress = false;
                if (TextUtils.isEmpty(mNumberInput.getText().trim())) {
                    mNumberInput.setText(SoftphoneGuiContext.instance().lastDialedUri.get());
                } else {
                    performCallActionForNumber(mNumberInput.getText(), DialActionSet.dialActionSetForSingleTap());
                }
            });

            mGsmButton.setOnLongClickListener(v -> {
                logGesture("long click");
                performCallAction(SoftphoneGuiContext.instance().gsmDialActionOnLongPress.get());
                return true;
            });
            mGsmButton.setOnClickListener(v -> {
                logGesture("single click");
                mLongPress = false;
                if (TextUtils.isEmpty(mNumberInput.getText().trim())) {
                    mNumberInput.setText(SoftphoneGuiContext.instance().lastDialedUri.get());
                } else {
                    performCallAction(SoftphoneGuiContext.instance().gsmDialActionOnTap.get());
                }
            });
        } else {
            mCallButton.setOnClickListener(null);
            mCallButton.setOnLongClickListener(null);
            mDeleteButton.setOnLongClickListener(null);
            mDeleteButton.setOnClickListener(null);

            mGsmButton.setOnLongClickListener(null);
            mGsmButton.setOnClickListener(null);

            /*
             * Without accessibility, the gesture detectors tell single taps,
             * double taps and long presses apart.
             */
            mCallButton.setOnTouchListener((arg0, arg1) -> {
                // The button's own onTouchEvent keeps its pressed state and feedback, and the
                // detector decides the gesture; returning true keeps the touch sequence coming to
                // this listener.
                mCallButton.onTouchEvent(arg1);
                mCallButtonGestureDetector.onTouchEvent(arg1);
                return true;
            });

            mGsmButton.setOnTouchListener((arg0, arg1) -> {
                mGsmButton.onTouchEvent(arg1);
                mGsmButtonGestureDetector.onTouchEvent(arg1);
                return true;
            });

            mDeleteButton.setOnTouchListener(mButtonDeleteOnTouchListener);
        }
        // Digit keys are rewired on every switch, based on whether TalkBack is running.
        setDigitButtonsListener((ViewGroup) root.findViewById(R.id.keys));
    }

    /**
     * Wraps a single dial action into a set and calls with the current field text.
     */
    private void performCallAction (DialAction action) {
        DialActionSet set = DialActionSet.dialActionSetForDialAction(action);
        performCallActionForNumber(mNumberInput.getText(), set);
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes a visible T9 list and is consumed; only a second back goes to the base
        // fragment.
        if (getT9ContactsControl() != null && getT9ContactsControl().getVisibility() == View.VISIBLE) {
            getT9ContactsControl().setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    private void setupGsmButton() {
        // The mobile-network button needs both the setting and the device's ability to place GSM
        // calls.
        boolean showGsmButton = SoftphoneGuiContext.instance().showGsmButton.get() && TelecomUtil.deviceHasGSMCallsCapability();
        mGsmLayout.setVisibility(showGsmButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns early until onCreateView has run, since voicemail updates can arrive before the
     * views exist.
     */
    public void setupVoicemailButtonForAccount(String accountId, Voicemail.Record voicemailsCounter) {
        if(mVoicemailButton == null) {
            return;
        }

        AccountXml account = Instance.Registration.getAccount(accountId);
        String voiceMailNumber = account != null ? account.getString("voiceMailNumber") : null;
        final boolean hasVoicemail = !TextUtils.isEmpty(voiceMailNumber);
        int newMessages = 0;
        boolean messagesWaiting = false;

        if (voicemailsCounter != null) {
            newMessages = voicemailsCounter.newMessages;
            messagesWaiting = voicemailsCounter.messagesWaiting;
        }

        boolean alwaisVisible = SoftphoneGuiContext.instance().voiceMailButtonAlwaysVisible.get();
        // The button shows when the account has a voicemail number and messages are waiting, or
        // when the always-visible setting is on; the badge itself only shows while messages wait,
        // reading e.g. "3" for three new messages or the voicemail label when the count is 0.
        if (hasVoicemail && messagesWaiting || alwaisVisible) {
            mNewVoiceCounter.setVisibility(messagesWaiting ? View.VISIBLE : View.GONE);
            mNewVoiceCounter.setText(newMessages > 0 ? Integer.toString(newMessages) : getResources().getString(R.string.btn_voicemail));
            hideOutlineProvider(mNewVoiceCounter);
            mVoicemailLayout.setVisibility(View.VISIBLE);
        } else {
            mVoicemailLayout.setVisibility(View.GONE);
        }
    }

    private void hideOutlineProvider(View view) {
        view.setOutlineProvider(null);
    }

    /**
     * Blank numbers are ignored, special codes are handled locally, and the field is cleared only
     * after Utils.performCallAction reports success and the call was not a long press.
     */
    private void performCallActionForNumber(String number, DialActionSet set) {
        if (number == null || TextUtils.isEmpty(number.trim())) {
            LOG.info("Call action for empty number");

            return;
        }
        if (handleSpecialNumber(mNumberInput.getText())) {
            LOG.info("Was handled as a special number");
            return;
        }

        if (Utils.performCallAction(number, set, "dialer", null)) {
            if (!mLongPress) {
                mNumberInput.setText("");
            }
        }

    }

    /**
     * Empties the number field; the change listener then resets the contact, rate and delete
     * button.
     */
    public void clearDialedNumber() {
        mNumberInput.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreateView so the accessibility manager stops calling
        // into this fragment.
        unregisterTouchExplorationStateChangeListener();
    }

    /**
     * Long-press behaviour of one digit key; the character it was built with decides the action.
     */
    private class KeyGestureListener
            extends GestureDetector.SimpleOnGestureListener {

        private final char mChar;

        public KeyGestureListener(char aChar) {
            mChar = aChar;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The touch-down already added '0' and started its tone, so the long press removes
            // that '0', stops the tone and puts '+' in its place.
            if (mChar == '0') {
                mNumberInput.deleteChar();
                mNumberInput.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                Instance.Audio.dtmfOff();
                mNumberInput.addChar('+');
            }
            // Long press on '1' calls voicemail without an error snackbar; the '1' added on
            // touch-down stays in the field if no call could be placed.
            if (mChar == '1') {
                boolean voicemailCalled = tryCallVoicemail(false);
                if (voicemailCalled) {
                    // the long-pressed digit is not part of the number
                    mNumberInput.deleteChar();
                    Instance.Audio.dtmfOff();
                }
            }
            refreshContacts();
        }
    }

    /**
     * Touch listener for one digit key: it adds the character and starts the DTMF tone on
     * touch-down, stops the tone on lift, cancel or a move past the touch slop, and hands every
     * event to the base GestureDetector so long presses reach KeyGestureListener.
     */
    public class KeyGestureDetector
            extends GestureDetector
            implements View.OnTouchListener {

        public KeyGestureDetector(Context context,
                                  KeyGestureListener listener) {
            super(context, listener);
            mListener = listener;
            // Threshold that onTouch compares against dX * dX + dY * dY: the scaled touch slop
            // squared.
            final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mTouchSlopSquare = touchSlop * touchSlop;
        }

        /**
         * Averages the coordinates of all pointers that stay down; for two pointers at x=10 and
         * x=30 with the second lifting, the result is x=10 divided by 1, otherwise x=20.
         */
        public float[] determineFocalPoint(MotionEvent event) {
            int pointerCount = event.getPointerCount();

            float focusX = 0;
            float focusY = 0;

            // Only a pointer going up (ACTION_POINTER_UP) is left out of the average.
            final int skipIndex = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            final int div = skipIndex >= 0 ? pointerCount - 1 : pointerCount;
            for (int index = 0; index < pointerCount; ++index) {
                // skip the pointer going up
                if (skipIndex == index) {
                    continue;
                }

                focusX += event.getX(index);
                focusY += event.getY(index);
            }
            return new float[] { focusX / div,
                    focusY / div };
        }

        private final KeyGestureListener mListener;
        private float mDownFocusX;
        private float mDownFocusY;
        private final int mTouchSlopSquare;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Masking removes the pointer index bits, so multi-touch actions compare against the
            // plain action codes.
            final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

            final float[] points = determineFocalPoint(motionEvent);
            final float focalX = points[0];
            final float focalY = points[1];

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDownFocusX = focalX;
                    mDownFocusY = focalY;

                    // A '\0' key character adds nothing and plays no tone.
                    if (mListener.mChar != '\0') {
                        mNumberInput.addChar(mListener.mChar);

                        // The tone plays when the count of groups returned by CallUtil is zero or
                        // below, or when the setting to send DTMF from the main keypad is on.
                        final int groupsWithTerminalCalls = CallUtil.getGroupsWithNonTerminalCallsCount();
                        final boolean sendDtmfsFromMainKeypad = SoftphoneGuiContext.instance().sendDtmfCodesFromMainKeypad.get();
                        if (groupsWithTerminalCalls <= 0 || sendDtmfsFromMainKeypad) {
                            Instance.Audio.dtmfOn(mListener.mChar);
                        }

                        refreshContacts();
                    }

                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                // Every action other than down and move stops the tone, so no release path leaves
                // it playing.
                default:
                    Instance.Audio.dtmfOff();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Distance is compared squared to avoid a square root; with a slop of 8 pixels
                    // the limit is 64, so a move of dX=6 and dY=6 (72) stops the tone.
                    final int dX = (int) (focalX - mDownFocusX);
                    final int dY = (int) (focalY - mDownFocusY);

                    int distance = (dX * dX) + (dY * dY);

                    if (distance > mTouchSlopSquare) {
                        Instance.Audio.dtmfOff();
                    }
                    break;
            }

            // The base detector still gets every event, which is what times the long press for
            // KeyGestureListener.
            return onTouchEvent(motionEvent);
        }
    }

    /**
     * TalkBack variant of the digit keys: gives the delegate a visible label, a spoken description
     * and optional long-click texts, and handles the click and long-click that TalkBack sends in
     * place of touches.
     */
    public class TalkBackKeyGestureDetector extends DialPadKeyAccessibilityDelegate {

        @Override
        public DialPadKeyData getKeyData(View view) {
            final String visibleLabelNumber = view.getContentDescription().toString();

            final char digit = getDigitFromButton(view);
            String spokenDescription;
            switch (digit) {
                case '*':
                case '#':
                    String enteredNumber = mNumberInput.getText();
                    // When the number is digits ending in '*' or '#', the whole number is spoken
                    // with a space around every character, e.g. "12#" becomes " 1 2 # "; otherwise
                    // only the key's label is read.
                    boolean isLastEnteredCharacter = enteredNumber.matches("\\d+[*|#]$");
                    if (isLastEnteredCharacter) {
                        spokenDescription = enteredNumber.replace("", " ");
                    } else {
                        spokenDescription = visibleLabelNumber;
                    }
                    break;
                // '0' and '1' return long-click texts so TalkBack announces their extra actions,
                // plus and voicemail.
                case '0':
                    final String longClickSpokenDescription = getString(R.string.plus_key_accessibility_announcement);
                    final String longClickOldTextDescription = getString(R.string.plus_key_accessibility_description);
                    final LongClickData longClickData = new LongClickData(longClickSpokenDescription, longClickOldTextDescription);
                    return new DialPadKeyData(visibleLabelNumber, visibleLabelNumber, longClickData);
                case '1':
                    final String voicemaillongClickSpokenDescription = getString(R.string.voice_mail_key_accessibility_announcement);
                    final String voicemailOldTextDescription = getString(R.string.voice_mail_key_accessibility_description);
                    final LongClickData voicemailLongClickData = new LongClickData(voicemaillongClickSpokenDescription, voicemailOldTextDescription);
                    return new DialPadKeyData(visibleLabelNumber, visibleLabelNumber, voicemailLongClickData);
                default:
                    spokenDescription = visibleLabelNumber;
                    break;
            }
            return new DialPadKeyData(visibleLabelNumber, spokenDescription, null);
        }

        @Override
        public void onClick(View view) {
            // The view tag holds the key character; its first character is appended.
            final char digit = ((String) view.getTag()).charAt(0);
            mNumberInput.addChar(digit);
            refreshContacts();
        }

        @Override
        public boolean onLongClick(View view) {
            // In this mode the '0' is added on click, so a trailing '0' is removed only when
            // present before '+' is appended.
            if (getDigitFromButton(view) == '0') {
                int numberLength = mNumberInput.getText().length();
                if (numberLength > 0) {
                    char lastDigit = mNumberInput.getText().charAt(numberLength - 1);
                    if (lastDigit == '0') {
                        mNumberInput.deleteChar();
                    }
                }
                mNumberInput.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                Instance.Audio.dtmfOff();
                mNumberInput.addChar('+');
                return true;
            }

            if (getDigitFromButton(view) == '1') {
                boolean voicemailCalled = tryCallVoicemail(false);
                if (voicemailCalled) {
                    // Removes the last character only when a voicemail call actually started.
                    mNumberInput.deleteChar();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Walks the view tree depth-first; every ImageButton leaf gets either the TalkBack delegate or
     * a KeyGestureDetector for its tag character, and every nested ViewGroup is searched again.
     */
    public void setDigitButtonsListener(ViewGroup group) {
        for (int i = 0, n = group.getChildCount(); i < n; ++i) {
            final View view = group.getChildAt(i);
            if (view instanceof ImageButton) {
                if (Utils.isTalkBackEnabled()) {
                    TalkBackKeyGestureDetector talkBackKeyGestureDetector = new TalkBackKeyGestureDetector();
                    DialPadKeyAccessibilityDelegate.Companion.delegate(view, talkBackKeyGestureDetector);
                } else {
                    // Clears any earlier TalkBack delegate so it cannot compete with the new touch
                    // listener.
                    DialPadKeyAccessibilityDelegate.Companion.clearDelegate(view);
                    KeyGestureListener keyGestureListener = new KeyGestureListener(getDigitFromButton(view));
                    view.setOnTouchListener(new KeyGestureDetector(getActivity(), keyGestureListener));
                }
            } else if (view instanceof ViewGroup) {
                setDigitButtonsListener((ViewGroup) view);
            }
        }
    }

    /**
     * The T9 list decides from the current text whether it has anything to show, and its
     * visibility follows that answer.
     */
    private void refreshContacts() {
        if (getT9ContactsControl() != null) {
            final String dialedNumber = mNumberInput.getText();
            boolean shouldDisplay = getT9ContactsControl().refreshQuery(dialedNumber);
            if (shouldDisplay) {
                getT9ContactsControl().setVisibility(View.VISIBLE);
            } else {
                getT9ContactsControl().setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing tag or one longer than a single character yields '?'.
     */
    public char getDigitFromButton(View v) {
        String tag = (String) v.getTag();
        if (tag == null || tag.length() != 1) {
            return '?';
        } else {
            return tag.charAt(0);
        }
    }

    /**
     * Holding delete removes characters in a loop that speeds up; mLastAction records every action
     * first so the running loop can see the finger has lifted.
     */
    private final View.OnTouchListener mButtonDeleteOnTouchListener = (v, event) -> {
        mDeleteButton.onTouchEvent(event);
        mLastAction = event.getAction();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDeleteButton.setPressed(true);
                // set up for backspace if we're not already in the middle of it.
                if (mDeleteRunnable == null && !mNumberInput.getText().isEmpty()) {
                    isDeleteExecuted = false;
                    mDeleteRunnable = new Runnable() {
                        /* initial hold timeout, decrements until it reaches the repeat period. */
                        private int sleepTime = 500;
                        // Delays run 500, 420, 340, 260, 180, 100 and then 20 ms, staying at 20
                        // once the delay is no longer above 80.
                        private final int startTimeReduce = (int) MIN_DELETE_REPEAT_TIME;
                        public void run() {
                            if (mNumberInput.getText().isEmpty()) {
                                // text emptied by other means in between, we have no more delete runnable
                                mDeleteRunnable = null;
                                return;
                            }
                            mNumberInput.deleteChar();
                            // holding for longer accelerates deletion by shortening the repeat delay
                            if (sleepTime > MIN_DELETE_REPEAT_TIME) {
                                sleepTime -= startTimeReduce;
                            }
                            // if the listener catches up with an ACTION_UP or ACTION_CANCEL, we won't get re-scheduled
                            // in that case.
                            if (mLastAction == MotionEvent.ACTION_UP || mLastAction == MotionEvent.ACTION_CANCEL) {
                                removeDeleteRunnable();
                            } else {
                                AndroidUtil.handler.postDelayed(this, sleepTime);
                            }
                            isDeleteExecuted = true;
                        }
                    };
                    // Posted at once, so the first character goes on touch-down with no delay.
                    AndroidUtil.handler.post(mDeleteRunnable);
                }
                return true;
            case MotionEvent.ACTION_UP:
                v.performClick(); // keeps click handling for accessibility services
                mDeleteButton.setPressed(false);
                if (mDeleteRunnable != null) {
                    // When up comes before the first run, the runnable stays queued, deletes one
                    // character, sees ACTION_UP and removes itself, so a quick tap still deletes
                    // exactly once.
                    if (isDeleteExecuted) removeDeleteRunnable();
                }
                refreshContacts();
                return true;
        }
        return false;
    };

    /**
     * Cancels any queued repeat and clears the field, letting the next touch-down start a new
     * loop.
     */
    private void removeDeleteRunnable() {
        AndroidUtil.handler.removeCallbacks(mDeleteRunnable);
        mDeleteRunnable = null;
    }

    public void matchContact() {
        matchContact(mNumberInput.getText());
    }

    /**
     * Builds a new party only when the URI differs from the one already matched, so repeated calls
     * for the same text do no lookup; blank input just clears the party.
     */
    public void matchContact(String transportUri) {
        if (TextUtils.isEmpty(transportUri.trim())) {
            mStreamParty = null;
            return;
        }
        if ((mStreamParty == null || !Objects.equals(mStreamParty.getCurrentTransportUri(), transportUri))) {
            mStreamParty = new StreamParty();
            mStreamParty.setCurrentTransportUri(transportUri);

            // Match against the default account.
            mStreamParty.match(Instance.Registration.getDefaultAccountId());
            String exactNumber = mStreamParty.getCurrentTransportUri();
            if(exactNumber == null) {
                mStreamParty = null;
                mContact.setVisibility(View.GONE);
                return;
            }

            // The smart-contact lookup only sets mSmart for rate display; try-with-resources
            // closes the returned dictionary.
            try(Json.Dict smartContact = Instance.Contacts.Smart.find(exactNumber)) {
                mSmart = smartContact != null;
            }

            mContact.setVisibility(View.VISIBLE);
            // A non-empty contact id or quick-dial record counts as a known contact: the display
            // name is bold, followed by the contact label when it is not empty.
            if ((mStreamParty.contactId != null && !mStreamParty.contactId.id.isEmpty()) ||
                    !TextUtils.isEmpty(mStreamParty.quickDialRecordId)) {
                final String contactLabel = Strings.get(mStreamParty.contactLabel);
                final String contactLabelExt =  TextUtils.isEmpty(contactLabel) ? mStreamParty.displayName : mStreamParty.displayName + " " + contactLabel;
                final SpannableString contactText = new SpannableString(contactLabelExt);
                contactText.setSpan(new StyleSpan(Typeface.BOLD), 0, mStreamParty.displayName.length(), 0);
                mContact.setText(contactText);
            } else if (Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled()) {
                mContact.setText(getString(R.string.add_to_contacts));
            } else {
                mContact.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null rate hides the label but keeps its space, since INVISIBLE is used rather than GONE.
     */
    protected void showRate(String rate) {
        if (rate == null) {
            mRateView.setVisibility(View.INVISIBLE);
        } else {
            mRateView.setText(rate);
            mRateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every edit of the field: clears the party, updates flag and delete button, and drops
     * any pending rate query before possibly scheduling a new one.
     */
    public void onNumberChanged(final String phoneNumber, final String phoneNumberNational) {
        mStreamParty = null;
        final boolean isPhoneNumberEmpty = TextUtils.isEmpty(phoneNumber.trim());
        updateDeleteAndFlag(phoneNumberNational, isPhoneNumberEmpty);

        AndroidUtil.handler.removeCallbacks(mRateRunnable);
        mRateRunnable = null;

        if (!isPhoneNumberEmpty) {
            matchContact();

            final String accountId = Instance.Registration.getDefaultAccountId();
            // Nothing to query with this short phoneNumber.
            if (phoneNumber.length() < 3 || TextUtils.isEmpty(accountId)) {
                return;
            }

            mRateRunnable = new Runnable() { @Override public void run() {
                mRateHandle = Instance.Registration.queryRate(accountId, phoneNumber, rate -> {
                    // A newer edit has replaced mRateRunnable, so this older answer is dropped.
                    if (mRateRunnable != this) {
                        return;
                    }
                    // A rate without a call price hides the label; matched smart contacts show the
                    // smart-call price.
                    if (rate.call == null) {
                        showRate(null);
                    } else {
                        if (mSmart) {
                            showRate(rate.smartCall.formatted);
                        } else {
                            showRate(rate.call.formatted);
                        }
                    }
                });

                if (mRateHandle == null) {
                    showRate(null);
                }
            }};
            AndroidUtil.handler.postDelayed(mRateRunnable, GET_RATE_SLEEP_TIME);

        } else {
            showRate(null);
            mContact.setText("");
            if (getHomeActionBarAdapter() != null && getT9ContactsControl() != null) {
                getT9ContactsControl().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Quick filter before the enum lookup: the text must be longer than three characters, start
     * with "*#" and end with "#", and only an exact match against an entry counts.
     */
    private boolean handleSpecialNumber(String numberInput) {
        if (numberInput.length() <= 3 || !numberInput.startsWith("*#") || !numberInput.endsWith("#")) {
            return false;
        }

        SpecialNumber specialNumber = Arrays.stream(SpecialNumber.values()).filter(s -> s.number.equals(numberInput)).findFirst().orElse(null);

        if (specialNumber == null) {
            return false;
        }

        switch (specialNumber) {
            case IMEI:
                final String uid = Instance.System.getUniqueId();
                final String snackText = AndroidUtil.getResources().getString(R.string.imei_unique_id, uid);
                // Shows the unique ID for 5000 ms with a copy action that puts the same text on
                // the clipboard.
                final Snackbar snackbar = Snackbar.make(getView(), snackText, 5000)
                        .setAction(R.string.copy, v -> ((ClipboardManager) AndroidUtil.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(snackText, snackText)));
                ViewUtil.applyFontToSnackbar(snackbar);
                snackbar.show();
                break;
            case LOGGING:
                // Flips traffic logging; undo writes back the value it had before the flip.
                boolean isSet = !Instance.preferences.trafficLogging.get();
                Instance.preferences.trafficLogging.set(isSet);
                Snackbar logSnack = Snackbar.make(getView(), isSet ? R.string.logging_enabled : R.string.logging_disabled, 5000).setAction(R.string.undo, v -> {
                    Instance.preferences.trafficLogging.set(!isSet);
                });
                ViewUtil.applyFontToSnackbar(logSnack);
                logSnack.show();
                break;
            case FIREBASE:
                FirebaseTestingEventFragment.newInstance().show(getActivity().getSupportFragmentManager(), "FirebaseTestingEventFragment");
                break;
            case ACCOUNT:
                String account = Instance.Registration.getDefaultAccountId();
                // With no default account a snackbar offers to create one; this path returns
                // before the tracking event below.
                if(account == null) {
                    final Snackbar accountSnackbar = Snackbar.make(getView(), R.string.prefkey_account_none, 5000).setAction(R.string.forms_activity_accounts_new, v -> HomeActivity.createNewAccount());
                    ViewUtil.applyFontToSnackbar(accountSnackbar);
                    accountSnackbar.show();
                    return true;
                }
                PrefKeyDialog accountKeyDialog = new PrefKeyDialog(getActivity(), account);
                ViewUtil.setDialogShowListener(accountKeyDialog);
                accountKeyDialog.show();
                break;
            case PREFKEY:
                PrefKeyDialog dialog = new PrefKeyDialog(getActivity(), null);
                ViewUtil.setDialogShowListener(dialog);
                dialog.show();
                break;
        }
        // Every handled code except the no-account case is reported as a tracking event with the
        // entry's name.
        getService(TrackingNative.class).submitData(
                new Tracking.Data(TrackingType.Event, "specialNumber")
                        .addDetail("specialNumber", specialNumber.name()));

        return true;
    }

    /**
     * The flag row depends on the national form, the delete button on the raw number; an empty
     * national form hides the flag row.
     */
    protected void updateDeleteAndFlag(String phoneNumberNational, boolean isPhoneNumberEmpty) {
        final boolean isEmpty = TextUtils.isEmpty(phoneNumberNational);
        if (isEmpty) {
            mCountryLayout.setVisibility(View.INVISIBLE);
        } else {
            final Drawable flag = Utils.getSmartContactDrawable(phoneNumberNational);
            mCountryText.setText(Utils.getCountryCode(phoneNumberNational));
            // Without a drawable only the flag image hides, so the country code text can still
            // show.
            if (flag != null) {
                mFlagImage.setVisibility(View.VISIBLE);
                mFlagImage.setImageDrawable(flag);
            } else {
                mFlagImage.setVisibility(View.INVISIBLE);
            }
            // The noFlags setting keeps the whole country row hidden even when a code is known.
            if (!SoftphoneGuiContext.instance().noFlags.get())
                mCountryLayout.setVisibility(View.VISIBLE);
        }

        mDeleteButton.setVisibility(isPhoneNumberEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onNumberSelected(String number) {
        fillNumber(number);
        if (getT9ContactsControl() != null) {
            getT9ContactsControl().setVisibility(View.GONE);
        }
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    /**
     * Last action seen by the delete touch listener; the held-delete runnable reads it to know
     * when to stop.
     */
    private int mLastAction;

    @Override
    protected void onSelected() {
        super.onSelected();
        refreshContacts();
        if (mNeedContactsPermission && Permissions.CONTACT.isGranted()) {
            // Rematch an empty stream party to match the new contact permission grant
            mStreamParty = null;
            matchContact();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Visibilities are saved as the raw View constants and set back directly in onCreateView.
        outState.putInt(VOICEMAIL_LAYOUT_VISIBILITY, mVoicemailLayout.getVisibility());
        outState.putInt(GSM_LAYOUT_VISIBILITY, mGsmLayout.getVisibility());
    }

    private void logGesture(String gesture) {
        LOG.debug("Detected %s in KeypadFragment", gesture);
    }

    private T9ContactsControl getT9ContactsControl() {
        // Returns null while detached or when the host is not a HomeActivity (TabActivity).
        HomeActivity hostActivity = getActivity() instanceof HomeActivity ? (HomeActivity) getActivity() : null;
        if (hostActivity == null) {
            return null;
        }
        return hostActivity.getT9ContactsControl();
    }

    @Override
    protected void onDeselected() {
        super.onDeselected();
        if (getT9ContactsControl() != null) {
            getT9ContactsControl().setVisibility(View.GONE);
        }
        // Rematch the contact on selection once the contact permission gets granted
        mNeedContactsPermission = !Permissions.CONTACT.isGranted() && ContactFilterHelper.isAddressBookEnabled();
    }

    /**
     * The manager may be null, in which case nothing was registered and nothing needs removing.
     */
    public void unregisterTouchExplorationStateChangeListener() {
        final AccessibilityManager am = (AccessibilityManager) AndroidUtil.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            am.removeTouchExplorationStateChangeListener(mTouchExplorationStateChangeListener);
        }
    }

    @Override
    protected List<Permission> getNeededPermissions() {
        return Arrays.asList(Permissions.NOTIFICATION);
    }
}
