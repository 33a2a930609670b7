package cz.dorvezo.theme.rule;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * One style setting of a stylesheet block. A block key "x" inflates the class {@code XRule} of
 * this package through its {@code (Json)} constructor. Views it does not concern are left alone.
 */
public interface Rule {
    void apply(@NonNull View view);
}
