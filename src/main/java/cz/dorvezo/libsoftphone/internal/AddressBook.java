/*
 * Serves the native side with Android contacts data and change notices. Source queues collection
 * works (count, iteration, avatar fetch) on one background thread, keeps their futures so they can
 * be cancelled, and relays each work's data, completion or failure to native collect, commit or
 * error. Observer registers a ContentObserver on the contacts Data URI. On each change it looks at
 * the newest deleted contact, then the newest updated data row, and calls native onChange only
 * when these differ from what it last reported. Avatars holds raw thumbnail and large avatar
 * bytes.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives native code access to the Android address book: data collection and change observation.
 */
final class AddressBook {

    private static final Log LOG = new Log(AddressBook.class);


    /**
     * Queries the most recently updated row of the Data table.
     */
    private static Cursor getLastUpdateCursor(ContentResolver contentResolver, String[] projection){
        return contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null,
                ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC" + " LIMIT 1");
    }

    /**
     * Works like getLastUpdateCursor but on the deleted-contacts table, so it returns at most the
     * single most recent deletion.
     */
    private static Cursor getLastDeleteCursor(ContentResolver contentResolver, String[] projection){
        return contentResolver.query(ContactsContract.DeletedContacts.CONTENT_URI, projection, null, null,
                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP + " DESC" + " LIMIT 1");
    }

    /**
     * Runs contact data collection works on a background thread and reports their results
     * to the native side. Running works can be cancelled.
     */
    @SuppressWarnings({"JniMissingFunction", "unused"})
    public static final class Source extends Pointer
            implements ContactsDataCollectionWork.Callback {

        // Maps each submitted work to its Future. onComplete removes a work's entry, and cancel
        // clears them all, so the map holds only works still pending or running.
        private final Map<ContactsDataCollectionWork, Future<?>> mCurrentWorks =
                new HashMap<>();
        // A single thread, so works run one at a time in submission order, and a new request waits
        // behind any running work.
        private final ExecutorService mBackgroundThreadPoster = Executors.newSingleThreadExecutor();
        // Shared with the works through getCancelLock. execute and cancel hold it while they
        // change the map.
        private final Lock mCancelLock = new ReentrantLock();

        @JNI Source() {}

        /**
         * Submits the work to the background thread and keeps it so that it can be cancelled.
         */
        public void execute(ContactsDataCollectionWork contactsDataCollectionWork) {
            // The Future is kept so that cancel() can interrupt the work. The cancel lock is held
            // until it is kept: works report under that lock, so onComplete cannot look for the
            // work before it is in the map.
            mCancelLock.lock();
            try {
                mCurrentWorks.put(contactsDataCollectionWork,
                        mBackgroundThreadPoster.submit(contactsDataCollectionWork));
            } finally {
                mCancelLock.unlock();
            }
        }

        @Override
        public void onStarted(ContactsDataCollectionWork work) {
            changeThread();
        }

        @Override
        public void onDataCollected(ContactsDataCollectionWork work, Object data) {
            collect(data);
        }

        @Override
        public void onComplete(ContactsDataCollectionWork work, boolean success) {
            // If cancel already cleared the map, remove returns null, so a cancelled work's late
            // completion reports neither commit nor error.
            Future<?> removed = mCurrentWorks.remove(work);
            if (removed != null && !removed.isCancelled()) {
                // Only commit/error if we're not already cancelled
                changeThread();
                if (success) {
                    commit();
                } else {
                    error();
                }
            }
        }

        @Override
        public Lock getCancelLock() {
            return mCancelLock;
        }

        @JNI private void count(){
            // Each JNI request wraps a new work with this Source as its callback and queues it
            // through execute.
            execute(new ContactsCount(this));
        }

        @JNI private void iterate(){
            execute(new ContactsIteration(this));
        }

        @JNI private void getAvatar(String contactId){
            execute(new ContactsAvatarFetching(contactId, this));
        }

        @JNI private void cancel(){
            // Skips the lock when nothing is pending. A work submitted concurrently is then left
            // running.
            if(mCurrentWorks.isEmpty()) return;
            mCancelLock.lock();
            try {
                // cancel(true) interrupts a running work, and queued works never start. Clearing
                // the map makes any later onComplete find nothing.
                mCurrentWorks.values().stream().forEach(future -> future.cancel(true));
                mCurrentWorks.clear();
                changeThread();
            } finally {
                mCancelLock.unlock();
            }
        }

        // Forwards each data object that a work reports to the native side.
        @JNI private native void collect(Object data);

        @JNI private native void commit();
        @JNI private native void error();
    }

    /**
     * Observes address book changes and notifies the native side; observation ends
     * with a call to {@code #onDestroy()}.
     */
    @SuppressWarnings("JniMissingFunction")
    public static final class Observer extends Pointer {

        /**
         * Callbacks run on AndroidUtil.handler. The fields below persist across calls, and -1
         * means nothing has been reported yet.
         */
        ContentObserver mContentObserver = new ContentObserver(AndroidUtil.handler) {

            long lastChangedId = -1;
            long lastDeleteId = -1;

            long lastChangeVersion = -1;
            long lastChangeTimeStamp = -1;
            long lastDeleteTimeStamp = -1;

            boolean isDirty;

            ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();

            @Override
            public void onChange(boolean selfChange) {

                //Check last Delete
                try(Cursor lastDeleteCursor = getLastDeleteCursor(contentResolver, new String[]{
                        ContactsContract.DeletedContacts.CONTACT_ID,
                        ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP})) {

                    // An empty cursor skips to the update check. A null cursor throws inside the
                    // try, which is logged and also falls through.
                    if (lastDeleteCursor.moveToFirst()) {
                        long contactId = lastDeleteCursor.getLong(lastDeleteCursor.getColumnIndexOrThrow(
                                ContactsContract.DeletedContacts.CONTACT_ID));
                        long lastDeletedTimeStamp = lastDeleteCursor.getLong(lastDeleteCursor.getColumnIndexOrThrow(
                                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP));

                        // Looks the numeric id up among known contacts as an address-book
                        // ContactId, so deletions of contacts the app never stored are ignored.
                        Json.Dict contact = Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf(contactId)));

                        // Reports a deletion only once per contact id. Returning here skips the
                        // update check for this change.
                        if (contact != null && lastDeleteId != contactId) {
                            lastDeleteId = contactId;
                            lastDeleteTimeStamp = lastDeletedTimeStamp;
                            Observer.this.onChange();
                            return;
                        }

                    }

                }catch (Exception e){
                    // Failures are only logged, and the update check below still runs.
                    LOG.error("Error while checking last deleted contact with message : " + e.getMessage());
                }

                try(Cursor lastUpdateCursor = getLastUpdateCursor(contentResolver, new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP,
                        "dirty",
                        "version"})) {

                    if (lastUpdateCursor.moveToFirst()) {

                        long contactId = lastUpdateCursor.getLong(lastUpdateCursor.getColumnIndexOrThrow(
                                ContactsContract.Data.CONTACT_ID));
                        long lastUpdateTimeStamp = lastUpdateCursor.getLong(lastUpdateCursor.getColumnIndexOrThrow(
                                ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP));
                        long version = lastUpdateCursor.getLong(lastUpdateCursor.getColumnIndexOrThrow(
                                "version"));

                        // The row counts as dirty when its dirty column is above zero; a clean
                        // newest row ends the check without a notice.
                        isDirty = lastUpdateCursor.getInt(lastUpdateCursor.getColumnIndexOrThrow(
                                "dirty")) > 0;

                        if (!isDirty){
                            return;
                        }

                        // Reports a new contact id, or the same contact with a new version at
                        // least 500 timestamp units after the last report. Example: last report at
                        // 10000 with version 3, new version 4 at 10300 gives 300 and is skipped,
                        // while at 10600 it is reported.
                        if (contactId != lastChangedId ||
                                (version != lastChangeVersion && (lastUpdateTimeStamp - lastChangeTimeStamp >= 500))) {

                            Json.Dict contactItem = Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK,
                                    String.valueOf(contactId)));

                            if (contactItem != null) {
                                // Skip if the stored contact already has this version
                                Json oldVersion = contactItem.get("version");
                                // When the stored contact already holds this version or a newer
                                // one, it returns without updating the last-reported fields.
                                if (oldVersion != null && oldVersion.getLong() >= version) return;
                            }

                            // Remembers what was reported, so the next change is compared against
                            // it.
                            lastChangedId = contactId;
                            lastChangeVersion = version;
                            lastChangeTimeStamp = lastUpdateTimeStamp;
                            Observer.this.onChange();
                        }
                    }

                }catch (Exception e){
                    LOG.error("Error while checking last updated contact with message : " + e.getMessage());
                }

            }
        };


        @JNI public Observer() {
            // Passing true also delivers changes for URIs below the Data URI.
            AndroidUtil.getContext().getContentResolver().registerContentObserver(
                    ContactsContract.Data.CONTENT_URI, true, mContentObserver);
        }

        /**
         * Stops observing address book changes.
         */
        @JNI private void onDestroy() {
            if (mContentObserver != null) {
                AndroidUtil.getContext().getContentResolver().
                        unregisterContentObserver(mContentObserver);
            }
            // Set to null after unregistering, so a second onDestroy does nothing.
            mContentObserver = null;
        }

        @JNI private native void onChange();
    }

    /**
     * JNI-filled holder for a contact's thumbnail and large avatar image bytes.
     */
    public static final class Avatars {
        @JNI byte[] mThumbAvatar;
        @JNI byte[] mLargeAvatar;
    }
}
