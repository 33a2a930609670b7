/*
 * Base fragment that ties per-fragment cleanup to lifecycle callbacks. Dependencies are injected
 * before super.onCreate. A fragment implementing Listeners.Any joins the shared application
 * listeners on create and leaves them on destroy. Disposables added through the four disposeWhen
 * methods are disposed at the matching callback, each time before the superclass call.
 * onViewCreated tags the view with this fragment and themes it before calling onThemed.
 */
package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.gui.R;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.theme.Theme;

public abstract class Fragment extends androidx.fragment.app.Fragment {
    private final DisposableHolder mOnDestroyDisposer = new DisposableHolder();
    private final DisposableHolder mOnDestroyViewDisposer = new DisposableHolder();
    private final DisposableHolder mOnStopDisposer = new DisposableHolder();
    private final DisposableHolder mOnPauseDisposer = new DisposableHolder();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection comes before super.onCreate, so injected fields are already set while the
        // superclass's onCreate runs.
        Injector.instance().inject(this);
        super.onCreate(savedInstanceState);
        if (this instanceof Listeners.Any) {
            Application.listeners.register((Listeners.Any) this);
        }
    }

    @Override
    public void onDestroy() {
        // Disposables tied to destruction are released before the fragment leaves the shared
        // listeners.
        mOnDestroyDisposer.dispose();
        if (this instanceof Listeners.Any) {
            Application.listeners.unregister((Listeners.Any) this);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        mOnDestroyViewDisposer.dispose();
        super.onDestroyView();

    }

    @Override
    public void onStop() {
        mOnStopDisposer.dispose();
        super.onStop();
    }
    
    @Override
    public void onPause() {
        mOnPauseDisposer.dispose();
        super.onPause();
    }

    /**
     * Tags the view with this fragment, applies the theme to it and then calls {@link #onThemed()}.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag under R.id.fragment lets code that holds only the view find the fragment that
        // owns it.
        view.setTag(R.id.fragment, this);
        Theme.instance().apply(view);
        onThemed();
    }

    protected static <T extends Application.Service> T getService(@NonNull Class<T> className) throws RuntimeException {
        // Goes through Application.instance(), so it throws until the application context is
        // bound.
        return Application.getService(className);
    }

    protected void disposeWhenDestroyed(Disposable disposable) {
        mOnDestroyDisposer.add(disposable);
    }
    
    protected void disposeWhenViewDestroyed(Disposable disposable) {
        mOnDestroyViewDisposer.add(disposable);
    }

    protected void disposeWhenStopped(Disposable disposable) {
        mOnStopDisposer.add(disposable);
    }
    
    protected void disposeWhenPaused(Disposable disposable) {
        mOnPauseDisposer.add(disposable);
    }

    /**
     * Direction of back presses can be fuzzy in the fragment world, so we delegate it like this.
     */
    public boolean onBackPressed() {
        return false;
    }

    /** Intended to be overridden. Will be called on the fragment after it's {@link cz.dorvezo.theme.Theme} resources have been applied. */
    public void onThemed() {
    }
}
