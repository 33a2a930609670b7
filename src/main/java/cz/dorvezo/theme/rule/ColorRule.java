/*
 * Applies a color loaded from theme JSON to a view, and what it colors depends on the view's type.
 * A Toolbar gets its title, its collapse icon, its menu icons and, when present, its search view
 * colored. Private fields of Toolbar and SearchView are read through reflection, and access
 * failures are logged without stopping the rest of the work.
 */
package cz.dorvezo.theme.rule;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.loader.ColorLoader;

import java.lang.reflect.Field;

/**
 * A {@link Rule} which applies color of the view. For TextView it means text color and
 * for TabLayout it is the selected tab indicator color.
 */
@SuppressWarnings("WeakerAccess")
public final class ColorRule extends ColorLoader implements Rule {
    private final Log LOG = new Log(getClass());

    public ColorRule(@NonNull Json json) {
        super(json);
    }

    @Override
    public void apply(@NonNull View view) {
        // A null color from the loader means nothing is applied.
        Integer color = get();
        if (color == null) return;

        // The first type that matches wins. A Button, for example, is a TextView, so it only gets
        // its text color changed.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof TabLayout) {
            ((TabLayout) view).setSelectedTabIndicatorColor(color);
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
        } else if (view instanceof FloatingActionButton) {
            ((FloatingActionButton) view).setImageTintList(ColorStateList.valueOf(color));
        } else if (view instanceof Toolbar) {
            final Toolbar toolbar = (Toolbar) view;
            setupToolbarColorScheme(toolbar, color);
            // The menu icons are tinted with the same color as the title.
            final Menu menu = toolbar.getMenu();
            if (menu != null) {
                setupMenuColorScheme(menu, color);
            }
            SearchView searchView = null;
            // When the menu has no search item, the lookup surfaces as a NullPointerException.
            // That exception is logged, and searchView stays null.
            try {
                searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem
                        (R.id.menu_item_search));
            } catch (NullPointerException e) {
                LOG.error("Toolbar doesn't contains SearchView.");
            }
            if (searchView != null) {
                setupToolbarSearchViewColorScheme(searchView, toolbar, color);
            }
        }
    }

    /**
     * The title color is set before the reflective step, so it survives if the field access fails.
     */
    private void setupToolbarColorScheme(Toolbar toolbar, int color) {
        toolbar.setTitleTextColor(color);

        try {
            Class cls = Toolbar.class;
            Field field = cls.getDeclaredField("mCollapseIcon");
            field.setAccessible(true);
            DrawableCompat.setTintList((Drawable) field.get(toolbar), ColorStateList.valueOf(color));
        } catch (Exception e) {
            LOG.error("Toolbar fields access error.", e);
        }
    }

    private void setupMenuColorScheme(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate keeps the filter from reaching other users of the same drawable, and
                // SRC_ATOP recolors the icon while keeping its alpha shape.
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Sets up text color, cursor drawable, close button icon, search hint icon of {@link SearchView}
     * assigned to the given {@link Toolbar} to be tinted with the given color.
     *
     * @param searchView SearchView to be themed
     * @param toolbar Toolbar to which the SearchView is assigned
     * @param toolbarTextColor Color of the Toolbars title text
     */
    private void setupToolbarSearchViewColorScheme(SearchView searchView,
            Toolbar toolbar,
            @ColorInt final int toolbarTextColor) {
        if (toolbar == null || searchView == null) {
            return;
        }

        // Every later step is nested under a found search text field. Without it, no icon or
        // cursor gets tinted.
        TextView searchText = searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(toolbarTextColor);
            searchText.setHintTextColor(toolbarTextColor);
            searchText.setHighlightColor(toolbarTextColor);

            ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
            if (searchClose != null) {
                DrawableCompat.setTintList(searchClose.getDrawable(),
                        ColorStateList.valueOf(toolbarTextColor));
            }

            // The hint icon is always read from a private field. The cursor drawable comes from a
            // public getter on API 29 and newer, and otherwise from the private resource-id field
            // of TextView.
            try {
                Class<?> searchViewCls = searchView.getClass();
                Field hintIconField = searchViewCls.getDeclaredField("mSearchHintIcon");
                hintIconField.setAccessible(true);
                Drawable hintIcon = (Drawable) hintIconField.get(searchView);
                Drawable searchTextCursor;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    searchTextCursor = searchText.getTextCursorDrawable();
                } else {
                    Field cursorDrawableResCls = TextView.class
                            .getDeclaredField("mCursorDrawableRes");
                    cursorDrawableResCls.setAccessible(true);
                    searchTextCursor = ContextCompat.getDrawable(searchView.getContext(),
                                                                 (Integer) cursorDrawableResCls.get
                                                                         (searchText));
                }

                // Each drawable is tinted only when it was obtained.
                if (hintIcon != null) {
                    DrawableCompat.setTintList(hintIcon, ColorStateList.valueOf(toolbarTextColor));
                }
                if (searchTextCursor != null) {
                    DrawableCompat.setTintList(searchTextCursor, ColorStateList.valueOf(
                            toolbarTextColor));
                }
            } catch (Exception e) {
                LOG.error("SearchView fields access error.", e);
            }
        }
    }
}
