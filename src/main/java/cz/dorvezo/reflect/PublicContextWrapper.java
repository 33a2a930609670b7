package cz.dorvezo.reflect;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A {@link ContextWrapper} created without a context, whose context is attached afterwards by
 * whoever creates it ({@link Inflater} does so after construction).
 */
public class PublicContextWrapper extends ContextWrapper {

    public PublicContextWrapper() {
        super(null);
    }

    /**
     * Attaches the context; may be called once only (a second call throws IllegalStateException).
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
