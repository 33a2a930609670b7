/*
 * Lets the user edit one DndRule received through the launching intent and hands it back as the
 * activity result. The rule object is the shared state. The switches, the time-range picker and
 * the contact add and delete actions write into it directly. The selected days and the comment are
 * copied from their views only when the add/done view is clicked. The nested Contract builds the
 * launch intent, using a fresh rule and index -1 for a new entry, and turns the returned intent
 * back into a rule plus index. A bottom sheet offers two ways to add a contact: picking one from
 * the phone's contacts or typing a number.
 */
package cz.dorvezo.forms.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.jetbrains.annotations.NotNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.data.dnd.DndRule;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.util.Time;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.DaysSelectorLayout;
import cz.dorvezo.widget.TimeRangePickerDialog;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Implements the time-range listener so the picker dialog opened from the interval row reports its
 * result back through onTimeRangeSelected.
 */
public class NewDndRuleActivity extends Activity implements TimeRangePickerDialog.OnTimeRangeSelectedListener {
    private DndRule mDndRule;
    /**
     * Position of the edited entry in the caller's list, or -1 for a new rule; it is returned
     * unchanged so the caller knows which entry the result replaces.
     */
    private int mEntryIndex;

    private View mIntervalContainer;
    private TextView mIntervalValueText;
    private RecyclerView mContactsListView;
    private DaysSelectorLayout mDaysSelectorLayout;
    private View mDeleteView;
    private EditText mCommentView;
    private SwitchCompat mEnabledSwitch;
    private SwitchCompat mUnknownContactSwitch;
    private TextView mAddRuleView;
    private static final String EXTRA_DND_RULE = "extra_dnd_rule";
    private static final String EXTRA_ENTRY_INDEX = "extra_entry_index";

    private DndRuleContactsAdapter mDndRuleContactsAdapter;
    /**
     * Number of list rows currently toggled to selected; it drives the delete view's visibility
     * and goes back to zero after a deletion.
     */
    private int numSelectedContacts = 0;

    /**
     * A single sheet instance is reused for every show and dismiss call below.
     */
    BottomSheetDialogFragment mBottomSheetDialogFragment = new NewDndRuleBottomSheetDialog();
    /**
     * Built when the activity object is constructed, so it exists before onCreate runs.
     */
    private final ContactPicker mContactPicker = new ContactPicker(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_dnd_rule);

        // The extras must carry a rule, since every view below is filled from mDndRule; a missing
        // index defaults to -1, meaning a new rule.
        Bundle bundle = getIntent().getExtras();
        mDndRule = bundle.getParcelable(EXTRA_DND_RULE);
        mEntryIndex = bundle.getInt(EXTRA_ENTRY_INDEX, -1);

        mIntervalContainer = findViewById(R.id.add_dnd_interval_container);
        mIntervalValueText = findViewById(R.id.interval_value);
        mContactsListView = findViewById(R.id.contacts_listview);
        mDaysSelectorLayout = findViewById(R.id.days_selector);
        mDeleteView = findViewById(R.id.delete_items);
        mCommentView = findViewById(R.id.edittext_comment);
        mEnabledSwitch = findViewById(R.id.dnd_rule_enabled_switch);
        mAddRuleView = findViewById(R.id.txt_add_rule);
        mUnknownContactSwitch = findViewById(R.id.unknown_contact_switch);

        // Leaves scrolling to the list's parent instead of letting the list scroll on its own.
        mContactsListView.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mContactsListView.setLayoutManager(linearLayoutManager);
        mDndRuleContactsAdapter = new DndRuleContactsAdapter();
        mContactsListView.setAdapter(mDndRuleContactsAdapter);

        // The switches start from the rule's stored flags for both new and existing rules.
        mEnabledSwitch.setChecked(mDndRule.enabled);
        mUnknownContactSwitch.setChecked(mDndRule.unknownContact);

        mDaysSelectorLayout.setCheckedFromRule(mDndRule);

        // Only an existing entry (index 0 or more) gets the interval text, the prefilled comment
        // and the done label; a new rule keeps the layout's defaults.
        if (mEntryIndex >= 0) {
            // A null start means no interval is set, which shows as empty text; otherwise start
            // 22:00 and end 07:00 are both formatted into the time_range string.
            String intervalRange = mDndRule.start == null ? "" :
                    AndroidUtil.getResources().getString(R.string.time_range, mDndRule.start.format(), mDndRule.end.format());
            mIntervalValueText.setText(intervalRange);
            if (!TextUtils.isEmpty(mDndRule.comment)) {
                mCommentView.setText(mDndRule.comment);
            }

            mAddRuleView.setText(R.string.done);
        }

        // The picker is given copies of the current times, so changes made in the dialog reach the
        // rule only through onTimeRangeSelected.
        mIntervalContainer.setOnClickListener(v -> {
            final TimeRangePickerDialog dialog = TimeRangePickerDialog.newInstance(this);
            if (mDndRule.start != null) {
                dialog.start = new Time(mDndRule.start);
                dialog.end = new Time(mDndRule.end);
            }
            dialog.show(getSupportFragmentManager(), TimeRangePickerDialog.TAG);
        });

        // Toggling a switch writes straight into the rule; the change is returned to the caller
        // only if onAddClicked later sets the result.
        mEnabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mDndRule.enabled = isChecked);
        mUnknownContactSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mDndRule.unknownContact = isChecked);
        mAddRuleView.setOnClickListener(v -> onAddClicked());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like back, finishing without calling setResult.
        onBackPressed();
        return true;
    }

    @Override
    public void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute) {
        // Both times are replaced together, and the label is rebuilt from the new values.
        mDndRule.start = new Time(startHour, startMinute);
        mDndRule.end = new Time(endHour, endMinute);

        mIntervalValueText.setText(AndroidUtil.getResources().getString(R.string.time_range, mDndRule.start.format(), mDndRule.end.format()));
    }

    public void onAddNewPhoneNumberClicked(View v) {
        mBottomSheetDialogFragment.show(getSupportFragmentManager(), mBottomSheetDialogFragment.getTag());
    }

    public void onAddFromContactsClicked(View v) {
        // Restricts the picker to contacts that have at least one phone number.
        final ContactPicker.ContactPickerConfig config = new ContactPicker.ContactPickerConfig()
                .withContentFilters(ContactLoader.ContentFilter.HasPhoneNumber);

        // The callback is a Kotlin function, so it must return Unit.INSTANCE after adding the
        // contact.
        mContactPicker.pickContact(config, participant -> {
                onAddContact(participant);
                return Unit.INSTANCE;
        });

        // The sheet closes as soon as the picker is launched; the chosen contact arrives later
        // through the callback.
        mBottomSheetDialogFragment.dismiss();
    }

    private void onAddContact(Participant participant) {
        // Nothing is added when the picker yields no participant, no contact, or a contact without
        // phones.
        if (participant == null)
            return;
        final Contact contact = participant.getContact();
        if (contact == null || contact.getPhones().isEmpty()) {
            return;
        }

        int pos = participant.getNumberPosition();
        // A negative number position falls back to the first phone, for example -1 becomes 0.
        pos = Math.max(pos, 0); // make sure it's not negative

        // Stores the display name, the URI of the chosen phone and the contact id as one entry.
        mDndRule.getContacts().add(new DndRule.DndContactInfo(contact.getDisplayName(), contact.getPhones().get(pos).uri, contact.getContactId()));

        mDndRuleContactsAdapter.notifyDataSetChanged();

        mDndRuleContactsAdapter.notifyItemInserted(mDndRule.getContacts().size() - 1);
    }

    public void onEnterNumberClicked(View v) {
        mBottomSheetDialogFragment.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.enter_number);

        // A phone-type EditText wrapped in a padded LinearLayout serves as the dialog's custom
        // view.
        final EditText editText = new EditText(this);
        editText.setTypeface(Application.instance().getDefaultFont());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setPadding(Units.dp(15), Units.dp(10), Units.dp(10), Units.dp(10));
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        linearLayout.addView(editText);

        alertDialogBuilder.setView(linearLayout);

        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The typed text becomes an entry built from the number alone, with no contact name or
            // id.
            mDndRule.getContacts().add(new DndRule.DndContactInfo(editText.getText().toString()));
            mDndRuleContactsAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    public void onNumberCancelClicked(View v) {
        mBottomSheetDialogFragment.dismiss();
    }

    /**
     * Days and comment are copied from their views only here, then the rule and its unchanged
     * index are returned with RESULT_OK.
     */
    public void onAddClicked() {
        mDaysSelectorLayout.setSelectedDaysForRule(mDndRule);
        mDndRule.comment = mCommentView.getText().toString();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DND_RULE, mDndRule);
        intent.putExtra(EXTRA_ENTRY_INDEX, mEntryIndex);
        setResult(RESULT_OK, intent);

        finish();
    }

    public void onDeleteContactsClicked(View v) {
        // Selected entries are collected first and removed afterwards, so the index loop never
        // walks a list that is shrinking under it.
        ArrayList<DndRule.DndContactInfo> selectedContacts = new ArrayList<>();
        for (int i = 0; i < mDndRule.getContacts().size(); i++) {
            if (mDndRule.getContacts().get(i).isSelected)
                selectedContacts.add(mDndRule.getContacts().get(i));
        }

        mDndRule.getContacts().removeAll(selectedContacts);
        mDndRuleContactsAdapter.notifyDataSetChanged();

        // Every selected entry has just been removed, so the delete view is hidden and the counter
        // is reset.
        mDeleteView.setVisibility(View.GONE);
        numSelectedContacts = 0;
    }

    private void checkDeleteIconVisibility() {
        if (numSelectedContacts > 0)
            mDeleteView.setVisibility(View.VISIBLE);
        else
            mDeleteView.setVisibility(View.GONE);
    }


    /**
     * Reads rows straight from the rule's contact list, so any change to that list needs a notify
     * call to reach the screen; tapping a row toggles its selection.
     */
    private class DndRuleContactsAdapter extends RecyclerView.Adapter<DndRuleContactsAdapter.ContactViewHolder> implements View.OnClickListener {

        @NonNull
        @Override
        public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.dnd_rule_contact_item, parent, false);
            // The adapter itself handles clicks on every row it creates.
            view.setOnClickListener(this);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
            DndRule.DndContactInfo dndContactInfo = mDndRule.getContacts().get(position);
            holder.title.setText(dndContactInfo.name);

            // Selected rows are shaded with the disabled text color, and the others use the
            // settings background color.
            if (mDndRule.getContacts().get(position).isSelected)
                holder.mainView.setBackgroundColor(AndroidUtil.getColor(R.color.disabled_text_color));
            else
                holder.mainView.setBackgroundColor(AndroidUtil.getColor(R.color.settings_background_color));
        }

        @Override
        public int getItemCount() {
            return mDndRule.getContacts().size();
        }

        @Override
        public void onClick(View v) {
            // Maps the tapped row view back to its index in the rule's contact list.
            int itemPosition = mContactsListView.getChildLayoutPosition(v);
            DndRule.DndContactInfo dndContactInfo = mDndRule.getContacts().get(itemPosition);
            dndContactInfo.isSelected = !dndContactInfo.isSelected;

            // Keeps the counter in step with the toggle, for example select two then deselect one
            // gives 1, so the delete view stays visible.
            if (dndContactInfo.isSelected)
                numSelectedContacts++;
            else
                numSelectedContacts--;

            checkDeleteIconVisibility();

            notifyDataSetChanged();
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            View mainView;

            public ContactViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.contact_name);
                mainView = v.findViewById(R.id.main_view);
            }
        }
    }

    public static class NewDndRuleBottomSheetDialog extends BottomSheetDialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Dismisses the fragment once the sheet is dragged to the hidden state, so the fragment
         * does not stay open behind a sheet that is gone.
         */
        private final BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    NewDndRuleBottomSheetDialog.this.dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        };

        @Override
        public void setupDialog(Dialog dialog, int style) {
            View contentView = View.inflate(getContext(), R.layout.new_dnd_rule_bottom_sheet, null);
            dialog.setContentView(contentView);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();

            if (behavior instanceof BottomSheetBehavior) {
                ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
            }
        }
    }

    public static class Contract extends ActivityResultContract<Contract.DndRuleEntry, Contract.DndRuleEntry> {

        /**
         * Pairs a rule with its list position; a negative position marks a rule that has not yet
         * been added.
         */
        public static class DndRuleEntry {
            public final DndRule mRule;
            public final int mPosition;
            public boolean isNewEntry() {
                return mPosition < 0;
            }
            DndRuleEntry(final int position, final DndRule rule) {
                mPosition = position;
                this.mRule = rule;
            }
        }

        @NotNull
        @Override
        public Intent createIntent(@NotNull final Context context, final DndRuleEntry entry) {
            // A null entry opens a fresh rule at index -1 with the new-rule label; otherwise the
            // given rule and position are sent with the edit label.
            return new Intent(context, NewDndRuleActivity.class)
                    .putExtra("LABEL", context.getString(entry != null ? R.string.edit_rule : R.string.new_dnd_rule))
                    .putExtra(EXTRA_DND_RULE, entry != null ? entry.mRule : new DndRule())
                    .putExtra(EXTRA_ENTRY_INDEX, entry != null ? entry.mPosition : -1);
        }

        @Override
        public DndRuleEntry parseResult(final int resultCode, @Nullable final Intent intent) {
            // The result code is ignored, and null comes back only when no intent was returned, as
            // after finishing through back without setResult.
            return intent != null ? new DndRuleEntry(
                    intent.getIntExtra(EXTRA_ENTRY_INDEX, -1), intent.getParcelableExtra(EXTRA_DND_RULE)) : null;
        }
    }
}
