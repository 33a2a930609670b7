/*
 * Renders one chat message bubble: body text with linkified URLs and phone numbers, optional
 * attachments, the sender name, forward and protection markers, a delivery status icon and a
 * dimming in-progress overlay. setText runs Linkify and then swaps every resulting URLSpan for an
 * inner LongClickableSpan. A tap on a link opens a LinkMenuPopup offering open (only when some app
 * resolves the URL), copy and share, while a long press copies at once. The span last acted on is
 * kept in mURLSpan, which copyLink, the share branch and the menu listener all read, so it must be
 * stored before any of them runs. The touch listener records the y position of each press so the
 * popup appears near the finger.
 */
package cz.dorvezo.softphone.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.widget.MenuPopup;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProgressTextView extends RelativeLayout {

	private final ViewGroup mMessageContainer;
	private TextView mTextView;
	private final AttachmentView mAttachmentView;
	private final LinearLayout mTextContainer;
	private final TextView mRemoteUserNameView;
	private final View mRemoteUserNameContainer;
	private final View mForwardView;
	private final TextView mForwardTextView;
	private final ImageView mProtectedView;
	private final ImageView mMessageStatus;

	private final ViewGroup mProgress;
	private final TextView mProgressText;
	/**
	 * Resolved once when the class initializes and shared by every web scheme entry in mStringMap.
	 */
	private final static String LABEL_OPEN = AndroidUtil.getResources().getString(R.string.open);
    private LinkMenuPopup mLinkMenuPopup;

    /**
     * A run matched by PHONE_NUMBER_PATTERN becomes a tel: link only when it holds at least this
     * many digits; separators do not count.
     */
    public static final int MIN_DIGIT_LIMIT = 8;
    /**
     * Menu ids passed to LinkMenuPopup.addMenu and switched on by mMenuPopupClickListener.
     */
    public static final int MENU_OPEN = 0;
    public static final int MENU_COPY = 1;
    public static final int MENU_SHARE = 2;
    /**
     * Span of the link last tapped or long-pressed; set by LongClickableSpan before the popup is
     * built or a copy happens.
     */
    private URLSpan mURLSpan;
    /**
     * Y coordinate of the latest ACTION_DOWN inside the text view, written by onItemTouch; the
     * popup is shown at this offset minus mPopupTopMargin, which is 12dp.
     */
    private int mYOffset;
    private final int mPopupTopMargin;

    private final Map<String, String> mStringMap = new HashMap<String, String>() {{
        put("geo:", AndroidUtil.getResources().getString(R.string.lbl_map));
        put("mailto:", AndroidUtil.getResources().getString(R.string.contact_email));
        put("tel:", AndroidUtil.getResources().getString(R.string.lbl_call));
        put("http:", LABEL_OPEN);
        put("https:", LABEL_OPEN);
        put("rtsp:", LABEL_OPEN);
    }};

	/**
	 * Inflates the layout into this view, so every findViewById resolves a child of
	 * progress_text_view; the touch listener set here is the only writer of mYOffset.
	 */
	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.progress_text_view, this);
		mMessageContainer = findViewById(R.id.msg_container);
		mTextView = findViewById(R.id.chat_text);
        mAttachmentView = findViewById(R.id.attachment_view);
		mTextContainer = findViewById(R.id.text_container);
		mRemoteUserNameView = findViewById(R.id.remote_user_name);
		mRemoteUserNameContainer = findViewById(R.id.remote_user_name_container);
		mForwardView = findViewById(R.id.forward_view);
		mForwardTextView = findViewById(R.id.forward_text);
		mProtectedView = findViewById(R.id.protected_view);
		mMessageStatus = findViewById(R.id.message_status);
        mTextView.setOnTouchListener(this::onItemTouch);
		mPopupTopMargin = Units.dp(12f);

		mProgress = findViewById(R.id.progress_view);
		mProgressText = findViewById(R.id.progress_view_text);
	}

    /**
     * With attachments, the text width is set to one thumbnail for a single attachment or two for
     * more, plus the margin, so the text lines up with the grid; e.g. 3 attachments give 2 *
     * THUMB_SIZE + ATTACHMENT_MARGIN. An empty body hides the text container. Without attachments
     * the container is shown and the width is left as it was.
     */
    public void showAttachment(MessageEvent item, int position) {
        int attSize = item.getAttachmentCount();
        if (attSize > 0) {
            mAttachmentView.setVisibility(View.VISIBLE);
			mAttachmentView.showAttachment(item, position);
            int width = AttachmentConstant.THUMB_SIZE * ((attSize > 1) ? 2 : 1) + AttachmentConstant.ATTACHMENT_MARGIN;
			adjustTextViewDimensions(width);
			mTextContainer.setVisibility((TextUtils.isEmpty(item.getBody())) ? View.GONE : View.VISIBLE);
        } else {
            mAttachmentView.setVisibility(View.GONE);
			mTextContainer.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * A null or empty text keeps the previous progress label; the message content stays dimmed to
	 * 30% opacity until hideInProgress restores it.
	 */
	public void showInProgress(String text) {
		if (!TextUtils.isEmpty(text))
			mProgressText.setText(text);

		mProgress.setVisibility(VISIBLE);
		mMessageContainer.setAlpha(0.3f);
	}

	public void hideInProgress() {
		mProgress.setVisibility(GONE);
		mMessageContainer.setAlpha(1.0f);
	}

    public void setOnDownloadStartListener(OnDownloadStartListener listener) {
        mAttachmentView.setOnDownloadStartListener(listener);
    }

	/**
	 * The forward marker appears only for a non-empty msg; the string itself is not displayed
	 * here.
	 */
	public void checkIfForwarded(String msg) {
		int visibility = (TextUtils.isEmpty(msg)) ? View.GONE : View.VISIBLE;
		mForwardView.setVisibility(visibility);
	}

	/**
	 * Linkify.ALL runs first, then a second pass adds tel: links for digit runs accepted by
	 * mPhoneNumberMatchFilter. Each URLSpan is then replaced by a LongClickableSpan wrapping it,
	 * at the same start, end and flags.
	 */
	public void setText(String text) {
		mTextView.setText(text);
		Linkify.addLinks(mTextView, Linkify.ALL);
		Linkify.addLinks(mTextView, PHONE_NUMBER_PATTERN, "tel:", mPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        SpannableStringBuilder text1 = new SpannableStringBuilder(mTextView.getText());
        Object[] urls = text1.getSpans(0, mTextView.getText().length(), URLSpan.class);

        for (Object object : urls) {
            // Start, end and flags are read before removeSpan, since a removed span no longer
            // reports its range.
            int start = text1.getSpanStart(object);
            int end = text1.getSpanEnd(object);
            int f = text1.getSpanFlags(object);
            // replacing the URL with LongClickableSpan
            text1.setSpan(new LongClickableSpan((URLSpan)object), start, end, f);
            text1.removeSpan(object);
        }

        mTextView.setText(text1);
		mTextView.setLinksClickable(true);
	}

	/**
	 * A non-empty sender is parsed as a decimal int to pick the name colour; otherwise the colour
	 * comes from the remote user's stream party. The name row is hidden in SMS chats.
	 */
	public void setRemoteUserName(RemoteUser remoteUser, String sender, boolean isSmsChat) {
		mRemoteUserNameView.setText(remoteUser.getDisplayName());
		mRemoteUserNameView.setTextColor((!TextUtils.isEmpty(sender))
			? AvatarDrawable.pickColor(Integer.parseInt(sender))
			: AvatarDrawable.pickColor(remoteUser.toStreamParty())
		);
		mRemoteUserNameContainer.setVisibility((isSmsChat) ? GONE : VISIBLE);
	}

	public void setMessageStatus(int status, int unreadColor, int readColor) {
		// MessageUtil chooses the icon from status and the two colours; the icon is then always
		// made visible.
		MessageUtil.setMessageStatusIcon(mMessageStatus, status, unreadColor, readColor);
		setMessageStatusVisibility(VISIBLE);
	}

	public void setMessageStatusVisibility(int visibility) {
		mMessageStatus.setVisibility(visibility);
	}

	public void setMessageClickListener(OnClickListener listener) {
		mMessageStatus.setOnClickListener(listener);
		// Clickability follows the listener, so passing null also turns clicks off.
		mMessageStatus.setClickable(listener != null);
	}

	public void setTextColor(@ColorInt int color) {
		mTextView.setTextColor(color);
		// The forward label uses the same colour as the body.
		mForwardTextView.setTextColor(color);
	}

	public void setLinkColor(@ColorInt int color) {
		mTextView.setLinkTextColor(color);
	}

	public void setTextGravity(int textGravity) {
		mTextView.setGravity(textGravity);
	}

	public void setMinHeight(int size) {
		mTextView.setMinHeight(size);
	}

    /**
     * The lock icon is tinted and set even when the view is hidden.
     */
    public void updateProtectedView(boolean isProtected, @ColorInt int color) {
        mProtectedView.setVisibility((isProtected) ? View.VISIBLE : View.GONE);
		Drawable lockIcon = Theme.getDrawable("@ic_protected_lock");
		DrawableCompat.setTint(lockIcon, color);
        mProtectedView.setImageDrawable(lockIcon);
    }

	public void adjustTextViewDimensions(int width) {
		// The cast requires the text view's parent to be a LinearLayout; width is in pixels.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTextView.getLayoutParams();
		layoutParams.width = width;
		mTextView.setLayoutParams(layoutParams);
	}

	public void adjustDocViewDimensions(int width) {
		// Keeps the document view and the text the same width.
		mAttachmentView.adjustDocViewDimensions(width);
		adjustTextViewDimensions(width);
	}

	public AttachmentView getAttachmentView() {
		return mAttachmentView;
	}

	/**
	 * Optional leading plus followed by digits, dots and hyphens.
	 */
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("[\\+]?[0-9.-]+");
    /**
     * Counts digits only and accepts as soon as MIN_DIGIT_LIMIT is reached; e.g. "+420.123-456"
     * has 9 digits and is linked, "12-34-56" has 6 and is not.
     */
    public Linkify.MatchFilter mPhoneNumberMatchFilter = (s, start, end) -> {
        int digitCount = 0;
        for (int i = start; i < end; i++) {
            if (Character.isDigit(s.charAt(i))) {
                digitCount++;
                if (digitCount >= ProgressTextView.MIN_DIGIT_LIMIT) {
                    return true;
                }
            }
        }
        return false;
    };

    public interface OnDownloadStartListener {
        void onDownloadRequested(long messageId, List<Long> attachmentIds, boolean link);
    }

	/**
	 * Wraps the URLSpan that Linkify created; a tap shows the link menu and a long press copies
	 * the link.
	 */
	class LongClickableSpan extends LinkMovementMethod.LongClickableSpan {
        private final URLSpan mSpan;

        public LongClickableSpan(URLSpan span) {
            this.mSpan = span;
        }

		@Override
		public void onClick(@NonNull View view) {

            try {
                // Taps while the popup is showing are ignored, so a second popup is never stacked
                // on the first.
                if (mLinkMenuPopup != null && mLinkMenuPopup.isShowing())
                    return;
                mURLSpan = mSpan;
                // Any failure here is caught below and no popup is shown. When no activity
                // resolves the URL, the popup offers only copy and share.
                List<ResolveInfo> packageApps = AndroidUtil.getContext().getPackageManager()
            		.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(mURLSpan.getURL())), 0);

                // The open entry shows the icon of the package behind the first resolving
                // activity.
                Drawable icon = packageApps.isEmpty() ? null : AndroidUtil.getContext().getPackageManager().getApplicationIcon(packageApps.get(0).activityInfo.packageName);

                String url = mURLSpan.getURL();
                // Scheme is everything up to and including the first colon, e.g. "mailto:" for
                // "mailto:a@b"; with no colon indexOf returns -1 and the scheme is empty.
                String scheme = url.substring(0, url.indexOf(":") + 1);

                mLinkMenuPopup = new LinkMenuPopup(AndroidUtil.getContext(), R.layout.gallery_popup);
                mLinkMenuPopup.setFocusable(false);
                if (!packageApps.isEmpty())
                    mLinkMenuPopup.addMenu(MENU_OPEN, mStringMap.get(scheme), icon);
                mLinkMenuPopup.addMenu(MENU_COPY, AndroidUtil.getResources().getString(R.string.copy), null);
                mLinkMenuPopup.addMenu(MENU_SHARE, AndroidUtil.getResources().getString(R.string.share), null);

                mLinkMenuPopup.setOnMenuItemClickListener(mMenuPopupClickListener);
                mLinkMenuPopup.show(mTextView, mYOffset - mPopupTopMargin);
            }

            catch (Exception e) {
                e.printStackTrace();
            }

		}

        @Override
        public void onLongClick(@NonNull View widget) {
            // A long press stores the span, vibrates, copies and shows a toast without opening the
            // popup.
            mURLSpan = mSpan;
            widget.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            copyLink();
            ToastUtil.longToast(R.string.lbl_link_copied);
        }
    }

    /**
     * Strips the scheme from tel: and mailto: links, e.g. "tel:+420123" becomes "+420123"; any
     * other URL is returned unchanged.
     */
    private String getTextFromUrl(String url) {

        return (url.startsWith("tel:") || url.startsWith("mailto:")) ?
			url.substring(url.indexOf(":") + 1) :
			url;
	}

    private void copyLink() {
        String text = getTextFromUrl(mURLSpan.getURL());
        ClipboardManager clipboard = (ClipboardManager) AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label and the clip text are both the stripped URL.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }

    MenuPopup.OnMenuItemClickListener mMenuPopupClickListener = menuId -> {
        switch (menuId) {
            case MENU_COPY:
                copyLink();
                break;

            case MENU_OPEN:
                // Delegates to the wrapped URLSpan's own click handling, which opens the URL with
                // a view intent.
                mURLSpan.onClick(mTextView);
                break;

            case MENU_SHARE:
                // Sends the stripped URL as plain text through a chooser titled share_with.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
				String url = getTextFromUrl(mURLSpan.getURL());
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");

                Context context = AndroidUtil.getContext();

                Intent shareIntent = new Intent(Intent.ACTION_CHOOSER);
                shareIntent.putExtra(Intent.EXTRA_INTENT, sendIntent);
                shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_with));
                // NEW_TASK lets startActivity run from a context that is not an Activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(shareIntent);
                break;
        }
    };

    /**
     * Records y on ACTION_DOWN, then forwards the event to the view's own onTouchEvent and returns
     * its result, so link handling still runs.
     */
    private boolean onItemTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mYOffset = (int)event.getY();
        return v.onTouchEvent(event);
    }
}
