/*
 * Binds a conversation's message events to list rows, reading every item and the count from a
 * replaceable conversation model rather than from the adapter's own array. Each bind of a row
 * looks at its neighbours in the model: the previous row decides the date separator, the sender
 * name and avatar, and both neighbours decide the bubble shape. Rows also show an unread header, a
 * per-row selection state from the shared selection mode, and a dimmed look while a remote
 * deletion runs. Clicks, long clicks, attachment clicks and reaching the last row are all reported
 * through the listener passed at construction.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DateView;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.DateTimeFormatter;

import java.util.Objects;

public class ConversationAdapter extends ArrayAdapter<MessageEvent> {

    public static final String MESSAGE_BUBBLE_SUFFIX_INCOMING = "_incoming";
    public static final String MESSAGE_BUBBLE_SUFFIX_OUTGOING = "_outgoing";
    public static final String MESSAGE_BUBBLE_PREFIX_FIRST = "@message_bubble_first";
    public static final String MESSAGE_BUBBLE_PREFIX_MIDDLE = "@message_bubble_middle";
    public static final String MESSAGE_BUBBLE_PREFIX_LAST = "@message_bubble_last";
    public static final String MESSAGE_BUBBLE_PREFIX_SINGLE = "@message_bubble_single";
    /**
     * Bubble shapes for a run of consecutive same-day, same-direction messages, as picked by
     * getBubbleTypeForPosition and mapped to a prefix by getBubbleBackground.
     */
    public static final int BUBBLE_TYPE_FIRST = 0;
    public static final int BUBBLE_TYPE_MIDDLE = 1;
    public static final int BUBBLE_TYPE_LAST = 2;
    public static final int BUBBLE_TYPE_SINGLE = 3;

    private static final Log LOG = new Log(ConversationAdapter.class);
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Bubble corner radius in pixels; every chat view gets a minimum height of twice this value.
     */
    private final int mRadius;
    private final ImageLoader mImageLoader;
    private final OnAdapterListener mAdapterListener;
    /**
     * Fixed fractions of the screen width, taken once at construction. On a 1080 px wide screen
     * the extra width is (int) 129.6 = 129 and the chat width is (int) 626.4 = 626.
     */
    private final int mExtraWidthForRecording;
    private final int mRequiredWidthForUserChat;
    private final int mRequiredWidthForMyChat;
    private final int mTextSize;
    private final MessagesSelectionMode mSelectionMode;
    /**
     * Recomputed at the start of every bind, so a change of the system 12/24-hour setting shows up
     * on the next redraw.
     */
    private String mTimeFormat;
    private boolean displayTime = false;
    private boolean mUnreadMessageHeader = false;
    /**
     * Scratch state written by setMessage on each bind: the previous row's timestamp, or null for
     * row 0.
     */
    private Timestamp mPreviousTimestamp;
    private MessageDetailMvx.ConversationListModel mModel;
    private ProgressTextView.OnDownloadStartListener mOnDownloadStartListener;

    public ConversationAdapter(Context context, MessageDetailMvx.ConversationListModel model, MessagesSelectionMode selectionMode, LayoutInflater inflater, OnAdapterListener adapterListener) {
        super(context, R.layout.conversation_item);
        // The model is swapped out through updateModel; getCount and every getItem call read
        // whichever model is current.
        mModel = model;
        mSelectionMode = selectionMode;
        mInflater = inflater;
        mContext = context;
        // One image loader per adapter instance, used for incoming avatars.
        mImageLoader = ImageLoader.create(context);
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.message_bg_radius);
        Resources resources = context.getResources();
        mExtraWidthForRecording = (int) (AndroidUtil.getScreenWidth() * 0.12);
        mRequiredWidthForUserChat = (int) (AndroidUtil.getScreenWidth() * 0.58);
        mRequiredWidthForMyChat = mRequiredWidthForUserChat
                + resources.getDimensionPixelSize(R.dimen.message_item_icon_dim)
                + resources.getDimensionPixelSize(R.dimen.conversation_item_padding);
        mTextSize = context.getResources().getDimensionPixelSize(R.dimen.message_text_size);
        mAdapterListener = adapterListener;
    }

    /**
     * Redraws all rows from the new model and leaves selection mode on every model update.
     */
    public void updateModel(MessageDetailMvx.ConversationListModel model) {
        mModel = model;
        notifyDataSetChanged();
        mSelectionMode.dismiss();
    }

    public int getUnreadMessageCount() {
        return mModel.getUnreadCount();
    }

    public void showMessagesSelectionMode(boolean show) {
        if (show) {
            mSelectionMode.show();
        } else {
            mSelectionMode.dismiss();
        }
    }

    public boolean isInSelectionMode() {
        return mSelectionMode.isShown();
    }

    /**
     * Has no effect outside selection mode. When the selection is empty after the call, selection
     * mode is dismissed.
     */
    public void selectItem(int position) {
        if (mSelectionMode.isShown()) {
            mSelectionMode.selectMessage(mModel.getItem(position));
            if (mSelectionMode.getSelectedMessages().isEmpty()) {
                mSelectionMode.dismiss();
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ConversationViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.conversation_item, null);
            viewHolder = new ConversationViewHolder(convertView);
            convertView.setTag(viewHolder);
            viewHolder.mMyChatText.setOnDownloadStartListener(mOnDownloadStartListener);
            viewHolder.mUserChatText.setOnDownloadStartListener(mOnDownloadStartListener);
        } else {
            viewHolder = (ConversationViewHolder) convertView.getTag();
        }
        // A new listener is set on every bind because it captures this position, and a recycled
        // view must report its current row. isEnabled is checked when the click happens, so a row
        // whose deletion started after binding ignores clicks.
        viewHolder.setOnClickListener(new ConversationViewHolder.ViewHolderClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled(position)) {
                    // The holder registers the same listener on the attachment views, so the view
                    // id tells attachment clicks apart from row clicks.
                    if (v.getId() == R.id.attachment_view) {
                        mAdapterListener.onAttachmentClick(position);
                    } else {
                        mAdapterListener.onItemClick(position);
                    }
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (isEnabled(position)) {
                    mAdapterListener.onItemLongClick(position);
                }
                // The long click is consumed even when the row is disabled.
                return true;
            }
        });
        setMessage(position, viewHolder, parent);
        // This fires on every bind of the last row, not only the first one, so scrolling back and
        // forth can report the same position again.
        if (mAdapterListener != null && isEndOfList(position)) {
            mAdapterListener.onScrollReachedEndOfList(position);
        }
        return convertView;
    }

    /** No row before this one is unread. */
    private boolean isFirstUnread(int position) {
        for (int i = 0; i < position; i++)
            if (MessageUtil.isMessageUnread(mModel.getItem(i)))
                return false;
        return true;
    }

    private boolean isEndOfList(int position) {
        return position == getCount() - 1;
    }

    /**
     * The position is not used: the header always shows the model's total unread count, for
     * example the plural string for 3 when three messages are unread, or hides the header when the
     * count is zero.
     */
    private void setHeader(final ConversationViewHolder viewHolder, int position) {
        int unreadCount = getUnreadMessageCount();
        if (unreadCount > 0) {
            String messageCount = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, unreadCount, unreadCount);
            viewHolder.mUnreadMessageView.setText(messageCount);
            viewHolder.mHeaderLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mHeaderLayout.setVisibility(View.GONE);
        }
    }

    private void setMessage(int position, final ConversationViewHolder viewHolder, ViewGroup parent) {
        // DateFormat.is24HourFormat follows the device's 24-hour setting, which picks the pattern.
        mTimeFormat = DateFormat.is24HourFormat(mContext) ? "kk:mm" : "hh:mm a";
        MessageEvent currrent = mModel.getItem(position);

        // prev holds the previous row's first remote user only when that row is incoming; it stays
        // null for row 0 and after an outgoing row. Sender name grouping and avatar choice depend
        // on this.
        RemoteUser prev = null;
        if (position > 0) {
            MessageEvent prevEvent = mModel.getItem(position - 1);
            prev = prevEvent.getDirection() == Event.Direction.INCOMING ? prevEvent.getRemoteUser(0) : null;
            mPreviousTimestamp = prevEvent.getTimestamp();
        } else if (position == 0) {
            mPreviousTimestamp = null;
        }

        CharSequence timeString;
        timeString = DateFormat.format(mTimeFormat, currrent.getDate());
        // The date separator is shown on row 0 and whenever the previous row falls on a different
        // day; it is hidden within the same day.
        if (mPreviousTimestamp != null && DateTimeFormatter.INSTANCE.isSameDay(currrent.getDate(), mPreviousTimestamp.toDate())) {
            viewHolder.mDateView.setVisibility(View.GONE);
        } else {
            viewHolder.mDateView.setVisibility(View.VISIBLE);
            viewHolder.mDateView.setEventDate(DateTimeFormatter.INSTANCE.getShortenedFormattedDate(mContext, currrent.getDate()));
        }
        boolean hasAttachment = currrent.getAttachmentCount() > 0;

        int bubbleType = getBubbleTypeForPosition(position);
        // A single attachment that is neither an image nor a video is shown as a document
        boolean isDocument = false;
        boolean hasVoice = false;
        // Document and voice detection only apply to exactly one attachment; with several
        // attachments both flags stay false. A null content type counts as a document.
        if (hasAttachment && currrent.getAttachmentCount() == 1) {
            String atm = currrent.getAttachmentAt(0).getContentType();
            if (!(atm != null && (atm.startsWith("image/") || atm.startsWith("video/")))) {
                isDocument = true;
            }
            if (MediaUtils.isSupportedAudioFile(atm)) {
                hasVoice = true;
            }
        }

        if (isOutgoingDirection(currrent)) {
            // The unread header is only meant for incoming rows, so a recycled view must hide it
            // here.
            viewHolder.mHeaderLayout.setVisibility(View.GONE);
            setOutGoingMessageData(viewHolder, timeString, currrent, bubbleType);
            if (hasAttachment) {
                if (isDocument) {
                    // A single document gets the chat width, plus the recording width when it is a
                    // supported audio file: 626 + 129 = 755 px on a 1080 px screen.
                    viewHolder.mMyChatText.adjustDocViewDimensions(mRequiredWidthForUserChat + (hasVoice ? mExtraWidthForRecording : 0));
                } else {
                    setChatViewDims(viewHolder.mMyChatText, currrent.getBody(), 0, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            } else {
                viewHolder.mMyChatText.adjustTextViewDimensions(mRequiredWidthForUserChat);
            }
            // This runs for every outgoing row after the branch above, so the outer view of an
            // outgoing bubble always ends up wrap-content wide with no top margin.
            setChatViewDims(viewHolder.mMyChatText, null, 0, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            // Only the first unread row of the model gets the unread header, on every bind of it;
            // every other incoming row hides it.
            if (MessageUtil.isMessageUnread(currrent) && isFirstUnread(position)) {
                setHeader(viewHolder, position);
                mUnreadMessageHeader = true;
            } else {
                viewHolder.mHeaderLayout.setVisibility(View.GONE);
            }
            setIncomingMessageData(viewHolder, currrent, prev, timeString, bubbleType);
            viewHolder.mUserChatText.adjustTextViewDimensions(LinearLayout.LayoutParams.WRAP_CONTENT);

            // Incoming plain text and single documents get a fixed outer width, for example 626 px
            // for text on a 1080 px screen. Image or video attachments, and any message with
            // several attachments, keep a wrap-content width.
            int width = mRequiredWidthForUserChat + (hasVoice ? mExtraWidthForRecording : 0);
            setChatViewDims(viewHolder.mUserChatText, currrent.getBody(), 0, (hasAttachment && !isDocument) ? LinearLayout.LayoutParams.WRAP_CONTENT : width);
            viewHolder.mUserChatText.adjustDocViewDimensions(isDocument ? width : LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Both halves of the row are updated, whichever direction is visible, so a recycled view
        // never keeps an old dimmed or selected state.
        viewHolder.showInProgress(MessageUtil.remoteDeleteStarted(currrent) || MessageUtil.remoteAttachmentDeleteStarted(currrent));
        viewHolder.showSelected(mSelectionMode.isShown(), mSelectionMode.getSelectedMessages().containsKey(currrent.getEventId()));
    }

    private void setIncomingMessageData(final ConversationViewHolder viewHolder, MessageEvent currrent, RemoteUser prev, CharSequence timeString, int bubbleType) {
        // Sets the layout rules and status views first; the text, colours and background below
        // build on them.
        handleSystemMessage(currrent, viewHolder.mUserChatText);
        RemoteUser ru = currrent.getRemoteUser(0);
        // When the sender is not found among the stream's parties, a party built from the remote
        // user stands in for it, so the colour attribute and avatar lookups below get a non-null
        // party.
        StreamParty streamParty = currrent.getStream().getStreamParty(ru.getTransportUri());
        if (streamParty == null) {
            streamParty = ru.toStreamParty();
        }
        // Sender names appear only on non-system messages in group or multi-user streams.
        // sameSender is true only when the previous row is incoming from the same transport URI.
        if (!MessageUtil.isSystemMessage(currrent) && (MessageUtil.isGroup(currrent.getStream()) || MessageUtil.isMultiUser(currrent.getStream()))) {
            String colorIndex = streamParty.getAttribute("colorIndex");
            boolean sameSender = prev != null && Objects.equals(prev.getTransportUri(), ru.getTransportUri());
            viewHolder.mUserChatText.setRemoteUserName(ru, colorIndex, sameSender);
        }
        viewHolder.mMyChatEvent.setVisibility(View.GONE);
        viewHolder.mUserChatEvent.setVisibility(View.VISIBLE);
        viewHolder.mUserChatText.setText(MessageUtil.getMessageText(currrent));
        viewHolder.mUserChatText.checkIfForwarded(currrent.getAttribute("forwardLevel"));
        viewHolder.mUserChatText.setLinkColor(Theme.getColor("@message_received_link"));
        viewHolder.mUserTimeView.setVisibility(displayTime ? View.VISIBLE : View.GONE);
        viewHolder.mUserTimeView.setText(timeString);
        viewHolder.mUserTimeView.setTextColor(Theme.getColor("@message_header"));

        // The avatar is shown on the first or single bubble of a run, or when the previous
        // incoming row came from a different sender. System messages never show an avatar.
        boolean shouldDisplayIcon = !MessageUtil.isSystemMessage(currrent)
                && (
                    bubbleType == BUBBLE_TYPE_FIRST || bubbleType == BUBBLE_TYPE_SINGLE

                        || prev != null && !Objects.equals(prev.getTransportUri(), ru.getTransportUri())
                );
        if (shouldDisplayIcon) {
            StreamParty finalStreamParty = streamParty;
            // The tag marks which party this view expects. The loader callback may arrive after
            // the view has been recycled for another row, so it only sets the image when the tag
            // is still the same object.
            viewHolder.mUserPhoto.setTag(finalStreamParty);
            mImageLoader.loadStreamPartyAvatar(streamParty, false, bitmap -> {
                if (viewHolder.mUserPhoto.getTag() == finalStreamParty)
                    viewHolder.mUserPhoto.setImageDrawable(DrawableUtil.applyAvatarFunctions(finalStreamParty, bitmap));
            });
        } else {
            // Clearing the tag also makes any pending avatar callback for this view ignore its
            // bitmap.
            viewHolder.mUserPhoto.setTag(null);
            viewHolder.mUserPhoto.setImageDrawable(null);
        }

        // Incoming bubbles never use the smart-contact colour, so false is passed here.
        Drawable chatBgDrawable = getBubbleBackground(bubbleType, currrent.getDirection(), false, MessageUtil.isSystemMessage(currrent));
        viewHolder.mUserChatText.setBackground(chatBgDrawable);
        showAttachment(viewHolder.mUserChatText, currrent, Theme.getColor("@message_received_text2"));
    }

    private void setOutGoingMessageData(final ConversationViewHolder viewHolder, CharSequence timeString, MessageEvent currentEvent, int bubbleType) {
        handleSystemMessage(currentEvent, viewHolder.mMyChatText);
        viewHolder.mMyChatEvent.setVisibility(View.VISIBLE);
        viewHolder.mUserChatEvent.setVisibility(View.GONE);
        viewHolder.mMyChatText.setText(MessageUtil.getMessageText(currentEvent));
        viewHolder.mMyChatText.checkIfForwarded(currentEvent.getAttribute("forwardLevel"));
        viewHolder.mMyChatText.setLinkColor(Theme.getColor("@message_sent_link"));
        viewHolder.mMyTimeView.setText(timeString);
        viewHolder.mMyTimeView.setTextColor(Theme.getColor("@message_header"));
        viewHolder.mMyTimeView.setVisibility(displayTime ? View.VISIBLE : View.GONE);
        // Failed messages can be resent by clicking them
        if (currentEvent.getResult() == MessageEvent.Result.SEND_FAILED) {
            viewHolder.mMyChatText.setMessageClickListener(v -> Instance.Events.repost(currentEvent));
        } else {
            viewHolder.mMyChatText.setMessageClickListener(null);
        }

        showAttachment(viewHolder.mMyChatText, currentEvent, Theme.getColor("@message_sent_text2"));
        // Outgoing bubbles in a smart-contact stream get their own background colour.
        Drawable chatBgDrawable = getBubbleBackground(bubbleType, currentEvent.getDirection(), Utils.isSmartContact(currentEvent.getStream()), MessageUtil.isSystemMessage(currentEvent));
        viewHolder.mMyChatText.setBackground(chatBgDrawable);
    }

    private void handleSystemMessage(MessageEvent currrent, ProgressTextView view) {
        // The protection badge is shown only when both settings are on and the message has a
        // non-empty "messageProtected" attribute.
        boolean displayBurnMessageBadge = SoftphoneGuiContext.instance().messageProtectionEnabled.get()
                && SoftphoneGuiContext.instance().messageAutoDeleteEnabled.get()
                && !TextUtils.isEmpty(currrent.getAttribute("messageProtected"));
        // These layout params belong to a view that may be recycled. Each branch therefore removes
        // the rules that another kind of message adds, so the rules from an earlier bind do not
        // stay on the view.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // Default colour, kept for system messages and outgoing text; incoming non-system text
        // overrides it below.
        view.setTextColor(Theme.getColor("@message_sent_text2"));
        if (MessageUtil.isSystemMessage(currrent)) {
            // System messages are centred. For outgoing ones the status view is hidden, and the
            // protection badge is left as it was.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (currrent.getDirection() == Event.Direction.OUTGOING) {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
                view.setMessageStatusVisibility(View.GONE);
            } else {
                layoutParams.removeRule(RelativeLayout.END_OF);
            }
            view.setTextGravity(Gravity.CENTER);
        } else {
            view.setTextGravity(Gravity.CENTER_VERTICAL);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

            if (currrent.getDirection() == Event.Direction.OUTGOING) {
                view.setMessageStatus(
                        MessageUtil.getMessageStatus(currrent),
                        Theme.getColor("@message_status_unread"),
                        Theme.getColor("@message_status_read")
                );
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                view.updateProtectedView(displayBurnMessageBadge, Theme.getColor("@message_sent_text2"));
            } else {
                view.updateProtectedView(displayBurnMessageBadge, Theme.getColor("@message_received_text2"));
                view.setTextColor(Theme.getColor("@message_received_text2"));
                // Incoming text sits to the end of the avatar view, which keeps its place even
                // when no avatar is drawn.
                layoutParams.addRule(RelativeLayout.END_OF, R.id.user_photo);
            }
        }
    }

    private void showAttachment(ProgressTextView chatText, MessageEvent event, int color) {
        chatText.showAttachment(event, color);
    }

    /**
     * Flips time visibility for all rows and redraws them, since every bind reads this flag.
     */
    public void toggleTime() {
        displayTime = !displayTime;
        notifyDataSetChanged();
    }

    /**
     * Changes the layout params in place and applies the top margin and a minimum height of twice
     * the corner radius, for example 24 px when the radius is 12 px. The title argument is not
     * read.
     */
    private void setChatViewDims(ProgressTextView view, String title, int topMargin, int width) {
        view.getLayoutParams().width = width;
        ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin = topMargin;
        view.setMinHeight(mRadius * 2);
    }

    /**
     * True only for messages on the same calendar day with the same direction, both incoming or
     * both outgoing; any other pair never groups.
     */
    private boolean sameDaySameMessageType(MessageEvent message1, MessageEvent message2) {
        return DateTimeFormatter.INSTANCE.isSameDay(message1.getDate(), message2.getDate())
                && ((isIncomingDirection(message2) && isIncomingDirection(message1))
                || (isOutgoingDirection(message2) && isOutgoingDirection(message1)));
    }

    private boolean isIncomingDirection(MessageEvent event) {
        return event.getDirection() == Event.Direction.INCOMING;
    }

    private boolean isOutgoingDirection(MessageEvent event) {
        return event.getDirection() == Event.Direction.OUTGOING;
    }

    /**
     * Messages whose remote deletion is in progress are disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        MessageEvent currrent = mModel.getItem(position);
        return !MessageUtil.remoteDeleteStarted(currrent) && !MessageUtil.remoteAttachmentDeleteStarted(currrent);
    }

    @Override
    public int getCount() {
        return mModel.getCount();
    }


    /**
     * Worked example for four same-day, non-system rows (incoming, incoming, incoming, outgoing):
     * row 0 is FIRST, row 1 is LAST and then MIDDLE, row 2 is LAST, and row 3 stays SINGLE. A
     * system row is always MIDDLE.
     */
    private int getBubbleTypeForPosition(int position) {
        MessageEvent currentMessage = mModel.getItem(position);
        if (MessageUtil.isSystemMessage(currentMessage)) {
            return BUBBLE_TYPE_MIDDLE;
        }

        int bubbleType = BUBBLE_TYPE_SINGLE;

        // Row 0 has no predecessor, so it can only become FIRST or stay SINGLE.
        if (position == 0) {
            if (position + 1 < mModel.getCount()) {
                MessageEvent nextMessage = mModel.getItem(position + 1);
                if (sameDaySameMessageType(currentMessage, nextMessage)) {
                    bubbleType = BUBBLE_TYPE_FIRST;
                }
            }
        }

        if (position > 0) {
            MessageEvent previousMessage = mModel.getItem(position - 1);
            // A system row before this one breaks the run, so this row does not become LAST. A
            // following system row is not checked the same way and can still make this row FIRST
            // or MIDDLE.
            if (sameDaySameMessageType(currentMessage, previousMessage)
                    && !MessageUtil.isSystemMessage(previousMessage)) {
                bubbleType = BUBBLE_TYPE_LAST;
            }
            if (position + 1 < mModel.getCount()) {
                MessageEvent nextMessage = mModel.getItem(position + 1);
                if (sameDaySameMessageType(currentMessage, nextMessage)) {
                    if (bubbleType == BUBBLE_TYPE_LAST) {
                        bubbleType = BUBBLE_TYPE_MIDDLE;
                    } else {
                        bubbleType = BUBBLE_TYPE_FIRST;
                    }
                }
            }
        }

        return bubbleType;
    }

    /**
     * Only rows inflated after this call receive the listener; see getView.
     */
    public void setOnDownloadStartListener(ProgressTextView.OnDownloadStartListener onDownloadStartListener) {
        mOnDownloadStartListener = onDownloadStartListener;
    }

    private Drawable getBubbleBackground(int bubbleType, int direction, boolean smartContact, boolean isSystemMessage) {
        String prefix;
        switch (bubbleType) {
            case BUBBLE_TYPE_FIRST:
                prefix = MESSAGE_BUBBLE_PREFIX_FIRST;
                break;
            case BUBBLE_TYPE_LAST:
                prefix = MESSAGE_BUBBLE_PREFIX_LAST;
                break;
            case BUBBLE_TYPE_MIDDLE:
                prefix = MESSAGE_BUBBLE_PREFIX_MIDDLE;
                break;
            case BUBBLE_TYPE_SINGLE:
                prefix = MESSAGE_BUBBLE_PREFIX_SINGLE;
                break;
            default:
                LOG.fail("Unknown bubble type %d", bubbleType);
                return null;
        }
        String bubbleDrawable;
        int bubbleBackground;
        if (direction == Event.Direction.OUTGOING) {
            bubbleDrawable = prefix + MESSAGE_BUBBLE_SUFFIX_OUTGOING;
            String colorName = smartContact ? "@message_sent_smart_background" : "@message_sent_background";
            String color = isSystemMessage ? "@received_call_icon_color" : colorName;
            bubbleBackground = Theme.getColor(color);
        } else {
            bubbleDrawable = prefix + MESSAGE_BUBBLE_SUFFIX_INCOMING;
            String color = isSystemMessage ? "@received_call_icon_color" : "@message_received_background";
            bubbleBackground = Theme.getColor(color);
        }
        Drawable drawable = Theme.getDrawable(bubbleDrawable);
        // The drawable is wrapped so the tint can be applied on every API level. The result is
        // mirrored for right-to-left layouts.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, bubbleBackground);
        return DrawableUtil.getRtlMirroredDrawable(drawable);
    }

    /**
     * Every callback gets the adapter position of the row concerned.
     */
    public interface OnAdapterListener {
        void onScrollReachedEndOfList(int position);

        void onItemClick(int position);

        void onItemLongClick(int position);

        void onAttachmentClick(int position);
    }

    /**
     * Caches the views of one inflated conversation_item row. It is stored in the row's tag and
     * reused while the view is recycled.
     */
    public static class ConversationViewHolder {
        TextView mUnreadMessageView;
        RelativeLayout mUserChatEvent;
        RelativeLayout mMyChatEvent;
        ProgressTextView mUserChatText;
        ProgressTextView mMyChatText;
        ImageView mUserPhoto;
        TextView mMyTimeView;
        TextView mUserTimeView;
        LinearLayout mHeaderLayout;
        DateView mDateView;
        ViewGroup mMessageLayout;
        ViewGroup mRootView;
        CheckBox mSelectionCheckBox;

        public ConversationViewHolder(View convertView) {
            mRootView = (ViewGroup) convertView;
            mMessageLayout = convertView.findViewById(R.id.message_item_layout);
            mDateView = convertView.findViewById(R.id.message_dateview);
            mUserChatEvent = convertView.findViewById(R.id.user_chat);
            mMyChatEvent = convertView.findViewById(R.id.my_chat_event);
            mUserChatText = convertView.findViewById(R.id.user_chat_text);
            mMyChatText = convertView.findViewById(R.id.my_chat_text);
            mUserPhoto = convertView.findViewById(R.id.user_photo);
            mMyTimeView = convertView.findViewById(R.id.my_time_view);
            mUserTimeView = convertView.findViewById(R.id.user_time_view);
            mHeaderLayout = convertView.findViewById(R.id.header_layout);
            mUnreadMessageView = convertView.findViewById(R.id.header_message_count);
            mSelectionCheckBox = convertView.findViewById(R.id.selection_checkbox);
        }

        /**
         * The attachment views get the same listener as the row, so getView can tell them apart by
         * view id and send their clicks to onAttachmentClick.
         */
        void setOnClickListener(ViewHolderClickListener listener) {
            mRootView.setOnClickListener(listener);
            mRootView.setOnLongClickListener(listener);


            mUserChatText.getAttachmentView().setOnClickListener(listener);
            mMyChatText.getAttachmentView().setOnClickListener(listener);
            mUserChatText.getAttachmentView().setOnLongClickListener(listener);
            mMyChatText.getAttachmentView().setOnLongClickListener(listener);
        }

        /**
         * The checkbox shows only in selection mode. A selected row gets a toolbar-coloured
         * overlay with alpha (int) 25.5 = 25 out of 255, about 10%.
         */
        private void showSelected(boolean isSelectionMode, boolean isSelected) {
            int color = Theme.getColor("@toolbar_background");

            mSelectionCheckBox.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
            mSelectionCheckBox.setChecked(isSelected);
            mSelectionCheckBox.setButtonTintList(ColorStateList.valueOf(color));

            if (isSelected) {
                Drawable drawable = new ColorDrawable(color);
                int a = (int) (255f * 0.1);
                drawable.setAlpha(a);
                mRootView.setForeground(drawable);
            } else {
                mRootView.setForeground(null);
            }
        }

        /**
         * While a deletion runs, both halves are dimmed to 30% opacity and show the deletion
         * label; otherwise they are restored to full opacity.
         */
        private void showInProgress(boolean inProgress) {
            mMyChatEvent.setAlpha(inProgress ? 0.3f : 1f);
            mUserChatEvent.setAlpha(inProgress ? 0.3f : 1f);
            if (inProgress) {
                mMyChatText.showInProgress(AndroidUtil.getResources().getString(R.string.deletion));
                mUserChatText.showInProgress(AndroidUtil.getResources().getString(R.string.deletion));
            } else {
                mMyChatText.hideInProgress();
                mUserChatText.hideInProgress();
            }
        }

        /**
         * Combines click and long click so that a single object can be passed to
         * setOnClickListener.
         */
        private interface ViewHolderClickListener extends View.OnClickListener, View.OnLongClickListener {
        }
    }
}
