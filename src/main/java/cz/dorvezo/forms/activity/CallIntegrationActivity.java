/*
 * Extends the preferences screen so that the call integration mode can require a setup wizard.
 * onCreate has the presenter register the calling account, finds the keyed widget for the
 * callIntegrationMode preference, registers the wizard launcher and binds a change listener. When
 * the user picks a value for which the presenter requires the wizard, the change is refused and
 * the wizard is launched instead. Its result either stores "managed" or falls back from "managed"
 * or no value to "bestEffort", and the widget is then reloaded from storage. onResume refreshes
 * all widgets.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.presenter.CallIntegrationPresenter;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.libsoftphone.Instance;

import java.util.List;

public class CallIntegrationActivity extends PreferencesActivity {
    private static final Log LOG = new Log(CallIntegrationActivity.class);

    protected KeyedWidget mCallIntegrationOptionsWidget;
    protected CallIntegrationPresenter mCallIntegrationPresenter;

    private ActivityResultLauncher<Void> mWizardLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a form, no presenter, widget or launcher is set up; later methods check the
        // widget for null.
        if (mForm == null) return;

        mCallIntegrationPresenter = new CallIntegrationPresenter();
        mCallIntegrationPresenter.registerCallingAccount();
        mCallIntegrationOptionsWidget = findCallIntegrationOptionsWidget(mForm.getChildren());

        // AndroidX requires result launchers to be registered while the activity is being created,
        // before it is started.
        mWizardLauncher = registerForActivityResult(new CallIntegrationWizardActivity.Contract(), this::onWizardResult);
        bindListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForm != null) refreshWidgets(mForm.getChildren());
    }

    /**
     * The search is depth-first, so a match inside a nested WidgetList wins over later siblings;
     * each nested list without a match also logs the error.
     */
    private KeyedWidget findCallIntegrationOptionsWidget(List<Widget> content) {
        final String keyName = getKeyName();
        for (Widget widget : content) {
            if (widget instanceof WidgetList) {
                final KeyedWidget callIntegrationOptions = findCallIntegrationOptionsWidget(((WidgetList) widget).getChildren());
                if (callIntegrationOptions != null) return callIntegrationOptions;
            } else if (widget instanceof KeyedWidget) {
                final KeyedWidget keyedWidget = (KeyedWidget) widget;
                final Object key = keyedWidget.getKey();
                // Only a String key equal to the preference name matches.
                if (key instanceof String && ((String) key).equals(keyName))
                    return keyedWidget;
            }
        }
        LOG.error("No widget for Call Integration PrefKey found.");
        return null;
    }


    private String getKeyName() {
        return Instance.preferences.callIntegrationMode.name;
    }

    /**
     * The flag is true when the wizard reports that it registered a calling account; "managed" is
     * stored only if the presenter's requirements also hold.
     */
    private void onWizardResult(boolean callingAccountRegistrationFromWizard) {
        if (mCallIntegrationOptionsWidget == null) return;
        if (callingAccountRegistrationFromWizard && mCallIntegrationPresenter.areRequirementsSatisfied()) {
            mCallIntegrationOptionsWidget.postValue("managed");
            mCallIntegrationOptionsWidget.save(getStorage());
        } else {
            // when calling account is not present, the managed should be cleared
            Object value = mCallIntegrationOptionsWidget.getValue();
            // Only a missing value or "managed" is replaced; any other stored mode is kept.
            if (value == null || "managed".equals(value)) {
                mCallIntegrationOptionsWidget.postValue("bestEffort");
                mCallIntegrationOptionsWidget.save(getStorage());
            }
        }
        // The select shows what is stored now, not the option last tapped.
        mCallIntegrationOptionsWidget.load(getStorage());
    }

    private void bindListener() {
        if ( mCallIntegrationOptionsWidget == null ) return;
        mCallIntegrationOptionsWidget.bindListener(new Widget.OnValueChangedListener() {
            @Override
            public boolean onBeforeValueChanged(Object oldValue, Object newValue) {
                // Values that are not strings, or that need no wizard, pass unchanged; returning
                // false refuses the change, so the wizard result alone decides what is stored.
                if (!(newValue instanceof String)) return true;
                if (!mCallIntegrationPresenter.shouldShowWizard((String) newValue)) return true;
                mWizardLauncher.launch(null);
                return false;
            }
        });
    }

}
