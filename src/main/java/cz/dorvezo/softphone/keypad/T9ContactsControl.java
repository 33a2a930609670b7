/*
 * Shows up to MAX_RESULTS contact rows above the keypad for the typed query. refreshQuery clears
 * the rows, searches the engine's contact index, and adds one row for each match that resolves to
 * a contact with a first phone number. Each row shows an avatar from the optional image loader,
 * the name and the number, and passes the number to the listener on tap. The caller uses the
 * returned flag to decide whether to show the control.
 */
package cz.dorvezo.softphone.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.index.IndexMatch;
import cz.dorvezo.libsoftphone.index.IndexQuery;
import cz.dorvezo.util.Units;

/**
 * Contacts matching the number typed on the keypad (T9), shown above the keypad. Tapping a row
 * hands the contact's first number to the listener.
 */
public class T9ContactsControl extends LinearLayout {
    private static final Log LOG = new Log(T9ContactsControl.class);

    /**
     * Most contacts shown at once.
     */
    public static final int MAX_RESULTS = 3;
    /**
     * Shortest query that is looked up.
     */
    public static final int MIN_QUERY_LENGTH = 2;

    public interface T9ContactsControlListener {
        void onNumberSelected(String number);
    }

    /**
     * May stay null, in which case tapping a row does nothing.
     */
    private T9ContactsControlListener mListener;
    @Nullable
    private ImageLoader mImageLoader;
    /**
     * Never null: a null query is stored as an empty string.
     */
    private String mQuery = "";

    public T9ContactsControl(Context context) {
        this(context, null);
    }

    public T9ContactsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(T9ContactsControlListener listener) {
        mListener = listener;
    }

    public void setImageLoader(@Nullable ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public String getQuery() {
        return mQuery;
    }

    /**
     * Looks the query up and rebuilds the rows.
     *
     * @return true when at least one contact with a number matches, i.e. the control should show
     */
    public boolean refreshQuery(String query) {
        mQuery = query == null ? "" : query;
        // The rows are cleared before the length check, so a short query leaves the control empty.
        // For example, "5" has length 1, below MIN_QUERY_LENGTH, so the method returns false with
        // no rows.
        removeAllViews();
        if (mQuery.length() < MIN_QUERY_LENGTH)
            return false;

        // The search is capped at MAX_RESULTS, and skipped matches are not replaced. With three
        // matches where one has no number, only two rows appear.
        IndexMatch[] matches = Instance.Contacts.search(new IndexQuery(mQuery), MAX_RESULTS);
        if (matches == null)
            return false;
        for (IndexMatch match : matches) {
            if (match == null || match.contactId == null)
                continue;
            Json.Dict dict = Instance.Contacts.get(match.contactId);
            if (dict == null)
                continue;
            Contact contact = new Contact(dict);
            // Only the contact's first phone entry is used. A contact whose first entry has an
            // empty uri is skipped even if it has other numbers.
            Contact.Entry phone = contact.getFirstPhone();
            if (phone == null || TextUtils.isEmpty(phone.uri))
                continue;
            addView(createRow(contact, phone.uri));
        }
        LOG.debug("T9 query " + mQuery + " matched " + getChildCount());
        // The result comes from the rows actually added, not from the number of matches.
        return getChildCount() > 0;
    }

    private View createRow(Contact contact, String number) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Units.dp(8);
        row.setPadding(padding, padding, padding, padding);

        ImageView avatar = new ImageView(context);
        row.addView(avatar, new LayoutParams(Units.dp(32), Units.dp(32)));
        if (mImageLoader != null) {
            // The bitmap is delivered through the callback to this row's own avatar view. Without
            // a loader the avatar stays empty.
            mImageLoader.loadContactAvatar(contact, false, avatar::setImageBitmap);
        }

        TextView text = new TextView(context);
        text.setPadding(padding, 0, 0, 0);
        text.setText(contact.getDisplayName() + "\n" + number);
        // A zero width with weight 1 lets the text fill the row's width left over after the
        // avatar.
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Each row captures its own number. The listener is read at tap time, so one set after
        // this refresh is still used.
        row.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onNumberSelected(number);
        });
        return row;
    }
}
