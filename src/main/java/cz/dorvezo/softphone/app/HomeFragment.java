/*
 * Base for home-screen fragments that the host selects and deselects. It records the selection,
 * tells the host activity's HomeActionBarAdapter about it, and, while selected, shows a
 * permission-denied snackbar whenever the permissions listed by the subclass are not all granted.
 * Voice search results are written into the action bar's search view, and the last URL command
 * handed in is kept for subclasses to read. Selection can come before the view exists, so
 * onViewCreated and onStart finish the work that onSelected had to skip.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class HomeFragment extends Fragment
        implements SearchView.Listener, OnPermissionResult {
    private static final Log LOG = new Log(HomeFragment.class);
    private String mFragmentTag;
    private boolean mSelected;
    private Snackbar mDeniedSnack;
    private ActivityResultLauncher<Intent> mVoiceSearchLauncher;
    private UrlCommandService.URLCommand mLastUrlCommand;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate because AndroidX result launchers must be registered before the
        // fragment is created; a failed or empty recognition is only logged.
        mVoiceSearchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    String spokenQuery = getVoiceSearchResult(result);
                    if (spokenQuery == null) {
                        LOG.debug("Recognition failed, result code %d", result.getResultCode());
                        return;
                    }
                    getHomeActionBarAdapter().getSearchView().setText(spokenQuery);
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment may have been selected before its view was created.
        if (mSelected) {
            HomeActionBarAdapter adapter = getHomeActionBarAdapter();
            if (adapter != null) {
                adapter.onFragmentSelected(this);
            }
        }
    }

    /**
     * Applies the subclass's soft input mode to the last activity's window. The light-status-bar
     * flag is read before the change and written back after it, so the status bar's appearance
     * stays as it was.
     */
    protected void onSelected() {
        Activity activity = Activity.getLast();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, activity.getContentView());
                boolean isLightStatusBar = controller.isAppearanceLightStatusBars();
                window.setSoftInputMode(getSoftInputMode());
                controller.setAppearanceLightStatusBars(isLightStatusBar);
            }
        }
        // Set before the early return below, so that onViewCreated and onStart can still act on
        // the selection once the view exists.
        mSelected = true;
        if (getHomeActionBarAdapter() != null) {
            getHomeActionBarAdapter().onFragmentSelected(this);
        }

        // The permission snack needs the context and view, which exist only once the fragment is
        // added and its view is created.
        if (!isAdded() || getView() == null) {
            return;
        }
        handlePermissionState();
    }

    /**
     * Deselecting hides and drops the permission snackbar; the flag is cleared even when the
     * fragment is not added.
     */
    protected void onDeselected() {
        mSelected = false;
        if (!isAdded()) {
            return;
        }
        hidePermissionDeniedSnack();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked again on start so that a permission granted or revoked while the fragment was
        // stopped is reflected in the snackbar.
        if (isAdded() && mSelected) {
            handlePermissionState();
        }
    }

    protected abstract int getSoftInputMode();

    @Override
    public boolean onBackPressed() {
        if (getHomeActionBarAdapter() != null && getHomeActionBarAdapter().isSearchViewShowing()) {
            getHomeActionBarAdapter().showSearchView(false);
            return true;
        }
        return false;
    }


    /**
     * Merges the subclass's permissions into one request, hides the snackbar when it is granted,
     * and shows it otherwise.
     */
    protected void handlePermissionState() {
        Permission aggregatedRequest = Permission.merge(getNeededPermissions());
        if (aggregatedRequest.checkCurrentStatus().isGranted()) {
            hidePermissionDeniedSnack();
        } else {
            showPermissionDeniedSnack(aggregatedRequest);
        }
    }

    /**
     * The default is an empty list; subclasses override this to name the permissions that their
     * content needs.
     */
    protected List<Permission> getNeededPermissions() {
        return new ArrayList<>();
    }


    @Override
    public void onPermission(AggregatePermissionResult result) {
        // Called when a permission request started from the snackbar finishes, so the snackbar can
        // be re-evaluated against the new status.
        handlePermissionState();
    }

    private void showPermissionDeniedSnack(Permission aggregatedRequest) {
        // The snackbar is built once and then reused until it is hidden. Hiding sets the field to
        // null, so the next show builds a new snackbar from the current request.
        if (mDeniedSnack == null) {
            mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(requireContext(), requireView())
                    .withMessageAndActionForPermission(aggregatedRequest, this)
                    .withCallback(TrackingNative.Factory.permissionSnack(
                            getService(TrackingNative.class),
                            aggregatedRequest))
                    .build();
        }
        mDeniedSnack.show();
    }


    private void hidePermissionDeniedSnack() {
        if (mDeniedSnack != null && mDeniedSnack.isShownOrQueued()) {
            mDeniedSnack.dismiss();
        }
        // Cleared even when the snackbar was not showing, so that the next
        // showPermissionDeniedSnack builds it again.
        mDeniedSnack = null;
    }


    /**
     * Returns null when the host activity does not implement HomeActionBarActivity; every caller
     * in this class checks for null.
     */
    protected HomeActionBarAdapter getHomeActionBarAdapter() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActionBarAdapter.HomeActionBarActivity){
            return ((HomeActionBarAdapter.HomeActionBarActivity)activity).getHomeActionBarAdapter();
        }else{
            LOG.warning("Could not obtain HomeActionBarAdapter.");
            return null;
        }
    }





    @Override
    public void updateQueryString(String newQueryString) {

    }



    // ---- SearchView.Listener functions ----

    /**
     * @return the spoken query or {@code null} if the speech recognition process failed
     */
    private String getVoiceSearchResult(ActivityResult result) {
        // Returns null for a non-OK result code, missing result data, or a missing result list;
        // all three count as a failed recognition.
        if (result.getResultCode() != Activity.RESULT_OK)
            return null;

        Intent data = result.getData();
        if (data == null)
            return null;

        Collection<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null)
            return null;

        // Only one result is requested in startVoiceSearch, so the first match is the whole
        // answer; an empty list gives null.
        return matches.stream().findFirst().orElse(null);
    }


    @Override
    public void startVoiceSearch() {
        final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // When no activity can handle speech recognition, resolveActivity returns null and the
        // search is skipped, so launching does not fail.
        final ResolveInfo recognizerResolveInfo = AndroidUtil.getApplicationContext().getPackageManager().resolveActivity(recognizerIntent, 0);
        if (recognizerResolveInfo == null) {
            LOG.debug("Voice search intent not available.");
            return;
        }

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        mVoiceSearchLauncher.launch(recognizerIntent);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        ViewUtil.API.applyFontToMenu(menu, false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ViewUtil.API.applyFontToMenu(menu, true);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public String getFragmentTag(){
        return mFragmentTag;
    }


    public void setFragmentTag(String tag) {
        this.mFragmentTag = tag;
    }

    /**
     * The command is stored even when it is null, which clears the previous one; only a non-null
     * command is passed to onUrlCommand.
     */
    public final void handleUrlCommand(@Nullable UrlCommandService.URLCommand command) {
        mLastUrlCommand = command;
        if (command == null) return;
        onUrlCommand(command);
    }

    protected void onUrlCommand(@NonNull UrlCommandService.URLCommand command) {}

    /**
     * Returns the command from the most recent handleUrlCommand call, empty if that call passed
     * null or none was made.
     */
    protected final @NonNull Optional<UrlCommandService.URLCommand>
    getUrlCommand() {
        return Optional.ofNullable(mLastUrlCommand);
    }
}
