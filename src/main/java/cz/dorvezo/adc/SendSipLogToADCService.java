/*
 * Writes the current SIP traffic log to a file when a broadcast gives that file's path, but only
 * while the traffic-logging preference is on. After the service starts and the application context
 * exists, a settings listener watches that preference and registers or unregisters the broadcast
 * receiver to match. mIsRegistered, shared by both paths, keeps the receiver from being registered
 * twice. Stopping the service disposes the listeners and unregisters the receiver.
 */
package cz.dorvezo.adc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import cz.dorvezo.app.Application;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.io.FileWriter;

public class SendSipLogToADCService extends ServiceManager.RuntimeService<Application.Service>
        implements Application.Service {

    private static final String FILE_PATH_EXTRA = "file_path";
    private static final cz.dorvezo.ali.Log LOG = new cz.dorvezo.ali.Log(SendSipLogToADCService.class);

    private final DisposableHolder mDisposableHolder = new DisposableHolder();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processSipLogSendRequest(intent);
        }
    };
    private final Listeners.OnSettingsChanged mOnSettingsChangedListener = () -> {
        // Only traffic-logging changes matter; other settings changes leave the receiver as it is.
        if (Instance.preferences.trafficLogging.hasChanged()) {
            startOrStopSharingFromPrefKeys();
        }
    };
    private boolean mIsRegistered = false;

    @Override
    public void onServiceCreated() {
    }

    @Override
    public void onServiceStarted() {
        // Both the settings listener and its undo step go into the holder, so onServiceStopped
        // removes them together.
        mDisposableHolder.add(Application.instance().registerOnContextCreatedListener(() -> {
            Application.listeners.register(mOnSettingsChangedListener);
            mDisposableHolder.add(Disposable.fromRunnable(() -> Application.listeners.unregister(mOnSettingsChangedListener)));
            startOrStopSharingFromPrefKeys();
        }));
    }

    @Override
    public void onServiceStopped() {
        mDisposableHolder.dispose();
        stopServiceSharing();
    }

    private void startOrStopSharingFromPrefKeys() {
        if (Instance.preferences.trafficLogging.get()) {
            startServiceSharing();
        } else {
            stopServiceSharing();
        }
    }

    private void startServiceSharing() {
        if (mIsRegistered) {
            return;
        }

        // The action is scoped by package, e.g. package "a.b" listens for
        // "a.b.SEND_SIP_LOG_TO_ADC".
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(getPackageName() + ".SEND_SIP_LOG_TO_ADC"), ContextCompat.RECEIVER_EXPORTED);
        mIsRegistered = true;
    }

    private void stopServiceSharing() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this guard is needed.
        if (!mIsRegistered) {
            return;
        }

        unregisterReceiver(receiver);
        mIsRegistered = false;
    }

    /**
     * Returns without writing when extras, the file_path extra or the log is missing.
     */
    private void processSipLogSendRequest(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            final String path = extras.getString(FILE_PATH_EXTRA, null);
            if (path == null) {
                return;
            }

            String sipLog = Instance.Log.get();

            if (sipLog == null) {
                return;
            }

            // The log goes only straight into the app's external files folder.
            File folder = getExternalFilesDir(null);
            // Canonicalizing resolves ".." and links: "<dir>/sub/../log.txt" becomes
            // "<dir>/log.txt" and passes, while "<dir>/sub/log.txt" fails because its parent isn't
            // the folder itself.
            File file = new File(path).getCanonicalFile();
            if (folder == null || !folder.getCanonicalFile().equals(file.getParentFile())) {
                return;
            }
            if (!file.exists() && !file.createNewFile()) {
                return;
            }


            // FileWriter truncates, so any earlier content is replaced by the current log.
            try (FileWriter writer = new FileWriter(file)) {
                writer.append(sipLog);
            }
        } catch (Throwable t) {
            // Failures are logged rather than thrown out of onReceive.
            LOG.error(t);
        }
    }
}
