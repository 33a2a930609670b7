/*
 * Dialog that lets the user pick the default account from the enabled accounts. It also offers a
 * link to account management and, when enabled, an immediate do-not-disturb switch. onCreateView
 * builds the list from Instance.Registration.getEnabledAccounts and limits the list height so the
 * whole dialog stays within DIALOG_MAX_HEIGHT. It wires a row click to set the default account,
 * notify the host listener and dismiss. Between onStart and onStop the fragment is registered with
 * Application.listeners, so registration-state and balance changes redraw the rows. The host
 * learns about account and DND changes through OnAccountChangeListener.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.AccountListActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

public class SelectAccountFragment extends DialogFragment implements Listeners.OnRegistrationStateChanged, Listeners.OnBalance {

    /**
     * Computed once, when the class is initialised, as four fifths of the screen height; for
     * example, a 2000 px screen gives a cap of 1600 px.
     */
    public static final int DIALOG_MAX_HEIGHT = AndroidUtil.getScreenHeight() * 4 / 5;

    private OnAccountChangeListener mOnAccountChangeListener;

    /**
     * Snapshot of enabled account ids taken when the view is built; the click handler indexes it
     * by row position, so it must be the same array the adapter shows.
     */
    private String mAccounts[];
    private ListView mListView;
    private LinearLayout mAddAccountView;
    private SelectAccountWithStatusAdapter mAdapter;


    /**
     * Created with an empty arguments bundle, so the dialog reads all its state from the SDK and
     * GUI context when its view is built.
     */
    public static SelectAccountFragment newInstance() {
        SelectAccountFragment f = new SelectAccountFragment();

        final Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.select_account_fragment, container, false);
        // Get rid of title label
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mListView = view.findViewById(R.id.list_view);

        TextView dndDesView = view.findViewById(R.id.dnd_des_view);
        LinearLayout mAccountsManage = view.findViewById(R.id.accounts_manage);
        TextView title = view.findViewById(R.id.title);

        View dndContainer = view.findViewById(R.id.dnd_container);

        // The description text depends on whether messaging is ready.
        dndDesView.setText(MessageUtil.isReadyForMessaging() ? R.string.immediate_dnd_description_with_sound : R.string.immediate_dnd_description);
        // The management row is shown, and the plural title used, only when more than one account
        // is allowed.
        mAccountsManage.setVisibility(SoftphoneGuiContext.instance().maxAccounts.get() > 1 ? View.VISIBLE : View.GONE);
        title.setText(SoftphoneGuiContext.instance().maxAccounts.get() > 1 ? R.string.accounts_select : R.string.account_detail);

        mAddAccountView = mAccountsManage.findViewById(R.id.accounts_manage);
            mAccounts = Instance.Registration.getEnabledAccounts();
            mAdapter = new SelectAccountWithStatusAdapter(getActivity().getLayoutInflater(), mAccounts);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener((parent, view1, position, id) -> {
                // A tap makes the tapped account the default, then tells the host and closes the
                // dialog.
                Instance.Registration.setDefaultAccount(mAccounts[position]);
                if (mOnAccountChangeListener != null) {
                    mOnAccountChangeListener.onAccountChanged();
                }
                dismiss();
            });

        mAccountsManage.setOnClickListener(view1 -> {
            // The "LABEL" extra carries the string resource id turned into a string, not the
            // resolved text.
            startActivity(new Intent(getActivity(), AccountListActivity.class).putExtra("LABEL", String.valueOf(R.string.accounts)));
            dismiss();
        });

        // height of the dialog is determined by its content except that it is limited
        if (mAdapter.getCount() > 0) {
            // calculate intended height of the dialog
            View item = mAdapter.getView(0, null, mListView);
            // Measuring with UNSPECIFIED specs gives each view its natural height. The estimate
            // multiplies the first row's height by the row count, so every row counts as that
            // tall.
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            title.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mAccountsManage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The total is a fixed 48dp plus the management row, the title and all list rows.
            int dialogHeight =
                    Units.dp(48.0f)
                            + mAccountsManage.getMeasuredHeight()
                            + title.getMeasuredHeight()
                            + (item.getMeasuredHeight() * mAdapter.getCount());

            // figure out if the dialogHeight fits on the screen, otherwise limit the dialog
            if (dialogHeight > DIALOG_MAX_HEIGHT) {
                // Introduce scrolling, subtract the exceeding area
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
                // Example: a 1600 px cap, a 144 px fixed part (48dp at density 3), a 150 px
                // management row, a 100 px title and 10 rows of 200 px give 2394 px. The excess is
                // 794 px, so the list is set to 2000 - 794 = 1206 px and the dialog totals 1600
                // px. The list then scrolls.
                params.height = (item.getMeasuredHeight() * mAdapter.getCount()) - (dialogHeight - DIALOG_MAX_HEIGHT);
                mListView.setLayoutParams(params);
            }
        }

        // The DND switch is only wired when showImmediateDnd is on; otherwise the container keeps
        // the visibility the layout gives it.
        if (SoftphoneGuiContext.instance().showImmediateDnd.get()) {
            dndContainer.setVisibility(View.VISIBLE);

            final SwitchCompat dndSwitch = view.findViewById(R.id.dnd_switch);
            dndSwitch.setChecked(Utils.isDndEnabled());

            dndSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                updateDnd(checked);
                if (mOnAccountChangeListener != null) {
                    mOnAccountChangeListener.onAccountDndChanged();
                }
                // All rows are redrawn after the DND setting changes.
                mAdapter.notifyDataSetChanged();
            });
        }

        // A notice is shown when at least one account is disabled, since disabled accounts are
        // left out of the list.
        view.findViewById(R.id.some_disabled).setVisibility(Instance.Registration.getDisabledAccounts().length > 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * With one allowed account, the global flag is forced off and the setting is merged as "1" or
     * "0" into a clone of the default account with GUI attributes, then saved. Nothing is stored
     * when there is no default account. With more accounts, only the global flag is set.
     */
    private void updateDnd(boolean checked) {
        // with a single account, DND is stored in the default account itself
        // otherwise the global DND setting is used
        if (SoftphoneGuiContext.instance().maxAccounts.get() == 1) {
            SoftphoneGuiContext.instance().immediateDnd.set(false);
            if (Instance.Registration.getDefaultAccount() != null) {
                AccountXml updatedAcc = Instance.Registration.getDefaultAccount().clone();
                updatedAcc.mergeValue("immediateDnd", checked ? "1" : "0", MergeableNodeAttributes.gui());
                Instance.Registration.saveAccount(updatedAcc);
            }
        } else {
            SoftphoneGuiContext.instance().immediateDnd.set(checked);
        }
    }

    @Override
    public void onBalance(String accountId, Balance.Record balance) {
        // Any balance update redraws all rows; the account id is not used.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRegistrationStateChanged(String accountId, RegistrationState state) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();


        // Registration here and removal in onStop limit the callbacks to the time the dialog is
        // started; onCreateView has already run by then, so mAdapter is set when they arrive.
        Application.listeners.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Application.listeners.unregister(this);
    }

    /**
     * May be left unset or set to null; every call site checks for null before notifying.
     */
    public void setOnAccountChangeListener(OnAccountChangeListener accountChangeListener) {
        this.mOnAccountChangeListener = accountChangeListener;
    }

    /**
     * Implemented by the host: onAccountChanged fires after a new default account is picked, and
     * onAccountDndChanged fires after the DND switch is toggled.
     */
    public interface OnAccountChangeListener {
        void onAccountChanged();

        void onAccountDndChanged();
    }
}
