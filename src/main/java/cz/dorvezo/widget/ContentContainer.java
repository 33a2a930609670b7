/*
 * Wraps one content view so that a CoordinatorLayout is always this container's direct child, and
 * pads the content by the system bar insets. The constructor either adds the content directly, if
 * it already is a CoordinatorLayout, or nests it in a new CoordinatorLayout that fills this
 * container. onMeasure and onLayout then pass this container's size straight through to that
 * single child, and throw if the child count is anything but one.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cz.dorvezo.gui.R;

public class ContentContainer extends ViewGroup {
    public ContentContainer(Context context, View content) {
        super(context);
        // Gives the container a fixed id, so it can be found through R.id.container.
        setId(R.id.container);

        // In both branches the one direct child ends up being a CoordinatorLayout.
        if (content instanceof CoordinatorLayout) {
            addView(content);
        } else {
            CoordinatorLayout coordinatorLayout = new CoordinatorLayout(context);
            coordinatorLayout.addView(content, new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            addView(coordinatorLayout);
        }

        // The listener is set on the content itself, not on the wrapper, so the padding is applied
        // inside the coordinator. Returning CONSUMED stops the insets from being dispatched
        // further down to the content's children.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("There must be exactly one child in ContentContainer");
        }

        View content = getChildAt(0);
        // A GONE child makes the container report 0x0.
        if (content.getVisibility() == GONE) {
            setMeasuredDimension(0, 0);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The child gets the same size and mode this container received, so the container takes
        // exactly the child's measured size. For example, EXACTLY 1080 passed in becomes EXACTLY
        // 1080 for the child.
        content.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
        setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("There must be exactly one child in ContentContainer");
        }

        View content = getChildAt(0);
        if (content.getVisibility() == GONE) {
            return;
        }

        // The child fills the container's bounds, converted from parent coordinates to local ones
        // by r - l and b - t.
        content.layout(0, 0, r - l, b - t);
    }
}
