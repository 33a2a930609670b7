/*
 * Shows the do-not-disturb rules of the global preference, or of one account, as a list and saves
 * after every change. onCreate reads the rules into mDndRules, and the list, the swipe actions and
 * the editor callback all read and change that one list. A right swipe deletes a rule and offers
 * undo, and a left swipe turns a rule on or off. A tap opens the rule in the editor, and a long
 * press selects rules for bulk delete. Each change ends in save(), which writes the whole list
 * back: straight to the preference, or as a merged account XML in the activity result.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.dnd.DndRule;
import cz.dorvezo.forms.widget.DndItemDaysIndicator;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class DndRulesActivity extends Activity {
    private static final Log LOG = new Log(DndRulesActivity.class);

    /**
     * Element name read from the account XML and also the root element that save() writes. Each
     * child of it is one rule.
     */
    public static final String OFFICE_HOURS = "doNotDisturb";
    public static final String GMT_OFFSET_IN_MINUTES = "gmtOffsetInMinutes";

    private FloatingActionButton mFab;
    private TextView mEmptyView;

    private RecyclerView mRulesList;
    private DndRulesAdapter mRulesAdapter;

    private String mAccountId;
    private AccountXml mAccountXml;
    /**
     * Counts the rules whose isSelected is true. handleClick and swipedRight change it, and
     * createDndRule and onDeleteRuleClicked reset it, so it has to stay in step with the flags.
     */
    private int mNumSelectedRules = 0;
    private final ArrayList<DndRule> mDndRules = new ArrayList<>();
    private DndRuleSwipeController mDndRuleSwipeController;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Only the last rule removed by a right swipe, with its old index, is kept for undo. A second
     * swipe before undo overwrites both fields.
     */
    private DndRule mDeleteRule;
    int mDeletedRulePosition;

    private ActivityResultLauncher<NewDndRuleActivity.Contract.DndRuleEntry> mCreateEditRuleLauncher;
    private View mDeleteView;

    /**
     * Shows the empty view only while the adapter has no rows. It reacts only to onChanged, which
     * is why every change to the list below calls notifyDataSetChanged.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mEmptyView.setVisibility(mRulesAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dnd_rules);
        mFab = findViewById(R.id.fab);
        mEmptyView = findViewById(R.id.empty_rules_view);
        mDeleteView = findViewById(R.id.delete_rules);
        mRulesList = findViewById(R.id.dnd_rules_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRulesList.setLayoutManager(layoutManager);

        Xml officeHours = null;
        // A missing or empty ACCOUNT_ID selects the global preference. An account form passes the
        // account as edited so far in ACCOUNT_XML; otherwise the saved account is read. An unknown
        // account leaves officeHours null, and the list starts empty.
        mAccountId = getIntent().getStringExtra("ACCOUNT_ID");
        if (TextUtils.isEmpty(mAccountId)) {
            officeHours = Instance.preferences.doNotDisturb.get();
        } else {
            String editedXml = getIntent().getStringExtra("ACCOUNT_XML");
            // mAccountXml is set from the edited XML or from the saved account. It stays null for
            // an unknown account, and save() then writes nothing for that account.
            AccountXml accountXml = mAccountXml = editedXml != null ? new AccountXml(Xml.parse(editedXml)) : Instance.Registration.getAccount(mAccountId);
            if (accountXml != null)
                officeHours = accountXml.getXml().getChild(OFFICE_HOURS);
        }

        if (officeHours != null) {
            for (Xml item : officeHours.getChildren()) {
                // Rules keep the order of the child elements, and save() writes them back in the
                // same order.
                mDndRules.add(DndRule.createFromXml(item));
            }
        }

        mRulesAdapter = new DndRulesAdapter();
        mRulesList.setAdapter(mRulesAdapter);
        mRulesAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        // Registering the observer does not fire it, so it is called once by hand to set the empty
        // view for the first load.
        mAdapterDataObserver.onChanged();

        mFab.setOnClickListener(view -> createDndRule());

        mDndRuleSwipeController = new DndRuleSwipeController(new DndRuleSwipeController.SwipeControllerActions() {
            @Override
            public void swipedRight(int position) {
                mDeleteRule = mDndRules.get(position);
                // A swiped rule that was selected is first taken out of the count. For example,
                // with two rules selected, swiping one leaves the count at 1, so edit mode and the
                // delete view stay on.
                if (mDeleteRule.isSelected) {
                    mDeleteRule.isSelected = false;
                    mNumSelectedRules--;
                    checkDeleteIconVisibility();
                    mRulesAdapter.setEditMode(mNumSelectedRules > 0);
                }
                mDeletedRulePosition = position;
                mDndRules.remove(position);
                mRulesAdapter.notifyDataSetChanged();
                // Detaching and then reattaching the helper drops its state for the finished
                // swipe, so the rows lay out afresh.
                mItemTouchHelper.attachToRecyclerView(null);
                mItemTouchHelper.attachToRecyclerView(mRulesList);
                // The deletion is saved at once. Undo puts the rule back and saves again.
                save();
                showUndoDelete();
            }

            @Override
            public void swipedLeft(int position) {
                // A left swipe only flips enabled, and the rule keeps its place in the list.
                mDndRules.get(position).enabled = !mDndRules.get(position).enabled;
                mRulesAdapter.notifyDataSetChanged();
                mItemTouchHelper.attachToRecyclerView(null);
                mItemTouchHelper.attachToRecyclerView(mRulesList);
                mRulesAdapter.notifyItemChanged(position);
                save();
            }
        });

        mItemTouchHelper = new ItemTouchHelper(mDndRuleSwipeController);
        mItemTouchHelper.attachToRecyclerView(mRulesList);
        mCreateEditRuleLauncher = registerForActivityResult(new NewDndRuleActivity.Contract(), this::onDndRuleChanged);
    }

    private void showUndoDelete() {
        // The snackbar stays until it is dismissed. Undo runs from onDismissed only when the
        // action was pressed. Every other way of dismissing it leaves the deletion saved.
        Snackbar undoSnackbar = Snackbar
                .make(getContentView(),
                        AndroidUtil.getResources().getString(R.string.dnd_rule_deleted), Snackbar.LENGTH_INDEFINITE)
                .setAction(AndroidUtil.getResources().getString(R.string.undo), view -> {
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        if (event == DISMISS_EVENT_ACTION) {
                            undoDeleteItem();
                        }
                    }
                });

        ViewUtil.applyFontToSnackbar(undoSnackbar);
        undoSnackbar.show();
    }

    private void undoDeleteItem() {
        // The rule goes back to its old index if that index is still inside the list, and is
        // otherwise appended. For example, with [A,B,C], swiping C (index 2) leaves a size of 2;
        // since 2 < 2 is false, C is appended and so ends up in the same place.
        if (mDeletedRulePosition >= 0 && mDeletedRulePosition < mDndRules.size())
            mDndRules.add(mDeletedRulePosition, mDeleteRule);
        else mDndRules.add(mDeleteRule);
        mRulesAdapter.notifyDataSetChanged();
        save();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void onDndRuleChanged(NewDndRuleActivity.Contract.DndRuleEntry ruleEntry) {
        // A null entry changes nothing and saves nothing.
        if (ruleEntry == null)
            return;

        // A new entry is appended. An edited entry replaces the rule at mPosition, the index that
        // onClick passed when it opened the editor.
        if (mDndRules.isEmpty() || ruleEntry.isNewEntry()) {
            mDndRules.add(ruleEntry.mRule);
        } else {
            mDndRules.set(ruleEntry.mPosition, ruleEntry.mRule);
        }

        mRulesAdapter.notifyDataSetChanged();
        save();
    }

    /**
     * Clears every selection and leaves edit mode before the editor opens, then launches it
     * without an existing entry.
     */
    private void createDndRule() {
        for (int i = 0; i < mDndRules.size(); i++)
            mDndRules.get(i).isSelected = false;
        mNumSelectedRules = 0;
        mDeleteView.setVisibility(View.GONE);
        mRulesAdapter.notifyDataSetChanged();
        mRulesAdapter.setEditMode(false);
        mCreateEditRuleLauncher.launch(null);
    }

    /**
     * Rebuilds the whole element from mDndRules on each call. For an account, the rules are merged
     * into a fresh clone of mAccountXml, so mAccountXml itself stays as loaded. The clone is
     * returned with DIRTY set, and each call replaces the previous result.
     */
    private void save() {
        Xml xml = new Xml(OFFICE_HOURS);
        xml.setAttribute(GMT_OFFSET_IN_MINUTES, String.valueOf(getGmtOffset()));

        for (DndRule dndRule : mDndRules) {
            xml.setChild(dndRule.toXml());
        }
        if (TextUtils.isEmpty(mAccountId)) {
            Instance.preferences.doNotDisturb.set(xml);
        } else if (mAccountXml != null) {
            AccountXml accountXml = mAccountXml.clone();
            accountXml.mergeValue(xml, MergeableNodeAttributes.gui());
            setResult(RESULT_OK, new Intent().putExtra("DIRTY", true)
                    .putExtra("ACCOUNT_XML", accountXml.toString()));
        }
    }

    /**
     * Collects the selected rules first and removes them afterwards, so removing does not shift
     * the indices the loop is walking.
     */
    public void onDeleteRuleClicked(View view) {
        ArrayList<DndRule> rulesToBeDeleted = new ArrayList<>();
        for (int i = 0; i < mDndRules.size(); i++)
            if (mDndRules.get(i).isSelected) {
                rulesToBeDeleted.add(mDndRules.get(i));
            }
        mDndRules.removeAll(rulesToBeDeleted);
        mRulesAdapter.notifyDataSetChanged();
        mDeleteView.setVisibility(View.GONE);
        mNumSelectedRules = 0;
        mRulesAdapter.setEditMode(false);
        save();
    }

    private int getGmtOffset() {
        // The offset in force now, including daylight saving, in whole minutes. For example, UTC+2
        // is 7200000 ms / 60000 = 120, and UTC-5 gives -300.
        return Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 60000;
    }

    private void checkDeleteIconVisibility() {
        if (mNumSelectedRules > 0)
            mDeleteView.setVisibility(View.VISIBLE);
        else mDeleteView.setVisibility(View.GONE);
    }

    /**
     * Reads mDndRules directly, so the activity must notify it after each change. mEditMode shows
     * the checkboxes.
     */
    private class DndRulesAdapter extends RecyclerView.Adapter<DndRulesAdapter.DndRuleViewHolder> {
        private boolean mEditMode = false;

        public DndRulesAdapter() {
        }

        @NonNull
        @Override
        public DndRuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.dnd_rules_list_item, parent, false);
            return new DndRuleViewHolder(view);
        }

        public void setEditMode(boolean editMode) {
            this.mEditMode = editMode;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull DndRuleViewHolder holder, final int position) {
            DndRule dndRule = mDndRules.get(position);

            // Without contacts, the row shows a label chosen by unknownContact. With contacts, the
            // row shows their names joined by ", ".
            String names = dndRule.unknownContact ? getString(R.string.unknown_contacts) : getString(R.string.all_contacts);

            if (!dndRule.getContacts().isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append(dndRule.getContacts().get(0).name);
                holder.name.getPaint().measureText(" ");
                for (int i = 1; i < dndRule.getContacts().size(); i++) {
                    builder.append(", ").append(dndRule.getContacts().get(i).name);
                }
                names = builder.toString();
            }

            holder.name.setText(names);
            // Holders are reused, so the listener bound for an earlier rule is removed before a
            // new one is added. Otherwise listeners would pile up, each holding an old rule.
            if (holder.nameLayoutListener != null)
                holder.name.removeOnLayoutChangeListener(holder.nameLayoutListener);
            holder.nameLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                holder.name.postDelayed(() -> {
                    if (!dndRule.getContacts().isEmpty()) {
                        String fullText = holder.name.getText().toString();

                        int nameEnd = holder.name.getLayout().getEllipsisStart(0);
                        // INVISIBLE, not GONE, keeps the overflow label's space when nothing is
                        // hidden.
                        holder.nameOverflow.setVisibility(View.INVISIBLE);
                        if (nameEnd > 0 && nameEnd < fullText.length()) {
                            holder.nameOverflow.setVisibility(View.VISIBLE);
                            String remainingNames = fullText.substring(nameEnd, fullText.length());
                            int index = 0;
                            int numberOfMoreNames = 0;
                            while (index != -1){
                                index = remainingNames.indexOf(", ", index);
                                if(index != -1) {
                                    ++numberOfMoreNames;
                                    index += 2;
                                }
                            }
                            holder.nameOverflow.setText(getString(R.string.dnd_rule_name_overflow_text, numberOfMoreNames));
                        }
                    }
                    holder.nameOverflow.requestLayout();
                }, 100);
            };
            holder.name.addOnLayoutChangeListener(holder.nameLayoutListener);

            // A rule without start shows no time range. A rule with start is formatted with its
            // end as well.
            if (dndRule.start == null)
                holder.details.setText("");
            else
                holder.details.setText(AndroidUtil.getResources().getString(R.string.time_range,
                        dndRule.start.format(),
                        dndRule.end.format()));

            // The checkbox shows only in edit mode and mirrors isSelected.
            holder.selectedIndicator.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            holder.selectedIndicator.setChecked(dndRule.isSelected);

            holder.rightAction.setText(dndRule.enabled ? getString(R.string.disable) : getString(R.string.enable));
            if (dndRule.enabled) {
                holder.rightAction.setText(getString(R.string.disable));
                holder.name.setTextColor(AndroidUtil.getColor(R.color.dnd_rule_enabled_text));
                holder.details.setTextColor(AndroidUtil.getColor(R.color.dnd_rule_enabled_text));
                holder.comment.setTextColor(AndroidUtil.getColor(R.color.account_item_name_color));
            } else {
                holder.rightAction.setText(getString(R.string.enable));
                holder.name.setTextColor(AndroidUtil.getColor(R.color.dnd_rule_disabled_text));
                holder.details.setTextColor(AndroidUtil.getColor(R.color.dnd_rule_disabled_text));
                holder.comment.setTextColor(AndroidUtil.getColor(R.color.dnd_rule_disabled_text));
            }
            holder.daysIndicator.update(dndRule);
            if (dndRule.comment != null) holder.comment.setText(dndRule.comment);
            else holder.comment.setText("");
        }

        @Override
        public int getItemCount() {
            return mDndRules.size();
        }

        public boolean isEditMode() {
            return mEditMode;
        }

        /**
         * In edit mode a tap toggles the selection, and otherwise it opens the editor with the
         * row's index and rule. A long press always toggles the selection and consumes the event.
         */
        public class DndRuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            public TextView name;
            public TextView nameOverflow;
            public TextView details;
            public View mainView;
            public DndItemDaysIndicator daysIndicator;
            public TextView comment;
            public CheckBox selectedIndicator;
            public TextView rightAction;
            public View.OnLayoutChangeListener nameLayoutListener;

            public DndRuleViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.dnd_rule_name);
                nameOverflow = itemView.findViewById(R.id.dnd_rule_name_overflow);
                details = itemView.findViewById(R.id.dnd_rules_detail);
                mainView = itemView.findViewById(R.id.main_view);
                daysIndicator = itemView.findViewById(R.id.days_indicator);
                comment = itemView.findViewById(R.id.dnd_rule_comment);
                selectedIndicator = itemView.findViewById(R.id.selected_rule_indicator);
                rightAction = itemView.findViewById(R.id.dnd_rule_swipe_r_icon);
                mainView.setOnClickListener(this);
                mainView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                DndRule currentRule = mDndRules.get(position);
                if (mEditMode) {
                    handleClick(currentRule);
                } else {
                    mCreateEditRuleLauncher.launch(new NewDndRuleActivity.Contract.DndRuleEntry(position, currentRule));
                }
            }

            @Override
            public boolean onLongClick(View view) {
                int position = getAdapterPosition();
                DndRule dndRule = mDndRules.get(position);
                handleClick(dndRule);
                return true;
            }

            /**
             * mNumSelectedRules counts selected rows. Edit mode and the delete view follow it
             * and stay on while it is above zero.
             */
            private void handleClick(DndRule dndRule) {
                dndRule.isSelected = !dndRule.isSelected;
                mNumSelectedRules += dndRule.isSelected ? 1 : -1;
                mEditMode = (mNumSelectedRules > 0);
                checkDeleteIconVisibility();
                notifyDataSetChanged();
            }
        }
    }
}
