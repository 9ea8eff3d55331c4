package com.torbedor.incentive.redpackage.floatView.floatManager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.torbedor.incentive.redpackage.floatView.BaseFloatView;

/**
 * Puts one float view into its parent layer of an activity, shows and hides it there, and passes
 * the activity's lifecycle on to it (BaseFloatView.onStateChanged, and onActivityResume on
 * ON_RESUME). Java, as callers read both {@code floatView} and {@code getFloatView()}.
 */
public class FloatManager implements LifecycleEventObserver {
    private BaseFloatView floatView;
    private ViewGroup parent;

    /**
     * Binds {@code floatView} to {@code parent} and, when {@code activity} has a lifecycle, starts
     * forwarding it. The view is added to the parent on the first {@link #show(int)}.
     */
    public FloatManager with(Activity activity, BaseFloatView floatView, ViewGroup parent) {
        this.floatView = floatView;
        this.parent = parent;
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
        return this;
    }

    public BaseFloatView getFloatView() {
        return floatView;
    }

    /** True while the view is in its parent and visible. */
    public boolean isShowing() {
        return floatView != null && floatView.getParent() != null && floatView.getVisibility() == View.VISIBLE;
    }

    /** Adds the view to the parent if it is not there yet, makes it visible and shows it. */
    public void show(int orientation) {
        if (floatView == null || !floatView.canShow()) return;
        if (floatView.getParent() == null) {
            parent.addView(floatView);
        }
        floatView.setOrientation(orientation);
        floatView.setVisibility(View.VISIBLE);
        floatView.setLayoutParamsWhenShow();
        floatView.show();
    }

    /** Hides the view for now, noting the orientation it was hidden in. */
    public void tempHide(int orientation) {
        if (floatView == null) return;
        floatView.setOrientation(orientation);
        tempForceHide();
    }

    /** Hides the view, whatever it shows; the next {@link #show(int)} brings it back. */
    public void tempForceHide() {
        if (floatView == null) return;
        floatView.setVisibility(View.GONE);
        floatView.hide();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (floatView == null) return;
        floatView.onStateChanged(source, event);
        if (event == Lifecycle.Event.ON_RESUME) {
            floatView.onActivityResume();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
        }
    }
}
