/*
 * A text input bound to a storage key and configured from JSON attributes: input type, validator,
 * maximum length, copy blocking, password toggle, read-only state, a reset button, and what to do
 * when its condition turns off. createView builds a material text field inside a vertical layout,
 * and later code finds the field and its layout again through two private tag objects. load puts
 * the stored value into the field and records its runtime type in the Watcher, which converts
 * typed text back to that type before reporting a change. validate shows the validator's message
 * as an error on the layout, and the reset button and condition changes act through the form
 * controller.
 */
package cz.dorvezo.forms.widget;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.textfield.TextInputEditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.validator.Validator;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InputWidget extends KeyedWidget {

  public static class Attributes extends KeyedWidget.Attributes {
    public static final String ENABLED = "enabled";
    public static final String TYPE = "type";
    public static final String VALIDATOR = "validator";
    public static final String RESETTABLE = "resettable";
    public static final String MAX_LENGTH = "maxLength";
    public static final String PREVENT_COPY = "preventCopy";
    public static final String TOGGLE_PASSWORD = "togglePassword";
    public static final String ON_CONDITION_CHANGE = "onConditionChange";
  }

  /** Possible input types of InputWidget. */
  public static class Type {
    public static final String PHONE = "phone";
    public static final String NUMBER = "number";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String PIN = "pin";
    public static final String NAME = "name";
    public static final String TEXT = "text";
    public static final String URL = "url";
  }

  /** Possible actions on condition change */
  @Retention(RetentionPolicy.SOURCE)
  public @interface OnConditionChangeAction {}
  public static final String NONE = "none"; // no action
  public static final String SAVE = "save"; // save input
  public static final String CLEAR = "clear"; // clear input

  private static final Log LOG = Widget.createLog(InputWidget.class);

  /**
   * Each tag is a distinct object, so looking a view up by one of these tags can only find the
   * view that was tagged with it here.
   */
  private static final Object TAG_LAYOUT = new Object();
  private static final Object TAG_EDIT = new Object();

  private FormController mFormController;
  protected String mType;
  protected Validator mValidator;
  protected boolean mResettable;
  protected int mMaxLength;
  protected boolean mPreventCopy;
  protected boolean mTogglePassword;
  protected String mOnConditionChange;
  protected Watcher mWatcher = new Watcher();
  /**
   * A single animation instance, fading from full opacity to 0.8, is reused for every click on the
   * reset button.
   */
  private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);

  public InputWidget(Json.Dict dict) {
    super(LOG, dict);

    if (dict != null) {
      mType = Types.getString(dict.get(Attributes.TYPE));
      mValidator = Validator.inflate(this, dict.get(Attributes.VALIDATOR));
      mResettable = Types.getBool(dict.get(Attributes.RESETTABLE), false);
      // A maximum length of -1 means no limit. onConditionChange falls back to NONE when the
      // attribute is absent.
      mMaxLength = Types.getInt(dict.get(Attributes.MAX_LENGTH), -1);
      mPreventCopy = Types.getBool(dict.get(Attributes.PREVENT_COPY), false);
      mTogglePassword = Types.getBool(dict.get(Attributes.TOGGLE_PASSWORD), false);
      mOnConditionChange = Types.getString(dict.get(Attributes.ON_CONDITION_CHANGE), NONE);
    }
  }

  @Override
  public void load(Storage storage) {
    super.load(storage);

    // Before the view exists only the widget's value is updated. The text field is filled only by
    // a load that happens after the view has been created.
    if (!viewCreated()) return;

    TextInputEditText textInputEditText = getView(null).findViewWithTag(TAG_EDIT);
    loadText(textInputEditText);
  }

  @Override
  public void setFormController(FormController controller) {
    super.setFormController(controller);
    mFormController = controller;
  }

  @Override
  protected View createView(Activity context) {
    LinearLayout parent = createParentLayout(context);
    parent.setOrientation(LinearLayout.VERTICAL);

    FixedHintTextInputLayout textInputLayout = new FixedHintTextInputLayout(context);
    // Hint animation is turned off while the field is built and is turned on again in loadText
    // once the first text has been set.
    textInputLayout.setHintAnimationEnabled(false);
    ViewUtil.API.setTextAlignment(textInputLayout);
    textInputLayout.setGravity(Gravity.START);
    textInputLayout.setPadding(0, Units.dp(5), 0, 0);

    TextInputEditText editText = ViewUtil.API.createTextInputEditText(context, R.attr.settingsEditTextStyle);
    ViewUtil.API.setTextAlignment(editText);
    editText.setGravity(Gravity.START);
    if (mPreventCopy) {
      TextUtil.disableCopy(editText);
    }
    if (mTitle != null) {
      editText.setHint(mTitle);
      editText.setContentDescription(mTitle);
    }
    // A typed field gets the input class and flags from getInputType. An untyped field is only
    // made single-line.
    if (mType != null) {
      editText.setInputType(getInputType());
    } else {
      editText.setSingleLine();
    }
    textInputLayout.setPasswordVisibilityToggleEnabled(mTogglePassword);
    editText.addTextChangedListener(mWatcher);

    // With maxLength 4, for example, the length filter stops input at four characters.
    if (mMaxLength != -1) {
      editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});
    }

    editText.setTag(TAG_EDIT);
    editText.setEnabled(!mReadOnly);
    textInputLayout.addView(editText);
    textInputLayout.setTag(TAG_LAYOUT);

    // In resettable mode the field and a reset button share a relative layout: the button is
    // pinned to the end edge, and the field runs from the parent's start edge up to the button's
    // start edge.
    if (mResettable) {
      RelativeLayout relativeLayout = new RelativeLayout(context);
      Button resetButton = ViewUtil.API.createButton(context, R.attr.SettingsResetButtonStyle);
      RelativeLayout.LayoutParams paramsRB = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      paramsRB.setMarginStart(Units.dp(10));
      paramsRB.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
      paramsRB.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      resetButton.setGravity(Gravity.CENTER);
      relativeLayout.addView(resetButton, paramsRB);
      // The button needs an id because the field's START_OF rule below refers to it.
      resetButton.setId(R.id.reset_button);
      resetButton.setOnClickListener(thisView -> {
        thisView.startAnimation(buttonClick);
        // Clicks are ignored when no view is present. The reset itself is delegated to the
        // controller, which is given this widget.
        if (!viewCreated()) return;
        FormController ctrl = mFormController;
        if (ctrl != null) {
          ctrl.reset(this);
        }
      });
      relativeLayout.addView(textInputLayout);
      // addView without parameters gave the field default RelativeLayout parameters, so this cast
      // holds and the rules can be added to them.
      RelativeLayout.LayoutParams paramsTIL = (RelativeLayout.LayoutParams) textInputLayout.getLayoutParams();

      // The constants are a 4dp margin around the field, 1dp padding inside the edit text, and
      // container padding taken from the main-content dimensions.
      final int MARGIN = Units.dp(4);
      final int PADDING = Units.dp(1);
      final int MIN_PADDING_TB = AndroidUtil.getDimension(R.dimen.main_content_tb_padding);
      final int MIN_PADDING_LR = AndroidUtil.getDimension(R.dimen.main_content_lr_padding);

      paramsTIL.addRule(RelativeLayout.START_OF, resetButton.getId());
      paramsTIL.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
      paramsTIL.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

      paramsTIL.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
      editText.setPadding(PADDING, PADDING, PADDING, PADDING);
      relativeLayout.setPadding(MIN_PADDING_LR, MIN_PADDING_TB, MIN_PADDING_LR, MIN_PADDING_TB);
      textInputLayout.setLayoutParams(paramsTIL);

      relativeLayout.setGravity(Gravity.CENTER);
      parent.addView(relativeLayout);
    } else {
      parent.addView(textInputLayout);
    }

    View descriptionView = createDescriptionView(context);

    if (descriptionView != null) {
      parent.addView(descriptionView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    return parent;
  }

  private void loadText(TextInputEditText editText) {
    Object value = getValue();
    // The loaded value is recorded before setText, so any change reported by the watcher is
    // converted to the loaded value's class. For example, with a stored Integer 5, typing "12" is
    // reported as Integer 12.
    mWatcher.defaultValue = value;
    editText.setText(value == null ? "" : value.toString());
    FixedHintTextInputLayout layout = (FixedHintTextInputLayout) getView(null).findViewWithTag(TAG_LAYOUT);
    if (layout != null) {
      layout.setHintAnimationEnabled(true);
    }
    editText.setEnabled(!mReadOnly);
  }

  /**
   * Maps the type attribute to an Android input type. For example, "pin" gives the number class
   * with the password variation, so the digits are masked. An unknown type falls back to the plain
   * text class.
   */
  private int getInputType() {
    int flags = 0;

    if (Type.PHONE.equals(mType)) flags = InputType.TYPE_CLASS_PHONE;
    else if (Type.NUMBER.equals(mType)) flags = InputType.TYPE_CLASS_NUMBER;
    else if (Type.EMAIL.equals(mType)) flags = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    else if (Type.PASSWORD.equals(mType)) flags = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    else if (Type.PIN.equals(mType)) flags = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    else if (Type.NAME.equals(mType)) flags = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    else if (Type.TEXT.equals(mType)) flags = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    else if (Type.URL.equals(mType)) flags = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
    else flags = InputType.TYPE_CLASS_TEXT;

    return flags;
  }

  @Override
  public boolean validate(Storage storage) {
    // Base validation runs first. Without a view there is no field to mark, so the widget counts
    // as valid.
    if (!super.validate(storage)) return false;
    if (!viewCreated()) return true;

    FixedHintTextInputLayout layout = (FixedHintTextInputLayout) getView(null).findViewWithTag(TAG_LAYOUT);
    Object value = getValue();
    // There is no message when no validator exists, or when a condition exists and does not
    // validate. Otherwise the validator checks the current value.
    String message = (mValidator == null) ? null
            : (mCondition != null) ? (!mCondition.validate() ? null : mValidator.validate(value))
            : mValidator.validate(value);

    // A null or empty message counts as valid, and the error is switched off on the layout so an
    // earlier error disappears.
    boolean error = !TextUtils.isEmpty(message);
    layout.setErrorEnabled(error);
    if (error) layout.setError(message);

    return !error;
  }

  @Override
  protected void onReadOnlyChanged() {
    if (!viewCreated()) return;
    View view = getView(null).findViewWithTag(TAG_EDIT);
    // A read-only widget keeps its field disabled, and clearing read-only enables it again.
    view.setEnabled(!mReadOnly);
  }

  @Override
  protected void onConditionChanged(boolean enabled) {
    super.onConditionChanged(enabled);
    if (!enabled) {
      if (viewCreated() && mFormController != null) {
        switch (mOnConditionChange) {
          case InputWidget.SAVE:
            doSave(mFormController.getStorage());
            break;
          case InputWidget.CLEAR:
            // valueChanged marks the widget dirty only if its value was not already empty.
            // loadText then shows the empty value, and doSave writes it only when the widget is
            // dirty.
            valueChanged("");
            loadText(getView(null).findViewWithTag(TAG_EDIT));
            doSave(mFormController.getStorage());
            break;
          case InputWidget.NONE:
            break;
        }
      }
    }
  }

  /**
   * Turns text edits into value changes and clears any shown error on every edit.
   */
  public class Watcher implements TextChangedListener {

    /**
     * Holds the value last loaded into the field. While it is null, the raw string is reported
     * unconverted.
     */
    public Object defaultValue = null;

    @Override
    public void onChanged(String s) {
      Object value = s;
      if (defaultValue != null) {
        value = Types.convertTo(s, defaultValue.getClass());
      }
      // When the conversion yields null, the widget's value is left unchanged, but the error is
      // still cleared.
      if (value != null) {
        valueChanged(value);
      }
      FixedHintTextInputLayout layout = (FixedHintTextInputLayout) getView(null).findViewWithTag(TAG_LAYOUT);
      layout.setErrorEnabled(false);
      layout.setError(null);
    }
  }
}
