/*
 * Lists the attachments of one message event, loaded by the id passed in the intent, and lets the
 * user open, share, download or delete each one. Taps send images and videos to ShowMediaActivity
 * and other files to any app that handles ACTION_VIEW. Long presses build a context menu whose
 * delete entries depend on what the message handler supports. Remote deletions are tracked in the
 * adapter's set of ids in progress, which blocks taps and menus for those rows and dims them until
 * a deleting update clears the set. The handler's live data drive list refreshes, and the screen
 * closes once no attachments remain.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.message.handler.ContentProgressInfo;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.handler.ProcessingInfo;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This activity lists the attachments of the selected message.
 */

public class ViewAttachmentActivity extends Activity {

	public static final String SELECTED_EVENT_ID = "selected_event_id";

	private MessageHandler mMessageHandler;

	/**
	 * Context menu item ids; they must stay distinct because onContextItemSelected switches on
	 * them.
	 */
	public final int EVENT_ITEM_SHARE = 0;
	private final int EVENT_ITEM_DOWNLOAD = 1;
	private final int EVENT_ITEM_DELETE_ATTACHMENT_LOCALLY = 2;
	private final int EVENT_ITEM_DELETE_ATTACHMENT_REMOTELY = 3;

	private Toolbar mToolbar;
	private ListView mAttachmentList;
	private MessageEvent mSelectedEvent;
	private ImageLoader mImageLoader;
	private Paint mPaint;
	private Rect mRect;
	private AttachmentAdapter mAttachmentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessageHandler = getService(MessageHandler.class);

		long eventId = getIntent().getLongExtra(SELECTED_EVENT_ID, -1);
		if (eventId == -1) {
			finish();
		}
		// Loads the event from the library by id; an empty result finishes the screen before any
		// layout is set.
		Event[] events = Instance.Events.load(new long[]{eventId});
		if (events.length > 0) {
			// The cast assumes the id refers to a message event.
			mSelectedEvent = (MessageEvent) events[0];
		} else {
			finish();
			return;
		}

		setContentView(R.layout.view_attachments);
		mToolbar = findViewById(R.id.toolbar);
		mAttachmentList = findViewById(R.id.attachment_list);

		mToolbar.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mImageLoader = ImageLoader.create(this);
		mPaint = new Paint();
		mRect = new Rect();

		mAttachmentAdapter = new AttachmentAdapter();
		mAttachmentList.setAdapter(mAttachmentAdapter);
		// Only the row position is passed on; the adapter returns no items or ids, so each handler
		// looks the attachment up in mSelectedEvent by position.
		mAttachmentList.setOnItemClickListener((parent, view, position, id) -> onItemClicked(position));
		registerForContextMenu(mAttachmentList);
		// Both observers are bound to this activity's lifecycle and refresh the list, one on
		// deletion updates and the other on content progress.
		mMessageHandler.getMessagesDeleting().observe(this, this::updateAttachmentDeleteProgress);
		mMessageHandler.getContentProgress().observe(this, mAttachmentAdapter::onContentProgress);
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
	protected void onPause() {
		super.onPause();
		// The shared recording player is stopped only when the activity is really closing, not on
		// a plain pause.
		if (isFinishing()) {
			getService(RecordingPlayer.class).stop(false);
		}
	}

	private void onItemClicked(int position) {
		FileStorage fileStorage = FileStorageManager.getInstance();
		// The row position maps straight to the attachment index in the event, matching getView.
		EventAttachment selectedAttachment = mSelectedEvent.getAttachmentAt(position);
		String contentType = selectedAttachment.getContentType();

		if (mAttachmentAdapter.getIdsInProgress().contains(selectedAttachment.getId())) {
			//don't handle events if item is in progress
			return;
		}

		// Rows without local content do nothing on tap.
		if (selectedAttachment.getContent() != null) {
			// Dispatch is by MIME prefix; e.g. image/png opens the image viewer, video/mp4 opens
			// the video viewer with autoplay, and application/pdf goes to an external app.
			if (contentType != null && contentType.startsWith("image")) {
				fireIntent(fileStorage.getUri(selectedAttachment.getContent()), getIntent().getStringExtra(Intent.EXTRA_TITLE), MediaType.IMAGE);
			} else if (contentType != null && contentType.startsWith("video")) {
				fireIntent(fileStorage.getUri(selectedAttachment.getContent()), getIntent().getStringExtra(Intent.EXTRA_TITLE), MediaType.VIDEO);
			} else {
				// If we have other file types, we should try to open them with whatever else can open them.
				final File file = selectedAttachment.getContent();
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(fileStorage.getUri(file), MediaUtils.getMimeType(file));
				// Without this check startActivity would throw ActivityNotFoundException when no
				// app accepts the type; a toast is shown instead.
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					ToastUtil.longToast(R.string.not_supported_yet);
				}
			}
		}
	}

	private void fireIntent(final Uri uri, final String conversationName, final MediaType type) {
		// Forwards any media list this screen was started with; the start index is the tapped
		// URI's place in it, or -1 when it is not found or there is no list.
		final ArrayList<Uri> mediaUris = getIntent().getParcelableArrayListExtra(ShowMediaActivity.EXTRA_MEDIA_LIST);
		final Intent intent = new Intent(this, ShowMediaActivity.class);

		intent.setData(uri);
		intent.putExtra(ShowMediaActivity.EXTRA_MEDIA_TYPE, type.name());

		intent.putExtra(ShowMediaActivity.EXTRA_TITLE, conversationName);
		intent.putExtra(ShowMediaActivity.EXTRA_MEDIA_LIST, mediaUris);
		intent.putExtra(ShowMediaActivity.EXTRA_MEDIA_INDEX,
				mediaUris != null ? mediaUris.indexOf(uri) : -1);

		// Autoplay is requested only for videos.
		if (type == MediaType.VIDEO) {
			intent.putExtra(ShowMediaActivity.EXTRA_VIDEO_AUTO_RUN, true);
		}
		startActivity(intent);
	}

	/**
	 * Sends each clicked item straight to onContextItemSelected and reports it handled.
	 */
	private final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
		onContextItemSelected(item);
		return true;
	};

	@Override
	public void onCreateContextMenu(final android.view.ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		// The cast holds because only mAttachmentList is registered for context menus, and a
		// ListView supplies AdapterContextMenuInfo.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		EventAttachment selectedAttachment = mSelectedEvent.getAttachmentAt(info.position);

		if (mAttachmentAdapter.getIdsInProgress().contains(selectedAttachment.getId())) {
			//don't create context menu if item is in progress
			return;
		}

		// Without local content only the header is set, so the menu offers no actions.
		if (selectedAttachment.getContent() != null) {
			menu.add(Menu.NONE, EVENT_ITEM_SHARE, Menu.NONE, getString(R.string.share));
			menu.getItem(menu.size() - 1).setOnMenuItemClickListener(mOnMenuItemClickListener);

			menu.add(Menu.NONE, EVENT_ITEM_DOWNLOAD, Menu.NONE, getString(R.string.lbl_download));
			menu.getItem(menu.size() - 1).setOnMenuItemClickListener(mOnMenuItemClickListener);

			// Delete for everyone is offered only when the handler supports it for this event.
			final boolean isForAllSupported = mMessageHandler
					.isDeleteForAllSupported(Collections.singleton(mSelectedEvent.getEventId()));

			// The local-delete id gets a for-me label when the handler supports delete for me, and
			// onContextItemSelected then treats it as a remote delete.
			menu.add(Menu.NONE, EVENT_ITEM_DELETE_ATTACHMENT_LOCALLY, Menu.NONE,
					getString(mMessageHandler.isDeleteForMeSupported() ?
							R.string.lbl_event_delete_attachment_for_me : R.string.lbl_event_attachment_delete));
			menu.getItem(menu.size() - 1).setOnMenuItemClickListener(mOnMenuItemClickListener);

			if (isForAllSupported) {
				menu.add(Menu.NONE, EVENT_ITEM_DELETE_ATTACHMENT_REMOTELY, Menu.NONE,
						getString(R.string.lbl_event_delete_attachment_for_everyone));
				menu.getItem(menu.size() - 1).setOnMenuItemClickListener(mOnMenuItemClickListener);
			}
		}
		menu.setHeaderTitle(getString(R.string.lbl_event_heading));
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		EventAttachment selectedAttachment = mSelectedEvent.getAttachmentAt(info.position);
		switch (menuItem.getItemId()) {
			case EVENT_ITEM_SHARE:
				final Intent shareIntent = MediaUtils.getShareMediaIntent(selectedAttachment.getContent());
				startActivity(shareIntent);
				return true;
			case EVENT_ITEM_DOWNLOAD:
				MediaUtils.downloadMediaFile(selectedAttachment.getContent());
				return true;
			case EVENT_ITEM_DELETE_ATTACHMENT_LOCALLY:
				// Delete for me goes through the remote path with deleteForAll false; otherwise
				// the attachment is removed only on this device.
				if (mMessageHandler.isDeleteForMeSupported()) {
					deleteAttachmentRemotely(selectedAttachment.getId(), false);
				} else {
					deleteAttachmentLocally(selectedAttachment.getId());
				}
				return true;
			case EVENT_ITEM_DELETE_ATTACHMENT_REMOTELY:
				deleteAttachmentRemotely(selectedAttachment.getId(), true);
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Rows are just redrawn while the handler reports events for this stream and the remote delete
	 * has started. Otherwise the in-progress marks are dropped and the screen closes if nothing is
	 * left.
	 */
	private void updateAttachmentDeleteProgress(ProcessingInfo processingInfo) {
		if (processingInfo.hasEvents(mSelectedEvent.getStreamKey())
				&& MessageUtil.remoteAttachmentDeleteStarted(mSelectedEvent)) {
			mAttachmentAdapter.notifyDataSetChanged();
		} else {
			mAttachmentAdapter.clearDeleteProgress();
			if (mSelectedEvent.getAttachmentCount() == 0) {
				finish();
			}
		}
	}

	private void deleteAttachmentLocally(long idToBeDeleted) {
		mMessageHandler.deleteAttachmentLocally(mSelectedEvent.getEventId(), idToBeDeleted);
		// The list is redrawn and the count checked right after the handler call, with no
		// in-progress marking.
		mAttachmentAdapter.notifyDataSetChanged();
		if (mSelectedEvent.getAttachmentCount() == 0) {
			finish();
		}
	}

	private void deleteAttachmentRemotely(long idToBeDeleted, boolean deleteForAll) {
		// Marks the row before the request, so taps and menus on it stay blocked while the
		// deletion runs.
		mAttachmentAdapter.showItemDeleteProgress(idToBeDeleted);
		mMessageHandler.deleteAttachmentRemotely(mSelectedEvent.getEventId(), idToBeDeleted, deleteForAll, null);
	}

	class AttachmentAdapter extends BaseAdapter {
		/**
		 * Attachment ids with a remote delete in flight; the activity reads it to block taps and
		 * menus, and getView reads it to dim rows.
		 */
		private final Set<Long> mIdsInProgress = new HashSet<>();

		@Override
		public int getCount() {
			return mSelectedEvent != null ? mSelectedEvent.getAttachmentCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			// The activity's handlers never use getItem or getItemId; they look attachments up by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView;
			ViewHolder viewHolder;
			// A recycled row reuses the ViewHolder stored in its tag and avoids repeated
			// findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater layoutInflater = getLayoutInflater();
				returnView = layoutInflater.inflate(R.layout.attachment_item, null);
				viewHolder.mImageView = returnView.findViewById(R.id.image_view);
				viewHolder.mGraphicView =  returnView.findViewById(R.id.graphic_container);
				viewHolder.mPlaybackView = returnView.findViewById(R.id.playback_view);
				viewHolder.mProgressBar = returnView.findViewById(R.id.circular_progress_bar);
				returnView.setTag(viewHolder);
			} else {
				returnView = convertView;
				viewHolder = (ViewHolder) returnView.getTag();
			}

			//Set initial values/states
			viewHolder.mGraphicView.setVisibility(View.VISIBLE);
			// Every row is reset here, because a converted view may still carry the hidden
			// graphic, progress bar or dimming of another attachment.
			viewHolder.mPlaybackView.setVisibility(View.GONE);
			viewHolder.mProgressBar.setVisibility(View.GONE);
			returnView.findViewById(R.id.attachment_item_delete_progress).setVisibility(View.GONE);
			viewHolder.mGraphicView.setAlpha(1f);

			EventAttachment attachment = mSelectedEvent.getAttachmentAt(position);

			// Unavailable content shows only a placeholder and skips the delete-progress dimming
			// below.
			if (!attachment.isContentAvailable()) {
				viewHolder.mImageView.setImageDrawable(
						MediaUtils.getAttachmentPlaceholder(attachment, null, 1));
				return returnView;
			}

			// status 3: content is still being transferred, show its progress
			if (attachment.getStatus() == EventAttachment.Status.DOWNLOADING) {
				viewHolder.mProgressBar.setVisibility(View.VISIBLE);
				viewHolder.mGraphicView.setVisibility(View.GONE);
				viewHolder.mPlaybackView.setVisibility(View.GONE);
				// Percent is the bytes on disk times 100 over the expected length; e.g. 250000 of
				// 1000000 bytes gives 25, and a missing file counts as 0 bytes.
				long currentSizeBytes = attachment.getContent() != null ? attachment.getContent().length() : 0;
				int progressInPercent = (int) (currentSizeBytes * 100 / attachment.getContentLength());
				viewHolder.mProgressBar.setProgress(progressInPercent);
				return returnView;
			}

			// Images and videos get a preview scaled to SCALED_IMAGE_DIM in both dimensions.
			if (attachment.isImage() || attachment.isVideo()) {
				mImageLoader.loadPreview(attachment.getContent(),
						MediaUtils.getMediaPlaceHolder(attachment.isImage()),
						viewHolder.mImageView,
						new Size(MediaUtils.SCALED_IMAGE_DIM,
								MediaUtils.SCALED_IMAGE_DIM), null, (tag, success) -> {});
			} else if (MediaUtils.isSupportedAudioFile(attachment.getContentType())) {
				// direction 1: playback is only enabled once the file is downloaded
				final boolean isEnabled = mSelectedEvent.getDirection() != Event.Direction.INCOMING
						|| MediaUtils.isDownloaded(attachment);
				// Audio rows swap the graphic for playback controls drawn in white.
				viewHolder.mGraphicView.setVisibility(View.GONE);
				viewHolder.mPlaybackView.setVisibility(View.VISIBLE);
				viewHolder.mPlaybackView.setRecording(attachment.getContent(), isEnabled);
				viewHolder.mPlaybackView.setPlayerProgress();
				viewHolder.mPlaybackView.setViewColor(Color.WHITE);
			} else {  // document file
				// The document placeholder is drawn with the activity's shared Paint and Rect, and
				// is skipped when storage gives no URI for the file.
				final Uri uri = FileStorageManager.getInstance().getUri(attachment.getContent());
				if (uri != null) {
					viewHolder.mImageView.setImageDrawable(
							MediaUtils.getDocumentPlaceholder(uri,
									mPaint, mRect, 2));
				}
			}

			// Sets the image height to the screen width.
			viewHolder.mImageView.getLayoutParams().height = AndroidUtil.getScreenWidth();

			final boolean isSelected = mIdsInProgress.contains(attachment.getId());
			returnView.findViewById(R.id.attachment_item_delete_progress)
					.setVisibility(isSelected ? View.VISIBLE : View.GONE);

			// Rows awaiting deletion are dimmed to 30% opacity and show the delete spinner.
			viewHolder.mGraphicView.setAlpha(isSelected ? 0.3f : 1f);
			return returnView;
		}

		class ViewHolder {
			ImageView mImageView;
			View mGraphicView;
			PlaybackControlsView mPlaybackView;
			ProgressBar mProgressBar;
		}

		/**
		 * The progress payload is ignored; any content update redraws the whole list, so
		 * downloading rows recompute their percent.
		 */
		public void onContentProgress(ContentProgressInfo progressInfo) {
			notifyDataSetChanged();
		}

		/**
		 * Returns the live set itself, so the activity sees later additions and clears.
		 */
		public Set<Long> getIdsInProgress() {
			return mIdsInProgress;
		}

		/**
		 * Receives the attachment id from deleteAttachmentRemotely and redraws so the row shows
		 * its delete progress.
		 */
		public void showItemDeleteProgress(long eventId) {
			mIdsInProgress.add(eventId);
			notifyDataSetChanged();
		}

		public void clearDeleteProgress() {
			// Redraws only when something was cleared, which avoids a refresh on every deleting
			// update.
			if (!mIdsInProgress.isEmpty()) {
				mIdsInProgress.clear();
				notifyDataSetChanged();
			}
		}
	}
}
