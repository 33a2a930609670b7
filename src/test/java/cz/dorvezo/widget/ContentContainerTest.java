package cz.dorvezo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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

        assertEquals(R.id.container, container.getId());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof CoordinatorLayout);
        assertSame(container.getChildAt(0), content.getParent());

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

    @Test(expected = IllegalStateException.class)
    public void aSecondChildBreaksMeasure() {
        ContentContainer container = new ContentContainer(context, new View(context));
        container.addView(new View(context));
        container.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
    }
}
