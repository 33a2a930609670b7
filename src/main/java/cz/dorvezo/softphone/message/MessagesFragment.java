/*
 * Shows the messaging conversation list, with one row per event stream except the legacy call
 * history stream, ordered newest first, and paged in 15 streams at a time as the list asks for
 * more. Rows live in mMessagesList, and mOffset counts how many distinct streams have been paged
 * in so far. Stream changes from the event store go through an aggregator, whose LiveData output
 * decides for each changed stream key whether to re-fetch or drop its row, with draft rows laid
 * back over the result. When messaging activation is offered but not yet active, an activation
 * panel replaces the list, and it is refreshed whenever the activation-state preference key
 * changes.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.contact.ContactDetailActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.event.ChangedEventsStreamsAggregator;
import cz.dorvezo.softphone.event.entity.ChangedEventsStreams;
import cz.dorvezo.softphone.message.data.MessageItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ListView;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MessagesFragment extends EditModeFragment
        implements Listeners.OnContactsChanged,
        Listeners.OnContactSourceIndexChanged,
        Listeners.OnEventsChanged,
        ListView.LoadStreamListener,
        GuiContext.OnKeyChanged, SwipeRefreshLayout.OnRefreshListener {

    private static final Log LOG = new Log(MessagesFragment.class);

    /**
     * Menu item ids for the options menu; MENU_GROUP_COMPOSE is the group id that all four added
     * items share.
     */
    public static final int MENU_GROUP = 65537;
    public static final int MENU_CLEAR = 65538;
    public static final int MENU_MARK_ALL_READ = 65539;
    public static final int OPTION_COMPOSE = 0;
    public static final int OPTION_CREATE_GROUP = 1;
    public static final int INDEX_NOT_FOUND = -1;
    public static final int MENU_GROUP_COMPOSE = 1;
    public static final int MENU_COMPOSE = 65536;
    /**
     * Only the latest visible message of each stream is fetched to build its row, so the event
     * page size is 1; STREAMS_PER_REQUEST works out to 1 * 15 = 15 streams per page.
     */
    public static final int EVENTS_PER_REQUEST = 1;
    public static final int STREAMS_PER_REQUEST = EVENTS_PER_REQUEST * 15;
    /**
     * Item id of the single entry in the per-row context menu.
     */
    private final int CONTEXT_MENU_ITEM_DELETE_STREAM = 0;

    /**
     * Set by a long click on a row photo so that the item click which follows it is swallowed once
     * instead of opening the conversation.
     */
    private boolean mIsPhotoClicked;
    /**
     * Becomes true after the first batch of streams has been shown, so onResume reloads only once
     * an initial load has happened.
     */
    private boolean mLoadMessages;
    private MessageAdapter mMessageAdapter;
    /**
     * Number of distinct stream rows added by paging, used as the offset of the next stream page;
     * replacing an existing row does not advance it.
     */
    private int mOffset;

    /**
     * Backing rows for the adapter; its positions are the ones the list view, the context menu and
     * the edit-mode selection all refer to.
     */
    private List<MessageItem> mMessagesList;
    /**
     * Newest first: m1 at 1000 ms and m2 at 3000 ms give signum(2000) = 1, so m1 sorts after m2;
     * signum keeps the long difference from being cut to an int.
     */
    private final Comparator<MessageItem> mComparator =
            (m1, m2) -> Long.signum(
                    m2.getTimestamp().toMilliseconds()
                            - m1.getTimestamp().toMilliseconds());

    private ListView mMessagesListView;
    private TextView mNoMessageView;
    private SwipeRefreshLayout mMessagesSwipeRefresh;
    private ProgressBar mProgress;
    /**
     * Changes handed to onNewEvent come back through the getAggregates LiveData observed in
     * onCreate, which calls onChangedEventsStreams.
     */
    private final ChangedEventsStreamsAggregator mChangedEventsStreamsAggregator = new ChangedEventsStreamsAggregator();
    private View mConversationsView;
    private View mInactiveView;
    private TextView mActivationDescView;
    private TextView mActivateView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mMessagesList = new ArrayList<>();
        // Observed with the fragment's own lifecycle, so callbacks can arrive before the view and
        // adapter exist; onChangedEventsStreams returns early in that case.
        mChangedEventsStreamsAggregator.getAggregates().observe(this, this::onChangedEventsStreams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        mMessagesListView = view.findViewById(R.id.messages_list);
        mMessagesSwipeRefresh = view.findViewById(R.id.messages_swipe_refresh);
        mMessagesSwipeRefresh.setOnRefreshListener(this);
        mNoMessageView = view.findViewById(R.id.no_message);
        mProgress = view.findViewById(R.id.messages_progress_bar);
        mMessagesListView.setLoadStreamsListener(this);

        // Footer shown while the list is asking for the next page; finishLoading is called once a
        // batch has been added.
        mMessagesListView.setLoadingProgressView(inflater.inflate(R.layout.loading_view_layout, null));

        // The list object outlives a recreated view, so paging restarts from zero here to keep
        // mOffset and the rows consistent.
        mOffset = 0;
        mMessagesList.clear();

        FloatingActionButton actionButton = view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(v -> showChatOptionsDialog());

        mConversationsView = view.findViewById(R.id.msg_list_container);
        mInactiveView = view.findViewById(R.id.inactive_container);
        mActivationDescView = view.findViewById(R.id.inactive_message_desc);
        mActivateView = view.findViewById(R.id.activate_btn);
        mActivateView.setOnClickListener(v -> onMessageActivationButtonClicked());

        // listen for messaging activation state changes
        SoftphoneGuiContext.instance().register(this, SoftphoneGuiContext.instance().messageActivationState);
        // Sets the initial visibility of the activation panel versus the conversation list before
        // the view is returned.
        checkActivationAndUpdate();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These observers are tied to the view lifecycle, so they stop when the view is destroyed;
        // stream deletions only re-sort and redraw, since row removal arrives through the
        // event-change path.
        MessageHandler messageHandler = getService(MessageHandler.class);
        messageHandler.getDraftsProcessing().observe(getViewLifecycleOwner(), processingInfo -> refreshDraftsDisplay());
        messageHandler.getStreamsDeleting().observe(getViewLifecycleOwner(), s -> notifyDataSetChanged());
        messageHandler.getRemoteFetchInProgress().observe(getViewLifecycleOwner(), this::showProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, after the views from onCreateView exist, and is given
        // mMessagesList together with the edit-mode check listener.
        mMessageAdapter = new MessageAdapter(
                getActivity(),
                mMessagesList,
                getActivity().getLayoutInflater(),
                getOnCheckedChangedListener());

        getService(MessageHandler.class).getTypingStatus().observe(getViewLifecycleOwner(), mMessageAdapter::updateTypingStatus);

        mMessageAdapter.setOnPhotoLongClickListener(mOnPhotoLongClickListener);

        mMessagesListView.setOnItemClickListener(mOnItemClickListener);
        mMessagesListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mMessagesListView.setAdapter(mMessageAdapter);
        // First load of stream rows once the adapter is attached.
        refreshMessages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All items share group and order value 0, so they appear in the order they are added; the
        // group item is added only when group chat is supported.
        menu.add(MENU_GROUP_COMPOSE, MENU_COMPOSE, OPTION_COMPOSE, getString(R.string.new_message));

        if (MessageUtil.isGroupChatSupported())
            menu.add(MENU_GROUP_COMPOSE, MENU_GROUP, OPTION_COMPOSE, getString(R.string.new_group));

        menu.add(MENU_GROUP_COMPOSE, MENU_MARK_ALL_READ, OPTION_COMPOSE, getString(R.string.lbl_mark_all_as_read));
        menu.add(MENU_GROUP_COMPOSE, MENU_CLEAR, OPTION_COMPOSE,
                getString(R.string.menu_clear_message));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COMPOSE:
                onComposeClicked();
                return true;
            case MENU_GROUP:
                onCreateGroupClicked();
                return true;
            case MENU_CLEAR:
                clearMessageHistory();
                return true;
            case MENU_MARK_ALL_READ:
                markAllMessagesRead();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void markAllMessagesRead() {
        MessageHandler service = getService(MessageHandler.class);
        service.markAllMessagesRead();
    }

    public void clearMessageHistory() {

        // Asks for confirmation first; OK removes every message event, leaves edit mode and closes
        // the dialog, while Cancel only closes it.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_all_message)
                .setPositiveButton(android.R.string.ok, (dialog12, which) -> {
                    deleteAllItems();
                    exitEditMode();
                    dialog12.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.dismiss())
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();

        // Loads from the current mOffset, and only after at least one earlier batch has been
        // shown.
        if (mLoadMessages)
            loadMessages();
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // Becoming the selected page clears message notifications.
        getService(MessageHandler.class).clearMessageNotifications();
    }

    @Override
    public void onDestroy() {
        // Unregisters only when preferences exist and this fragment is still registered for
        // activation-state changes.
        if (Instance.preferences != null && SoftphoneGuiContext.instance().isRegistered(this))
            SoftphoneGuiContext.instance().unregister(this);
        super.onDestroy();
    }

    private void onComposeClicked() {
        Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
        intent.putExtra("topMode", 2);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Stops the swipe spinner at once; progress of a remote fetch is shown instead by
        // mProgress through the getRemoteFetchInProgress observer.
        mMessagesSwipeRefresh.setRefreshing(false);
        refreshMessages();

        MessageHandler messageHandler = getService(MessageHandler.class);
        // Starts a remote fetch only when remote fetching is enabled and none is already running.
        if (messageHandler.isRemoteFetchEnabled() && !messageHandler.getRemoteFetchInProgress().getValue())
            getService(MessageHandler.class).fetchMessagesRemotely();
    }

    public void refreshMessages() {
        // Full reload: paging restarts at zero and the rows are cleared before the first page is
        // fetched.
        mOffset = 0;
        mMessagesList.clear();
        loadMessages();
        showHideIcons();
    }

    public void loadMessages() {
        // Requests one page of streams, leaving out the legacy call history stream, starting at
        // mOffset with up to 15 streams.
        StreamQuery query = new StreamQuery();
        query.withoutStreamKeys = new String[]{StreamQuery.legacyCallHistoryStreamKey()};
        StreamPaging paging = new StreamPaging();
        paging.offset = mOffset;
        paging.limit = STREAMS_PER_REQUEST;
        paging.order = 1;
        StreamFetchResult fetchResult = Instance.Events.fetch(query, paging);
        fetchStreams(fetchResult.streams);

        // Additionally we re-load drafts here
        refreshDraftsDisplay();
    }

    /**
     * Adds or replaces a row for each stream, marks that loading has happened, ends the list's
     * loading footer and re-sorts and redraws.
     */
    private void fetchStreams(EventStream[] eventStreams) {
        for (EventStream stream : eventStreams) {
            addMessageEvent(stream);
        }
        mLoadMessages = true;
        mMessagesListView.finishLoading();
        notifyDataSetChanged();
    }

    /**
     * Draft rows replace an existing row for the same stream, unless that row is unread, which
     * keeps the unread row in view; drafts never advance mOffset.
     */
    private void insertDraftsToMessageList(MessageItem messageItem) {
        int index = getMessageIndexIfExists(messageItem);
        if (index > INDEX_NOT_FOUND) {
            final MessageItem existingItem = mMessagesList.get(index);
            if (existingItem.isUnread()) {
                return;
            }

            mMessagesList.remove(existingItem);
        }

        mMessagesList.add(messageItem);
    }

    /**
     * A stream already in the list has its row replaced and the offset left unchanged; a new
     * stream adds a row and moves the paging offset by one.
     */
    private void insertMessageToMessageList(MessageItem messageItem) {
        int index = getMessageIndexIfExists(messageItem);
        if (index > INDEX_NOT_FOUND) {
            mMessagesList.remove(index);
        } else {
            mOffset++;
        }
        mMessagesList.add(messageItem);
    }

    /**
     * Linear scan by stream key that returns the first matching position, or -1 when no row has
     * that key.
     */
    private int getMessageIndexIfExists(MessageItem messageItem) {
        for (int i = 0, draftListSize = mMessagesList.size(); i < draftListSize; i++) {
            MessageItem item = mMessagesList.get(i);
            if (item.getStreamKey().equals(messageItem.getStreamKey())) {
                return i;
            }
        }
        return INDEX_NOT_FOUND;
    }

    private void showMessageIfEmpty() {
        // With no adapter yet or no rows, the empty-list text is shown in place of the list.
        if (mMessageAdapter == null || mMessagesList.isEmpty()) {
            mMessagesListView.setVisibility(View.GONE);
            mNoMessageView.setVisibility(View.VISIBLE);
        } else {
            mMessagesListView.setVisibility(View.VISIBLE);
            mNoMessageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEventsChanged(final ChangedEvents changedEvents,
                                final ChangedStreams changedStreams) {
        // The change is not applied here; it is wrapped and passed to the aggregator, whose output
        // reaches onChangedEventsStreams.
        mChangedEventsStreamsAggregator.onNewEvent(new ChangedEventsStreams(changedEvents, changedStreams));
    }

    private void onChangedEventsStreams(ChangedEventsStreams changedEventsStreams) {
        if (mMessageAdapter == null || mMessagesListView == null) {
            // Too early - we got a callback before being shown
            return;
        }

        ChangedStreams changedStreams = changedEventsStreams.getStreams();
        // When the change covers many streams, the list is rebuilt from scratch rather than
        // patched.
        if (changedStreams.many) {
            refreshMessages();
            return;
        }

        if (changedStreams.streamKeys == null || changedStreams.streamKeys.length == 0)
            return;

        // exclude legacy call history stream key, we don't want to display it here
        final List<String> streamKeys = Arrays.stream(changedStreams.streamKeys).filter(streamKey -> !streamKey.equals(StreamQuery.legacyCallHistoryStreamKey())).collect(Collectors.toList());
        if(streamKeys.isEmpty())
            return;

        // Fetches the current state of just the changed streams, with no paging.
        StreamQuery query = new StreamQuery();
        query.withStreamKeys = streamKeys.toArray(new String[]{});
        StreamFetchResult result = Instance.Events.fetch(query);

        if (result.streams.length > 0) {
            // When fewer streams come back than keys changed, each missing key lost its stream;
            // for example keys a and b returning only stream a removes b's row unless b still has
            // a draft.
            if (changedStreams.streamKeys.length != result.streams.length) {
                for (String streamKey : changedStreams.streamKeys) {
                    boolean found = false;
                    for (EventStream stream : result.streams) {
                        if (streamKey.equals(stream.key)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        final EventStream emptyStream = EventStream.load(streamKey);
                        if (!hasAnyDraft(emptyStream)) { // We should keep the one with draft
                            removeStream(streamKey);
                        }
                    }
                }
            }
            // Streams that came back replace their rows with fresh ones.
            fetchStreams(result.streams);
        } else {
            // No stream came back, so the row of every changed key is removed.
            for (String streamKey : changedStreams.streamKeys) {
                removeStream(streamKey);
            }
        }
        // The streams fetched again replaced their rows; the drafts go back over them.
        refreshDraftsDisplay();

        notifyDataSetChanged();
        showHideIcons();
    }

    /**
     * Removes the first row with the given key and reports whether one was found.
     */
    private boolean removeStream(String streamKey) {
        int index = -1;
        for (int i = 0; i < mMessagesList.size(); i++) {
            final MessageItem messageItem = mMessagesList.get(i);
            if (messageItem.getStreamKey().equals(streamKey)) {
                index = i;
                break;
            }
        }
        if (index >= 0)
            mMessagesList.remove(index);

        return index >= 0;
    }

    /**
     * Query for visible message events of a single stream.
     */
    private EventQuery getEventQuery(String streamKey) {
        EventQuery eventQuery = new EventQuery();
        eventQuery.streamKey = streamKey;
        eventQuery.hidden = false;
        eventQuery.eventType = MessageEvent.class;
        return eventQuery;
    }

    private EventFetchResult getEventFetchResult(EventQuery eventQuery) {
        EventPaging paging = new EventPaging();
        paging.limit = EVENTS_PER_REQUEST;
        return Instance.Events.fetch(eventQuery, paging);
    }

    /**
     * Fetches every draft on each call and checks whether any belongs to the given stream,
     * compared with equals.
     */
    private boolean hasAnyDraft(EventStream stream) {
        final EventFetchResult fetchResult = Instance.Events.fetchAllDrafts();
        final Event[] events = fetchResult.events;
        return Arrays.stream(events).anyMatch(event -> event.getStream().equals(stream));
    }

    /**
     * Builds a row from the stream and its newest visible message; the event is null when the
     * stream has no such message.
     */
    private void addMessageEvent(EventStream eventStream) {
        EventQuery eventQuery = getEventQuery(eventStream.key);
        EventFetchResult eventFetchResult = getEventFetchResult(eventQuery);
        MessageEvent event = Arrays.stream(eventFetchResult.events)
                .findFirst()
                .map(MessageEvent.class::cast)
                .orElse(null);

        insertMessageToMessageList(new MessageItem(event, eventStream));
    }

    /**
     * Rows currently marked as draft are first rebuilt from their streams, then every draft is
     * laid over the list through insertDraftsToMessageList, and the list is re-sorted.
     */
    private void refreshDraftsDisplay() {
        // Re-fetch the streams currently shown as drafts
        final EventStream[] any = mMessagesList.stream()
                .filter(MessageItem::isDraft)
                .map(MessageItem::getEventStream)
                .toArray(EventStream[]::new);
        if (any.length > 0)
            fetchStreams(any);

        // Now load drafts and display them...
        Arrays.stream(Instance.Events.fetchAllDrafts().events)
                .forEach(event -> insertDraftsToMessageList(new MessageItem((MessageEvent) event, event.getStream())));
        notifyDataSetChanged();
    }

    @Override
    public void loadStreams() {
        // Called by the list view when it needs another page, which continues from mOffset.
        loadMessages();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Positions past the rows, such as the loading footer, get no Delete item.
        if (info.position < mMessagesList.size())
            menu.add(0, CONTEXT_MENU_ITEM_DELETE_STREAM, 0, getString(R.string.delete));

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Deletes the row at the long-pressed position locally and removes its stream from the
        // event store.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final MessageItem streamToDelete = mMessagesList.get(menuInfo.position);
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_DELETE_STREAM:
                mMessagesList.remove(streamToDelete);
                Instance.Events.remove(streamToDelete.getEventStream());
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Contact changes only affect how rows are displayed, so a redraw is enough.
     */
    @Override
    public void onContactsChanged(ContactSource contactSource) {
        notifyDataSetChanged();
    }

    @Override
    public void onContactSourceIndexChanged(ContactSource contactSource) {
        notifyDataSetChanged();
    }

    /**
     * Every redraw re-sorts newest first, so rows can be appended anywhere and still end up in
     * order.
     */
    private void notifyDataSetChanged() {
        Collections.sort(mMessagesList, mComparator);
        showMessageIfEmpty();
        if (mMessageAdapter != null) {
            mMessageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void markReadSelectedItems() {
        List<String> streamKeysOfSelectedItems = new ArrayList<>();
        // Selected positions index into mMessagesList, so the list must not change between
        // selection and this call.
        for (Integer pos : mMessageAdapter.getSelectedEvents()) {
            streamKeysOfSelectedItems.add(mMessagesList.get(pos).getStreamKey());
        }

        getService(MessageHandler.class).markMessagesRead(streamKeysOfSelectedItems);
        mMessageAdapter.getSelectedEvents().clear();
        mMessageAdapter.notifyDataSetChanged();
        exitEditMode();
    }

    @Override
    protected void deleteSelectedItems() {
        // Positions map to stream keys in a set, so repeated keys count once; deletion goes
        // remotely when delete-for-me is supported and locally otherwise.
        Set<String> streamKeysOfSelectedItems =
                mMessageAdapter.getSelectedEvents()
                .stream().map(pos -> mMessagesList.get(pos).getStreamKey())
                .collect(Collectors.toSet());

        MessageHandler service = getService(MessageHandler.class);
        if (service.isDeleteForMeSupported())
            service.deleteStreamsRemotely(streamKeysOfSelectedItems, false);
        else
            service.deleteStreamsLocally(streamKeysOfSelectedItems);
    }

    private void deleteAllItems() {
        // Query with only the event type set, so every message event is removed.
        EventQuery eventQuery = new EventQuery();
        eventQuery.eventType = MessageEvent.class;
        Instance.Events.remove(eventQuery);
    }

    @Override
    protected boolean shouldShowAddContactIconForEvent(Integer pos) {
        MessageItem messageItem = mMessagesList.get(pos);
        if (MessageUtil.isGroup(messageItem.getEventStream())) {
            return false;
        }

        return messageItem.getRemoteUserCount() <= 1;
    }

    @Override
    protected boolean shouldShowMarkReadIcon() {
        int unreadCount = 0;
        for (Integer pos : mMessageAdapter.getSelectedEvents()) {
            MessageItem messageItem = mMessagesList.get(pos);
            if (messageItem.getEventStream().getUnreadCount() > 0) {
                unreadCount++;
            }
        }
        return unreadCount > 0;
    }

    @Override
    protected RemoteUser getEventForId(int position) {
        RemoteUser remoteUser = mMessagesList.get(position).getRemoteUser();
        // Rows without a remote user fall back to a dummy one so that callers always get an
        // object.
        return remoteUser != null ? remoteUser : Utils.createDummyRemoteUser();
    }

    @Override
    protected EditModeAdapter getAdapter() {
        return mMessageAdapter;
    }

    private void onCreateGroupClicked() {
        final Intent intent = new Intent(getActivity(), CreateManageGroupChatActivity.class);
        startActivity(intent);
    }

    private void showProgress(boolean isInProgress) {
        mProgress.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
    }

    private void showChatOptionsDialog() {
        // The dialog list holds the new message and new group strings in that order, so positions
        // 0 and 1 match OPTION_COMPOSE and OPTION_CREATE_GROUP; without group chat, compose opens
        // directly.
        if (MessageUtil.isGroupChatSupported()) {
            List<String> chatOptions = TextUtil.getStrings(R.string.new_message, R.string.new_group);
            ChatOptionsAdapter chatOptionsAdapter = new ChatOptionsAdapter(getActivity(), chatOptions);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.new_conversation)
                    .setAdapter(chatOptionsAdapter, (dialog12, which) -> {
                        if (which == OPTION_COMPOSE) {
                            onComposeClicked();
                        } else if (which == OPTION_CREATE_GROUP) {
                            onCreateGroupClicked();
                        }
                    })
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        } else {
            onComposeClicked();
        }
    }

    private void onMessageActivationButtonClicked() {
        // With an activation page URL, a dialog fragment is shown that needs WebView, and a toast
        // appears if it is missing; without one, the button triggers activation directly and the
        // text is refreshed.
        if (!TextUtils.isEmpty(MessageUtil.getActivationPageUrl())) {
            if (Util.isWebViewAvailable()) {
                final MessageActivationFragment fragment = new MessageActivationFragment();
                fragment.show(getActivity().getSupportFragmentManager(), "MessageActivationFragment");
            } else {
                ToastUtil.longToast(R.string.missing_webview_msg);
            }
        } else {
            MessageUtil.activationButtonClicked();
            updateActivationView();
        }
    }

    private void checkActivationAndUpdate() {
        // The activation panel is shown only when an activation agent exists and messaging is not
        // yet active; otherwise the conversation list is shown.
        if (MessageUtil.isActivationAgentAvailable() && !MessageUtil.isActivationStateActive()) {
            mInactiveView.setVisibility(View.VISIBLE);
            mConversationsView.setVisibility(View.GONE);
            updateActivationView();
        } else {
            mInactiveView.setVisibility(View.GONE);
            mConversationsView.setVisibility(View.VISIBLE);
        }
    }

    private void updateActivationView() {
        // Chooses description and button text from the activation state; in any other state the
        // texts stay as they were.
        if (MessageUtil.isActivationStateAgentBusy()) {
            updateActivationText(R.string.msg_activation_agent_state_busy_desc, android.R.string.cancel);
        } else if (MessageUtil.isActivationStateInActive()) {
            updateActivationText(R.string.messaging_not_activated_yet, TextUtils.isEmpty(MessageUtil.getActivationPageUrl()) ? R.string.check_activation_state : R.string.activate);
        } else if (MessageUtil.isActivationStateDisabled()) {
            updateActivationText(R.string.messaging_has_not_been_enabled, R.string.check_activation_state);
        }
    }

    private void updateActivationText(int desc, int btn) {
        mActivationDescView.setText(desc);
        mActivateView.setText(btn);
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        // Acts only when the messaging activation-state key reports a change.
        if (SoftphoneGuiContext.instance().messageActivationState.hasChanged()) {
            checkActivationAndUpdate();
        }
    }

    @Override
    protected int getEditModeType() {
        return 4;
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    public class ChatOptionsAdapter extends ArrayAdapter<String> {

        public ChatOptionsAdapter(Context context, List<String> chatOptions) {
            super(context, R.layout.chat_type_item, chatOptions);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Standard view holder reuse: a new row is inflated only when there is no recycled
            // view, and the holder is kept in the view's tag.
            ChatTypeViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chat_type_item, null);
                viewHolder = new ChatTypeViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChatTypeViewHolder) convertView.getTag();
            }

            String title = getItem(position);
            viewHolder.mChatOptionView.setText(title);

            return convertView;
        }
    }

    public static class ChatTypeViewHolder {

        TextView mChatOptionView;

        public ChatTypeViewHolder(View rootView) {
            mChatOptionView = rootView.findViewById(R.id.chat_option);
        }
    }

    /**
     * Marks the photo click so the item click that follows is ignored, then opens the row's
     * context menu from the photo view.
     */
    EditModeFragment.OnPhotoLongClickListener mOnPhotoLongClickListener = view -> {
        mIsPhotoClicked = true;
        mMessagesListView.showContextMenuForChild(view);
    };

    /**
     * Long click toggles the row's selection and returns true to consume the event.
     */
    AdapterView.OnItemLongClickListener mOnItemLongClickListener = (parent, v, position, id) -> {
        mMessageAdapter.handleCheckStateChanged(v);
        return true;
    };

    AdapterView.OnItemClickListener mOnItemClickListener = (adapterView, view, pos, id) -> {
        if (mIsPhotoClicked) {
            mIsPhotoClicked = false;
            return;
        }
        // In edit mode a photo click toggles selection on the row view two parents up; otherwise a
        // group or a row without exactly one remote user shows the people options, a single-party
        // row opens that contact, and a plain row click opens the conversation and clears
        // notifications.
        boolean photoClick = (view.getId() == R.id.user_photo_cont);
        if (isEditMode()) {
            if (photoClick) {
                view = (View) view.getParent().getParent();
            }
            mMessageAdapter.handleCheckStateChanged(view);
        } else {
            if (photoClick) {
                MessageItem messageItem = mMessagesList.get(pos);
                if (MessageUtil.isGroup(messageItem.getEventStream()) || messageItem.getRemoteUserCount() != 1) {
                    MessageUtil.showPeopleOption(messageItem.getStreamKey());
                } else {
                    ContactDetailActivity.startContactDetailActivity(messageItem.getEventStream().getStreamParty(0));
                }
            } else {
                Intent intent = new Intent(getActivity(), MessageDetailActivity.class);
                intent.putExtra("streamKey", mMessagesList.get(pos).getStreamKey());
                startActivity(intent);
                getService(MessageHandler.class).clearMessageNotifications();
            }
        }
    };
}
