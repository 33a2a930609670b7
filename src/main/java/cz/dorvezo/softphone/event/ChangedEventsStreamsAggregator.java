package cz.dorvezo.softphone.event;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.softphone.event.entity.ChangedEventsStreams;

/**
 * Joins engine change notifications that arrive close together and publishes them as one on the
 * main thread, at most once per {@link #DELAY_MS}.
 */
public class ChangedEventsStreamsAggregator {

    /** How long notifications are collected before they are published. */
    static final long DELAY_MS = 300;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<ChangedEventsStreams> mAggregates = new MutableLiveData<>();
    private ChangedEventsStreams mPending;

    private final Runnable mPublish = () -> {
        ChangedEventsStreams pending;
        synchronized (this) {
            pending = mPending;
            mPending = null;
        }
        if (pending != null)
            mAggregates.setValue(pending);
    };

    public LiveData<ChangedEventsStreams> getAggregates() {
        return mAggregates;
    }

    /** Adds a notification; the first of a batch schedules the publication. */
    public void onNewEvent(ChangedEventsStreams changed) {
        boolean schedule;
        synchronized (this) {
            schedule = mPending == null;
            mPending = mPending == null ? changed : mPending.merge(changed);
        }
        if (schedule)
            mHandler.postDelayed(mPublish, DELAY_MS);
    }
}
