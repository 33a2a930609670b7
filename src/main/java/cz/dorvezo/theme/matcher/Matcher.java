package cz.dorvezo.theme.matcher;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Decides whether a stylesheet block applies to a view. A block key "@x" inflates the class
 * {@code XMatcher} of this package through its {@code (Json)} constructor.
 */
public interface Matcher {
    boolean match(@NonNull View view);
}
