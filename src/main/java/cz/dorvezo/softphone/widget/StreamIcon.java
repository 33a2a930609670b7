/*
 * Shows a stream's image, cropped by the Circular transform, with a text label holding the
 * initials of a display name. setStreamText hides the label when TextUtil finds no text to take
 * initials from. removeCallbacks cancels any post of mRunnable on the view's own handler.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageUtil;
import cz.dorvezo.imageloader.transform.Circular;
import cz.dorvezo.util.TextUtil;

public class StreamIcon extends FrameLayout {

    private final TextView mIconTextView;
    private final ImageView mIconImage;
    private Runnable mRunnable;
    private final Handler mHandler;

    public StreamIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.stream_icon_layout, this);
        mIconTextView = findViewById(R.id.name);
        mIconImage = findViewById(R.id.icon);
        // The no-argument Handler is bound to the looper of the thread that builds this view.
        mHandler = new Handler();
    }

    public void setStreamText(String displayText) {
        // Visibility is decided by getTextForInitials, and the text shown comes from getInitials.
        mIconTextView.setVisibility(!TextUtils.isEmpty(TextUtil.getTextForInitials(displayText)) ? VISIBLE : GONE);
        mIconTextView.setText(TextUtil.getInitials(displayText));
    }

    public void setStreamIcon(Drawable icon) {
        mIconImage.setImageDrawable(ImageUtil.applyTransform(icon, new Circular()));
    }

    public void removeCallbacks() {
        // Does nothing when no runnable is held.
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }
}
