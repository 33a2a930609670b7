/*
 * Edits one SIP or GSM account as a form whose values live in an AccountXmlStorage. onCreate picks
 * the form from the intent and restores the XML, form tree and dirty flag from saved state, and
 * doLoad then builds the account from an XML extra, a registered account id, or a new account.
 * Nested forms for advanced settings and number rewriting open through open(), which hands them a
 * copy of the edited XML and takes their result back through two result launchers. The Done action
 * runs native external provisioning first, which finishes in extProvRequestCallback; otherwise it
 * runs form validation, save and processAndSave. processAndSave validates against registration and
 * uses the FormTree to tell the user where the failing field is.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.FormTree;
import cz.dorvezo.forms.storage.AccountXmlStorage;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountValidationResult;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

public class AccountActivity extends FormActivity {
    public static final String TYPE = "account";

    /**
     * Intent and saved-state keys. A serialized XML under EXTRA_ACCOUNT_XML takes precedence over
     * EXTRA_ACCOUNT_ID in both onCreate and doLoad. EXTRA_DIRTY tells the receiver that the sender
     * still holds unsaved changes.
     */
    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    public static final String EXTRA_ACCOUNT_XML = "ACCOUNT_XML";
    public static final String EXTRA_DIRTY = "DIRTY";

    /**
     * Action codes checked by addAccountExtrasToIntent. NEW_ACCOUNT accepts no id or the id of an
     * import-pending account; every other action needs the id of an account that is not import
     * pending.
     */
    public static final int NEW_ACCOUNT = 0;
    public static final int EDIT_ACCOUNT = 1;
    public static final int CLONE_ACCOUNT = 2;
    public static final int SIP_ACCOUNT_ADVANCED_SETTINGS = 3;
    @IntDef({NEW_ACCOUNT, EDIT_ACCOUNT, CLONE_ACCOUNT, SIP_ACCOUNT_ADVANCED_SETTINGS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccountAction {
    }

    private static final Log LOG = new Log(AccountActivity.class);
    private static final String SPACE = " ";
    /**
     * Only the presence of EXTRA_ADVANCED_SETTINGS matters: open() sets it, and onCreate reads it
     * into mNested.
     */
    private static final String EXTRA_FORM_TREE = "FORM_TREE";
    private static final String EXTRA_ADVANCED_SETTINGS = "ADVANCED";
    /**
     * Form names are chosen by account type and action; NEW_ACCOUNT_FORM_NAME is also the fallback
     * when no form name is given.
     */
    private static final String NEW_ACCOUNT_FORM_NAME = "newaccount";
    private static final String NEW_GSM_ACCOUNT_FORM_NAME = "newaccount_gsm";
    private static final String EDIT_ACCOUNT_FORM_NAME = "editaccount";
    private static final String EDIT_GSM_ACCOUNT_FORM_NAME = "editaccount_gsm";
    private static final String EDIT_ACCOUNT_ADVANCED_SETTINGS_FORM_NAME = "advanced";

    /**
     * Native agent used for external provisioning, closed in {@link #onDestroy()}.
     */
    @JNI
    private ExtProvAgent mExtProvAgent;

    /**
     * Return true if external provisioning runs in case of Save
     */
    @JNI
    protected native boolean needsExternalProvisioning(AccountXml xml);

    /**
     * Start external provisioning request. Returns true if provisioning run successfully and
     * result is pending or false if it failed to start.
     */
    @JNI
    protected native boolean extProvRequest(AccountXml xml);

    /**
     * Stays null until doLoad runs, and getStorage throws while it is null. It is replaced by
     * results from nested activities and from external provisioning.
     */
    private AccountXmlStorage mStorage;

    /**
     * Tree of form keys and titles. It is handed on to nested instances and used by processAndSave
     * to locate the form that holds a failing field.
     */
    private FormTree mFormTree;
    private String mCurrentFormKey;
    private String mCurrentFormTitle;

    /**
     * Holds unsaved-change state that mForm cannot see: flags returned by nested activities,
     * restored state, and pending imports. Readers OR it with mForm.isDirty().
     */
    private boolean mDirty = false;

    /**
     * nested account activity is used for nested form, e.g. advanced settings
     * isDirty must be managed as well as account xml
     */
    private boolean mNested = false;
    /**
     * Shown while an external provisioning request is pending and dismissed in
     * extProvRequestCallback.
     */
    private ProgressDialog mProgressDialog;
    private ActivityResultLauncher<Intent> mOpenAccountLauncher;
    private ActivityResultLauncher<Intent> mOpenNumberRewritingLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored XML is copied into the intent so that doLoad reads the edited state rather than
        // the registered account.
        Intent intent = getIntent();

        if (savedInstanceState != null) {
            String accountXml = savedInstanceState.getString(EXTRA_ACCOUNT_XML);
            if (accountXml != null) {
                intent.putExtra(EXTRA_ACCOUNT_XML, accountXml);
            }
        }

        // Without FORM_NAME the form is chosen from the account type. The XML extra is read first,
        // then the registered account: a "gsm" type gives newaccount_gsm, and any other type or no
        // account gives newaccount. This runs before super.onCreate, and the lines below read
        // FORM_NAME back from the intent.
        if (intent.getStringExtra("FORM_NAME") == null) {
            String accountXmlString = intent.getStringExtra(EXTRA_ACCOUNT_XML);
            Xml accountXml = null;

            if (accountXmlString != null) {
                accountXml = Xml.parse(accountXmlString);
            } else {
                String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
                if (accountId != null) {
                    AccountXml account = Instance.Registration.getAccount(accountId);
                    if (account != null) {
                        accountXml = account.getXml();
                    }
                }
            }

            if (accountXml != null && "gsm".equals(accountXml.getAttribute("type"))) {
                intent.putExtra("FORM_NAME", NEW_GSM_ACCOUNT_FORM_NAME);
            } else {
                intent.putExtra("FORM_NAME", NEW_ACCOUNT_FORM_NAME);
            }
        }
        super.onCreate(savedInstanceState);

        mCurrentFormKey = getIntent().getStringExtra("FORM_NAME");
        mCurrentFormTitle = getIntent().getStringExtra("LABEL");

        // A tree passed in by a parent instance wins over saved state. Failing both, a fresh tree
        // is rooted at the current form key and title.
        if (intent.hasExtra(EXTRA_FORM_TREE)) {
            mFormTree = intent.getParcelableExtra(EXTRA_FORM_TREE);
        } else if (savedInstanceState != null) {
            mFormTree = savedInstanceState.getParcelable(EXTRA_FORM_TREE);
        }

        if (mFormTree == null) {
            mFormTree = new FormTree(mCurrentFormKey, mCurrentFormTitle);
        }

        mNested = intent.hasExtra(EXTRA_ADVANCED_SETTINGS);

        if (savedInstanceState != null) {
            mDirty = savedInstanceState.getBoolean(EXTRA_DIRTY, false);
        }

        // Both launchers are registered in onCreate because the AndroidX result API requires
        // registration before the activity is started.
        mOpenAccountLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        this::onOpenAccountResult);
        mOpenNumberRewritingLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        this::onOpenNumberRewritingResult);
    }

    /**
     * Loads the account into the form. An already loaded account is kept and only validated.
     */
    @Override
    protected void doLoad() {
        // When doLoad runs again, the loaded account and its edits are kept and only revalidated.
        if (mStorage != null) {
            mForm.validate(getStorage());
            return;
        }

        final Intent intent = getIntent();
        final AccountXml xml;
        final String accountId;

        // Account source in order: the parsed XML extra (null if the extra holds null), else a
        // clone of the registered account with that id, else nothing.
        if (intent.hasExtra(EXTRA_ACCOUNT_XML)) {
            final String xmlStr = intent.getStringExtra(EXTRA_ACCOUNT_XML);
            xml = xmlStr != null ? new AccountXml(Xml.parse(xmlStr)) : null;
            accountId = null;
        } else if (intent.hasExtra(EXTRA_ACCOUNT_ID)) {
            accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
            final AccountXml registered = (accountId != null)
                    ? Instance.Registration.getAccount(accountId)
                    : null;
            xml = (registered != null) ? registered.clone() : null;
        } else {
            xml = null;
            accountId = null;
        }

        final AccountXml accountXml;
        if (xml != null) {
            accountXml = xml;
        } else {
            // With no account found, a new one is created with its type taken from the form name,
            // and the requested id is kept if one was given.
            String formName = intent.getStringExtra("FORM_NAME");
            AccountType type = NEW_GSM_ACCOUNT_FORM_NAME.equals(formName)
                    ? AccountType.GSM
                    : AccountType.SIP;

            accountXml = new AccountXml(type);
            if (accountId != null) {
                accountXml.setId(accountId);
            }
        }

        // Fill defaults for the account
        Instance.Registration.fillDefaultsForAccount(accountXml);
        // Fix broken XML configuration
        Instance.Registration.sanitizeAccount(accountXml);

        mStorage = new AccountXmlStorage(accountXml);

        super.doLoad();

        // An import-pending account counts as changed even though it was just loaded, so leaving
        // it triggers the discard prompt.
        mDirty = mDirty || isAccountImported();

        // If the account is not imported and there's no old dirty flag, we don't want to present
        // the form as a changed one as there's no difference between it and the original account
        mForm.clearDirty();
    }

    /**
     * Always passes; the real checks are the mForm.validate calls in onBackPressed and the Done
     * action.
     */
    @Override
    protected boolean doValidate() {
        return true;
    }

    @Override
    public void open(Intent intent) {
        // The current edits are saved into a separate storage, so this activity's mStorage stays
        // as it is until the child returns its result.
        AccountXmlStorage copy = new AccountXmlStorage(mStorage.getAccountXml());
        mForm.save(copy);
        intent.putExtra(EXTRA_ACCOUNT_XML, copy.getAccountXml().getXml().toString());
        intent.putExtra(EXTRA_DIRTY, mForm.isDirty());
        intent.putExtra(EXTRA_ADVANCED_SETTINGS, true);
        intent.putExtra(EXTRA_ACCOUNT_ID, copy.getAccountXml().getId());
        intent.putExtra(EXTRA_FORM_TREE, mFormTree);
        // The number rewriting screen gets only the rewriting child, or an empty rewriting element
        // if there is none, and its result is merged into the account rather than replacing it.
        if (intent.getComponent().getClassName()
                .equals(NumberRewritingActivity.class.getCanonicalName())) {
            Xml rewritingNode = copy.getAccountXml().getXml().getChild("rewriting");
            if (rewritingNode == null) {
                rewritingNode = new Xml("rewriting");
            }
            intent.putExtra("INTENT_EXTRA_REWRITING_DATA",
                    rewritingNode.toString());
            intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", RewritingBase.REWRITING_TYPE_ACCOUNT);
            mOpenNumberRewritingLauncher.launch(intent);
        } else {
            mOpenAccountLauncher.launch(intent);
        }
    }

    /**
     * Cancelled results and results without data are ignored. Otherwise the child's dirty flag
     * overwrites mDirty and the child's XML replaces the storage.
     */
    private void onOpenAccountResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }

        mDirty = data.getBooleanExtra(EXTRA_DIRTY, false);
        loadAccountFromIntent(data);
    }

    private void onOpenNumberRewritingResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }

        // The returned rewriting node is parsed and merged into the current account with GUI merge
        // attributes. requireNonNull throws if parsing yields null.
        mDirty = data.getBooleanExtra(EXTRA_DIRTY, false);
        String rewritingNodeStr =
                data.getStringExtra("INTENT_EXTRA_REWRITING_DATA");

        AccountXml accountXml = mStorage.getAccountXml();
        @NonNull Xml rewriting = Objects.requireNonNull(Xml.parse(rewritingNodeStr));
        accountXml.mergeValue(rewriting, MergeableNodeAttributes.gui());
    }

    /**
     * An import-pending account has been created in registration but not yet confirmed by a
     * successful save.
     */
    private boolean isAccountImported() {
        return getStorage().getAccountXml().isImportPending();
    }

    @Override
    public AccountXmlStorage getStorage() {
        if (mStorage == null) throw new IllegalStateException("No XML storage ready");
        return mStorage;
    }

    @Override
    public void onBackPressed() {
        // With no changes in the form or in mDirty, back simply finishes.
        if (!mForm.isDirty() && !mDirty) {
            finish();
            return;
        }
        // A nested instance treats back as save: validate, store, then either return the XML and
        // combined dirty flag to the caller, or, when not started for a result, validate and save
        // into registration directly.
        if (mNested) {
            if (!mForm.validate(getStorage())) {
                return;
            }
            if (!save()) {
                return;
            }

            if (getCallingActivity() != null) {
                setResult(RESULT_OK,
                        new Intent()
                                .putExtra(EXTRA_ACCOUNT_XML, mStorage.getAccountXml().getXml().toString())
                                .putExtra(EXTRA_DIRTY, mForm.isDirty() || mDirty));
            } else {
                processAndSave();
            }
            finish();
            return;
        }
        // Ask the user whether to discard the unsaved changes
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.forms_activity_account_unsaved_title)
                .setCancelable(false)
                .setNegativeButton(R.string.discard, (dialog, which) -> {
                    // Discarding an import-pending account deletes it from registration, since it
                    // was never confirmed.
                    if (isAccountImported()) {
                        Instance.Registration.deleteAccount(mStorage.getAccountXml().getId());
                    }
                    supportFinishAfterTransition();
                })
                .setPositiveButton(R.string.forms_activity_account_unsaved_continue, null)
                .create();
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_menu, menu);
        ViewUtil.API.applyFontToMenu(menu, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done sequence: if a provisioning request is now pending, its callback completes the
        // work. Otherwise any failure of form validation, save or registration validation keeps
        // the activity open. On success every unfinished AccountActivity is closed, so the whole
        // nested stack goes away together.
        if (item.getItemId() == R.id.action_done) {
            if (tryProvisioning()) {
                return true;
            }
            if (!mForm.validate(getStorage()))
                return true;
            if (!save()) {
                return true;
            }
            if (!processAndSave())
                return true;

            // Finish all instances of AccountActivity
            Activity.forEach(activity -> {
                if (activity instanceof AccountActivity && !activity.isFinishing()) {
                    activity.finish();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Try to update account through external provisioning server. This uses
     * {@link #needsExternalProvisioning(AccountXml)} to learn whether provisoning is necessary.
     *
     * @return true if provisioning started and result is pending or false to continue normally
     */
    protected boolean tryProvisioning() {
        // Form values are written into mStorage before the native side decides on and runs
        // provisioning.
        mForm.save(mStorage);

        if (!needsExternalProvisioning(mStorage.getAccountXml())) {
            return false;
        }

        if (!extProvRequest(mStorage.getAccountXml())) {
            return false;
        }

        // Indeterminate dialog; extProvRequestCallback dismisses it.
        mProgressDialog = ProgressDialog.show(
                this,
                Util.getFontSpannableString(getString(R.string.provisioning)),
                Util.getFontSpannableString(getString(R.string.forms_activity_account_provisioning)),
                true);
        return true;
    }

    /**
     * Run account validation process and save it to registration if successful.
     *
     * @return True if account was saved.
     */
    protected boolean processAndSave() {
        // On failure, the failing field's id is looked up in the form tree; an id not in the tree
        // gives a generic message naming the id. Otherwise a path runs from the current form's
        // first child to the error node, and the hint depends on its legs. Both legs present: go
        // back to the split node, then forward along the listed path. Only the first leg: go back.
        // Only the second leg: go forward. Neither: no hint.
        AccountValidationResult result = Instance.Registration.validateAccount(mStorage.getAccountXml());
        if (!result.success) {
            StringBuilder message = new StringBuilder();
            String errorFieldId = result.failureDetail.fieldName;
            FormTree.FormTreeNode errorNode = mFormTree.findNode(errorFieldId);

            if (errorNode == null) {
                message.append(AndroidUtil.getResources().getString(R.string.forms_activity_account_verification_failed_null_error_node,
                        errorFieldId));
                showVerificationErrorDialog(message.toString());
                return false;
            }
            FormTree.FormTreeNode currentNode = mFormTree.findNode(mCurrentFormKey);
            // Requires the current form's node to have at least one child; an empty child list
            // throws.
            FormTree.Path path = mFormTree.getPathBetweenNodes(currentNode.getChildren().get(0), errorNode);
            String splitNodeTitle = path.getSplitNode().getTitleString();
            String errorNodeTitle = errorNode.getTitleString();

            message.append(AndroidUtil.getResources().getString(R.string.forms_activity_account_verification_failed_base,
                    errorNodeTitle));

            if (result.failureDetail.message != null && !result.failureDetail.message.isEmpty()) {
                message.append(SPACE).append(result.failureDetail.message);
            }

            message.append("\n");

            if (FormTree.pathExists(path.getPathToSplitNode()) && FormTree.pathExists(path.getPathFromSplitNode())) {
                message.append(AndroidUtil.getResources().getString(R.string.forms_activity_account_verification_failed_path_back_forward,
                        splitNodeTitle,
                        FormTree.pathToString(path.getPathFromSplitNode())));
            } else if (FormTree.pathExists(path.getPathToSplitNode())) {
                message.append(AndroidUtil.getResources().getString(R.string.forms_activity_account_verification_failed_path_back,
                        splitNodeTitle));
            } else if (FormTree.pathExists(path.getPathFromSplitNode())) {
                message.append(AndroidUtil.getResources().getString(R.string.forms_activity_account_verification_failed_path_forward,
                        FormTree.pathToString(path.getPathFromSplitNode())));
            }

            showVerificationErrorDialog(message.toString());
            return false;
        }

        // Remove import pending flag, it's not needed any longer
        mStorage.getAccountXml().setImportPending(false);
        saveAfterProvisioning();
        return true;
    }

    /**
     * Save account to registration
     */
    protected void saveAfterProvisioning() {
        // The default account's notification tone is compared before and after the save, and the
        // notification channel is updated when the strings differ. For example, null before and
        // "ring" after triggers the update.
        AccountXml oldDefaultAccount = Instance.Registration.getDefaultAccount();
        String oldTone = oldDefaultAccount == null ? null
                : oldDefaultAccount.getString("notificationTone");
        Instance.Registration.saveAccount(mStorage.getAccountXml());
        String newTone = Instance.Registration.getDefaultAccount().getString("notificationTone");
        final boolean oldEmpty = TextUtils.isEmpty(oldTone);
        final boolean newEmpty = TextUtils.isEmpty(newTone);
        if (oldEmpty && !newEmpty || !oldEmpty && newEmpty || !Objects.equals(oldTone, newTone)) {
            cz.dorvezo.app.Application.instance().updateNotificationChannel();
        }
    }

    /**
     * A callback to report result of external provisioning.
     *
     * @param errorMessage null on success, otherwise the error message or an empty string
     * @param accountXml   account XML, used when errorMessage is null
     */
    @JNI
    protected void extProvRequestCallback(final String errorMessage, final AccountXml accountXml) {
        // A callback arriving after the activity began finishing is ignored. A null error means
        // success, and an empty error string is replaced by the generic provisioning failure text.
        if (isFinishing()) {
            return;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (errorMessage != null) {
            if (errorMessage.isEmpty()) {
                showErrorDialog(getString(R.string.external_provisioning_failed));
            } else {
                showErrorDialog(errorMessage);
            }
            return;
        }

        // The provisioned account replaces the storage and is loaded into the form. It must then
        // pass form validation and registration validation before it is saved; the result goes to
        // any caller, and the activity finishes.
        AccountXml xml = accountXml.clone();
        mStorage = new AccountXmlStorage(xml);
        // Remove import pending flag, it's not needed any longer
        mStorage.getAccountXml().setImportPending(false);
        mForm.load(mStorage);
        if (!mForm.validate(mStorage)) {
            showErrorDialog(getString(R.string.account_validation_failed));
            return;
        }

        AccountValidationResult result = Instance.Registration.validateAccount(mStorage.getAccountXml());
        if (!result.success) {
            showErrorDialog(getString(R.string.account_validation_failed));
            return;
        }
        saveAfterProvisioning();

        if (getCallingActivity() != null) {
            setResult(RESULT_OK,
                    new Intent()
                            .putExtra(EXTRA_ACCOUNT_XML, mStorage.getAccountXml().getXml().toString())
                            .putExtra(EXTRA_DIRTY, mForm.isDirty() || mDirty));
        }
        finish();
    }

    private void showErrorDialog(String errorMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(AndroidUtil.getResources().getString(R.string.error))
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    private void showVerificationErrorDialog(String errorMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(AndroidUtil.getResources().getString(R.string.verification_error))
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    /**
     * Without an XML extra the current storage is kept.
     */
    private void loadAccountFromIntent(final Intent data) {
        final String xml = data.getStringExtra(EXTRA_ACCOUNT_XML);
        if (xml != null) {
            mStorage = new AccountXmlStorage(new AccountXml(Xml.parse(xml)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // doSave writes pending form edits into storage before the XML is serialized, so edits
        // survive recreation.
        doSave();
        outState.putString(EXTRA_ACCOUNT_XML, mStorage.getAccountXml().getXml().toString());
        outState.putParcelable(EXTRA_FORM_TREE, mFormTree);
        outState.putBoolean(EXTRA_DIRTY, mDirty || mForm.isDirty());
    }

    /**
     * Rule violations from addAccountExtrasToIntent are logged and swallowed. The intent may then
     * lack the account extras, in which case onCreate falls back to the newaccount form.
     */
    public static Intent getAccountActivityIntent(Context context, @Nullable String accountId,
                                                  @AccountAction int accountAction) {
        final Intent intent = new Intent(context, AccountActivity.class);
        try {
            addAccountExtrasToIntent(intent, accountId, accountAction);
        } catch (IllegalArgumentException | IllegalStateException e) {
            LOG.info(e.getMessage());
        }

        return intent;
    }

    public static void addAccountExtrasToIntent(@NonNull final Intent intent,
                                                @Nullable final String accountId,
                                                @AccountAction int accountAction)
            throws IllegalArgumentException, IllegalStateException {

        // A non-empty id is looked up in registration, and the found account is cloned.
        boolean accountIdNullOrEmpty = TextUtils.isEmpty(accountId);
        AccountXml xml = accountIdNullOrEmpty
                ? null
                : Instance.Registration.getAccount(accountId).clone();
        boolean accountImportPending = xml != null && xml.isImportPending();

        String formName = NEW_ACCOUNT_FORM_NAME;
        // -1 marks "no label". LABEL is sent as the decimal string of the resource id.
        @StringRes int labelRes = -1;

        if (accountAction == NEW_ACCOUNT) {
            labelRes = R.string.forms_activity_accounts_new;
            // A new account without an id starts from an empty XML with root element TYPE. An
            // existing id is accepted only if that account is import pending.
            if (xml == null) {
                // There's no previous account, create a new one
                xml = new AccountXml(new Xml(TYPE));
            } else if (!xml.isImportPending()) {
                String message = "Account with accountId " + accountId + " is not import pending";
                throw new IllegalStateException(message);
            }
        } else {
            if (accountIdNullOrEmpty) {
                throw new IllegalArgumentException("Missing account id");
            }

            if (accountImportPending) {
                String message = "Account with accountId " + accountId + " is import pending";
                throw new IllegalStateException(message);
            }

            AccountType type = xml.getType();
            boolean isSip = false;
            switch (accountAction) {
                case EDIT_ACCOUNT:
                    isSip = type == AccountType.SIP;
                    formName = isSip ? EDIT_ACCOUNT_FORM_NAME : EDIT_GSM_ACCOUNT_FORM_NAME;
                    labelRes = isSip
                            ? R.string.forms_activity_accounts_edit
                            : R.string.forms_activity_accounts_edit_gsm;
                    break;
                case SIP_ACCOUNT_ADVANCED_SETTINGS:
                    isSip = type == AccountType.SIP;
                    if (!isSip) {
                        throw new IllegalArgumentException("Account type should be SIP.");
                    }
                    formName = EDIT_ACCOUNT_ADVANCED_SETTINGS_FORM_NAME;
                    labelRes = R.string.form_account_advanced;
                    break;
                // The clone drops the id, title and all credentials, so the new form starts from
                // the source account's remaining settings only.
                case CLONE_ACCOUNT:
                    formName = type == AccountType.SIP
                            ? NEW_ACCOUNT_FORM_NAME
                            : NEW_GSM_ACCOUNT_FORM_NAME;
                    labelRes = R.string.forms_activity_accounts_new;

                    Xml accountXml = xml.getXml();
                    accountXml.removeAttribute("id");
                    accountXml.removeChild("title");
                    accountXml.removeChild("username");
                    accountXml.removeChild("password");
                    accountXml.removeChild("cloud_username");
                    accountXml.removeChild("cloud_password");
                    xml = new AccountXml(accountXml);
                    break;
                // An unknown action sends an empty form name.
                default:
                    formName = "";
                    labelRes = -1;
                    break;
            }
        }
        intent.putExtra(EXTRA_ACCOUNT_XML, xml.getXml().toString());
        intent.putExtra("FORM_NAME", formName);
        intent.putExtra("LABEL", String.valueOf(labelRes));
    }


    @Override
    protected void onDestroy() {
        // The native agent is closed only if one has been set.
        super.onDestroy();
        if (mExtProvAgent != null) {
            mExtProvAgent.close();
        }
    }

    /**
     * Native pointer wrapper for the external provisioning agent, constructed from native code.
     */
    protected static class ExtProvAgent extends Pointer {
        @JNI
        ExtProvAgent() {
            super();
        }
    }
}
