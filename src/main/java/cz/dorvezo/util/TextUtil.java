/*
 * Sizes text for Android views and collects small text helpers. The size getters scale the screen
 * height, which is read once when the class loads. textFits measures with a paint and returns a
 * scale factor, and adjustFontSize applies that factor again and again until the text fits. The
 * adjustTextViewFontSize overloads pass a TextView's paint, typeface and text into that loop and
 * write the result back in pixels. Other helpers check phone-number characters, resize every text
 * leaf of a view tree, size dialog buttons, add direction override marks, block the selection
 * menu, test glyph support and load string resources.
 */
package cz.dorvezo.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.commons.util.CollectionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

public class TextUtil {
    public static final String ELLIPSIZE = "\u2026"; // it is a "..." character

    // Text sizes as percents of the screen height
    private static final float TEXT_SMALL_SIZE_PERCENT = 2.75f;
    private static final float TEXT_MEDIUM_SIZE_PERCENT = 3.05f;
    private static final float TEXT_LARGE_SIZE_PERCENT = 3.33f;

    /**
     * Because this is a static final value, a later change in screen height is never seen by the
     * size getters.
     */
    private static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();

    public static int getSmallSize() {
        // The cast truncates. For example, a height of 1920 with 2.75 percent gives 52.8, which
        // becomes 52 px.
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_SMALL_SIZE_PERCENT) / 100);
    }

    public static int getMediumSize() {
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_MEDIUM_SIZE_PERCENT) / 100);
    }

    public static int getLargeSize() {
        return (int) (SCREEN_HEIGHT * getPercentTextSize(TEXT_LARGE_SIZE_PERCENT) / 100);
    }

    /**
     * Adds 0.5f to text sizes on small screens.
     */
    private static float getPercentTextSize(float percent) {
        // For example, at a height of 400 the small size uses 3.25 percent: 400 * 3.25 / 100 = 13
        // px.
        return SCREEN_HEIGHT < 480 ? percent + 0.5f : percent;
    }

    /**
     * @return multiplier by which {@code paint#fontSize} needs to be adjusted in order for the
     * {@code text} to fit within the {@code requiredWidth} and {@code requiredHeight} or 1 if it already fits.
     */
    public static float textFits(TextPaint paint, float requiredWidth, float requiredHeight, String text) {
        float width = 0;
        float height = 0;

        Rect bounds = new Rect();

        // Height comes from a fixed sample with ascenders and descenders, not from the text
        // itself. If those bounds are shorter than the paint size, the paint size plus 2 is used
        // instead.
        paint.getTextBounds("(dj)", 0, 4, bounds); // descenders and ascenders
        if (bounds.height() < paint.getTextSize())
            height = paint.getTextSize() + 2;
        else
            height = bounds.height();

        // Callers pass a width of -1 to ignore width. A width of zero or less, or empty text,
        // leaves only height to decide, and the width ratio is then 100 so that min picks the
        // height ratio.
        boolean textExists = requiredWidth > 0 && !TextUtils.isEmpty(text);
        if (textExists) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            // For example, a bounds width of 20 gets min(4, 2) = 2 of padding, giving 22. A width
            // of 200 gets the full 4, giving 204.
            width = bounds.width() + Math.min(4, bounds.width() * 0.1f); // it won't fit if it is 100 percent width. 4 is padding, and 10 percent is max padding if text is short
        }

        // A factor above 1 is returned when the text fills less than 90 percent of the box. For
        // example, a height of 60 against 40 required gives 0.667. A height of 30 against 40 is
        // below 36, so it gives 1.333.
        float multiplier = Math.min(requiredHeight / height, textExists ? (requiredWidth / width) : 100); // height or width which is more out of range
        return height > requiredHeight || (textExists && width > requiredWidth)
                || height < Math.floor(requiredHeight * 0.9f) || (textExists && width < Math.floor(requiredWidth * 0.9f))
                ? multiplier : 1f;
    }

    /**
     * Finds a font size at which the text fits within {@code width} and {@code height},
     * clamped to {@code minTextSize} and {@code maxTextSize}.
     */
    public static float adjustFontSize(TextPaint paint, Typeface typeface, float fontSize, String text, int width, int height, float minTextSize, float maxTextSize) {
        // Every size is kept at 2 px or more, and the starting size is raised to that floor.
        if (minTextSize < 2)
            minTextSize = 2;
        if (fontSize < minTextSize)
            fontSize = minTextSize;
        paint.setTypeface(typeface);

        boolean increasePlease = false;
        // Holds the last factor from textFits. It starts at 1, so the first pass only measures.
        float multiplier = 1;

        // stops when the size would grow again right after shrinking
        while (multiplier < 1 || !increasePlease) {
            // This flag is true once a pass has shrunk the size. If the next factor is above 1,
            // the loop ends at the shrunk size, so a size that is just too big never bounces back
            // up.
            increasePlease = multiplier < 1;
            fontSize = fontSize * multiplier;
            // When the scaled size goes past either limit, the limit is returned. The paint keeps
            // the size from the previous pass.
            if (fontSize < minTextSize)
                return minTextSize;
            if (fontSize > maxTextSize)
                return maxTextSize;

            // textFits measures with the paint's current size, so the size must be set before the
            // call.
            paint.setTextSize(fontSize);

            multiplier = textFits(paint, width, height, text);

            if (multiplier == 1)
                break;
        }

        return fontSize;
    }

    public static void adjustTextViewFontSize(TextView tv, String s, int width, int height, float minTextSize, float maxTextSize) {
        float fontSize = tv.getTextSize();
        TextPaint paint = tv.getPaint();
        fontSize = adjustFontSize(paint, tv.getTypeface(), fontSize, s, width, height, minTextSize, maxTextSize);
        // getTextSize and the computed size are both in pixels, so the pixel unit keeps them the
        // same.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    public static void adjustTextViewFontSize(TextView tv, String s, int width, int height) {
        adjustTextViewFontSize(tv, s, width, height, 2, 200);
    }

    public static void adjustTextViewFontSize(TextView tv, int width, int height, float minTextSize, float maxTextSize) {
        // When the layout width is WRAP_CONTENT, or the width given is not positive, -1 is passed,
        // so only height limits the size.
        adjustTextViewFontSize(tv, tv.getText().toString(), (width > 0 && tv.getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) ? width : -1, height, minTextSize, maxTextSize);
    }

    public static void adjustTextViewFontSize(TextView tv, int width, int height) {
        adjustTextViewFontSize(tv, width, height, 2, 200);
    }

    public static void adjustTextViewFontSize(TextView tv, String s, int height) {
        adjustTextViewFontSize(tv, s, -1, height);
    }

    public static void adjustTextViewFontSize(TextView tv, int height) {
        adjustTextViewFontSize(tv, -1, height);
    }

    public static void adjustTextView(TextView tv, int height) {
        tv.getLayoutParams().height = height;
        // The font is fitted to half of the new view height. For example, a height of 120 fits
        // text into 60 px.
        TextUtil.adjustTextViewFontSize(tv, -1, height >> 1);
    }

    public static void adjustChildTextView(View parent, int childId, int height) {
        View child = parent.findViewById(childId);
        // A missing child (null) or one that is not a TextView is skipped without error.
        if (!(child instanceof TextView))
            return;

        TextView tv = (TextView) child;
        TextUtil.adjustTextView(tv, height);
    }

    /**
     * This is brute force that basically whitelists the set of characters that are allowed to appear
     * in phone number e.g. from contact.
     */
    public static boolean isCallNumber(String data) {
        // An empty string has nothing to reject, so it returns true.
        int len = data.length();

        for (int i = 0; i < len; ++i) {
            char c = data.charAt(i);

            switch (c) {
                // SSIP chars and use cases
                case ':': // user@sip.example:5060
                case '*':
                case '#':
                case '\\': // for support of SIP form entry
                case '.': // for IP numbers
                // telephone number (with 0-9 digits)
                case ' ':
                case '+':
                case '(':
                case ')':
                case '-':
                case '/':
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                case ',': // Used for pause and wait in Android telephones
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public static void applyTextSize(View root, int textSize) {
        // The tree is walked with an explicit stack. Only TextViews that are not ViewGroups are
        // resized, in pixels, and the groups themselves are left alone.
        Stack<View> stack = new Stack<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            View v = stack.pop();
            if (v instanceof ViewGroup){
                ViewGroup group = (ViewGroup) v;
                int cnt = group.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    stack.push(group.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    private static void updateTextSizeButton(AlertDialog alertDialog, int button) {
        // getButton gives null when the dialog has no button of that kind, and that case is
        // skipped.
        Button neg = alertDialog.getButton(button);
        if (neg != null)
            neg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallSize());
    }

    public static void updateTextSizeButton(AlertDialog alertDialog) {
        updateTextSizeButton(alertDialog, AlertDialog.BUTTON_NEUTRAL);
        updateTextSizeButton(alertDialog, AlertDialog.BUTTON_NEGATIVE);
        updateTextSizeButton(alertDialog, AlertDialog.BUTTON_POSITIVE);
    }

    public static int getTextWidth(Paint paint, String text, int textSize) {
        Rect rect = new Rect();
        // The typeface and size are set on the caller's paint and stay changed after the call.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    public static String getTextForInitials(String text) {
        boolean isInitials = true;
        for (int i = 0; i < text.length(); i++) {
            // Text made only of digits and these punctuation marks gives "", as does empty text.
            // For example, "12/34" gives "", while "+123" is returned as is because '+' is not
            // listed.
            if (!(Character.isDigit(text.charAt(i)) || "(/),.*;#".contains(String.valueOf(text.charAt(i))))) {
                isInitials = false;
                break;
            }
        }
        if (isInitials)
            return "";
        return text;
    }

    public static String getInitials(String text) {
        // Only the first UTF-16 char is taken, so a surrogate pair is split.
        return TextUtils.isEmpty(text) ? "" : String.valueOf(text.charAt(0));
    }

    public static String forceLocaleTextDirection(String text) {
        // Adds a right-to-left or left-to-right override mark by layout direction. No closing mark
        // is added, so the override runs to the end of the text.
        return ViewUtil.API.isRtl() ? "\u202E" +  text : "\u202D" +  text;
    }

    public static boolean isStringEmptyOrBlank(String text) {
        if (TextUtils.isEmpty(text))
            return true;
        // Character.isWhitespace does not count no-break spaces as whitespace, so they make the
        // text non-blank.
        for (int i = 0; i < text.length(); ++i) {
            if (!Character.isWhitespace(text.charAt(i)))
                return false;
        }
        return true;
    }

    public static void disableCopy(TextView textView) {
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false here cancels the action mode, so no copy or cut menu appears on
            // selection.
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) { }
        });
    }

    public static boolean canDisplayGlyph(String text) {
        // A new Paint is made for each call, so only the app's default font is set on it.
        Paint paint = new Paint();
        paint.setTypeface(Application.instance().getDefaultFont());
        return paint.hasGlyph(text);
    }

    public static @NonNull List<String> getStrings(@NonNull List<Integer> resIds) throws Resources.NotFoundException {
        Objects.requireNonNull(resIds, "resIds is null");

        Resources resources = AndroidUtil.getResources();
        // Each id is looked up with getString in list order. An unknown id throws
        // Resources.NotFoundException.
        return CollectionUtil.loadList(resIds.size(), i -> resources.getString(resIds.get(i)));
    }

    public static @NonNull List<String> getStrings(@NonNull Integer... resIds) throws Resources.NotFoundException {
        // A null element fails when it is unboxed for getString.
        return getStrings(Arrays.asList(resIds));
    }

}
