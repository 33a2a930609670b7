/*
 * Shows a bottom sheet of actions for the event history backup file: share, restore, delete and
 * cancel. The list rows come from four localized strings in the same order as the ACTION_
 * constants, so a tapped row's position picks the action. Every tap runs onItemClick and then
 * dismisses the sheet. Share copies the backup into the cache and opens a share request; restore
 * asks GuiContext to restore the history and, on success, exits the app; delete removes the file
 * and reports the result to the optional listener.
 */
package cz.dorvezo.forms.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupActionFragment extends BottomSheetDialogFragment {

    /**
     * These values are list positions, not independent codes; they must stay in step with the
     * string order built in getAdapter.
     */
    public static final int ACTION_SHARE = 0;
    public static final int ACTION_RESTORE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_CANCEL = 3;

    /**
     * MIME type passed to the share request for the backup file.
     */
    public static final String MIME_TYPE = "text/plain";

    /**
     * Optional and null until setWidgetRefreshListener is called; when null, the result of a
     * delete is not reported anywhere.
     */
    private WidgetRefreshListener mWidgetRefreshListener;

    public BackupActionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it is called here
        // rather than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.HistoryBackupBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The list is built in code instead of being inflated, and it takes its background from
        // the theme's toolbar color.
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Theme.getColor("@toolbar_background"));
        listView.setDividerHeight(0);

        BackupActionItemAdapter adapter = getAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemClick(parent, view, position, id);
            // Dismissing after every tap, including Cancel, means the sheet never stays open after
            // a choice.
            dismiss();
        });
        return listView;
    }

    private BackupActionItemAdapter getAdapter(){
        // The order share, restore, delete, cancel maps to positions 0 to 3; reordering it without
        // changing the ACTION_ constants would run the wrong action.
        List<String> strings = TextUtil.getStrings(R.string.share, R.string.restore, R.string.delete, R.string.cancel);
        List<SpannableString> list = new ArrayList<>();
        for (String s : strings) {
            list.add(Util.getFontSpannableString(s));
        }
        return new BackupActionItemAdapter(getActivity(), list);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is resolved on each tap; only share and delete use this File, while restore
        // works through GuiContext.
        File file = new File(GuiContext.instance().getEventHistoryBackupFilePath());

        switch (position) {
            case ACTION_SHARE: // Share
                // If the copy yields a null Uri, nothing is shared and no message is shown.
                Uri uri = FileStorageManager.getInstance().saveToCache(file, file.getName());
                if (uri != null) {
                    Util.ShareFileRequest shareFileRequest = new Util.ShareFileRequest.Builder()
                            .setUri(uri)
                            .setTitle(getString(R.string.share_event_history))
                            .setMimeType(MIME_TYPE)
                            .setSubject(getString(R.string.event_history_backup))
                            .build();
                    Util.shareFile(requireActivity(), shareFileRequest);
                }
                break;
            case ACTION_RESTORE: // Restore
                // On success the user must confirm and the app then terminates; on failure only a
                // long toast is shown.
                boolean isRestored = GuiContext.instance().restoreEventHistory();
                if (isRestored) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.success);
                    builder.setPositiveButton(android.R.string.ok, (d, w) -> {
                        d.dismiss();
                        Application.terminate(new Application.TerminationIntent.Exit());
                    });
                    builder.setMessage(R.string.backup_restored_msg);
                    AlertDialog dialog = builder.create();
                    // Not cancelable, so the OK button, which exits the app, is the only way to
                    // close it.
                    dialog.setCancelable(false);
                    ViewUtil.setDialogShowListener(dialog);
                    dialog.show();
                } else {
                    Toast.makeText(getContext(), R.string.unable_to_restore_history, Toast.LENGTH_LONG).show();
                }

                break;
            case ACTION_DELETE: // Delete
                // delete() returns false when the file was not removed, and the listener receives
                // that same flag.
                boolean isDeleted = file.delete();
                if (mWidgetRefreshListener != null) {
                    mWidgetRefreshListener.refreshOnDelete(isDeleted);
                }

                break;
            // Cancel falls through to default and only breaks, because dismissal already happens
            // in the click handler.
            case ACTION_CANCEL: // Cancel
                // do nothing
            default:
                break;
        }
    }

    public void setWidgetRefreshListener(WidgetRefreshListener widgetRefreshListener) {
        mWidgetRefreshListener = widgetRefreshListener;
    }

    public interface WidgetRefreshListener{
        void refreshOnDelete(boolean isDeleted);
    }

    /**
     * Renders each action as a SpannableString row; both the normal and drop-down views are built
     * by the same method.
     */
    class BackupActionItemAdapter extends ArrayAdapter<SpannableString> {
        private Context mContext;

        class ViewHolder {
            TextView mItemView;
        }

        public BackupActionItemAdapter(Context context, List<SpannableString> dropDownItems) {
            super(context, R.layout.history_backup_action_item, dropDownItems);
            this.mContext = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row already holds its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.history_backup_action_item, null);
                holder = new ViewHolder();
                holder.mItemView = convertView.findViewById(R.id.item_view);
                convertView.setTag(holder);
            } else {
                holder = (BackupActionItemAdapter.ViewHolder) convertView.getTag();
            }

            holder.mItemView.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Delegating makes list rows and drop-down rows identical.
            return getDropDownView(position, convertView, parent);
        }
    }
}
