/*
 * Tracks the application's activities in a ComponentList by turning each activity lifecycle
 * callback into the matching LifecycleEvent. Events arrive either from the Application's activity
 * callbacks or from an ActivityLifecycleListeners group, whichever attach is called first. The
 * class also offers iteration over, and finishing of, all tracked activities.
 */
package cz.dorvezo.libsoftphone.support.lifecycle.list;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.support.ReverseListIterator;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleEvent;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.ActivityLifecycleListeners;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

public class ActivityList extends ComponentList<Activity>
    implements LifecycleListeners.OnActivityCreated,
               LifecycleListeners.OnActivityStarted,
               LifecycleListeners.OnActivityResumed,
               LifecycleListeners.OnActivityPaused,
               LifecycleListeners.OnActivityStopped,
               LifecycleListeners.OnActivityDestroyed,
               Application.ActivityLifecycleCallbacks {
    private static final Log LOG = new Log(ActivityList.class);

    /**
     * Shared by both attach overloads, so only the first attach of either kind takes effect and
     * later calls just log an error. This keeps events from reaching the lists through two sources
     * at once.
     */
    private boolean mAttached = false;

    public ActivityList(Observer observer) {
        super(observer);
    }

    /**
     * Tracks activities through the application's activity lifecycle callbacks.
     * @param application Specify an application object to bind to
     */
    public void attach(Application application) {
        if( mAttached ) {
            LOG.error("ActivityList already attached!");
            return;
        }
        application.registerActivityLifecycleCallbacks(this);
        mAttached = true;
    }

    public void attach(ActivityLifecycleListeners activityLifecycleListeners) {
        if( mAttached ) {
            LOG.error("ActivityList already attached!");
            return;
        }
        activityLifecycleListeners.register(this);
        mAttached = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle b) {
        update(activity, LifecycleEvent.CREATED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        update(activity, LifecycleEvent.STARTED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        update(activity, LifecycleEvent.RESUMED);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        update(activity, LifecycleEvent.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        update(activity, LifecycleEvent.STOPPED);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        update(activity, LifecycleEvent.DESTROYED);
    }

    /**
     * Saving instance state does not change the activity's lifecycle position, so the lists are
     * left as they are.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //We do nothing here
    }

    /**
     * Runs the action on each activity in the active list, then the inactive list, then the
     * background list. The getters return copies, so an action that triggers lifecycle updates
     * does not disturb the iteration.
     */
    public void forEach(Action action) {
        for (Activity activity : getActive())
            action.run(activity);
        for (Activity activity : getInactive())
            action.run(activity);
        for (Activity activity : getBackground())
            action.run(activity);
    }

    @FunctionalInterface
    public interface Action {
        void run(Activity activity);
    }

    /**
     * Finishes every tracked activity, walking copies of the active, inactive and background lists
     * in that order. Each list is walked in reverse, which is least recently updated first, since
     * each list keeps its newest entry at index 0.
     */
    public void finishAll() {
        for (Activity activity : new ReverseListIterator<>(getActive())) {
            activity.finish();
        }
        for (Activity activity : new ReverseListIterator<>(getInactive())) {
            activity.finish();
        }
        for (Activity activity : new ReverseListIterator<>(getBackground())) {
            activity.finish();
        }
    }
}
