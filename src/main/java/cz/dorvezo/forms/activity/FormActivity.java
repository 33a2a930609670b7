/*
 * Shows a form described by JSON and keeps its values in the storage returned by getStorage(). The
 * JSON comes from the launching intent, either as raw text under EXTRA_FORM_JSON or as a form name
 * looked up through Theme. onCreate builds the form, makes this activity its controller, binds the
 * item listeners and shows the form's view, finishing with a logged error when any of these steps
 * yields null. The form is loaded from storage on every onStart. It is validated and saved when
 * the user leaves with the back or home button, and leaving is refused, via onValidationFailed,
 * while validation fails.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.LogUtil;

import java.util.LinkedHashSet;

public abstract class FormActivity extends Activity implements FormController {
    private static final Log LOG = new Log(FormActivity.class);
    public static final String EXTRA_FORM_JSON = "FORM_JSON";
    public static final String EXTRA_FORM_NAME = "FORM_NAME";

    protected Form mForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the soft keyboard opens, so the form's fields stay reachable
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        String jsonExtra = getIntent().getStringExtra(EXTRA_FORM_JSON);
        String nameExtra = getIntent().getStringExtra(EXTRA_FORM_NAME);

        // The JSON extra wins; when both extras are present, the name is ignored.
        if (jsonExtra != null) {
            mForm = Form.inflate(this, Json.parse(jsonExtra));

            if (mForm == null) {
                // finish() does not end onCreate, so each bail is followed by a return; otherwise
                // the null mForm would be used below.
                bail(R.string.forms_activity_form_error_load);
                return;
            }
        } else if (nameExtra != null) {
            mForm = Form.inflate(this, Theme.getForm(nameExtra));

            if (mForm == null) {
                bail(R.string.forms_activity_form_error_load_n, nameExtra);
                return;
            }
        } else {
            bail(R.string.forms_activity_form_error_load);
            return;
        }

        mForm.setFormController(this);

        // The set keeps listeners in the order they were collected and holds each one only once.
        LinkedHashSet<Item.BindingListener> listeners = new LinkedHashSet<>();
        mForm.collectListeners(listeners);
        mForm.bindListeners(listeners);
        View formView = mForm.getView(this);


        // mForm is already set here, but the activity still finishes if the form gives no view.
        if (formView == null) {
            if (nameExtra == null) {
                bail(R.string.forms_activity_form_error_load);
            } else {
                bail(R.string.forms_activity_form_error_load_n, nameExtra);
            }
        } else {
            setContentView(formView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so storage is read again each time the activity
        // comes back to the foreground.
        doLoad();
    }

    /**
     * Allow validation on back button press and save on success
     */
    @Override
    public void onBackPressed() {
        if (save()) { //save() validates first and stores the data only when validation passes
            super.onBackPressed();
        } else {
            onValidationFailed();
        }
    }

    /**
     * Hook called from onBackPressed when save() fails validation; the activity stays open.
     */
    public void onValidationFailed() {
        // nothing by default
    }

    /**
     * Make the back button call onBackPressed() that handles validation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the toolbar home button through onBackPressed, so it gets the same
        // validate-then-save check as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * doLoad, doSave and doValidate are the overridable steps; save() calls doValidate and then
     * doSave.
     */
    protected void doLoad() {
        mForm.load(getStorage());
    }

    protected void doSave() {
        mForm.save(getStorage());
    }

    protected boolean doValidate() {
        return mForm.validate(getStorage());
    }

    protected void bail(int resId, Object... args) {
        LogUtil.error(new Location().up(), LOG, resId, args);
        finish();
    }

    @Override
    public final boolean save() {
        if (!doValidate())
            return false;

        doSave();
        return true;
    }

    @Override
    public void reset() {
        mForm.reset(getStorage());
    }

    @Override
    public void reset(KeyedWidget widget) {
        // Resets only the given widget against storage, rather than the whole form as reset()
        // does.
        mForm.reset(getStorage(), widget);
    }

    @Override
    public void open(Intent intent) {
        startActivity(intent);
    }

}
