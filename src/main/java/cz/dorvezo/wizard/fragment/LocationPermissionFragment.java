package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

/**
 * Wizard step that says why the location is needed (branding text {@code locationPermissionText},
 * else a default text) and asks for the location permission when tapped.
 */
public class LocationPermissionFragment extends Fragment {

    /**
     * True when a location policy ({@code locationPolicy} or {@code regLocationPolicy}) is set,
     * so the location permission has to be asked for.
     */
    public static boolean checkIfLocationPolicyRequired() {
        GuiContext context = GuiContext.instance();
        return isPolicySet(context.locationPolicy.get()) || isPolicySet(context.regLocationPolicy.get());
    }

    /** An empty value or an explicit "off" value means no policy. */
    private static boolean isPolicySet(String policy) {
        if (policy == null || TextUtils.isEmpty(policy.trim())) {
            return false;
        }
        String value = policy.trim().toLowerCase(Locale.ROOT);
        return !value.equals("none") && !value.equals("off") && !value.equals("disabled")
                && !value.equals("0") && !value.equals("false");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        String text = GuiContext.instance().locationPermissionText.get();
        if (TextUtils.isEmpty(text)) {
            view.setText(R.string.grant_location_permission_default_text);
        } else {
            view.setText(text);
        }
        view.setOnClickListener(v -> Permissions.LOCATION.request(result -> { }));
        return view;
    }
}
