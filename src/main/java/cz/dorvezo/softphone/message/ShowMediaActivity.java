/*
 * Displays a list of media URIs as swipeable pages, or a single captured file with retake and
 * accept actions when opened in capture mode. onCreate reads the intent extras and builds the
 * list, which in capture mode is the intent's data alone. It hands the list to the nested pager
 * adapter, or finishes at once when the list is null or empty. The adapter keeps at most
 * MAX_ARRAY_SIZE MediaView instances and reuses them as pages come and go. The page-change
 * listener pauses the view of the page being left, found through mCurrentSelectedPage.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.camera.CameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ShowMediaActivity.java
 * <p>
 * Shows media items in a ViewPager backed by {@link PagerAdapter}.
 */
public class ShowMediaActivity extends SoftphoneActivity {

	public static final String EXTRA_MEDIA_TYPE = "media_type";

	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_MESSAGE = "extra_message";

	public static final String EXTRA_MEDIA_LIST = "media_list";
	public static final String EXTRA_MEDIA_INDEX = "media_index";

	public static final String EXTRA_VIDEO_AUTO_RUN = "video_auto_run";

	/**
	 * VIEW_MODE_CAPTURE is the camera's preview step: it shows the capture (the intent's data; media
	 * type 1 is a video) and answers with the camera's result for accept, or a cancel with
	 * {@link CameraActivity#EXTRA_RETAKE} for retake.
	 */
	public static final String EXTRA_VIEW_MODE = "extra_view_mode";
	public static final int VIEW_MODE_CAPTURE = 1;
	private static final int MENU_RETAKE = 1;
	private static final int MENU_ACCEPT = 2;

	public static final Log LOG = new Log(ShowMediaActivity.class);

	private ViewPager mViewPager;
	private Toolbar mToolbar;
	private PagerAdapter mPagerAdapter;
	private String mTitleName;
	/**
	 * Position of the page last shown; -1 only until onCreate sets it, and the listener uses it to
	 * find which view to pause.
	 */
	private int mCurrentSelectedPage = -1;
	/**
	 * Decides both the single-item list in onCreate and whether the retake and accept menu items
	 * exist.
	 */
	private boolean mCaptureMode;

	/** Max array size of media item view. */
	public static final int MAX_ARRAY_SIZE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_media_screen);
		mToolbar = findViewById(R.id.toolbar);
		mViewPager = findViewById(R.id.content);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mTitleName = getIntent().getStringExtra(EXTRA_TITLE);
		getSupportActionBar().setTitle(mTitleName);

		ArrayList<Uri> mediaUris = getIntent().getParcelableArrayListExtra(EXTRA_MEDIA_LIST);
		// Capture mode also requires intent data, because accept later reads getData().getPath().
		mCaptureMode = getIntent().getIntExtra(EXTRA_VIEW_MODE, 0) == VIEW_MODE_CAPTURE && getIntent().getData() != null;
		// Any list extra is replaced here, so in capture mode the pager shows exactly the one
		// captured URI.
		if (mCaptureMode)
			mediaUris = new ArrayList<>(List.of(getIntent().getData()));
		// Returning skips all pager setup, so mPagerAdapter stays null on this path.
		if (mediaUris == null || mediaUris.isEmpty()) {
			finish();
			return;
		}

		boolean autoRun = getIntent().getBooleanExtra(EXTRA_VIDEO_AUTO_RUN, false);
		int currentIndex = getIntent().getIntExtra(EXTRA_MEDIA_INDEX, -1);

		ImageLoader imageLoader = ImageLoader.create(this);
		mPagerAdapter = new PagerAdapter(mediaUris, currentIndex, autoRun, imageLoader);
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);
		mViewPager.setAdapter(mPagerAdapter);

		// A limit of 1 keeps the current page plus one neighbour on each side attached, at most
		// three pages, which fits within the pool of four reusable views.
		mViewPager.setOffscreenPageLimit(1);
		// A missing index (-1) is recorded as page 0, which the pager shows first anyway, so
		// setCurrentItem is skipped; e.g. index 3 records 3 and moves the pager there.
		mCurrentSelectedPage = Math.max(currentIndex, 0);
		if(currentIndex >= 0) {
			mViewPager.setCurrentItem(currentIndex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mCaptureMode) {
			menu.add(Menu.NONE, MENU_RETAKE, Menu.NONE, R.string.retake).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, MENU_ACCEPT, Menu.NONE, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ACCEPT) {
			// The result carries the path of the intent's data and a flag from the media type
			// extra, which counts as 2 when absent, so the flag is false.
			setResult(RESULT_OK, CameraActivity.createResultIntent(getIntent().getData().getPath(),
					getIntent().getIntExtra(EXTRA_MEDIA_TYPE, 2) == 1));
			finish();
			return true;
		}
		// Retake sets a cancel result carrying the retake flag, then shares the finish below with
		// the Up button.
		if (item.getItemId() == MENU_RETAKE)
			setResult(RESULT_CANCELED, new Intent().putExtra(CameraActivity.EXTRA_RETAKE, true));
		if (item.getItemId() == android.R.id.home || item.getItemId() == MENU_RETAKE) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mViewPager is assigned before the early finish in onCreate, so this call still has a
		// pager to act on.
		mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
	}

	ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener()  {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			// Pauses the page being left before recording the new one; the -1 check covers the
			// state before onCreate assigns a page.
			if (mCurrentSelectedPage != -1) {
				mPagerAdapter.pauseViewAtPosition(mCurrentSelectedPage);
			}
			mCurrentSelectedPage = position;
		}
	};

	/**
	 * Pages recycle a fixed pool of MediaView objects sized min(list size, MAX_ARRAY_SIZE); e.g.
	 * ten URIs give a pool of 4 and two URIs a pool of 2.
	 */
	public static class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

		private final List<Uri> mMediaList;
		private final int mCurrentMediaIndex;
		private final boolean mCurrentMediaAutoRun;
		private final MediaView[] mMediaViews;
		private final ImageLoader mImageLoader;

		public PagerAdapter(ArrayList<Uri> mediaUris, int currentMediaIndex, boolean currentMediaAutoRun, ImageLoader imageLoader) {
			mMediaList = mediaUris;
			mCurrentMediaIndex = currentMediaIndex;
			mCurrentMediaAutoRun = currentMediaAutoRun;
			mMediaViews = new MediaView[Math.min(mediaUris.size(), MAX_ARRAY_SIZE)];
			mImageLoader = imageLoader;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			MediaView mediaView;
			// Empty pool slots are filled with freshly inflated views first; once the pool is
			// full, a view marked available by destroyItem is reused.
			int index = getAvailableArraySlot();
			if (index != -1) {
				LayoutInflater inflater = LayoutInflater.from(AndroidUtil.getContext());
				mediaView = (MediaView) inflater.inflate(R.layout.media_item, container, false);
				mediaView.setImageLoader(mImageLoader);
				mMediaViews[index] = mediaView;
			} else {
				mediaView = mMediaViews[getAvailableViewSlot()];
			}
			// Autoplay applies only to the page at the starting index; the position stored in the
			// view lets later lookups by position find it.
			mediaView.updateView(mMediaList.get(position), mCurrentMediaAutoRun && position == mCurrentMediaIndex, position);
			container.addView(mediaView);
			return mediaView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
			// Marks the pooled view holding this position as free for reuse, then detaches it from
			// the container.
			int index = getIndexFromPosition(position);
			if (index >= 0) {
				mMediaViews[index].setViewAvailable(true);
			}
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mMediaList.size();
		}

		@Override
		public boolean isViewFromObject(View view, @NonNull Object object) {
			return view == object;
		}

		/**
		 * Linear search over the pool; returns -1 when no pooled view currently holds the
		 * position.
		 */
		private int getIndexFromPosition(int position) {
			for (int i = 0; i < mMediaViews.length; i++) {
				if (mMediaViews[i] != null && mMediaViews[i].getPosition() == position) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Called only when the pool has no null slots; returns the first view marked available, or
		 * slot 0 when none is.
		 */
		private int getAvailableViewSlot() {
			for (int i = 0; i < mMediaViews.length; i++) {
				if (mMediaViews[i].isViewAvailable()) {
					return i;
				}
			}
			return 0;
		}

		/**
		 * A result of -1 means the pool is full and sends instantiateItem down the reuse path.
		 */
		private int getAvailableArraySlot() {
			for (int i = 0; i < mMediaViews.length; i++) {
				if (mMediaViews[i] == null) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Does nothing when the view for this position has been recycled or was never created.
		 */
		private void pauseViewAtPosition(int position) {
			int index= getIndexFromPosition(position);
			if (index >= 0) {
				MediaView mediaView = mMediaViews[index];
				if (mediaView != null) {
					mediaView.pausePlayer();
				}
			}
		}
	}
}
