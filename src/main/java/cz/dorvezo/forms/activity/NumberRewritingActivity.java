/*
 * Edits a list of number rewriting rules that are held as XML and parsed into an NRewriting model,
 * which a RecyclerView displays. The rules come from stored settings for the global and incoming
 * types, or from an intent extra for the account and dial-action types. Tapping a row or the add
 * button opens RewritingRuleEditActivity, which returns the whole rule set as XML; that XML then
 * replaces mRewritingXml and rebuilds mNRewriting. A swipe deletes a rule with an undo snackbar
 * and a drag reorders rules; after each change mRewritingXml is regenerated from the model and
 * mDirty is recomputed against the loaded text. saveAndClose either stores the XML or returns it
 * as the activity result, depending on mType.
 */
package cz.dorvezo.forms.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.AccountExt;

import java.util.ArrayList;
import java.util.List;

public class NumberRewritingActivity extends RewritingBase implements View.OnClickListener {
    private static final Log LOG = new Log(NumberRewritingActivity.class);
    /**
     * Slots in the two-element string array that presentRule fills: conditions text first, actions
     * text second.
     */
    private static final int INDEX_STRING_CONDITIONS = 0;
    private static final int INDEX_STRING_ACTIONS = 1;
    private LinearLayout mViewOverrideAlert;
    private SwitchCompat mConfirmAccountOverrideSwitch;
    /**
     * XML text as first loaded in onCreate; it is never updated afterwards, so it stays the
     * baseline that every mDirty comparison uses.
     */
    private String mRewritingString;
    private Xml mRewritingXml;
    /**
     * Chooses where the rules are loaded from in onCreate and where saveAndClose sends them; it
     * also changes the help text and whether the test entry is shown.
     */
    private int mType;
    /**
     * True while the current XML text differs from the loaded text; returned to the caller as the
     * DIRTY extra.
     */
    private boolean mDirty;
    /**
     * Parsed rule model; delete, undo and move change it in place, while an editor result replaces
     * it outright.
     */
    private NRewriting mNRewriting;
    private RecyclerView mListViewRules;
    private RulesListAdapter mRulesListAdapter;
    private ItemTouchHelper mRulesTouchHelper;
    private ExtendedFloatingActionButton mAddRuleButton;
    private View mTextViewNoRules;
    private TextView mViewTest;
    private ActivityResultLauncher<Intent> mRewritingRuleLauncher;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // -1 marks a missing extra; getDefaultType is protected and returns the global type here.
        mType = getIntent().getIntExtra("INTENT_EXTRA_REWRITING_TYPE", -1);
        if (mType == -1) {
            mType = getDefaultType();
            LOG.debug("Rewriting type not specified, using default.");
        }

        // The global and incoming types load stored rules. The account and dial-action types edit
        // XML handed in through the intent and return it in saveAndClose rather than storing it.
        switch (mType) {
            case REWRITING_TYPE_GLOBAL:
                // The string snapshot taken from the stored rules becomes the baseline for mDirty.
                mRewritingXml = Instance.Contacts.NumberRewriting.getRewriterRules(null);
                mRewritingString = mRewritingXml.toString();
                break;
            case REWRITING_TYPE_INCOMING:
                // The views assigned in createContent must already exist at this point. For incoming
                // rules the test entry is hidden.
                mViewTest.setVisibility(View.GONE);
                mRewritingXml = Instance.Contacts.NumberRewriting.getIncomingCallRewritingRules();
                mRewritingString = mRewritingXml.toString();
                break;
            case REWRITING_TYPE_ACCOUNT:
                // For account and dial-action types the caller passes the XML in and gets it back
                // through sendDataBack instead of storage.
                mRewritingString = getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA");
                mRewritingXml = Xml.parse(mRewritingString);
                break;
            case REWRITING_TYPE_DIAL_ACTION:
                mRewritingString = getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA");
                mRewritingXml = Xml.parse(mRewritingString);
                break;
        }

        // Model built from whichever XML the switch selected; refreshListRules below reads it.
        mNRewriting = new NRewriting(mRewritingXml);

        // Registered during onCreate because the Activity Result API requires registration before
        // the activity is started.
        mRewritingRuleLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled or empty results leave the current rules and the dirty flag
                    // untouched.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        String xmlResult = result.getData().getStringExtra("INTENT_EXTRA_REWRITING_DATA");
                        // Compared with the originally loaded text rather than the previous edit,
                        // so editing the rules back to their first form clears the flag.
                        mDirty = !xmlResult.equals(mRewritingString);
                        mRewritingXml = Xml.parse(xmlResult);
                        // The model must be rebuilt before refreshListRules so that the adapter
                        // receives the new rule list.
                        mNRewriting = new NRewriting(mRewritingXml);
                        refreshListRules();

                    }
                }
        );

        // First fill of the list and of the empty-state text from the loaded rules.
        refreshListRules();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so the banner reflects the enabled accounts at that
        // moment.
        mViewOverrideAlert.setVisibility(shouldShowOverrideDialAlert() ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View v) {
        // Adding a rule opens the editor without the edit_rule extra; row clicks set that extra to
        // the row position.
        if (v.getId() == R.id.settings_number_rewriting_add_rule_button) {
            mRewritingRuleLauncher.launch(createIntent());
        } else if (v.getId() == R.id.settings_number_rewriting_test) {
            Intent intent = new Intent(this, RewritingTestActivity.class);
            // LABEL carries the resource id converted to a decimal string, not the text itself,
            // while the help text further down is resolved with getString.
            intent.putExtra("LABEL", String.valueOf(R.string.rewriting_test));
            intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", mType);
            // The test screen receives the current, possibly unsaved, rules rather than the stored
            // ones.
            intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mRewritingXml.toString());

            // An account id is forwarded only for account rules, and only when the caller supplied
            // one.
            if (mType == REWRITING_TYPE_ACCOUNT) {
                String forceAccountId = getIntent().getStringExtra("ACCOUNT_ID");
                if (forceAccountId != null) {
                    intent.putExtra("ACCOUNT_ID", forceAccountId);
                }
            }
            startActivity(intent);
        } else if (v.getId() == R.id.settings_number_rewriting_help) {
            Intent intent = new Intent(this, RewritingHelpActivity.class);
            // Incoming rules get their own label and help content; every other type shares the
            // number rewriting texts.
            intent.putExtra("LABEL", mType == REWRITING_TYPE_INCOMING ? String.valueOf(R.string.incoming_call_rewriting) : String.valueOf(R.string.number_rewriting));
            intent.putExtra("INTENT_EXTRA_HELP_TEXT", getString(mType == REWRITING_TYPE_INCOMING ? R.string.incoming_call_rules_help_content : R.string.number_rewriting_help_content));
            startActivity(intent);
        }
    }

    @Override
    protected void saveAndClose() {
        // Any other type writes nothing but still closes through super.saveAndClose.
        switch (mType) {
            case REWRITING_TYPE_GLOBAL:
                // Global and incoming rules are written straight to storage through their separate
                // setters.
                Instance.Contacts.NumberRewriting.setRewriterRules(null, mRewritingXml);
                break;
            case REWRITING_TYPE_INCOMING:
                Instance.Contacts.NumberRewriting.setIncomingCallRewritingRules(mRewritingXml);
                break;
            case REWRITING_TYPE_ACCOUNT:
            case REWRITING_TYPE_DIAL_ACTION:

                // Account and dial-action rules are not stored here; they go back to the caller as
                // the result.
                sendDataBack();
                break;
        }

        super.saveAndClose();
    }

    protected void sendDataBack() {
        // Result intent holding the current XML and the dirty flag; it is set before
        // super.saveAndClose runs.
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mRewritingXml.toString());
        intent.putExtra("DIRTY", mDirty);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected View createContent() {
        // Builds the screen as a vertical stack: the override alert section on top and the
        // inflated rules content below it.
        LinearLayout linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        mConfirmAccountOverrideSwitch = new SwitchCompat(this);

        LinearLayout hLayout = createToggleSwitchRow(
                getString(R.string.number_rewriting_override_alert),
                mConfirmAccountOverrideSwitch);
        LinearLayout description = createTextFooter(getString(R.string.number_rewriting_override_alert_descr));

        // Container for the separator, the switch row and the description; onResume shows or hides
        // it as a whole.
        mViewOverrideAlert = new LinearLayout(this);
        mViewOverrideAlert.setOrientation(LinearLayout.VERTICAL);
        mViewOverrideAlert.addView(createSeparatorView());
        mViewOverrideAlert.addView(hLayout);
        mViewOverrideAlert.addView(description);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; its layout parameters are supplied when it is added at the
        // end of this method.
        final View content = inflater.inflate(R.layout.layout_settings_number_rewriting, null);
        mTextViewNoRules = content.findViewById(R.id.settings_number_rewriting_no_rules_text);
        mViewTest = content.findViewById(R.id.settings_number_rewriting_test);
        TextView helpView = content.findViewById(R.id.settings_number_rewriting_help);
        mAddRuleButton = content.findViewById(R.id.settings_number_rewriting_add_rule_button);
        mListViewRules = content.findViewById(R.id.settings_number_rewriting_rules_list);
        mViewTest.setOnClickListener(this);
        helpView.setOnClickListener(this);
        mAddRuleButton.setOnClickListener(this);
        // Shrinking and then extending leaves the button in its extended form, which matches a
        // list scrolled to its top.
        mAddRuleButton.shrink();
        mAddRuleButton.extend();
        mRulesListAdapter = new RulesListAdapter();
        mListViewRules.setAdapter(mRulesListAdapter);
        mListViewRules.setLayoutManager(new LinearLayoutManager(this));
        // The touch helper handles both swipe-to-delete and drag-to-reorder; each ViewHolder's
        // drag handle also calls it through mRulesTouchHelper.
        mRulesTouchHelper = new ItemTouchHelper(new RulesItemCallback());
        mRulesTouchHelper.attachToRecyclerView(mListViewRules);
        // The button is shown on layout passes at the first item and whenever the user scrolls,
        // but hidden once the list reaches its bottom so the last row is not covered. Separately,
        // it shrinks to an icon while there is content above and extends again at the top.
        mListViewRules.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A dy of 0 occurs on passes with no vertical movement; the button is shown then
                // only if the first visible row is position 0.
                if (dy == 0) {
                    int position = ((LinearLayoutManager) mListViewRules.getLayoutManager()).findFirstVisibleItemPosition();
                    if (position == 0) {
                        if (!mAddRuleButton.isShown()) mAddRuleButton.show();
                    }
                } else if (!recyclerView.canScrollVertically(1)) { // Scrolled to the bottom
                    if (mAddRuleButton.isShown()) {
                        mAddRuleButton.hide();
                    }
                }  else {
                    if (!mAddRuleButton.isShown()) {
                        mAddRuleButton.show();
                    }
                }

                if (recyclerView.canScrollVertically(-1)) {
                    if (mAddRuleButton.isExtended()) {
                        mAddRuleButton.shrink();

                    }
                } else {
                    if (!mAddRuleButton.isExtended()) {
                        mAddRuleButton.extend();
                    }
                }
            }
        });

        // The alert wraps its content height while the rules content fills the remaining space.
        linLayout.addView(mViewOverrideAlert, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linLayout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return linLayout;
    }


    private void refreshListRules() {
        // The empty-state text and the list swap visibility based on the model's rule count.
        mTextViewNoRules.setVisibility(mNRewriting.getRuleCount() > 0 ? View.GONE : View.VISIBLE);
        mListViewRules.setVisibility(mNRewriting.getRuleCount() > 0 ? View.VISIBLE : View.GONE);
        mRulesListAdapter.setRules(mNRewriting.getRules());
    }

    /**
     * Formats one row: conditions are joined with " AND " and actions with ",", and a list with no
     * entries shows the empty string resource. For example, conditions A, B and C give "A AND B
     * AND C", because a separator is added only after indices 0 and 1, which are below 3 - 1.
     */
    private void presentRule(RulesListAdapter.ViewHolder holder, Rule rule) {
        // Both slots start as "" so that += concatenation does not begin with "null".
        String[] strings = new String[]{"", ""};
        List<RuleCondition> conditions = rule.getSelectedConditions();
        int sizeCondition = conditions.size();
        if (sizeCondition == 0) {
            strings[INDEX_STRING_CONDITIONS] = getString(R.string.empty);
        } else {
            for (int j = 0; j < sizeCondition; j++) {
                strings[INDEX_STRING_CONDITIONS] += conditions.get(j).getContentDescription();
                if (sizeCondition > 1 && j < sizeCondition - 1) {
                    strings[INDEX_STRING_CONDITIONS] += " AND ";
                }
            }
        }


        List<RuleAction> actions = rule.getSelectedActions();

        int sizeActions = actions.size();
        if (sizeActions == 0) {
            strings[INDEX_STRING_ACTIONS] =  getString(R.string.empty);
        } else {
            for (int j = 0; j < sizeActions; j++) {
                strings[INDEX_STRING_ACTIONS] += actions.get(j).getContentDescription();
                if (sizeActions > 1 && j < sizeActions - 1) {
                    strings[INDEX_STRING_ACTIONS] += ",";
                }
            }

        }

        holder.mTextCondition.setText(strings[INDEX_STRING_CONDITIONS]);
        holder.mTextAction.setText(strings[INDEX_STRING_ACTIONS]);
    }

    /**
     * The position is read before the removal, and the rule is fetched for the snackbar before
     * removeRuleAt, so undo can reinsert the same rule at the same index.
     */
    private void deleteRule(RulesListAdapter.ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        showUndoSnackbar(pos, mNRewriting.getRuleAt(pos));
        mNRewriting.removeRuleAt(pos);
        mRulesListAdapter.notifyItemRemoved(pos);
        // The XML is regenerated from the changed model so that saving, testing and editing all
        // see the deletion.
        mRewritingXml = mNRewriting.getRulesXML();
        mDirty = !mRewritingXml.toString().equals(mRewritingString);
        mTextViewNoRules.setVisibility(mNRewriting.getRuleCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Reinserts the rule at its old index and redoes the XML and dirty bookkeeping.
     */
    private void undoDeleteRule(int pos, Rule rule) {
        mNRewriting.addRule(rule, pos);
        mRulesListAdapter.notifyItemInserted(pos);
        mRewritingXml =  mNRewriting.getRulesXML();
        mDirty = !mRewritingXml.toString().equals(mRewritingString);
        mTextViewNoRules.setVisibility(mNRewriting.getRuleCount() > 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * ItemTouchHelper calls onMove again each time the dragged row crosses another row, so this
     * runs once per step and keeps the model and adapter in the same order.
     */
    private void moveRule(int fromPos, int toPos) {
        mNRewriting.moveRule(fromPos, toPos);
        mRulesListAdapter.notifyItemMoved(fromPos, toPos);
        mRewritingXml = mNRewriting.getRulesXML();
        mDirty = !mRewritingXml.toString().equals(mRewritingString);
    }

    private void showUndoSnackbar(int pos, Rule rule) {
        // The undo lambda captures the position and the rule, so it still works after the list has
        // changed, as long as the snackbar is visible.
        Snackbar snackbar = Snackbar.make(getContentView(), R.string.undo, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, view -> undoDeleteRule(pos, rule));
        snackbar.show();
    }

    /**
     * Applies only to global rules and reports whether any enabled account has its own rewriting
     * rules that contain a dial-out action; anyMatch stops at the first such account.
     */
    private boolean shouldShowOverrideDialAlert() {
        if (mType != REWRITING_TYPE_GLOBAL) {
            return false;
        }

        return AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled).anyMatch(it -> new NRewriting(it.getAccountXml().getXml().getChild("rewriting")).containsDialOut());
    }

    /**
     * Binds Rule objects to row views; the list it shows is supplied by refreshListRules.
     */
    public class RulesListAdapter extends RecyclerView.Adapter<RulesListAdapter.ViewHolder>   {
        List<Rule> mRules = new ArrayList<>();

        /**
         * Replaces the whole list and redraws every row; the finer notify calls are made by
         * deleteRule, undoDeleteRule and moveRule.
         */
        public void setRules(List<Rule> rules) {
            mRules.clear();
            mRules = rules;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's own root parameters are not applied.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.number_rewriting_rule_recycler_item, null));

        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Rule rule = mRules.get(position);
            presentRule(holder, rule);
            int lastPos = mRules.size() - 1;
            // The background depends on position: a lone rule is rounded on all corners, and
            // otherwise the first row is rounded on top and the last row at the bottom. With three
            // rules, position 0 gets the top shape, 1 the plain shape and 2 the bottom shape.
            if (position == 0) {
                holder.itemView.setBackgroundResource(lastPos > 0 ? R.drawable.top_rounded_bg : R.drawable.rounded_bg);
            } else {
                holder.itemView.setBackgroundResource(position == lastPos ? R.drawable.bottom_rounded_bg : R.drawable.no_rounded_bg);
            }

            holder.itemView.setOnClickListener(v -> {
                Intent intent = createIntent();
                // Position is read at click time, rules may have been moved or removed since binding
                intent.putExtra("edit_rule", holder.getAdapterPosition());
                mRewritingRuleLauncher.launch(intent);
            });

        }

        @Override
        public int getItemCount() {
            return mRules.size();
        }

        /**
         * Holds the condition and action text views and wires the drag handle to start a drag.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTextCondition;
            TextView mTextAction;

            public ViewHolder( View itemView) {
                super(itemView);
                mTextCondition = itemView.findViewById(R.id.number_rewriting_rule_condition);
                mTextAction = itemView.findViewById(R.id.number_rewriting_rule_action);
                View handleView = itemView.findViewById(R.id.number_rewriting_rule_drag_image);
                // Touching the handle starts a drag at once, without a long press; returning false
                // leaves the event unconsumed.
                handleView.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                        mRulesTouchHelper.startDrag(this);
                    return false;
                });
            }
        }
    }

    /**
     * Allows vertical drags to reorder rules and horizontal swipes to delete them, drawing a red
     * background with delete icons behind the row as it is swiped.
     */
    public class RulesItemCallback extends ItemTouchHelper.Callback {
        Drawable mIconRight = AndroidUtil.getDrawable(R.drawable.ic_delete_white);
        Drawable mIconLeft = AndroidUtil.getDrawable(R.drawable.ic_delete_white);
        ColorDrawable mBackground = new ColorDrawable(Color.RED);
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Drag directions are up and down; swipe directions are start and end, so either side
            // deletes the rule.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            moveRule(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper that the move was applied.
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // The cast relies on every holder in this list being created by RulesListAdapter.
            deleteRule((RulesListAdapter.ViewHolder) viewHolder);
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // With no horizontal offset the background is collapsed and nothing extra is drawn.
            if (dX == 0) {
                mBackground.setBounds(0,0,0,0);
                return;
            }

            final View itemView = viewHolder.itemView;

            // The margin centres the icon vertically and is reused as its horizontal inset. For a
            // row 120 high and an icon 48 high, the margin is 36 and the icon top sits 36 below
            // the row top.
            final int swIconMargin = (itemView.getHeight() - mIconRight.getIntrinsicHeight()) / 2;
            final int swIconTop = itemView.getTop() + (itemView.getHeight() - mIconRight.getIntrinsicHeight()) / 2;
            final int swIconBottom = swIconTop + mIconRight.getIntrinsicHeight();
            // On a right swipe mIconLeft gets ordered bounds near the left edge; on a left swipe
            // mIconRight gets ordered bounds near the right edge.
            final int swIconLeft = dX > 0
                    ? itemView.getLeft() + swIconMargin + mIconRight.getIntrinsicWidth()
                    : itemView.getRight() - swIconMargin - mIconRight.getIntrinsicWidth();
            final int swIconRight = dX > 0
                            ? itemView.getLeft() + swIconMargin
                            : itemView.getRight() - swIconMargin;

            mIconRight.setBounds(swIconLeft, swIconTop, swIconRight, swIconBottom);
            mIconLeft.setBounds(swIconRight, swIconTop, swIconLeft, swIconBottom);

            // Red background follows the swipe offset on the side being revealed
            int swBgLeft = dX > 0 ? itemView.getLeft() : itemView.getRight() + (int)dX - 20;
            // The background reaches 20 pixels past the swipe edge. With a right edge of 1080 and
            // a dX of -100, it spans 960 to 1080.
            int swBgRight = dX > 0 ? itemView.getLeft() + (int) dX + 20 : itemView.getRight();

            mBackground.setBounds(swBgLeft, itemView.getTop(), swBgRight, itemView.getBottom());
            mBackground.draw(c);


            mIconRight.draw(c);
            mIconLeft.draw(c);

        }

    }

    /**
     * Used when the intent carries no rewriting type.
     */
    protected int getDefaultType(){
            return REWRITING_TYPE_GLOBAL;
        }

    /**
     * The editor receives the full current XML and the type, and it returns the full XML, which
     * the launcher callback in onCreate applies.
     */
    private Intent createIntent() {
        Intent intent = new Intent(this, RewritingRuleEditActivity.class);
        intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mRewritingXml.toString());
        intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", mType);
        intent.putExtra("LABEL", String.valueOf(R.string.rewriting_rules));

        return intent;
    }
}
