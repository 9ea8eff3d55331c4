/*
 * Builds a title-less Dialog showing a single view, configured through a Builder. Builder setters
 * store settings, and create() applies them in order: no-title feature, content view, cancel
 * flags, then window background, gravity and size.
 */
package com.torbedor.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A Dialog without title whose window shows one view. Made by newDialog(context)...create().
 */
public class ZYDialog extends Dialog {

    /**
     * Private, so a ZYDialog comes only from Builder.create().
     */
    private ZYDialog(Context context) {
        super(context);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int gravity = Gravity.CENTER;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private int windowWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        /**
         * 0 means no background was set, and create() then makes the window transparent.
         */
        private int backgroundResId = 0;

        /**
         * Package-private; outside this package a Builder comes only from newDialog.
         */
        Builder(Context context) {
            this.context = context;
        }

        /** Where the window sits on screen, a Gravity value; CENTER by default. */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** Window width in pixels (or a LayoutParams constant); WRAP_CONTENT by default. */
        public Builder setWindowWidth(int windowWidth) {
            this.windowWidth = windowWidth;
            return this;
        }

        /** The view the dialog shows. */
        public Builder setRootView(View view) {
            this.view = view;
            return this;
        }

        /** Same as setRootView. */
        public Builder setContent(View view) {
            return setRootView(view);
        }

        /** Window background drawable or color; without it the window is transparent. */
        public Builder setBackgroundResource(int resId) {
            this.backgroundResId = resId;
            return this;
        }

        public ZYDialog create() {
            ZYDialog dialog = new ZYDialog(context);
            // Android requires window features to be requested before content is set, so this must
            // precede setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Without a view the dialog is created with no content.
            if (view != null) {
                dialog.setContentView(view);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            Window window = dialog.getWindow();
            // Window settings are skipped if the dialog has no window.
            if (window != null) {
                // A transparent window leaves only the content view's own background visible, so a
                // view without one shows through to the screen behind.
                if (backgroundResId != 0) {
                    window.setBackgroundDrawableResource(backgroundResId);
                } else {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = gravity;
                lp.width = windowWidth;
                // Height always wraps the content; the Builder has no setter for it.
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
            }
            return dialog;
        }
    }
}
