package cz.dorvezo.data;

/**
 * A ringtone or notification tone offered to the user: its title and what plays it, either a
 * tone id (String, such as a theme tone's name or "silent") or a Uri.
 */
public class RingtoneItem {
    private final String mTitle;
    private final Object mResource;

    public RingtoneItem(String title, Object resource) {
        mTitle = title;
        mResource = resource;
    }

    public String getTitle() {
        return mTitle;
    }

    public Object getResource() {
        return mResource;
    }

    /**
     * Items are equal when their resources have the same text form (the tone id the settings
     * store), whatever their titles.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RingtoneItem
                && String.valueOf(mResource).equals(String.valueOf(((RingtoneItem) o).mResource));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mResource).hashCode();
    }

    @Override
    public String toString() {
        return mTitle + " (" + mResource + ")";
    }
}
