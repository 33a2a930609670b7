package cz.dorvezo.forms.widget;

import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

/**
 * A row that lets the user pick a file of the given MIME "type" through the system picker. The
 * value is the picked content {@link Uri}; the row shows the name of the current file, or the
 * description when there is none.
 */
public class FilePickerWidget extends Widget {
    private static final Log LOG = createLog(FilePickerWidget.class);

    public static class Attributes extends Widget.Attributes {
        /** The MIME type the picker offers, e.g. "audio/*". */
        public static final String TYPE = "type";
    }

    private final String mType;
    private @Nullable TextView mFileNameView;
    private @Nullable ActivityResultLauncher<String> mLauncher;

    public FilePickerWidget(@Nullable Json.Dict json) {
        super(json);
        mType = json == null ? "*/*" : Types.getString(json.get(Attributes.TYPE), "*/*");
        setAutoBindAction(false);
    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout layout = createParentLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        View title = createTitleView(activity);
        if (title != null) layout.addView(title);

        mFileNameView = ViewUtil.API.createTextView(activity, cz.dorvezo.gui.R.attr.settingsDescriptionTextStyle);
        mFileNameView.setText(mDescription);
        layout.addView(mFileNameView);

        // Registered without a lifecycle owner, so the picker can be set up after onStart too;
        // the key is unique per widget. It stays registered while the current view is attached.
        if (mLauncher != null) mLauncher.unregister();
        mLauncher = registerLauncher(activity);
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mLauncher == null && mFileNameView != null && mFileNameView.getParent() == v) {
                    mLauncher = registerLauncher(activity);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mLauncher != null && mFileNameView != null && mFileNameView.getParent() == v) {
                    mLauncher.unregister();
                    mLauncher = null;
                }
            }
        });
        layout.setOnClickListener(v -> pick());
        return layout;
    }

    private ActivityResultLauncher<String> registerLauncher(Activity activity) {
        return activity.getActivityResultRegistry().register(
                "FilePickerWidget@" + System.identityHashCode(this),
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) valueChanged(uri);
                });
    }

    /**
     * Opens the system picker; does nothing before the view exists.
     */
    public void pick() {
        if (mLauncher == null) {
            LOG.warning("Picker not ready");
            return;
        }
        mLauncher.launch(mType);
    }

    /**
     * Shows the name of the file, or the description when the file is null.
     */
    public void showFileName(@Nullable File file) {
        if (mFileNameView == null) return;
        mFileNameView.setText(file == null ? mDescription : file.getName());
    }
}
