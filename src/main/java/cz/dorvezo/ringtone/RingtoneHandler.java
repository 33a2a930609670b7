/*
 * Builds and serves the app's tone lists from one lazily created shared instance. Ringtones come
 * from theme files, files in the custom ringtone directory, a silent entry and system ringtones.
 * Notification tones come from system notification tones and files in the custom notification
 * directory, and each list is sorted by title. Before that directory is scanned, bundled text
 * tones are copied into it if it is empty. Lookups match an id against each item's resource
 * string, and streams or players are resolved from a Uri or a bare name, trying the theme first
 * and the custom directory second.
 */
package cz.dorvezo.ringtone;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.LocaleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * State is built once in the constructor, and getRingtones hands out the live internal lists, so a
 * caller that modifies one changes what later lookups and getSilentTone users see.
 */
public class RingtoneHandler {

    /**
     * Marks int parameters meant to hold TYPE_RINGTONE or TYPE_NOTIFICATION; with source retention
     * and no value list it checks nothing, and getRingtones rejects other values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * These values go straight to RingtoneManager as its type argument, so they line up with
     * RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION.
     */
    public static final int TYPE_RINGTONE     = 1;
    public static final int TYPE_NOTIFICATION = 2;

    private static final Log LOG = new Log(RingtoneHandler.class);

    /**
     * Relative folder names handed to Theme, which resolves them inside the theme data rather than
     * against the working directory.
     */
    public static final File   PATH              = new File("ringtones");
    public static final File   TEXT_TONES_PATH   = new File("texttones");
    /**
     * Resolved once when the class is initialized, so every listing and file open of custom
     * ringtones in this class uses this same directory for the life of the process.
     */
    public static final File   CUSTOM_PATH          = new File(FileStorageManager.getInstance().getStorageDirectory(2, MediaType.AUDIO, 2));
    /**
     * Extensions Theme tries, in this order, when a tone is opened by its bare name.
     */
    public static final String[] RINGTONE_FORMATS = new String[]{"mp3", "wav", "opus"};

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed handler
     * to other threads.
     */
    private static volatile RingtoneHandler mRingtoneHandler;
    private        List<RingtoneItem> mRingtones;
    private        RingtoneManager    mManager;

    /**
     * Stored so getSilentTone returns the very object placed in mRingtones; its resource is the
     * string "silent", which queryRingtone matches.
     */
    RingtoneItem mSilentTone;

    private List<RingtoneItem> mNotificationtones;

    /**
     * Compares titles with a collator for the default display locale at primary strength, which
     * ignores case and accents, so "alarm" and "Álarm" tie and "beta" sorts after both.
     */
    Comparator<RingtoneItem> mComparator = (o1, o2) -> {
        final Collator collator = Collator.getInstance(LocaleUtil.getDefaultDisplayLocale());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(o1.getTitle(), o2.getTitle());
    };

    /**
     * Application ringtones, including silent, go in first; text tones are copied before the
     * notification directory is scanned so new copies are listed; device tones follow, and sorting
     * runs last so insertion order never shows.
     */
    private RingtoneHandler() {
        mRingtones = new ArrayList<>();
        mManager = new RingtoneManager(AndroidUtil.getContext());
        mNotificationtones = new ArrayList<>();

        loadApplicationRingtones();
        copyApplicationTexttonesOnStorage();
        loadDeviceNotificationTones();
        loadDeviceRingtones();

        sortRingtones();
    }

    /**
     * The unlocked first check skips locking once the instance exists; the second check inside the
     * lock stops two racing threads from each building a handler.
     */
    public static RingtoneHandler getInstance() {
        if (mRingtoneHandler == null) {
            synchronized (RingtoneHandler.class) {
                if (mRingtoneHandler == null) {
                    mRingtoneHandler = new RingtoneHandler();
                }
            }
        }

        return mRingtoneHandler;
    }

    /**
     * Touches no files; the next getInstance call rebuilds both lists from scratch, picking up
     * tone files added or removed since.
     */
    public static void reload() {
        mRingtoneHandler = null;
    }

    /**
     * Returns null when FileStorageManager throws IllegalStateException; callers treat null as no
     * custom notification storage and skip their work.
     */
    public static File getCustomNotificationPath() {
        try {
            return new File(FileStorageManager.getInstance().getStorageDirectory(3, MediaType.AUDIO, 1));
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Returns the default tone uri of the given type, guarding against SecurityException.
     * <p>
     * If reading the actual default uri throws a SecurityException, the value is read from the
     * system settings instead. If the resulting uri is not accessible, the relative default uri is used.
     * Returns {@code null} if the user selected a silent tone.
     */
    public static Uri getDefaultRingtoneUri(@Type int type) {
        // A null from getActualDefaultRingtoneUri means the user chose silence and returns at
        // once, skipping the accessibility check; only the SecurityException path can carry null
        // into that check.
        Uri defaultRingtonePath = null;
        try {
            defaultRingtonePath =
                    RingtoneManager.getActualDefaultRingtoneUri(AndroidUtil.getApplicationContext(), type);
            if (defaultRingtonePath == null) {
                LOG.info("User selected silent ringtone, not ringing");
                return null;
            }
        } catch (SecurityException e) {
            // Any type other than TYPE_NOTIFICATION reads the ringtone setting; the raw VALUE
            // column of that settings row is parsed as the uri.
            Uri defaultSettingUri = (type == TYPE_NOTIFICATION) ?
                    Settings.System.DEFAULT_NOTIFICATION_URI :
                    Settings.System.DEFAULT_RINGTONE_URI;
            try (Cursor c = AndroidUtil.getApplicationContext().getContentResolver()
                    .query(defaultSettingUri, new String[]{Settings.System.VALUE}, null, null, null)) {
                // An empty or null cursor leaves the path unset, and query failures are only
                // logged.
                if (c != null && c.moveToFirst()) {
                    defaultRingtonePath = Uri.parse(c.getString(c.getColumnIndexOrThrow(Settings.System.VALUE)));
                }
            } catch (Exception ex) {
                LOG.error("Failed to retrieve actual default tone uri : " + ex.getMessage());
            }
        }
        // An inaccessible path is swapped for RingtoneManager.getDefaultUri, the settings alias
        // the system resolves to the current default when it plays.
        if (!FileStorageManager.getInstance().isUriAccessible(defaultRingtonePath)){
            defaultRingtonePath = RingtoneManager.getDefaultUri(type);
            LOG.warning("Actual default ringtone uri is not accessible, using relative one %s",
                    defaultRingtonePath);
        }
        return defaultRingtonePath;
    }

    private void sortRingtones() {
        Collections.sort(mRingtones, mComparator);
        Collections.sort(mNotificationtones, mComparator);
    }

    /**
     * Returns the live lists, not copies; any value other than the two types throws
     * IllegalArgumentException.
     */
    public List<RingtoneItem> getRingtones(@Type int ringtoneType) {
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                return mRingtones;
            case TYPE_NOTIFICATION:
                return mNotificationtones;
        }
        throw new IllegalArgumentException("Invalid ringtone type: " + ringtoneType);
    }

    /**
     * The account's notificationTone wins only when accountId names a known account and the value
     * is non-empty; otherwise the global setting is used. Silent is answered with a new item
     * because the notification list has no silent entry.
     */
    public RingtoneItem getCurrentTextTone(String accountId) {
        AccountXml account = TextUtils.isEmpty(accountId) ? null : Instance.Registration.getAccount(accountId);
        String accountTone = account != null ? account.getString("notificationTone") : null;
        String globalTone  = GuiContext.instance().notificationTone.get();
        String tone = TextUtils.isEmpty(accountTone) ? globalTone : accountTone;

        if ("silent".equals(tone)) {
            return new RingtoneItem(AndroidUtil.getResources().getString(R.string.ringtone_silent), "silent");
        }
        // Returns null when the chosen tone id is not among the loaded notification tones.
        return queryRingtone(TYPE_NOTIFICATION, tone);
    }

    /**
     * Labels the default ringtone uri with the default caption; null means the user's default is
     * silent.
     */
    public RingtoneItem getDefaultTone() {
        Uri uri = getDefaultRingtoneUri(TYPE_RINGTONE);
        if (uri == null) {
            return null;
        }
        return new RingtoneItem(AndroidUtil.getResources().getString(R.string.default_lbl), uri);
    }

    /**
     * Linear scan comparing each item's resource string with id, so a uri item needs the full uri
     * string and a theme item its bare name. The first match wins, and no match or a null id gives
     * null.
     */
    public RingtoneItem queryRingtone(@Type int ringtoneType, String id) {
        for (RingtoneItem item : getRingtones(ringtoneType)) {
            if (item.getResource().toString().equals(id)) {
                return item;
            }
        }
        return null;
    }


    private void loadDeviceRingtones() {
        // load system ringtones
        mManager = new RingtoneManager(AndroidUtil.getContext());
        // The type must be set before getCursor, since the cursor lists only tones of the type set
        // on the manager.
        mManager.setType(RingtoneManager.TYPE_RINGTONE);
        // A null cursor or any failure is caught below and ends loading, keeping the rows already
        // added; rows without a uri are skipped.
        try (Cursor alarmsCursor = mManager.getCursor()) {

            while (alarmsCursor.moveToNext()) {
                String name = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                Uri ringtoneUri = mManager.getRingtoneUri(alarmsCursor.getPosition());
                if (ringtoneUri != null) {
                    mRingtones.add(new RingtoneItem(name, ringtoneUri));
                }
            }
        } catch (Exception e) {
            LOG.warning("Exception when loading devices tones " + e.getMessage());
        }
    }

    /**
     * With no custom notification directory this returns before even the system notification tones
     * are loaded, leaving the list empty.
     */
    private void loadDeviceNotificationTones() {
        File customNotificationPath = getCustomNotificationPath();
        if (customNotificationPath == null) {
            return;
        }

        mManager = new RingtoneManager(AndroidUtil.getContext());
        mManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor alarmsCursor = mManager.getCursor()) {

            // load system tones
            while (alarmsCursor.moveToNext()) {
                RingtoneItem item = new RingtoneItem(alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), mManager.getRingtoneUri(alarmsCursor.getPosition()));
                mNotificationtones.add(item);
            }

            // load custom tones from storage
            File[] files = customNotificationPath.listFiles();
            // listFiles gives null for a missing or unreadable directory; system tones added above
            // are kept.
            if (files == null) {
                return;
            }

            for (File file : files) {
                // Subdirectories and files with no storage uri are skipped, and the contains check
                // uses RingtoneItem equality to keep a tone from being listed twice.
                if (!file.isDirectory()) {
                    Uri uri = FileStorageManager.getInstance().getUri(file);
                    if (uri != null) {
                        RingtoneItem item = new RingtoneItem(FileUtil.getFileNameWithoutExtension(file.getName()), uri);
                        if (!mNotificationtones.contains(item)) {
                            mNotificationtones.add(item);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException and NullPointerException are caught; either one ends
            // loading but keeps the items already added.
            LOG.warning("IllegalArgumentException when loading devices tones " + e.getMessage());
        } catch (NullPointerException e) {
            LOG.warning("NullPointerException when loading devices tones " + e.getMessage());
        }

    }

    private void loadApplicationRingtones() {
        File dataPath = new File(Application.Path.data(), "cloudtheme");

        Set<String> ringtones = Theme.instance().getListOfFiles(dataPath, RingtoneHandler.PATH);
        for (String ringtone : ringtones) {
            String title = Theme.getString("@ringtone_" + ringtone);
            title = TextUtils.isEmpty(title) ? ringtone : title;
            mRingtones.add(new RingtoneItem(title, ringtone));
        }

        loadCustomRingtones();

        mSilentTone = new RingtoneItem(AndroidUtil.getResources().getString(R.string.ringtone_silent), "silent");
        mRingtones.add(mSilentTone);
    }

    /**
     * Below Android 13 both external storage permissions are required and their absence makes this
     * a silent no-op; from 13 on no check runs. Copying happens only when the directory is empty
     * or cannot be listed, so nothing is restored while any file remains.
     */
    public void copyApplicationTexttonesOnStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                !AndroidUtil.checkPermission(Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            return;
        }
        File notificationPath = getCustomNotificationPath();
        if (notificationPath == null) {
            return;
        }
        if (notificationPath.list() == null || notificationPath.list().length == 0) {
            File dataPath = new File(Application.Path.data(), "cloudtheme");
            Set<String> texttones = Theme.instance().getListOfFilesWithExt(dataPath, RingtoneHandler.TEXT_TONES_PATH);
            for (String texttone : texttones) {
                // Splitting on dots: "chime.mp3" looks up @texttone_chime and, with title "Chime",
                // saves as "Chime.mp3"; only the piece after the first dot is kept, so "a.b.mp3"
                // without a title saves as "a.b".
                String[] array = texttone.split("\\.");
                String tone = array[0];
                String title = Theme.getString("@texttone_" + tone);
                if (!TextUtils.isEmpty(title)) {
                    tone = title;
                }
                if (array.length > 1) {
                    tone += "." + array[1];
                }
                // The source stream is opened by the bare name array[0], which Theme completes
                // with the known extensions.
                Uri uri = FileStorageManager.getInstance().save(getTexttone(array[0]), tone, 3, 1);
                if (uri != null) {
                    // The saved file is passed to the media scanner, which runs asynchronously, so
                    // the system tone cursor may not list it yet.
                    File file = FileStorageManager.getInstance().getFile(tone, 3, 1);
                    MediaScannerConnection.scanFile(AndroidUtil.getContext(),
                            new String[]{file.getAbsolutePath()}, null, null);
                }
            }
        }
    }


    /**
     * loads custom ringtones from custom directory.
     */
    private void loadCustomRingtones() {
        // Each tone keeps its full file name as resource, which getRingtoneFd opens under
        // CUSTOM_PATH, while the title drops the extension, so "song.mp3" shows as "song". A
        // missing directory adds nothing.
        File customTonePath = CUSTOM_PATH;
        if (customTonePath.list() == null || customTonePath.list().length <= 0) {
            return;
        }

        for (String tone : customTonePath.list()) {
            mRingtones.add(new RingtoneItem(FileUtil.getFileNameWithoutExtension(tone), tone));
        }
    }


    public InputStream getTexttone(String name) {
        // Opens a bundled text tone by bare name from the theme's texttones folder, trying each
        // extension in RINGTONE_FORMATS.
        return Theme.instance().open(TEXT_TONES_PATH, name, RINGTONE_FORMATS);
    }



    /**
     * Theme ringtones are tried first, then the custom ringtone storage. A missing file or uri
     * prints its stack trace and gives null; the caller owns and closes any stream returned.
     */
    public InputStream getRingtone(String name) {
        InputStream ringtone = Theme.instance().open(PATH, name, RINGTONE_FORMATS);
        if (ringtone != null) return ringtone;

        try {
            FileStorage storage = FileStorageManager.getInstance();
            File ringtoneFile = storage.getFile(name, 2, 2);
            if (ringtoneFile == null) {
                throw new FileNotFoundException("File " + name + "not exist");
            }
            Uri ringtoneUri = storage.getUri(ringtoneFile);
            if (ringtoneUri == null) {
                throw new FileNotFoundException("Can't get uri from file "+ name);
            }
            ringtone = storage.getInputStream(ringtoneUri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return ringtone;
    }


    public MediaPlayer getRingtonePlayer(Context context, Object res) {
        AudioAttributes ringtoneAttributes = AndroidUtil.getRingtoneAttributes();

        // Uses the platform ringtone audio attributes; res may be a Uri or a tone name, and any
        // other type gives null.
        return getMediaPlayer(context, PATH, res, ringtoneAttributes);
    }

    /**
     * A Uri goes straight to the player; a String becomes a file descriptor, closed right after
     * setDataSource because the player keeps its own reference. prepare runs synchronously, so
     * this blocks until the source is ready.
     */
    public MediaPlayer getMediaPlayer(Context context, File path, Object res, AudioAttributes
            audioAttributes) {
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            if (res instanceof Uri) {
                mediaPlayer.setDataSource(context, (Uri) res);
            } else if (res instanceof String) {
                AssetFileDescriptor afd = getRingtoneFd(path, String.valueOf(res));
                if(afd == null) {
                    throw new IOException("bad file descriptor");
                }

                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                return null;
            }
            // Audio attributes take effect only when set before prepare.
            if (audioAttributes != null) mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (RuntimeException | IOException e) {
            LOG.error("Failed to prepare player for %s with exception: %s", res, e.getMessage());
            // On a RuntimeException or IOException the half-built player is released so it holds
            // no native resources, and null is returned.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        return null;
    }

    public AssetFileDescriptor getRingtoneFd(String name) {
        // Resolves a bare name in the theme ringtone folder, falling back to the custom directory.
        return getRingtoneFd(PATH, name);
    }

    /**
     * Theme tries name with each known extension under path; failing that, name is opened directly
     * under CUSTOM_PATH whatever path was. The descriptor is duplicated so it outlives the stream
     * closed here, its length taken from the file's stat size, and null comes back if both fail.
     */
    public AssetFileDescriptor getRingtoneFd(File path, String name) {
        AssetFileDescriptor afd = Theme.instance().openFd(path, name, RINGTONE_FORMATS);
        if(afd == null) {
            File file = new File(CUSTOM_PATH, name);
            try (FileInputStream inputStream = new FileInputStream(file)) {
                ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.dup(inputStream.getFD());
                afd = new AssetFileDescriptor(parcelFileDescriptor, 0, parcelFileDescriptor.getStatSize());
            } catch (IOException e) {
                LOG.error("Failed to get FD for %s with exception: %s", name, e.getMessage());
            }
        }

        return afd;
    }

    /**
     * This method indicates whether the texttones were copied to the shared storage folder
     *
     * @return boolean | true if the texttones were copied
     */
    public boolean isHandlerCopiedTextTonesOnStorage(){
        // Checks only that the directory is available and listable, so an empty directory also
        // gives true.
        File notificationPath = getCustomNotificationPath();
        return notificationPath != null && notificationPath.list() != null;
    }


    public RingtoneItem getSilentTone() {
        return mSilentTone;
    }

    /**
     * Deletes both custom tone directories but leaves the loaded lists as they are; they are
     * rebuilt only once reload and then getInstance run.
     */
    public void reset() {
        FileStorageManager.getInstance().delete(CUSTOM_PATH);
        FileStorageManager.getInstance().delete(getCustomNotificationPath());
    }
}
