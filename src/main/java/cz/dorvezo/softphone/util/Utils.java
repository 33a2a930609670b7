package cz.dorvezo.softphone.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.browser.BrowserFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class Utils {
    private static final Log LOG = new Log(Utils.class);

    /**
     * @return true if the app is in the background, false if it is in the foreground.
     */
    public static boolean isAppInBackground() {
        Context context = AndroidUtil.getContext();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        // If there are no running processes we are probably in the background.
        if (procInfos == null) {
            return true;
        }

        final String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String s : processInfo.pkgList) {
                    if (s.equals(pkg)) {
                        // We are foreground!
                        return false;
                    }
                }
            }
        }

        // We are background.
        return true;
    }

    public static void setExcludeFromRecents(Activity activity, boolean exclude) {
        final ActivityManager activityManager = AndroidUtil.getSystemService(ActivityManager.class);
        final List<ActivityManager.AppTask> tasks =  activityManager.getAppTasks();
        final int activityTaskId = activity.getTaskId();
        // Only the task matching the activity's task id is changed, and the loop stops there. A
        // RuntimeException from one task is logged and the loop moves on.
        for (int i = 0; i < tasks.size(); i++) {
            final ActivityManager.AppTask task = tasks.get(i);
            try {
                if (task.getTaskInfo().id == activityTaskId) {
                    task.setExcludeFromRecents(exclude);
                    break;
                }
            } catch (RuntimeException e) {
                LOG.error("Exception when removing activity from recents: %s", e.toString());
            }
        }
    }

    /**
     * Int value of height of the status bar
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, leaving the height at 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gets registration state icon
     *
     * @param registrationState correspond to registration state
     * @return drawable resource id
     */
    public static int getRegistrationStateIcon(RegistrationState registrationState) {
        TypedArray statesIcon = null;
        try {
            statesIcon = AndroidUtil.getTypedArray(cz.dorvezo.gui.softphone.R.array.account_states);
            // Indexes by ordinal, so the account_states array must list icons in RegistrationState
            // declaration order. A missing entry yields 0. recycle runs in finally even if the
            // lookup throws.
            return statesIcon.getResourceId(registrationState.ordinal(), 0);
        } finally {
            if (statesIcon != null) {
                statesIcon.recycle();
            }
        }
    }

    /**
     * Gets registration state icon color
     *
     * @param registrationState correspond to registration state
     * @return list of color values
     */
    public static List<Integer> getRegistrationStateColorArray(RegistrationState registrationState) {
        // Steady states yield one color. Transitional states (Unregistering, Registering,
        // PushHandshake, Discovering) yield two, idle first and then registered. The list is never
        // empty.
        List<Integer> colors = new ArrayList<>();
        switch (registrationState) {
            case Registered: {
                // registered
                colors.add(Theme.getColor("@status_registered"));
                break;
            }
            case Error: {
                // error
                colors.add(Theme.getColor("@status_error"));
                break;
            }
            case Unregistering: {
                // logging out
                colors.add(Theme.getColor("@status_idle"));
                colors.add(Theme.getColor("@status_registered"));
                break;
            }
            case Registering: {
                // logging in
                colors.add(Theme.getColor("@status_idle"));
                colors.add(Theme.getColor("@status_registered"));
                break;
            }
            case PushHandshake: {
                // push handshake
                colors.add(Theme.getColor("@status_idle"));
                colors.add(Theme.getColor("@status_registered"));
                break;
            }
            case Unauthorized: {
                // incorrect credentials
                colors.add(Theme.getColor("@status_error"));
                break;
            }

            case Discovering: {
                colors.add(Theme.getColor("@status_idle"));
                colors.add(Theme.getColor("@status_registered"));
                break;
            }

            case NotRegistered:
            case None:
            default: {
                colors.add(Theme.getColor("@status_idle"));

            }
        }
        return colors;
    }


    /**
     * Perform an action passing empty call params
     *
     * @param firstParty The other party or null for drafts
     * @param action     The action to perform
     * @param gui        tag to identify panel/fragment from where the call was initiated
     */
    public static boolean performCallAction(StreamParty firstParty, DialActionSet action, String gui, Json.Dict transients) {
        // Uses the default account id, which may be null.
        return performCallAction(firstParty, action, gui, transients, Instance.Registration.getDefaultAccountId());
    }

    /**
     * Possibly show toast error to the user based on the post result value.
     * @param postResult of event
     */
    private static void handlePostResult(int postResult) {
        if (postResult == Instance.Events.PostResult.NO_ACCOUNT) {
            displayNoAccountToast();
        }
    }

    /**
     * Get list of DialActions which should be displayed as buttons in call action sheet
     * depending on number and accounts validity
     *
     * @param number remote number to be called
     * @param all    includes all action sheet buttons (this is for incoming call action sheet)
     * @return list of DialAction
     */
    public static ArrayList<DialAction> getActionSheetConfig(String number, boolean all) {
        var actions = new ArrayList<DialAction>();

        // no number to be called
        if (TextUtils.isEmpty(number)) {
            return actions;
        }

        var defaultAccount = Instance.Registration.getDefaultAccountId();
        if (defaultAccount == null) {
            return actions;
        }

        var remoteUser = new RemoteUser();
        remoteUser.setTransportUri(number);

        var config = GuiContext.instance().getCallHandler().callActionSheetConfig(defaultAccount, remoteUser, false, all);

        for (var entry : config.entries) {
            actions.add(entry.action);
        }

        return actions;
    }

    public static ArrayList<DialAction> loadDialActions(Preferences.Key<String> key) {
        final ArrayList<DialAction> actions = new ArrayList<DialAction>();

        // Pieces are comma separated and empty ones are skipped, so "a,,b" gives two actions and
        // an empty value gives none.
        for (String action : key.get().split(",")) {
            if (!TextUtils.isEmpty(action)) {
                actions.add(DialAction.from(action));
            }
        }

        return actions;
    }

    /**
     * Check if the dialAction is option menu dialAction
     *
     * @param dialAction dialAction to be checked
     * @return return true for {DialAction.SHOW_OPTIONS} {DialAction.SHOW_GSM_OPTIONS} or {DialAction.SHOW_CUSTOM_OPTIONS}
     * false otherwise
     */
    public static boolean isOptionDialAction(DialAction dialAction) {
        return DialAction.SHOW_OPTIONS.equals(dialAction) ||
                DialAction.SHOW_GSM_OPTIONS.equals(dialAction) ||
                DialAction.SHOW_CUSTOM_OPTIONS.equals(dialAction);
    }

    /**
     * Add view to linearLayout
     *
     * @param container         The container of dynamically added views
     * @param dial              The dial string
     * @param singleSipAccount  Indicates if we should use the single sip account path (for call action sheet)
     * @param actions           The list of dial actions to be added
     * @param inflater          The inflater of layoutId
     * @param layoutId          The id of layout of the item which user uses to display
     * @param backgroundTintRes The resource id of background tint for the item
     * @param gui               Tag to identify panel/fragment from where the call was initiated
     */
    public static void addActionViews(LinearLayout container, String dial, boolean singleSipAccount, List<DialAction> actions, LayoutInflater inflater, int layoutId, int backgroundTintRes, String gui) {
        // A null list view means action sheet mode, so no touch listener is added.
        addActionViews(container, dial, singleSipAccount, actions, inflater, layoutId, backgroundTintRes, gui, null);
    }

    /**
     * Add view to linearLayout
     *
     * @param container         The container of dynamically added views
     * @param dial              The dial string
     * @param singleSipAccount  Indicates if we should use the single sip account path (for call action sheet)
     * @param actions           The list of dial actions to be added
     * @param inflater          The inflater of layoutId
     * @param layoutId          The id of layout of the item which user uses to display
     * @param backgroundTintRes The resource id of background tint for the item
     * @param gui               Tag to identify panel/fragment from where the call was initiated
     * @param absListView       AbsListView (if its null action sheet is being displayed, otherwise incoming call screen)
     */
    public static void addActionViews(LinearLayout container, String dial, boolean singleSipAccount, List<DialAction> actions, LayoutInflater inflater, int layoutId, int backgroundTintRes, String gui, ViewGroup absListView) {
        // the number of actions shown in action sheet is computed from config
        final ArrayList<DialAction> config = getActionSheetConfig(dial, singleSipAccount);

        // get configured or option dialActions from list
        var availableAndOptionActions = actions.stream()
                .filter(action -> isConfigurableDialAction(config, action) || isOptionDialAction(action))
                .collect(Collectors.toList());

        // add (or show existing) views
        int childIndex = 0;
        for (DialAction action : availableAndOptionActions) {
            // Existing children are reused by index, and a new item is inflated only when the
            // container runs short. inflate with a root attaches the item, so it lands at index
            // childIndex. Every child must be an ImageView.
            if (container.getChildCount() <= childIndex) {
                inflater.inflate(layoutId, container);
            }

            final ImageView actionView = (ImageView) container.getChildAt(childIndex);
            actionView.setVisibility(View.VISIBLE);
            actionView.setImageDrawable(getDialActionIconDrawable(action));
            DrawableUtil.setDrawableColor(actionView.getDrawable(), backgroundTintRes);
            actionView.setOnClickListener(v -> {
                performCallAction(dial, DialActionSet.dialActionSetForDialAction(action), gui, null);
            });
            actionView.setContentDescription(action.getLabel());
            childIndex++;
        }

        if (absListView != null && childIndex > 0) {
            // Disable the list's fast scroller while the last action view is touched
            container.getChildAt(childIndex - 1).setOnTouchListener((v, event) -> {
                final ListView listView = (ListView) absListView;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disable the FastScroller to allow all the buttons to be
                        // on the screen.
                        listView.setFastScrollEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Re-enable it

                        listView.setFastScrollEnabled(true);
                        break;
                    default:
                        break;
                }
                return false;
            });
        }
        // Hide the rest of views
        for (int i = childIndex; i < container.getChildCount(); i++) {
            final View child = container.getChildAt(i);
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Return true if action is configured to be shown
     *
     * @param config     configured actions
     * @param dialAction current action to be processed
     */
    public static boolean isConfigurableDialAction(ArrayList<DialAction> config, DialAction dialAction) {
        // Matches by id suffix, so a dialAction matches any configured entry whose id ends with
        // its id, not only an identical one.
        return config.stream().anyMatch(item -> item.id.endsWith(dialAction.id));
    }

    public static void displayNoAccountToast() {
        // Zero or fewer accounts gives the no-account message; otherwise accounts exist but none
        // is enabled.
        ToastUtil.longToast(Instance.Registration.getAccountCount() <= 0 ? R.string.no_account : R.string.no_enabled_account);
    }

    /**
     * Perform an action with dial string based StreamParty
     *
     * @param remoteTransport The other side transport
     * @param action          The action to perform
     * @param gui             tag to identify panel/fragment from where the call was initiated
     * @param transients      parameters to be added to call event
     */
    public static boolean performCallAction(String remoteTransport, DialActionSet action, String gui, Json.Dict transients) {
        final String defaultAccountId = Instance.Registration.getDefaultAccountId();

        // A null or empty default account shows a toast and returns false without posting an
        // event.
        if (TextUtils.isEmpty(defaultAccountId)) {
            displayNoAccountToast();
            return false;
        }

        return performCallAction(getStreamParty(remoteTransport, defaultAccountId), action, gui, transients);
    }

    public static EventStream getEventStream(StreamParty firstParty){
        EventStream eventStream = null;
        // With the legacy flag, every party shares the one legacy call history stream; otherwise
        // the stream is chosen per party.
        if (SoftphoneGuiContext.instance().useLegacyStream.get()) {
            eventStream = EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
        } else {
            eventStream = EventStream.getSingle(firstParty, true);
        }
        return eventStream;
    }

    /**
     * Perform an action
     *
     * @param firstParty The other party or null for drafts
     * @param action     The action to perform
     * @param gui        Tag to identify panel/fragment from where the call was initiated
     * @param account    Selected account - add call params to selected account (dial action account parameter wins over this)
     */
    public static boolean performCallAction(StreamParty firstParty, DialActionSet action, String gui, Json.Dict callParams, String account) {
        CallEvent callEvent = new CallEvent();

        final EventStream stream = getEventStream(firstParty);

        callEvent.setStream(stream);
        // outgoing
        callEvent.setDirection(2);
        callEvent.setAttribute("gui", gui);
        // firstParty must be non-null here, because toRemoteUser is called on it unconditionally.
        callEvent.addRemoteUser(firstParty.toRemoteUser());
        callEvent.setAccount(account);
        // The dialAction transient is written before callParams are merged, so a "dialAction" key
        // in callParams replaces it.
        callEvent.transients.put("dialAction", action.asJson());

        if (callParams != null) {
            callEvent.transients.putAll(callParams);
        }

        final int postResult = Instance.Events.post(callEvent);
        LOG.info("Perform call action result: " + postResult);

        handlePostResult(postResult);

        // Only a post result of 0 counts as success. Any other value returns false, and of those
        // only 1001 also shows a toast.
        return postResult == 0;
    }

    /**
     * Recursively sets OnKeyListener to all views inside the root view.
     *
     * @param root                      The parent ViewGroup
     * @param listener                  OnKeyListener
     * @param excludeFromOnKeyListeners Exclude specific view from setting OnKeyListener.
     */
    public static void setOnKeyListenerToAll(View root, View.OnKeyListener listener, Object excludeFromOnKeyListeners) {
        // The exclusion check comes first, so the excluded view and its whole subtree get no
        // listener. Children have sound effects turned off before recursing; the root keeps its
        // own setting.
        if (root.equals(excludeFromOnKeyListeners)) {
            return;
        }
        root.setOnKeyListener(listener);
        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                viewGroup.getChildAt(i).setSoundEffectsEnabled(false);
                setOnKeyListenerToAll(viewGroup.getChildAt(i), listener, excludeFromOnKeyListeners);
            }
        }

    }

    public static String stripNumber(String number, String fallback) {
        // Falls back when stripping fails (null) or leaves nothing, e.g. for "abc" or "( )".
        String result = stripNumber(number);

        if (!TextUtils.isEmpty(result)) {
            return result;
        } else {
            return fallback;
        }
    }

    /**
     * Strips whitespace, parentheses, dashes and dots from a telephone number.
     *
     * @param number The number to be stripped
     * @return Stripped number, or null if the input contained any other character
     */
    public static String stripNumber(String number) {
        // Keeps digits and '+' wherever they appear. For example "+1 (555) 010-0199" becomes
        // "+15550100199". A null input throws.
        StringBuilder result = new StringBuilder(number.length());

        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);

            boolean isDigit = c >= '0' && c <= '9';
            if (isDigit || c == '+') {
                result.append(c);
            } else if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '-' || c == '.') {
                // ignore (, ), -, . and whitespace
            } else {
                return null;
            }
        }

        return result.toString();
    }

    public static boolean isSmartContact(final EventStream stream) {
        // Only streams with exactly one party qualify. Matching is requested when the party has no
        // contact id, but the result depends only on its transport URI being found among smart
        // contacts.
        if (stream == null || stream.getStreamPartyCount() == 0 || stream.getStreamPartyCount() > 1) {
            return false;
        }

        final StreamParty party = stream.getStreamParty(0);
        if (party.contactId == null) {
            Instance.Events.matchStreamParties(stream.key);
        }

        return party.getCurrentTransportUri() != null && Instance.Contacts.Smart.find(party.getCurrentTransportUri()) != null;
    }

    public static int getTextWidth(final Paint paint, final String string, final float fontSize) {
        Rect bounds = new Rect();
        // Returns the width of the widest line in pixels, using the given font size, and it
        // changes that size on the passed paint. A string made only of line separators splits to
        // no elements and returns -1.
        String[] strings = string.split(System.getProperty("line.separator"));
        int maxWidth = -1;
        for (String s : strings) {
            paint.setTextSize(fontSize);
            paint.getTextBounds(s, 0, s.length(), bounds);
            if (maxWidth < bounds.width()) {
                maxWidth = bounds.width();
            }
        }
        return maxWidth;
    }

    public static boolean hasAnyNetwork() {
        return Instance.Network.get() != Network.None;
    }

    public static boolean hasNetworkForCalls() {
        // On Wi-Fi calls are always allowed. On any other network they are allowed only when
        // networkUse is not "on". With no network they are never allowed.
        boolean mobileDataSelected = Instance.preferences.networkUse.get().equals("on");
        Network network = Instance.Network.get();
        return network != Network.None && (network == Network.Wifi || !mobileDataSelected);
    }

    /*
     * In case there is a problem with registration different message string are set according to the problem type
     */
    public static String getRegistrationStateLabel(AccountXml xml, RegistrationState state) {
        String text = "";
        // Checks run in priority order: network availability first, then None, then NotRegistered
        // with the incoming-calls mode. Only push and off get their own text; every other case
        // uses the state's own label.
        if (!Utils.hasNetworkForCalls()) {
            if (Utils.hasAnyNetwork()) {
                text = AndroidUtil.getResources().getString(R.string.registration_state_no_wifi);
            } else {
                text = AndroidUtil.getResources().getString(R.string.registration_state_no_network);
            }
        } else if (state == RegistrationState.None) {
            text = AndroidUtil.getResources().getString(R.string.registration_state_no_account);
        } else if (state == RegistrationState.NotRegistered) {
            String mode = AccountUtil.getEffectiveIncomingCallsMode(xml.getId());
            if ("push".equals(mode)) {
                text = AndroidUtil.getResources().getString(R.string.registration_state_push);
            } else if ("off".equals(mode)) {
                text = AndroidUtil.getResources().getString(R.string.registration_state_idle);
            } else {
                text = state.getLabel();
            }
        } else {
            text = state.getLabel();
        }
        return text;
    }


    public static boolean shouldShowPermissionDeniedSnack(String permission) {
        return !AndroidUtil.checkPermission(permission);
    }

    /**
     * Shows SnackBar with denied permission
     *
     * @param messageId           ID to R.string with a message explaining why the
     *                            permission is needed
     * @param intentionToGrantRun Runnable to be run on action - in most cases it
     *                            will be proceeding with the intended operation,
     *                            if caller wants just to dismiss the Snackbar, the parameter is null
     * @param view                View to be used to make SnackBar
     * @param permanent           Whether the action also opens the app settings
     * @param grantText           String of the action item displaying grant action
     * @return Snackbar or null
     */
    public static Snackbar showPermissionDeniedSnack(final String permission, final int messageId, final Runnable intentionToGrantRun, View view, final boolean permanent, final String grantText) {

        // The snackbar is shown only while the permission is missing; otherwise null is returned.
        // LENGTH_INDEFINITE keeps it until dismissed or acted on. The action runs the runnable
        // first, then opens app settings if permanent.
        if (shouldShowPermissionDeniedSnack(permission)) {
            final Snackbar snackBar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE);
            snackBar.getView().setBackgroundColor(AndroidUtil.getColor(R.color.permission_snackbar));
            snackBar.setActionTextColor(AndroidUtil.getColor(R.color.call_overlay_name_color));
            snackBar.setAction(grantText, action -> {
                if (intentionToGrantRun != null) {
                    intentionToGrantRun.run();
                }
                if (permanent) {
                    Util.showAppSettings();
                }

            });
            ViewUtil.applyFontToSnackbar(snackBar);
            snackBar.show();
            return snackBar;
        }
        return null;
    }


    /**
     * Sets up a tooltip for the toolbar's close icon, found by its content description.
     *
     * @param toolbar toolbar containing the close icon
     */
    public static void setupTooltipForCloseIcon(Toolbar toolbar) {
        ArrayList<View> outViews = new ArrayList<>();
        // Finds views whose content description equals the close string, and only the first match
        // gets the tooltip.
        toolbar.findViewsWithText(outViews, AndroidUtil.getResources().getString(R.string.close),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (!outViews.isEmpty()) {
            CheatSheet.setup(outViews.get(0));
        }
    }

    /**
     * Coordinates are in the view's own space. slop widens the bounds on every side, with left/top
     * inclusive and right/bottom exclusive; width 100 and slop 10 accept x from -10 up to but not
     * including 110.
     */
    public static boolean pointInView(View view, float x, float y, float slop) {
        return x >= -slop && y >= -slop && x < ((float) (view.getWidth()) + slop) &&
                y < ((float) (view.getHeight()) + slop);
    }

    public static boolean isRtl(Resources resources) {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Calculates the coordinates converted to origin of an ancestor.
     */
    public static float getDescendantCoordRelativeToAncestor(View descendant, View ancestor, int coordinates[], boolean includeRootScroll) {
        float relCoord[] = new float[2];
        float cumulativeViewScale = 1;
        relCoord[0] = coordinates[0];
        relCoord[1] = coordinates[1];

        View current = descendant;
        while (current != ancestor && current != null) {
            if (current != descendant || includeRootScroll) {
                relCoord[0] -= current.getScrollX();
                relCoord[1] -= current.getScrollY();
            }

            // Per level the order is: undo the view's scroll, apply its transform matrix, then add
            // its left/top offset within the parent. The descendant's own scroll is undone only
            // when includeRootScroll is set. The walk stops at ancestor, or at the root if
            // ancestor is not on the chain. Only scaleX is multiplied into the returned scale.
            current.getMatrix().mapPoints(relCoord);
            relCoord[0] += current.getLeft();
            relCoord[1] += current.getTop();
            cumulativeViewScale *= current.getScaleX();

            current = (View) current.getParent();
        }

        coordinates[0] = Math.round(relCoord[0]);
        coordinates[1] = Math.round(relCoord[1]);
        return cumulativeViewScale;
    }

    /**
     * Calculation of relative coordinates from one level to another level
     */
    public static float mapCoordInSelfToDescendent(View self, View descendant, int coords[]) {
        ArrayList<View> ancestorChain = new ArrayList<>();
        float pt[] = new float[2];

        pt[0] = coords[0];
        pt[1] = coords[1];

        View v = self;
        // descendant must be self or one of self's ancestors; the walk up the parent chain only
        // ends when it reaches that view. The chain is then applied from the top down, using the
        // inverse of each child's matrix.
        while (v != descendant) {
            ancestorChain.add(v);
            v = (View) v.getParent();
        }
        ancestorChain.add(descendant);

        float cumulativeViewScale = 1f;
        final Matrix matrix = new Matrix();

        int count = ancestorChain.size();
        for (int i = count - 1; i >= 0; i--) {
            View ancestor = ancestorChain.get(i);
            View next = i > 0 ? ancestorChain.get(i - 1) : null;

            pt[0] += ancestor.getScrollX();
            pt[1] += ancestor.getScrollY();

            if (next != null) {
                pt[0] -= next.getLeft();
                pt[1] -= next.getTop();
                next.getMatrix().invert(matrix);
                matrix.mapPoints(pt);

                cumulativeViewScale *= next.getScaleX();
            }
        }

        coords[0] = Math.round(pt[0]);
        coords[1] = Math.round(pt[1]);
        return cumulativeViewScale;
    }

    public static Bitmap getViewBitmap(View v) {
        // Focus and pressed state are cleared so the snapshot does not show them. Caching flag and
        // background color are restored after the copy.
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a non-transparent background color is dropped, so the rebuild uses
        // the transparent color set above.
        if (color != 0) {
            v.destroyDrawingCache();
        }

        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();

        if (cacheBitmap == null) {
            // Failed to get the drawing cache.
            return null;
        }

        // The cache is copied because it is destroyed right after.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // Restore the view
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    public static String getTabUrl() {
        return replaceUrlParameters(SoftphoneGuiContext.instance().customTabUrl.get());
    }

    /**
     * Replace parameters in URL string with values of the default account.
     *
     * @param url in which to replace parameters
     * @return url with replaced parameters.
     */
    public static String replaceUrlParameters(String url) {
        String accountId = Instance.Registration.getDefaultAccountId();
        // Without a default account the URL is returned unchanged.
        return (!TextUtils.isEmpty(accountId)) ? SoftphoneGuiContext.instance().replaceUrlParameters(url, Instance.Registration.getAccount(accountId).getXml()) : url;
    }

    /**
     * Create browser fragment with specified url
     *
     * @param tab where this fragment should be added
     * @param url of webpage
     * @return fragment with loaded page
     */
    public static cz.dorvezo.softphone.browser.BrowserFragment createBrowserFragment(Tab tab, String url) {
        final cz.dorvezo.softphone.browser.BrowserFragment fragment = new BrowserFragment();
        fragment.setManagedTab(tab);
        fragment.setUrl(replaceUrlParameters(url));

        return fragment;
    }

    public static boolean isTalkBackEnabled() {
        return Util.isTalkBackEnabled();
    }

    public static boolean isPowerButtonEndsCallEnabled() {
        // 1 = power button turns screen off (default), 2 = power button hangs up
        int buttonBehavior = Settings.Secure.getInt(AndroidUtil.getContext().getContentResolver(), "incall_power_button_behavior", 1);
        return buttonBehavior == 2;
    }

    public static boolean canSendSms() {
        final PackageManager pm = AndroidUtil.getContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) || pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
    }

    public static ContactSource getFirstContactSource() {
        // Throws when there are no contact sources.
        return Instance.Contacts.getSources()[0];
    }

    public static String toUpperCase(String source) {
        // Upper-cases with the format locale rather than the default locale. Null or empty input
        // is returned as is.
        return !TextUtils.isEmpty(source) ? source.toUpperCase(LocaleUtil.getDefaultFormatLocale()) : source;
    }

    public static RemoteUser createDummyRemoteUser() {
        final RemoteUser remoteUser = new RemoteUser();
        remoteUser.setDisplayName(AndroidUtil.getResources().getString(R.string.unknown));
        remoteUser.setTransportUri(AndroidUtil.getResources().getString(R.string.transport_uri_unknown));
        return remoteUser;
    }

    public static StreamParty createDummyStreamParty() {
        StreamParty streamParty = new StreamParty();
        streamParty.displayName = AndroidUtil.getResources().getString(R.string.unknown);
        streamParty.setCurrentTransportUri(AndroidUtil.getResources().getString(R.string.transport_uri_unknown));
        return streamParty;
    }

    /**
     * Picks the icon by id suffix, with all three option variants sharing one icon and the phone
     * icon as fallback. requireNonNull throws if the theme lacks the drawable.
     */
    public static Drawable getDialActionIconDrawable(DialAction action) {
        if (action.id.endsWith(DialAction.VIDEO_CALL.toString())) {
            return Objects.requireNonNull(Theme.getDrawable("@ic_videocam_light"));
        } else if (action.id.endsWith(DialAction.TEXT.toString())) {
            return Objects.requireNonNull(Theme.getDrawable("@ic_message_light"));
        } else if (action.id.endsWith(DialAction.SHOW_OPTIONS.toString()) || action.id.endsWith(DialAction.SHOW_CUSTOM_OPTIONS.toString()) || action.id.endsWith(DialAction.SHOW_GSM_OPTIONS.toString())) {
            return Objects.requireNonNull(Theme.getDrawable("@ic_more_vert_white_24px"));
        }
        return Objects.requireNonNull(Theme.getDrawable("@ic_phone_light"));
    }

    /**
     * Adjust the weight of views so that they sum to 1 among themselves,
     * while keeping the relative weight of views the same. The weights are
     * set using a handler that should set the weights of the view.
     * It may seems that the sum of weights is 1 if the weights are left
     * unset, however numerical rounding might make that not so and everything
     * else might get shifted to show as not so.
     * @param map HashMap of views and their relative weights
     */
    public static void adjustViewWeights(HashMap<ViewWeightHandler, Float> map) {
        // Each weight is divided by the sum, so 2, 1, 1 become 0.5, 0.25, 0.25. If the sum is not
        // positive, no handler is called.
        float sum = 0f;
        for (float f : map.values()) {
            sum += f;
        }
        if (sum > 0) {
            for (ViewWeightHandler key : map.keySet()) {
                key.handle(map.get(key) / sum);
            }
        }
    }

    public static void shutdownThreadPool(final ExecutorService threadPool) {
        threadPool.shutdown();
        // Waits at most about one second for graceful termination and one more after shutdownNow.
        // An interrupt forces shutdownNow and restores the flag.
        try {
            // Wait a while for existing tasks to terminate.
            if (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                // Cancel currently executing tasks.
                threadPool.shutdownNow();
                // Wait a while for tasks to respond to being cancelled.
                if (!threadPool.awaitTermination(1, TimeUnit.SECONDS)) {
                    LOG.debug("Thread pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            // (Re-)Cancel if current thread also interrupted.
            threadPool.shutdownNow();
            // Preserve interrupt status.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Strips extension from filepath, returns only filename without the dot
     * e.g. Downloads/testvideo.mp4 -> testvideo
     */
    public static String stripExtension(String filePath) {
        String withoutFilepath;
        // Uses the platform file separator. For example "a/b.c/d" gives "d", "x.tar.gz" gives
        // "x.tar", and ".hidden" gives "".
        int lastIndex = filePath.lastIndexOf(System.getProperty("file.separator"));
        if (lastIndex != -1) {
            withoutFilepath = filePath.substring(lastIndex + 1);
        } else {
            withoutFilepath = filePath;
        }

        lastIndex = withoutFilepath.lastIndexOf(".");
        return lastIndex == -1 ? withoutFilepath : withoutFilepath.substring(0, lastIndex);
    }

    public static Drawable getSmartContactDrawable(String transportUri) {
        // With a '|' the part after the first '|', stripped of path and extension, names a theme
        // drawable. Without one the whole value is lower-cased into "flag_<value>", e.g. "CZ"
        // becomes "flag_cz".
        if (transportUri.contains("|")) {
            transportUri = stripExtension(transportUri.substring(transportUri.indexOf("|") + 1));
            return Theme.getDrawable(String.format("@%s", transportUri));
        }
        return Resourceflector.getDrawable(String.format(Locale.ROOT, "flag_%s", transportUri.toLowerCase(Locale.ROOT)));
    }

    public static String getCountryCode(String input) {
        // Returns the part before the first '|', or the whole input when there is none.
        if (input.contains("|")) {
            return input.substring(0, input.indexOf("|"));
        } else {
            return input;
        }
    }

    /**
     * searchedWordLowerCase must already be lower case and free of diacritics, because only
     * contactNameOrWord is normalized. Indexes found in the normalized text are applied to the
     * original text, and the end is clamped to the original length. For example, "Łukasz" searched
     * with "luk" bolds "Łuk". An empty search gives start 0 and end 0 and returns the text
     * unchanged.
     */
    public static CharSequence highlightSearchString(String searchedWordLowerCase, String contactNameOrWord) {
        // Strip combining diacritical marks and modifiers; Ł and ł have no
        // decomposition, so they are replaced explicitly.
        String contactNameOrWordWithoutDiacritics = Normalizer.normalize(contactNameOrWord, Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}\\p{Lm}\\p{Sk}]+", "")
                .replaceAll("\u0141", "L")
                .replaceAll("\u0142", "l")
                .toLowerCase(Locale.getDefault());

        int startIndex = contactNameOrWordWithoutDiacritics.indexOf(searchedWordLowerCase);
        int endIndex = Math.min(startIndex + searchedWordLowerCase.length(), contactNameOrWord.length());

        if (startIndex < 0 || endIndex == 0) {
            return contactNameOrWord;
        }

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(contactNameOrWord);
        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    public static StreamParty getStreamParty(final String remoteTransportUri, final String accountId) {
        StreamParty firstParty = new StreamParty();
        firstParty.setCurrentTransportUri(remoteTransportUri);
        // Matching is done against the given account. The transport URI becomes the display name
        // when matching leaves none.
        firstParty.match(accountId);
        if (TextUtils.isEmpty(firstParty.displayName)) {
            firstParty.displayName = remoteTransportUri;
        }
        return firstParty;
    }

    /**
     * Appends to streams without clearing it. Streams for transport URIs come first, in order,
     * then streams for keys; keys that fail to load are skipped. A missing list adds nothing.
     */
    public static void setupEventStreams(ArrayList<EventStream> streams, List<String> transportURIs, List<String> streamKeys, String accountId) {
        if (transportURIs == null) transportURIs = Collections.emptyList();
        if (streamKeys == null) streamKeys = Collections.emptyList();
        for (String transportUri : transportURIs) {
            final EventStream stream = EventStream.getSingle(getStreamParty(transportUri, accountId), true);
            streams.add(stream);
        }

        for (String streamKey : streamKeys) {
            final EventStream eventStream = EventStream.load(streamKey);
            if (eventStream == null) {
                LOG.debug("Failed to load stream from streamKey!");
                continue;
            }
            streams.add(eventStream);
        }
    }

    /*
     * Returns correct DND status depending on single-sip/multisip scenario.
     */
    public static boolean isDndEnabled() {
        // With a single allowed account, DND is the default account's own state, and false if
        // there is none. Otherwise the global immediate DND preference decides.
        if (SoftphoneGuiContext.instance().maxAccounts.get() == 1) {
            String id = Instance.Registration.getDefaultAccountId();
            return !TextUtils.isEmpty(id) && Instance.Registration.isDndActive(id);
        } else {
            return SoftphoneGuiContext.instance().immediateDnd.get();
        }
    }
}
