/*
 * Previews a shared image, video or text taken from the launching intent. It sends that content,
 * with any typed message, to event streams built from the contact numbers and stream keys passed
 * as intent extras. onCreate subscribes to the media presenter before initControls loads the media
 * and builds the stream list. On send, after the checks and an optional account choice, text alone
 * is sent at once. Media is instead handed to the presenter and sent only when a state update
 * reports READY, while ERROR shows a toast and closes the screen.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreviewActivity extends SoftphoneActivity {

	public static final String SELECTED_CONTACT_LIST = "SELECTED_CONTACT_LIST";
	public static final String SELECTED_STREAM_LIST = "SELECTED_STREAM_LIST";
	public static final Log LOG = new Log(PreviewActivity.class);

	/**
	 * Starts as the default messaging account and is replaced when the user picks another account
	 * in the selection dialog. doShareContent reads it for every message it sends.
	 */
	private String mAccountId = MessageUtil.getDefaultMessagingAccountId();

	/**
	 * Set only once a video preview is shown, so onDestroy stops playback only for videos.
	 */
	private boolean mIsVideo = false;

	/**
	 * Filled in place by Utils.setupEventStreams in initControls. While it is empty, sendMessage
	 * does nothing.
	 */
	ArrayList<EventStream>  mEventStreams = new ArrayList<>();
	private ArrayList<String> mContactNumbers;
	private ArrayList<String> mMessageStreams;
	private FloatingActionButton mSendButton;
	private VideoView mPreviewVideoView;
	private ImageView mPreviewImageView;
	private MediaController mMediaController;
	private EditText mMessageView;
	private Uri mContentUri;
	private MediaType mMediaType = MediaType.UNKNOWN;
	private MessageMediaPresenter messageMediaPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_layout);
		messageMediaPresenter = new MessageMediaPresenter(this, MessageUtil.getDefaultMessagingAccountId());
		// Results of media processing arrive through this LiveData, tied to this activity's
		// lifecycle. Sending media therefore completes in onMediaContentUpdate, not in
		// shareContent.
		messageMediaPresenter.getMediaItemsInfoLiveData().observe(this, this::onMediaContentUpdate);
		initControls();
	}

	private void initControls() {
		mPreviewImageView = (ImageView) findViewById(R.id.image_view);
		mPreviewVideoView = (VideoView)findViewById(R.id.video_view);
		mSendButton = findViewById(R.id.send_button);
		mMessageView = findViewById(R.id.edit_message_view);
		mSendButton.setOnClickListener(v-> sendMessage());

		// The views must be found first, because the show methods called from loadIntentMedia set
		// their images and visibility.
		loadIntentMedia();
		mContactNumbers = getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST);
		mMessageStreams = getIntent().getStringArrayListExtra(SELECTED_STREAM_LIST);

		Utils.setupEventStreams(mEventStreams, mContactNumbers, mMessageStreams, Instance.Registration.getDefaultAccountId());
	}

	/**
	 * A missing intent, missing extras or an empty MIME type closes the activity with RESULT_OK.
	 * The MIME type chooses the preview. Text hides both previews and fills the message field from
	 * EXTRA_TEXT, and any other type is only logged.
	 */
	private void loadIntentMedia() {
		Intent intent = getIntent();
		if (intent == null) {
			LOG.warning("Null intent obtained.");
			finishActivity();
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			LOG.warning("Intent does not contain extras!");
			finishActivity();
			return;
		}
		String intentMimeType = intent.getType();
		if (TextUtils.isEmpty(intentMimeType)) {
			LOG.warning("Intent does not contain type!");
			finishActivity();
			return;
		}
		// EXTRA_STREAM is absent for plain text shares, which leaves mContentUri null and sends
		// shareContent down its text-only path.
		Uri intentUri = (Uri) extras.get(Intent.EXTRA_STREAM);
		String intentMessage = extras.getString(Intent.EXTRA_TEXT, null);
		mMediaType = MediaType.fromMimeType(intentMimeType);
		mContentUri = intentUri;
		switch (mMediaType) {
			case IMAGE:
				showImage();
				break;
			case VIDEO:
				showVideo();
				break;
			case TEXT:
				mPreviewVideoView.setVisibility(View.GONE);
				mPreviewImageView.setVisibility(View.GONE);
				mMessageView.setText(intentMessage);
				break;
			default:
				LOG.fail("Invalid type of media passed: " + intent.getType());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Stop video when the activity is destroyed.
		if (mIsVideo && mPreviewVideoView != null && mPreviewVideoView.isPlaying()) {
			mPreviewVideoView.stopPlayback();
		}
	}

	private void showVideo() {
		if (mContentUri != null) {
			mPreviewVideoView.setVisibility(View.VISIBLE);
			mPreviewImageView.setVisibility(View.GONE);
			mMediaController = new MediaController(this);
			mMediaController.setAnchorView(mPreviewVideoView);
			mPreviewVideoView.setVideoURI(mContentUri);
			mPreviewVideoView.requestFocus();
			mPreviewVideoView.setMediaController(mMediaController);
			mMediaController.setVisibility(View.VISIBLE);
			mPreviewVideoView.setZOrderOnTop(true);
			mIsVideo = true;
			mPreviewVideoView.setOnPreparedListener(this::onPrepared);
		}
	}

	private void showImage() {
		if (mContentUri != null) {
			// If no bitmap is obtained, the send button is disabled and the preview visibility is
			// left unchanged.
			final Bitmap imageBitmap = MediaUtils.getBitmap(mContentUri);
			if (imageBitmap != null) {
				mPreviewImageView.setImageBitmap(imageBitmap);
				mSendButton.setEnabled(true);
				mPreviewImageView.setVisibility(View.VISIBLE);
				mPreviewVideoView.setVisibility(View.GONE);
				mIsVideo = false;
			}
			else
				mSendButton.setEnabled(false);
		}
	}

	/**
	 * Once the player is prepared, it rewinds to the start and registers the size listener that
	 * re-attaches the controller.
	 */
	private void onPrepared(MediaPlayer mp) {
		mPreviewVideoView.seekTo(0);
		mp.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
	}

	//Re-attach the media controller once the video size is known.
	private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mPreviewVideoView.setMediaController(mMediaController);
		mMediaController.setAnchorView(mPreviewVideoView);
	}

	private String getMessage() {
		// Returns "" rather than null for an empty field, so the TEXT check and the send calls
		// always receive a string.
		return TextUtils.isEmpty(mMessageView.getText()) ? "" : mMessageView.getText().toString();
	}

	/**
	 * Each check returns silently: no streams, unknown type, a media type without a URI, or TEXT
	 * with an empty message. When more than one account is ready for messaging, a dialog chooses
	 * the account before sharing. Otherwise the current mAccountId is used.
	 */
	private void sendMessage() {
		if (mEventStreams == null || mEventStreams.isEmpty()) {
			return;
		}

		if(mMediaType == MediaType.UNKNOWN) {
			return;
		}

		if(isMultiMediaType() && mContentUri == null) {
			return;
		}

		if(mMediaType == MediaType.TEXT && TextUtils.isEmpty(getMessage())) {
			return;
		}

		if (MessageUtil.getAccountIdsReadyForMessaging().length > 1) {
			MessageUtil.getMessagingAccountSelectionDialog(accountId -> {
				mAccountId = accountId;
				shareContent(mAccountId);
			}, this, getLayoutInflater(), null).show();
		} else {
			shareContent(mAccountId);
		}
	}

	private void finishActivity(){
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * With a URI, the presenter is switched to the chosen account and given the media as a
	 * GalleryItem, and the send waits for its state update. Without a URI, only the message text
	 * is sent and the activity closes at once.
	 */
	private void shareContent(final String accountId) {
		if (mContentUri != null) {
			messageMediaPresenter.updateAccount(accountId);
			messageMediaPresenter.addMedia(new GalleryItem(mContentUri, FileUtil.getMimeType(mContentUri)));
		} else {
			doShareContent(getMessage(), null);
			finishActivity();
		}
	}

	/**
	 * Only the first state in the list is used. READY sends the text with the processed item's URI
	 * and closes the screen. PENDING and IN_PROCESS make the send button unclickable so the same
	 * media is not added again while it is processed.
	 */
	private void onMediaContentUpdate(List<MessageMediaPresenter.MediaItemState> mediaItemsInfoList) {
		if (mediaItemsInfoList.isEmpty()) {
			return;
		}

		final MessageMediaPresenter.MediaItemState mediaItemState = mediaItemsInfoList.stream().findFirst().get();
		switch (mediaItemState.getProcessState()) {
			case READY: {
				final GalleryItem item = new GalleryItem(mediaItemState.getMediaItem().getUri());
				doShareContent(getMessage(), item);
				finishActivity();
				break;
			}
			case ERROR: {
				ToastUtil.longToast(R.string.message_attachment_compress_error);
				finishActivity();
				break;
			}
			case PENDING:
			case IN_PROCESS: {
				mSendButton.setClickable(false);
				break;
			}
		}
	}

	private void doShareContent(final String text, GalleryItem item) {
		for (EventStream eventStream : mEventStreams) {
			if (eventStream == null) {
				continue;
			}

			final MessageHandler messageHandler = getService(MessageHandler.class);
			// Each non-null stream gets its own message with the same text and attachment. A null
			// item sends the text without an attachment.
			messageHandler.sendMessage(text, eventStream.key, mAccountId, null,
					item != null ?  Collections.singletonList(item) : null, null);
		}
	}

	private boolean isMultiMediaType() {
		// These are the types that need mContentUri before sendMessage will go on.
		return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO || mMediaType == MediaType.AUDIO;
	}
}
