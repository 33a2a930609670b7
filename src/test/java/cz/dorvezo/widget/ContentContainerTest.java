/*
 * Checks how ContentContainer hosts a screen's content. It takes the id R.id.container and wraps
 * plain content in a CoordinatorLayout unless the content already is one. It measures and lays out
 * its single child to fill its own bounds. Measuring with more than one child throws
 * IllegalStateException.
 */
package cz.dorvezo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.test.core.app.ApplicationProvider;

import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentContainerTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void plainContentIsWrappedAndFillsTheContainer() {
        View content = new View(context);
        ContentContainer container = new ContentContainer(context, content);

        // The content's parent is the wrapper, not the container, so the container has exactly one
        // child.
        assertEquals(R.id.container, container.getId());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof CoordinatorLayout);
        assertSame(container.getChildAt(0), content.getParent());

        // With exact specs of 320 by 480 the content comes out the full 320 by 480.
        container.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
        container.layout(0, 0, 320, 480);
        assertEquals(320, content.getWidth());
        assertEquals(480, content.getHeight());
    }

    @Test
    public void coordinatorContentIsTheOnlyChild() {
        CoordinatorLayout content = new CoordinatorLayout(context);
        ContentContainer container = new ContentContainer(context, content);

        assertSame(content, container.getChildAt(0));
    }

    @Test
    public void atAnOffsetTheContentStillFillsTheContainerAndAGoneContentMeasuresEmpty() {
        CoordinatorLayout content = new CoordinatorLayout(context);
        ContentContainer container = new ContentContainer(context, content);
        int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);

        container.measure(width, height);
        // The child's bounds are relative to the container, so a container placed at 50,40 still
        // puts the content at 0,0 with the full 300 by 200.
        container.layout(50, 40, 350, 240);
        assertEquals(new Rect(0, 0, 300, 200),
                new Rect(content.getLeft(), content.getTop(), content.getRight(), content.getBottom()));

        // A gone child contributes nothing, so even under exact 300-wide specs the container
        // measures 0 wide.
        content.setVisibility(View.GONE);
        container.measure(width, height);
        assertEquals(0, container.getMeasuredWidth());
    }

    @Test(expected = IllegalStateException.class)
    public void aSecondChildBreaksMeasure() {
        ContentContainer container = new ContentContainer(context, new View(context));
        // The extra child goes straight into the container, beside the wrapper, giving it two
        // children.
        container.addView(new View(context));
        container.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
    }
}
