/*
 * A rounded call-action button built on FloatActionButton that shows one line of text with an icon
 * at its reading start. The constructor creates the label, and init reads the type and dismiss
 * type from XML and calls calculateType. calculateType maps the type to a label, a background
 * color and an icon through decoreButton. Only after that is the label's start margin computed,
 * because getButtonMargin measures the icon and text that decoreButton set. adjustView later
 * recomputes that margin, and the button's own margins, when the button shares its row with
 * another or stands alone.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Units;

public class ActionButton extends FloatActionButton {

    /**
     * Values of the XML type attribute. calculateType turns each one into a label, a color and an
     * icon, and any value outside this list leaves the button undecorated.
     */
    public static final int TYPE_ANSWER_VIDEO_CALL = 1;
    public static final int TYPE_ANSWER_CALL = 2;
    public static final int TYPE_IGNORE_CALL = 3;
    public static final int TYPE_REJECT_CALL = 4;
    public static final int TYPE_END_CALL = 5;
    public static final int TYPE_DISMISS = 6;
    public static final int TYPE_SWITCH_CALL = 7;
    public static final int TYPE_RETRY_CALL = 8;
    public static final int TYPE_CLOSE_CALL = 9;
    public static final int TYPE_FORWARD_CALL = 10;
    public static final int TYPE_CLOSE_INFO = 11;
    public static final int TYPE_VERIFIED = 12;
    public static final int TYPE_TRUST = 13;
    public static final int TYPE_UNTRUST = 14;
    public static final int TYPE_TRANSFER = 15;
    public static final int TYPE_CANCEL_TRANSFER = 16;

    /**
     * Only used by TYPE_DISMISS: keypad gets the end-call color and call gets the ignore color.
     */
    public static final int DISMISS_TYPE_KEYPAD = 1;
    public static final int DISMISS_TYPE_CALL = 2;

    private final Resources mResources = getResources();
    private RelativeLayout mParentLayout;
    private final ActionButtonTextView mTextView;
    private int mType;
    private int mDismissType;
    private int mAnswerCallBgColor;
    private int mIgnoreCallBgColor;
    private int mEndCallBgColor;
    /**
     * Corner radius of the background, set to half the bottom_sheet_button_height dimension, so a
     * button of that height has fully rounded ends.
     */
    private int mRadius;
    /**
     * Screen width in pixels minus the bottom-sheet start and end margins. This is the full width
     * one centered button can span.
     */
    private final int mComponentWidth;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultProperties();
        mTextView = new ActionButtonTextView(context);
        // The label follows the app's configured layout direction, which setDrawableIcon and
        // getButtonMargin both read to choose the icon side.
        mTextView.setLayoutDirection(AndroidUtil.getResources().getConfiguration().getLayoutDirection());
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setMaxLines(1);
        // Must run before the margin below, because getButtonMargin reads the icon that
        // calculateType installs. A type with no matching case installs no icon for it to measure.
        init(attrs);
        mTextView.setTypeface(Application.instance().getDefaultFont());
        mComponentWidth = AndroidUtil.getAndroidMetrics().getMetricsWidthPixels() -
                mResources.getDimensionPixelSize(R.dimen.bottom_sheet_margin_lr) * 2;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The initial margin assumes the button spans the whole component width, which is the same
        // value adjustView(Align.CENTER) produces.
        layoutParams.setMarginStart(getButtonMargin(mComponentWidth));
        addView(mTextView, layoutParams);
    }

    /**
     * The type defaults to TYPE_ANSWER_CALL and the dismiss type to DISMISS_TYPE_KEYPAD when the
     * attributes are absent. The three shared colors are loaded before calculateType uses them.
     */
    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);
        mType = typedArray.getInt(R.styleable.ActionButton_type, TYPE_ANSWER_CALL);
        mDismissType = typedArray.getInt(R.styleable.ActionButton_dismissType, DISMISS_TYPE_KEYPAD);
        mAnswerCallBgColor = AndroidUtil.getColor(R.color.answer_call_bg_color);
        mIgnoreCallBgColor = AndroidUtil.getColor(R.color.ignore_call_bg_color);
        mEndCallBgColor = AndroidUtil.getColor(R.color.end_call_bg_color);
        mRadius = mResources.getDimensionPixelSize(R.dimen.bottom_sheet_button_height) / 2;
        calculateType();
        typedArray.recycle();
    }

    /**
     * Re-applies the current mType. The answer-call type is labelled "no video" with a
     * videocam-off icon, while the video variant has its own type.
     */
    public void calculateType() {
        switch (mType) {
            case TYPE_ANSWER_VIDEO_CALL:
                decoreButton(mResources.getString(R.string.lbl_video), mAnswerCallBgColor,
                        R.drawable.ic_videocam_24dp);
                break;

            case TYPE_REJECT_CALL:
                decoreButton(mResources.getString(R.string.lbl_reject), mEndCallBgColor,
                        R.drawable.ic_call_end_24dp);
                break;

            case TYPE_IGNORE_CALL:
                decoreButton(mResources.getString(R.string.ignore), mIgnoreCallBgColor,
                        R.drawable.ic_close_24dp);
                break;

            case TYPE_END_CALL:
                decoreButton(mResources.getString(R.string.lbl_end_call), mEndCallBgColor,
                        R.drawable.ic_call_end_24dp);
                break;

            case TYPE_ANSWER_CALL:
                decoreButton(mResources.getString(R.string.lbl_no_video), mAnswerCallBgColor,
                        R.drawable.ic_videocam_off_24dp);
                break;

            // The dismiss color depends on mDismissType. For example, DISMISS_TYPE_KEYPAD (1)
            // selects mEndCallBgColor, and any other value selects mIgnoreCallBgColor.
            case TYPE_DISMISS:
                decoreButton(mResources.getString(R.string.dismiss),
                        mDismissType == DISMISS_TYPE_KEYPAD ? mEndCallBgColor : mIgnoreCallBgColor,
                        R.drawable.ic_close_24dp);
                break;

            case TYPE_SWITCH_CALL:
                decoreButton(mResources.getString(R.string.lbl_switch_call), mIgnoreCallBgColor,
                        R.drawable.ic_switch_call_24dp);
                break;

            case TYPE_RETRY_CALL:
                decoreButton(mResources.getString(R.string.lbl_retry_call), mIgnoreCallBgColor,
                        R.drawable.ic_retry_call_24dp);
                break;

            case TYPE_CLOSE_CALL:
                decoreButton(mResources.getString(R.string.lbl_close_call), mEndCallBgColor,
                        R.drawable.ic_close_24dp);
                break;

            case TYPE_FORWARD_CALL:
                decoreButton(mResources.getString(R.string.lbl_forward_call), mIgnoreCallBgColor,
                        R.drawable.ic_forward_call_24dp);
                break;

            case TYPE_CLOSE_INFO:
                decoreButton(mResources.getString(R.string.close), AndroidUtil.getColor(R.color.close_info_bg),
                        R.drawable.ic_close_24dp);
                break;

            case TYPE_VERIFIED:
                decoreButton(mResources.getString(R.string.verified), mAnswerCallBgColor,
                        R.drawable.ic_verified_white_24px);
                break;

            case TYPE_TRUST:
                decoreButton(mResources.getString(R.string.trust_pbx), mAnswerCallBgColor,
                        R.drawable.ic_thumb_up_white_24px);
                break;

            case TYPE_UNTRUST:
                decoreButton(mResources.getString(R.string.dont_trust_pbx), mEndCallBgColor,
                        R.drawable.ic_thumb_down_white_24px);
                break;

            case TYPE_TRANSFER:
                decoreButton(mResources.getString(R.string.lbl_transfer), mAnswerCallBgColor,
                        R.drawable.ic_call_transfer);
                break;

            case TYPE_CANCEL_TRANSFER:
                decoreButton(mResources.getString(android.R.string.cancel), AndroidUtil.getColor(R.color.close_info_bg),
                        R.drawable.ic_close_24dp);
                break;
        }
    }

    /**
     * Sets the text, white text color, size and icon padding, then the background and icon. The
     * text size dimension is applied as raw pixels, so it is not scaled a second time.
     */
    public void decoreButton(String buttonText, int buttonColor, int drawableId) {
        mTextView.setText(buttonText);
        mTextView.setTextColor(AndroidUtil.getColor(R.color.white_color));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtil.getDimension(R.dimen.call_action_button_text_size));
        mTextView.setCompoundDrawablePadding(AndroidUtil.getDimension(R.dimen.call_action_button_drawable_padding));
        setButtonBackground(buttonColor);
        setDrawableIcon(AndroidUtil.getDrawable(drawableId));
    }

    public void setButtonText(String text) {
        mTextView.setText(text);
    }

    /**
     * The three-argument overload is the one this class overrides. It sets the background color,
     * derives the ripple color, and then hands off to the superclass.
     */
    @Override
    public void setButtonBackground(int backgroundColor, int tintColor, boolean enabled) {
        setBackgroundColor(backgroundColor);
        setRippleColor(makePressedColor());
        setButtonBackground(this, enabled);
    }

    /**
     * Places the icon at the reading start: right in RTL, left otherwise. Index 2 or 0 in
     * getButtonMargin matches this choice.
     */
    public void setDrawableIcon(Drawable background) {
        if (mTextView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, background, null);
        } else {
            mTextView.setCompoundDrawablesWithIntrinsicBounds(background, null, null, null);
        }
    }

    /**
     * START and END treat the button as one of two side by side, each getting half of the width
     * left after one gap of padding. CENTER gives it the whole width. For example, with a
     * component width of 1000 px and padding of 40 px, each half is (1000 - 40) / 2 = 480 px.
     */
    public void adjustView(Align align) {
        boolean isDividedByTwo = (align != Align.CENTER);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
        int padding = mResources.getDimensionPixelSize(R.dimen.bottom_sheet_margin_lr);
        int margin = getButtonMargin((mComponentWidth - (isDividedByTwo ? padding : 0)) /
                (isDividedByTwo ? 2 : 1));
        layoutParams.setMarginStart(margin);
        mTextView.setLayoutParams(layoutParams);

        // The button's own layout params must be margin params for this cast. START and END set
        // only their own side to half the padding, while CENTER clears both sides.
        ViewGroup.MarginLayoutParams parentLayoutParams = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
        switch (align) {
            case START:
                parentLayoutParams.setMarginStart(padding / 2);
                break;

            case CENTER:
                parentLayoutParams.setMarginEnd(0);
                parentLayoutParams.setMarginStart(0);
                break;

            case END:
                parentLayoutParams.setMarginEnd(padding / 2);
                break;
        }
        this.setLayoutParams(parentLayoutParams);
    }

    /**
     * Centers the icon, the 10 dp gap and the text within spaceLeft by returning half of the
     * unused width. For example, with spaceLeft 480, a 24 px icon, 10 px for 10 dp and 100 px of
     * text, the result is (480 - 24 - 10 - 100) / 2 = 173.
     */
    private int getButtonMargin(int spaceLeft) {
        final float offset = 10.0f; // dp
        // In RTL the icon sits in the right compound slot (index 2), otherwise in the left one
        // (index 0).
        int position = (mTextView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? 2 : 0;
        return (spaceLeft -
                mTextView.getCompoundDrawables()[position].getIntrinsicWidth() - Units.dp(offset) -
                Utils.getTextWidth(mTextView.getPaint(), mTextView.getText().toString(),
                        mTextView.getTextSize())) / 2;
    }

    /**
     * The background is a rounded rectangle with mRadius corners in the requested color.
     */
    @Override
    public Drawable getBackgroundDrawable(int color) {
        return DrawableUtil.getRoundRect(color, mRadius);
    }

    /**
     * Placements accepted by adjustView.
     */
    public enum Align {
        START, CENTER, END;
    }
}
