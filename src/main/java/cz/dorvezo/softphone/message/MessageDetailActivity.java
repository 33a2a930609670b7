/*
 * Drives one conversation screen from a stream key that may be null. reload asks the engine for up
 * to mLimit message events and hands them, reversed, to the ConversationAdapter. It runs on
 * create, on every engine change notification, after each send and when scrolling reaches the end
 * with a full page. The key starts null for a new message and is set when the first send resolves
 * the typed recipient to a stream; engine notifications can also replace it. Pending attachments
 * live in MessageMediaPresenter, whose LiveData opens the error sheet, and only items reported
 * ready are sent.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.mvxview.MessageDetailMvx;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;

/**
 * One conversation: its messages (extra "streamKey"), oldest first, and a field to send a new
 * one. Extra "topMode" 2 opens an empty new-message screen with a recipient field; "showKeyboard"
 * focuses the field. Text left unsent is kept as the conversation's draft. The stream is marked read
 * when the screen is left, so the "N unread" header shows while the messages are being read.
 * The attach button picks a file; it is checked (and a picture compressed) against the account's
 * limits and goes with the next message once ready; one that cannot be sent shows in the error sheet.
 */
public class MessageDetailActivity extends SoftphoneActivity
        implements Listeners.OnEventsChanged, ConversationAdapter.OnAdapterListener,
        MessageMediaErrorDialog.DialogInterface {

    private static final Log LOG = new Log(MessageDetailActivity.class);

    public static final String EXTRA_STREAM_KEY = "streamKey";
    public static final String EXTRA_TOP_MODE = "topMode";
    public static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
    /** topMode of a new message with no conversation yet. */
    public static final int TOP_MODE_NEW_MESSAGE = 2;

    /** Messages loaded per page. */
    private static final int PAGE_SIZE = 50;
    /**
     * Request code for the attach picker, matched again in onActivityResult.
     */
    private static final int REQUEST_PICK_MEDIA = 10;
    private static final String TAG_MEDIA_ERROR = "media_error";

    /**
     * Null while composing a new message with no conversation. Every step that needs a stream
     * checks it first.
     */
    @Nullable private String mStreamKey;
    /**
     * Grows by PAGE_SIZE each time the list end is reached with a full page, going 50, 100, 150
     * and so on; it never shrinks.
     */
    private int mLimit = PAGE_SIZE;
    private ConversationAdapter mAdapter;
    private MessagesSelectionMode mSelectionMode;
    private ListView mList;
    private EditText mInput;
    private EditText mRecipient;
    private MessageMediaPresenter mMediaPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStreamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        mList = findViewById(R.id.conversation_list);
        mInput = findViewById(R.id.message_input);
        mRecipient = findViewById(R.id.recipient_input);
        // The recipient field is shown only when the intent brought no stream key.
        mRecipient.setVisibility(mStreamKey == null ? View.VISIBLE : View.GONE);
        // An existing draft refills the input, but only when the draft is a MessageEvent.
        Event draft = mStreamKey == null ? null : Instance.Events.fetchDraft(mStreamKey);
        if (draft instanceof MessageEvent)
            mInput.setText(((MessageEvent) draft).getBody());
        findViewById(R.id.send_button).setOnClickListener(v -> sendMessage());
        mMediaPresenter = new MessageMediaPresenter(this, MessageUtil.getDefaultMessagingAccountId());
        // Observing with this activity as owner delivers updates only while the screen is at least
        // started, and stops them when it is destroyed.
        mMediaPresenter.getMediaItemsInfoLiveData().observe(this, this::onMediaItemsUpdate);
        // The picker accepts any openable content, and its result comes back under
        // REQUEST_PICK_MEDIA.
        findViewById(R.id.attach_button).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                REQUEST_PICK_MEDIA));

        // The adapter starts with an empty model, and the reload at the end of onCreate fills it.
        mSelectionMode = new MessagesSelectionMode(null);
        mAdapter = new ConversationAdapter(this, MessageDetailMvx.ConversationListModel.empty(), mSelectionMode,
                getLayoutInflater(), this);
        mList.setAdapter(mAdapter);

        // Either extra focuses the input and asks for the soft keyboard, so the new-message mode
        // always opens ready to type.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)
                || getIntent().getIntExtra(EXTRA_TOP_MODE, 0) == TOP_MODE_NEW_MESSAGE) {
            mInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The listener is registered before the first reload, so a change arriving right after it
        // still triggers another reload; onDestroy unregisters it.
        Application.listeners.register(this);
        reload();
    }

    @Override
    protected void onDestroy() {
        Application.listeners.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The conversation's pending message notification is cleared every time the screen
        // resumes.
        if (mStreamKey != null)
            getService(SoftphoneNotificationHandler.class).cancelMessageNotification(mStreamKey);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without a stream there is nothing to mark as read and no stream to hold a draft.
        if (mStreamKey == null)
            return;
        // Marking read runs before the draft is saved, on every pause, including when another app
        // comes to the front.
        getService(MessageHandler.class).markMessagesRead(mStreamKey);
        saveDraft();
    }

    /** Unsent text becomes the stream's draft; an empty field drops the draft. */
    private void saveDraft() {
        String text = mInput.getText().toString();
        EventStream stream = EventStream.load(mStreamKey);
        // Text made only of whitespace counts as empty. Other text is saved with its spacing
        // unchanged, since only this check trims. A stream that no longer loads also drops the
        // draft.
        if (TextUtils.isEmpty(text.trim()) || stream == null) {
            // The draft is removed only if one exists.
            if (Instance.Events.fetchDraft(mStreamKey) != null)
                Instance.Events.removeDraft(mStreamKey);
            return;
        }
        MessageEvent draft = new MessageEvent();
        draft.setStream(stream);
        draft.setDirection(Event.Direction.OUTGOING);
        draft.setBody(text);
        Instance.Events.saveDraft(draft);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and closes the screen only when no selection is active.
        if (mAdapter.isInSelectionMode()) {
            mAdapter.showMessagesSelectionMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onEventsChanged(ChangedEvents changedEvents, ChangedStreams changedStreams) {
        // When the engine reports that this stream's key was replaced, the screen switches to the
        // new key before reloading. Later sends and draft saves then go to the renamed stream.
        if (mStreamKey != null && changedStreams != null && changedStreams.streamKeyChanges != null
                && changedStreams.streamKeyChanges.containsKey(mStreamKey))
            mStreamKey = changedStreams.streamKeyChanges.get(mStreamKey);
        // Every notification reloads, even one about other streams, because it is not filtered
        // here.
        reload();
    }

    /** Loads the newest messages of the conversation and shows them oldest first. */
    private void reload() {
        // Without a stream the title is the new-message text and the list stays empty.
        EventStream stream = mStreamKey == null ? null : EventStream.load(mStreamKey);
        setTitle(stream == null ? getString(R.string.new_message) : MessageUtil.getChatName(stream));
        List<MessageEvent> messages = new ArrayList<>();
        if (stream != null) {
            EventQuery query = new EventQuery();
            query.streamKey = mStreamKey;
            query.eventType = MessageEvent.class;
            EventPaging paging = new EventPaging();
            // mLimit counts from the newest message, so raising it adds older messages at the top
            // of the oldest-first list.
            paging.limit = mLimit;
            EventFetchResult result = Instance.Events.fetch(query, paging);
            if (result != null && result.events != null) {
                for (Event event : result.events) {
                    // Only MessageEvent entries are kept from the result; anything else is
                    // skipped.
                    if (event instanceof MessageEvent)
                        messages.add((MessageEvent) event);
                }
            }
            // The engine gives the newest first.
            Collections.reverse(messages);
        }
        mAdapter.updateModel(new MessageDetailMvx.ConversationListModel(messages));
    }

    private void sendMessage() {
        String text = mInput.getText().toString().trim();
        List<MessageMediaPresenter.MediaItemState> ready = new ArrayList<>();
        // Only media whose processing reports ready goes with this message. Items still processing
        // stay in the presenter for a later send.
        for (MessageMediaPresenter.MediaItemState state : mMediaPresenter.getMediaItemsInfo())
            if (state.getProcessState().isReady())
                ready.add(state);
        // Nothing is sent when the text is blank and no media is ready, but media alone with empty
        // text is allowed.
        if (TextUtils.isEmpty(text) && ready.isEmpty())
            return;
        // A first send in new-message mode resolves the recipient to a stream. If that fails, the
        // text and media stay as they are.
        if (mStreamKey == null && !openRecipientStream())
            return;
        List<GalleryItem> items = new ArrayList<>();
        for (MessageMediaPresenter.MediaItemState state : ready)
            items.add(new GalleryItem(state.getMediaItem().getUri()));
        // The text is sent trimmed. A result of 0 means success: the input clears and the sent
        // media leave the presenter. Any other code keeps both and shows the matching message.
        int result = getService(MessageHandler.class).sendMessage(text, mStreamKey,
                MessageUtil.getDefaultMessagingAccountId(), null, items, null);
        if (result == 0) {
            mInput.setText("");
            for (MessageMediaPresenter.MediaItemState state : ready)
                mMediaPresenter.deleteMediaItem(state.getMediaItem());
        } else {
            Toast.makeText(this, MessageUtil.getMessageForPostResult(result), Toast.LENGTH_LONG).show();
        }
        // The list reloads after both outcomes.
        reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a uri adds nothing.
        if (requestCode == REQUEST_PICK_MEDIA && resultCode == RESULT_OK && data != null && data.getData() != null)
            mMediaPresenter.addMedia(new GalleryItem(data.getData()));
    }

    /** An item that ended in ERROR opens the error sheet, unless it is already shown. */
    private void onMediaItemsUpdate(List<MessageMediaPresenter.MediaItemState> items) {
        boolean error = false;
        // A single item in error is enough to open the sheet.
        for (MessageMediaPresenter.MediaItemState state : items)
            error |= state.getProcessState().isError();
        // The sheet is not shown while one is already attached under the tag, or once state is
        // saved, when a fragment transaction would throw. In that case it waits for the next
        // update.
        if (error && getSupportFragmentManager().findFragmentByTag(TAG_MEDIA_ERROR) == null
                && !getSupportFragmentManager().isStateSaved())
            new MessageMediaErrorDialog().showNow(getSupportFragmentManager(), TAG_MEDIA_ERROR);
    }

    @Override
    public MessageMediaPresenter onShowMediaErrorDialog() {
        return mMediaPresenter;
    }

    @Override
    public void onMediaErrorDialogDismiss() {
        // Asks the presenter to clear the failed items, the ones that made onMediaItemsUpdate open
        // the sheet.
        mMediaPresenter.clearErrorMediaItems();
    }

    /**
     * A new message: the conversation with the number typed as recipient, made when there is none;
     * false (with a toast) without a recipient or an account ready for messaging.
     */
    private boolean openRecipientStream() {
        String number = mRecipient.getText().toString().trim();
        String accountId = MessageUtil.getDefaultMessagingAccountId();
        if (TextUtils.isEmpty(number) || accountId == null) {
            Toast.makeText(this, R.string.message_no_recipient, Toast.LENGTH_LONG).show();
            return false;
        }
        // A null stream ends the send without a toast of its own, unlike the missing-recipient
        // case above.
        EventStream stream = EventStream.getSingle(new StreamParty(number).match(accountId), true);
        if (stream == null)
            return false;
        // From here on the screen works as an existing conversation: the key is kept and the
        // recipient field is hidden.
        mStreamKey = stream.key;
        mRecipient.setVisibility(View.GONE);
        return true;
    }

    /** The engine reports that sending a message of this screen failed. */
    public void messageSendingComplete(String messageId) {
        LOG.warning("sending failed: " + messageId);
        Toast.makeText(this, R.string.message_send_failed, Toast.LENGTH_LONG).show();
        reload();
    }

    @Override
    public void onScrollReachedEndOfList(int position) {
        // Paging grows only when the shown rows fill the current limit. For example, 50 rows at
        // limit 50 raise it to 100, while 37 rows mean the whole history is shown and nothing
        // reloads.
        if (mAdapter.getCount() >= mLimit) {
            mLimit += PAGE_SIZE;
            reload();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Taps select rows only in selection mode; otherwise this does nothing.
        if (mAdapter.isInSelectionMode())
            mAdapter.selectItem(position);
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press enters selection mode and selects the pressed row in one step.
        mAdapter.showMessagesSelectionMode(true);
        mAdapter.selectItem(position);
    }

    @Override
    public void onAttachmentClick(int position) {
        // A tap on an attachment is only logged.
        LOG.debug("attachment of row " + position);
    }
}
