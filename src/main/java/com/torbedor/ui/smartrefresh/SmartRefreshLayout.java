package com.torbedor.ui.smartrefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's name for SmartRefreshLayout 2.x (com.scwang.smart.refresh.layout); everything,
 * the static defaults setDefaultRefreshInitializer / HeaderCreator / FooterCreator included,
 * comes from the upstream class.
 */
public class SmartRefreshLayout extends com.scwang.smart.refresh.layout.SmartRefreshLayout {

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
