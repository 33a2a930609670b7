/*
 * Lets a user try number-rewriting rules on a sample number. The rewriting type and the XML rules
 * come from the launching intent, and intents with a bad type or unparsable XML are rejected. Each
 * edit of the entered-number row runs Instance.Contacts.NumberRewriting.rewrite and shows the
 * dialed number in a second row. For account-type rules, the enabled account's title is looked up
 * before super.onCreate is called, and a third row shows it when the rewrite overrides the
 * dial-out account. Each row is a ViewTestLayout: a title, a centered phone-input field and a
 * description.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

public class RewritingTestActivity extends RewritingBase {
    private static final Log LOG = new Log(RewritingTestActivity.class);
    private Xml mRewritingXml;
    private String mAccountTitle;
    private int mType;
    private ViewTestLayout viewResult;
    private ViewTestLayout viewOverrideAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A -1 default marks a missing extra; it is rejected below, along with incoming-type rules
        // and XML that fails to parse.
        mType = getIntent().getIntExtra("INTENT_EXTRA_REWRITING_TYPE", -1);
        final String dataString = getIntent().getStringExtra("INTENT_EXTRA_REWRITING_DATA");

        mRewritingXml = Xml.parse(dataString);
        if (mType == -1 || mType == REWRITING_TYPE_INCOMING || mRewritingXml == null) {
            LOG.fail("Wrong intent extras, type %d, xml %s.", mType, dataString);
            // super.onCreate is still called before finish, because Android requires every
            // Activity to call through to it; the early return skips the account lookup.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        if (mType == REWRITING_TYPE_ACCOUNT) {
            // The title stays null if the account is not found, is disabled, or has no "title"
            // property, and a null title keeps the override row hidden.
            final String accountId = getIntent().getStringExtra("ACCOUNT_ID");
            AccountExt.findAccount(accountId)
                    .filter((account) -> account.getAccountState().isEnabled())
                    .flatMap((account) -> account.getStringProp("title"))
                    .ifPresent((title) -> mAccountTitle = title);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContent() {
        final LinearLayout topLinearLayout = new LinearLayout(this);
        topLinearLayout.setOrientation(LinearLayout.VERTICAL);

        final ViewTestLayout viewNumber =
                new ViewTestLayout(this, R.string.entered_number,
                                   R.string.number_rewriting_test_number_hint,
                                   R.string.number_rewriting_test_hint);
        viewNumber.setEditEnable(true);
        viewNumber.addTextChangedListener(this::updateDialNumber);
        topLinearLayout.addView(viewNumber);

        viewResult = new ViewTestLayout(this, R.string.dialed_number,
                                        R.string.number_rewriting_test_dial_hint,
                                        R.string.number_rewriting_test_result_hint);
        viewResult.setEditEnable(false);
        topLinearLayout.addView(viewResult);

        viewOverrideAccount =
                new ViewTestLayout(this, R.string.using_account,
                                   R.string.number_rewriting_overriding_your_selected_dial_out_account,
                                   R.string.number_rewriting_test_dial_hint);
        viewOverrideAccount.setEditEnable(false);
        // The row is hidden from the start when there is no account title; updateDialNumber
        // changes its visibility after each edit.
        viewOverrideAccount.setVisibility(mAccountTitle == null ? View.GONE : View.VISIBLE);
        topLinearLayout.addView(viewOverrideAccount);

        return topLinearLayout;
    }

    /**
     * Runs on every change of the entered number. Empty text clears the result without calling the
     * rewriter. For non-empty text, the third argument to rewrite is true only for account-type
     * rules. The override row is shown only when three things hold: the type is account, the title
     * is non-empty, and the result has overrideDialOutAccount set. Otherwise the row is hidden.
     */
    private void updateDialNumber(final String enteredNumber) {
        final String result;
        if (!TextUtils.isEmpty(enteredNumber)) {
            Instance.Contacts.NumberRewriting.Result rewriteResult =
                    Instance.Contacts.NumberRewriting.rewrite(enteredNumber, mRewritingXml,
                                                              mType == REWRITING_TYPE_ACCOUNT);
            result = rewriteResult.number;
            if (mType == REWRITING_TYPE_ACCOUNT && !TextUtils.isEmpty(mAccountTitle) &&
                    rewriteResult.overrideDialOutAccount) {
                viewOverrideAccount.setVisibility(View.VISIBLE);
                viewOverrideAccount.setText(mAccountTitle);
            }
            else {
                viewOverrideAccount.setVisibility(View.GONE);
            }
        }
        else {
            result = "";
        }

        viewResult.setText(result);
        // The result row is made visible even when the input is empty, so it then shows blank
        // text.
        viewResult.setVisibility(View.VISIBLE);
    }

    /**
     * Non-static inner class, because it uses the enclosing activity's getString, createChildRow,
     * mDisplayMetrics and RewritingTestActivity.this.
     */
    class ViewTestLayout extends LinearLayout {
        private EditText mEditText;

        ViewTestLayout(final Context context, @StringRes int titleRes,
                       @StringRes int descRes, @StringRes int editHintRes) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            addView(createChildRow(getString(titleRes), false));

            mEditText = new EditText(context);
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            mEditText.setTypeface(Application.instance().getDefaultFont());
            mEditText.setHint(editHintRes);
            mEditText.setGravity(Gravity.CENTER);
            mEditText.setBackgroundResource(R.drawable.rounded_bg_default);
            // Phone input type gives a phone-style soft keyboard for dial numbers.
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            LinearLayout.LayoutParams editParams =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                  LayoutParams.WRAP_CONTENT);
            // 16 dp is converted to pixels with the activity's display metrics and used for both
            // side margins and the description's start padding.
            int padding = Units.dp(mDisplayMetrics, 16f);
            editParams.setMarginStart(padding);
            editParams.setMarginEnd(padding);
            addView(mEditText, editParams);

            TextView textView = ViewUtil.API.createTextView(RewritingTestActivity.this,
                                                            R.attr.settingsTitleTextStyle);
            textView.setText(descRes);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, 0, 0, 0);
            addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                            LayoutParams.WRAP_CONTENT));

            // These padding values are raw pixels, not dp.
            setPadding(0, 10, 0, 20);
        }

        void setEditEnable(final boolean editable) {
            mEditText.setEnabled(editable);
        }

        String getText() {
            return mEditText.getText().toString();
        }

        void setText(final String text) {
            // A null text is shown as an empty field.
            mEditText.setText(text == null ? "" : text);
        }

        void addTextChangedListener(final TextChangedListener listener) {
            mEditText.addTextChangedListener(listener);
        }
    }
}
