/*
 * Lets the user pick a sound of one ringtone type in a dialog, preview it, and import new audio
 * files. The list places fixed entries at the front: use-global-setting (outside global mode),
 * then default and silent, followed by the tones from RingtoneHandler. Each entry's resource
 * string is the stored value, and getItemPositionByValue and the OK button translate between that
 * value and positions. Opening the dialog needs storage permission, and the bottom toolbar
 * switches between a grant-permission panel and an import panel. Importing goes through the file
 * picker registered in createView, saves the file and reloads the list.
 */
package cz.dorvezo.forms.widget;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class SoundWidget extends BaseSelect {
    public static class Attributes extends BaseSelect.Attributes {
        public static final String GLOBAL = "global";
    }

    private final static Log LOG = new Log(SoundWidget.class);

    /**
     * Both storage permissions are treated as one; the dialog and the grant button check or
     * request them together.
     */
    public static final Permission STORAGE = Permission.fromStrings(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private MediaPlayer mMediaPlayer;
    private LinearLayout mPermissionLayout;
    private LinearLayout mImportRingtoneLayout;
    private TextView mCustomMessageText;
    private Button mGrantPermissionButton;
    private ImageView mAddRingtoneImageView;
    private TextView mAddToneView;
    /**
     * Activity saved by getBottomToolbar; previews are created against it.
     */
    private Activity mActivity;
    private ActivityResultLauncher<String> mFilePicker;
    /**
     * When set, the widget edits the global setting itself, so the use-global-setting entry is
     * left out.
     */
    protected boolean mGlobal;

    /**
     * Indices of the fixed entries, set in the constructor. Non-global: global 0, default 1,
     * silent 2. Global: default 0, silent 1, and mGlobalPosition stays unused at 0.
     */
    private int mGlobalPosition;
    private int mDefaultPosition;
    private int mSilentPosition;

    /**
     * mCurrentDefault is the system tone behind getDefaultSoundUri, and mCurrentGlobal is the tone
     * the use-global-setting entry currently stands for; both can stay null.
     */
    private RingtoneItem mCurrentDefault;
    private RingtoneItem mCurrentGlobal;
    private RingtoneItem mDefaultTone;
    private RingtoneItem mSilentTone;
    private RingtoneItem mGlobalTone;

    protected List<RingtoneItem> mRingtones;
    protected Ringtone mPreview;

    /**
     * Resource string that loadTitles matches against the list to find what the use-global-setting
     * entry plays.
     */
    protected abstract String getTone();

    protected abstract int getRingtoneType();

    protected abstract android.net.Uri getDefaultSoundUri();

    protected SoundWidget(Log logger, Json.Dict xml) {
        super(logger, xml);

        if (xml != null) {
            mGlobal = Types.getBool(xml.get(Attributes.GLOBAL), false);
        }

        // The resource strings default and silent are what the OK button stores when these entries
        // are chosen.
        mDefaultTone = new RingtoneItem(AndroidUtil.getResources().getString(R.string.default_lbl),
                "default");
        mSilentTone = new RingtoneItem(AndroidUtil.getResources().getString(R.string.ringtone_silent),
                "silent");

        if (mGlobal) {
            mDefaultPosition = 0;
        } else {
            mGlobalPosition = 0;
            mDefaultPosition = mGlobalPosition + 1;
            // The use-global-setting entry stores an empty string as its value.
            mGlobalTone = new RingtoneItem(AndroidUtil.getResources().getString(R.string.use_global_setting), "");
        }
        mSilentPosition = mDefaultPosition + 1;
        // Runs after the positions are set, because loadTitles inserts the fixed entries at those
        // indices.
        loadTitles();
    }

    @Override
    protected void showDialog() {
        // With permission, the import panel is shown at once. Without it, the dialog opens only
        // after the request answers, through onPermissionResult.
        if (STORAGE.isGranted()) {
            showPermissionRingtoneView(false);
            super.showDialog();
        } else {
            STORAGE.request(this::onPermissionResult);
        }
    }

    @Override
    protected View getBottomToolbar(Activity activity) {
        mActivity = activity;
        // These views are read by showPermissionRingtoneView and displayRingtoneFailureMessage,
        // and mActivity by playRingtone, so all of them need this method to have run first.
        View permissionView = mActivity.getLayoutInflater().inflate(R.layout.permission_layout_handler, null);
        mPermissionLayout = permissionView.findViewById(R.id.permission_layout);
        mImportRingtoneLayout = permissionView.findViewById(R.id.import_ringtone_layout);
        mAddRingtoneImageView = permissionView.findViewById(R.id.import_ringtone);
        mCustomMessageText = permissionView.findViewById(R.id.custom_message);
        mAddToneView = permissionView.findViewById(R.id.import_ringtone_message);
        mGrantPermissionButton = permissionView.findViewById(R.id.permission_switch);
        // A full grant reloads the list; any refusal keeps the permission panel visible.
        mGrantPermissionButton.setOnClickListener(v -> STORAGE.request((result) -> {
            if (result.allGranted()) {
                reloadRingtones();
            }
            showPermissionRingtoneView(!result.allGranted());
        }));
        mAddToneView.setText(getAddToneText());
        mImportRingtoneLayout.setOnClickListener(v -> importRingtone());
        mAddRingtoneImageView.setOnClickListener(v -> importRingtone());
        setBottomToolbarVisibility(View.VISIBLE);
        return permissionView;
    }

    private void importRingtone() {
        // The dialog is closed before the picker opens. mFilePicker comes from createView, so that
        // must have run first.
        mAlertDialog.dismiss();
        mFilePicker.launch("audio/*");
    }

    private void onImportRingtone(Uri uri) {
        // GetContent delivers null when nothing was chosen.
        if (uri == null) {
            return;
        }
        String displayName = FileUtil.getFileNameFromUri(this, uri);
        // Without a readable file name, one is built from the custom label and the extension minus
        // its dot; for example, .mp3 gives the label followed by .mp3. A missing extension aborts
        // with an error toast.
        if (TextUtils.isEmpty(displayName)) {
            String customRingtoneName = AndroidUtil.getResources().getString(R.string.ringtone_custom);
            String fileExtension = FileUtil.getFileExtension(uri).replace(".", "");
            if (fileExtension.isEmpty()) {
                ToastUtil.longToast(AndroidUtil.getResources()
                                .getString(R.string.error_downloading_file));
                return;
            }
            displayName = String.format("%s.%s", customRingtoneName, fileExtension);
        }
        Objects.requireNonNull(displayName);
        onImportRingtone(displayName, uri);
        // refreshWidget reloads the list from RingtoneHandler after the save.
        refreshWidget();
    }

    /**
     * The dialog is shown whatever the answer; only the bottom panel differs.
     */
    protected void onPermissionResult(AggregatePermissionResult result) {
        showPermissionRingtoneView(!result.allGranted());
        if (result.allGranted()) {
            reloadRingtones();
        }
        super.showDialog();
    }

    /**
     * Hands the chosen file and its display name to FileStorageManager.
     */
    protected void onImportRingtone(String displayName, Uri uri) {
        FileStorageManager fileStorageManager = FileStorageManager.getInstance();
        fileStorageManager.save(uri, displayName, 2, 2);
    }

    protected void showPermissionRingtoneView(boolean show) {
        if (show) {
            mImportRingtoneLayout.setVisibility(View.GONE);
            mPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            mImportRingtoneLayout.setVisibility(View.VISIBLE);
            mPermissionLayout.setVisibility(View.GONE);
            Util.setDrawableColor(mAddRingtoneImageView.getDrawable(),
                    Theme.getColorInt("@toolbar_background"));
            getBottomToolbarContainer().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void refreshWidget() {
        reloadRingtones();
    }

    /**
     * The -1 clears the selection, since old indices no longer match the rebuilt list; pressing OK
     * in that state only logs an error.
     */
    private void reloadRingtones() {
        mRingtones.clear();
        mTitles.clear();
        mActivePosition = -1;
        RingtoneHandler.reload();
        loadTitles();
        notifyDatasetChanged();
    }

    private void loadTitles() {
        // A new list, so inserting the fixed entries below leaves the list returned by
        // RingtoneHandler unchanged.
        mRingtones = new ArrayList<>(RingtoneHandler.getInstance().getRingtones(getRingtoneType()));
        String tone = getTone();
        boolean globalRingtoneWasFound = false;

        Uri defaultUri = getDefaultSoundUri();
        // mCurrentDefault keeps its previous value when the uri or its Ringtone is null.
        if (defaultUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(AndroidUtil.getContext(), defaultUri);
            if (ringtone != null) {
                String title = ringtone.getTitle(AndroidUtil.getContext());
                mCurrentDefault = new RingtoneItem(title, defaultUri);
            }
        }

        for (RingtoneItem ringtone : mRingtones) {
            // Matters only outside global mode, where it finds the tone that the
            // use-global-setting entry stands for.
            if (!mGlobal && tone.equals(ringtone.getResource().toString())) {
                mCurrentGlobal = ringtone;
                globalRingtoneWasFound = true;
            }
            mTitles.add(ringtone.getTitle());
        }

        if (!mGlobal) {
            // Tones not in the list fall back to the current default tone
            if (!globalRingtoneWasFound) {
                switch (tone) {
                    case "silent" -> mCurrentGlobal = mSilentTone;
                    default -> mCurrentGlobal = mCurrentDefault;
                }
            }
            // Fixed entries are inserted in increasing position, so each lands at its index.
            // Example, non-global with tones [A, B]: [G, A, B], then [G, D, A, B], then [G, D, S,
            // A, B].
            addRingtone(mGlobalTone,
                    mGlobalTone.getTitle(), mGlobalPosition);
        }
        addRingtone(mDefaultTone, mDefaultTone.getTitle(), mDefaultPosition);
        addRingtone(mSilentTone, mSilentTone.getTitle(), mSilentPosition);
    }

    /**
     * Inserts into mRingtones and mTitles at the same index, keeping the two aligned.
     */
    void addRingtone(RingtoneItem ringtoneItem,
                     String default_lbl, int position) {
        mRingtones.add(position, ringtoneItem);
        mTitles.add(position, default_lbl);
    }

    public boolean isGlobal() {
        return mGlobal;
    }

    @Override
    protected int getItemPositionByValue(Object value) {
        // Unmatched values, null included, map to 0: the use-global-setting entry outside global
        // mode, and the default entry in global mode.
        int i = 0;
        for (RingtoneItem ringtone : mRingtones) {
            if (Objects.equals(value, ringtone.getResource().toString())) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    public View createView(Activity activity) {
        mDoNotHandleInBase = true;
        // registerForActivityResult throws once the activity is started, so createView must be
        // called before that; importRingtone uses this launcher.
        mFilePicker = activity.registerForActivityResult(new ActivityResultContracts.GetContent(),
                uri -> onImportRingtone(uri));

        return super.createView(activity);
    }

    @Override
    protected void setBuilderPositiveButton(AlertDialog.Builder b) {
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // After a reload with no new choice, mActivePosition is -1 and nothing is stored, but
            // setSelectedValue still runs and the dialog closes.
            if (mActivePosition >= 0 && mActivePosition < mRingtones.size()) {
                valueChanged(mRingtones.get(mActivePosition).getResource().toString());
            } else {
                LOG.error("SoundWidget selected ringtone was out of range!");
            }
            setSelectedValue();
            dialog.dismiss();
        });
    }

    @Override
    protected void onDialogDismiss() {
        stopPreview();
    }

    @Override
    public void save(Storage storage) {
        // Saving also ends any preview still playing.
        stopPreview();
        super.save(storage);
    }

    /**
     * Releases this widget's player and drops it, so repeated calls skip it; playback through
     * Instance.Playback is stopped as well.
     */
    private void stopPreview() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (Instance.Playback.isPlaying())
            Instance.Playback.stop();
    }

    @Override
    protected void onItemSelected(int position) {
        stopPreview();

        // No preview while Do Not Disturb is on, and none for the silent entry.
        if (DndUtil.isDndOn()) {
            return;
        }
        Object ringtone;
        if (position == mSilentPosition) {
            return;
        } else if (position == mDefaultPosition) {
            ringtone = mCurrentDefault != null ? mCurrentDefault.getResource() : null;
        } else if (!mGlobal && position == mGlobalPosition) {
            ringtone = mCurrentGlobal != null ? mCurrentGlobal.getResource() : null;
        } else {
            ringtone = mRingtones.get(position).getResource();
        }

        // A default or use-global-setting entry whose tone is unknown ends here.
        if (ringtone == null) {
            displayRingtoneFailureMessage();
            return;
        }
        playRingtone(ringtone);
    }

    private void playRingtone(Object ringtone) {
        // The player is kept so stopPreview can stop it when another entry is picked, the dialog
        // closes or the widget saves.
        mMediaPlayer = RingtoneHandler.getInstance().getRingtonePlayer(mActivity, ringtone);
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        } else {
            displayRingtoneFailureMessage();
        }
    }

    private void displayRingtoneFailureMessage() {
        stopPreview();
        mCustomMessageText.setText(AndroidUtil.getResources().getString(R.string.ringtone_failure_message));
        // INVISIBLE hides the grant button but keeps its space in the toolbar.
        mGrantPermissionButton.setVisibility(View.INVISIBLE);
        setBottomToolbarVisibility(View.VISIBLE);
    }

    /**
     * Overridable texts; the string id from getAddToneText is set on the import label in
     * getBottomToolbar.
     */
    protected String getImportToneActivityTitle() {
        return AndroidUtil.getResources().getString(R.string.ringtone_select);
    }

    protected int getAddToneText() {
        return R.string.ringtone_add;
    }
}
