package com.torbedor.app.view.block;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;

/**
 * One piece of a page (a view, or logic without one) added to a {@link BlockManager}. It shares
 * data with the other blocks of that manager: objects by their class, and values by key that can
 * be observed.
 */
public class Block {
    @Nullable
    BlockManager manager;
    @Nullable
    View view;
    @Nullable
    private Context context;
    @Nullable
    private Fragment fragment;

    /** The shared object of class [c] (or of a subclass); null when none. */
    @Nullable
    public <T> T getData(Class<T> c) {
        return manager == null ? null : manager.getData(c);
    }

    /** Shares [obj] under its class. */
    public void putData(Object obj) {
        if (manager != null) manager.putData(obj);
    }

    /** Sets the value of [key]; observers of the key receive it. */
    public void putData(String key, @Nullable Object value) {
        if (manager != null) manager.putData(key, value);
    }

    /** The values of [key] of type [c] (all of them when null): the latest one, then each new one. */
    public <T> Observable<T> getObservable(String key, @Nullable Class<T> c) {
        return manager == null ? Observable.<T>empty() : manager.getObservable(key, c);
    }

    @Nullable
    public Context getContext() {
        if (context != null) return context;
        if (view != null) return view.getContext();
        return manager == null ? null : manager.getContext();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Nullable
    public View getView() {
        return view;
    }

    /** The fragment the block is shown in: the one set, its manager's, or the one holding its view. */
    @Nullable
    public Fragment getFragment() {
        if (fragment != null) return fragment;
        Fragment managers = manager == null ? null : manager.getFragment();
        if (managers != null || view == null) return managers;
        try {
            return FragmentManager.findFragment(view);
        } catch (IllegalStateException notInAFragment) {
            return null;
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The block's view, added to [parent] by its manager; null for a block without one. */
    @Nullable
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup parent) {
        return null;
    }

    /** Called once the view exists (or would): the place to observe shared data. */
    public void onViewCreated() {
    }

    public void onDestroy() {
    }

    /** True: the manager creates the view on the next turn of the main looper, not at once. */
    public boolean createAsync() {
        return false;
    }
}
