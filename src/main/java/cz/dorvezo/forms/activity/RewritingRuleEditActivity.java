/*
 * Edits one rule of a number rewriting set that arrives as text. onCreate parses the whole set,
 * takes the rule at the given index or a new one, and builds a toolbar over a scrolling column:
 * condition rows, their add button, action rows and their add button. Adding, deleting or editing
 * a parameter changes mRule in place, and refresh rebuilds both row lists from it. Done puts mRule
 * back into the set (updated, removed or appended) and returns the whole set as XML text. The home
 * button closes the screen without setting a result.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.data.nrewrite.RuleItem;
import cz.dorvezo.gui.R;

import java.util.List;

/**
 * Edits one number rewriting rule: its conditions and actions, each with its parameter. It gets
 * the whole rule set ({@code INTENT_EXTRA_REWRITING_DATA}), the rewriting type and, for an
 * existing rule, its index ({@code edit_rule}); Done returns the whole changed rule set in
 * {@code INTENT_EXTRA_REWRITING_DATA}. A rule left without conditions and actions is dropped.
 */
public class RewritingRuleEditActivity extends Activity {
    private static final Log LOG = new Log(RewritingRuleEditActivity.class);

    /**
     * The whole rule set parsed from the intent; saveAndClose changes it and sends all of it back.
     */
    private NRewriting mRewriting;
    /**
     * Edited in place by the rows and the add buttons; after onCreate it is never replaced.
     */
    private Rule mRule;
    /**
     * Position of the edited rule in mRewriting, or -1 for a new rule that Done appends.
     */
    private int mIndex;
    /**
     * Chooses which conditions and actions the add buttons offer; 0 when the intent has none.
     */
    private int mType;
    private LinearLayout mConditionsView;
    private LinearLayout mActionsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String data = getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA);
        mType = getIntent().getIntExtra("INTENT_EXTRA_REWRITING_TYPE", 0);
        // A missing index gives -1, which means a new rule.
        mIndex = getIntent().getIntExtra(NRewriting.EXTRA_INDEX_RULE_EDIT, -1);
        if (data == null) {
            LOG.error("No rewriting data");
            finish();
            return;
        }
        mRewriting = new NRewriting(data);
        // A negative or out-of-range index (e.g. 5 when the set has 3 rules) gives a new Rule, and
        // the next line then sets mIndex to -1 so that Done appends rather than updates; a null
        // from getRuleAt is handled the same way.
        mRule = (mIndex >= 0 && mIndex < mRewriting.getRuleCount()) ? mRewriting.getRuleAt(mIndex) : new Rule();
        if (mRule == null || mIndex >= mRewriting.getRuleCount()) mIndex = -1;
        if (mRule == null) mRule = new Rule();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.toolbar, root);
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        mConditionsView = new LinearLayout(this);
        mConditionsView.setOrientation(LinearLayout.VERTICAL);
        mActionsView = new LinearLayout(this);
        mActionsView.setOrientation(LinearLayout.VERTICAL);
        // refresh only swaps the children of the two inner layouts, so each add button stays below
        // its own rows.
        content.addView(mConditionsView);
        content.addView(createAddButton("+ Condition", true));
        content.addView(mActionsView);
        content.addView(createAddButton("+ Action", false));
        scroll.addView(content);
        root.addView(scroll);
        setContentView(root);
        // Shows the items an existing rule already has.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            saveAndClose();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAndClose() {
        // Deleting every item of an existing rule, e.g. rule 2, removes it from the set, while a
        // new rule left empty is never added.
        if (mIndex >= 0) {
            if (mRule.isEmpty()) mRewriting.removeRuleAt(mIndex);
            else mRewriting.updateRule(mRule, mIndex);
        } else if (!mRule.isEmpty()) {
            mRewriting.addRule(mRule);
        }
        Intent result = new Intent();
        // The whole set goes back, not just this rule, so the caller replaces its copy.
        result.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewriting.getRulesXML().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    private Button createAddButton(String text, boolean condition) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            // Computed on each click from the current rule and mType.
            List<? extends RuleItem> available = condition ? mRule.getAvailableConditions(mType) : mRule.getAvailableActions(mType);
            String[] titles = new String[available.size()];
            for (int i = 0; i < titles.length; i++) titles[i] = available.get(i).getTitle();
            new AlertDialog.Builder(this)
                    .setItems(titles, (dialog, which) -> {
                        // which is a position in titles, built in the same order as available.
                        RuleItem item = available.get(which);
                        if (item instanceof RuleCondition) mRule.getSelectedConditions().add((RuleCondition) item);
                        else mRule.getSelectedActions().add((RuleAction) item);
                        refresh();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
        return button;
    }

    /**
     * Called after each add and delete; parameter edits need no refresh because the editors write
     * into the item directly.
     */
    private void refresh() {
        mConditionsView.removeAllViews();
        for (RuleCondition item : mRule.getSelectedConditions()) {
            mConditionsView.addView(createRow(item, mRule.getSelectedConditions()));
        }
        mActionsView.removeAllViews();
        for (RuleAction item : mRule.getSelectedActions()) {
            mActionsView.addView(createRow(item, mRule.getSelectedActions()));
        }
    }

    /**
     * A row with the item's title, an editor of its parameter (if it has one) and a delete
     * button.
     */
    private View createRow(RuleItem item, List<? extends RuleItem> owner) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView title = new TextView(this);
        title.setText(item.getTitle());
        row.addView(title);

        RuleItem.Param param = item.getParam();
        // A boolean parameter is kept as the text "1" or "0".
        if (param instanceof RuleItem.Param.BoolParam) {
            CheckBox box = new CheckBox(this);
            box.setChecked("1".equals(param.getValue()));
            box.setOnCheckedChangeListener((b, checked) -> item.setParam(checked ? "1" : "0"));
            row.addView(box);
        } else if (param != null) {
            EditText edit = new EditText(this);
            edit.setHint(param.getHint());
            // With no input type given, the EditText keeps its default.
            if (param.getInputType() != null) edit.setInputType(param.getInputType());
            edit.setText(param.getValue());
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Every change writes the full text into the item, so Done needs no extra step to
                // collect the editors.
                @Override public void afterTextChanged(Editable s) {
                    item.setParam(s.toString());
                }
            });
            // Width 0 with weight 1 lets the editor fill the space between the title and the
            // delete button.
            row.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        Button delete = new Button(this);
        delete.setText(R.string.delete);
        delete.setOnClickListener(v -> {
            // Removes from the same selected list that refresh walks, then redraws both lists.
            owner.remove(item);
            refresh();
        });
        row.addView(delete);
        return row;
    }
}
