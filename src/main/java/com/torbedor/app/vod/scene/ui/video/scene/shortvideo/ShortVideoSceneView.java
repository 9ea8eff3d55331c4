/*
 * Builds a feed screen in code and hands out the parts a feed page drives: the page view, the
 * refresh layout and the scene's block manager. Construction order matters: the SDK is started
 * first, and the root BlockManager exists before the page view, whose constructor subscribes to
 * it. A load is shown with showLoadingMore and ended with finishLoad. finishLoad settles the
 * refresh gesture and the no-more-data state, and shows the error view only for a failed load when
 * the feed has no items.
 */
package com.torbedor.app.vod.scene.ui.video.scene.shortvideo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.torbedor.app.shortvideo.R;
import com.torbedor.app.view.block.Block;
import com.torbedor.app.view.block.BlockManager;
import com.torbedor.app.vod.scene.VodSdk;
import com.torbedor.ui.smartrefresh.SmartRefreshLayout;
import com.torbedor.ui.smartrefresh.footer.common.CommonRefreshFooter;
import com.torbedor.ui.smartrefresh.header.material.ClassicsHeader;

/**
 * A feed screen: a {@link ShortVideoPageView} in a pull-to-refresh, pull-up-to-load-more layout,
 * with a loading indicator and an error view over it. Its {@link BlockManager} holds the scene's
 * blocks, and is the parent of each page's manager.
 */
public class ShortVideoSceneView extends FrameLayout {
    private final BlockManager blockManager;
    private final SmartRefreshLayout smartRefreshLayout;
    private final ShortVideoPageView pageView;
    private final View loadingView;
    private final View errorView;

    public ShortVideoSceneView(Context context) {
        super(context);
        // Posts the sticky ready flag before any part of the screen exists that could wait on it.
        VodSdk.INSTANCE.init();
        // The root manager has no parent. Each page's manager, made by the page view, is created
        // under it.
        blockManager = BlockManager.of(this, null);
        // Needs blockManager already set, because the page view subscribes to its continue-play
        // and manual-pause data on construction.
        pageView = new ShortVideoPageView(context, blockManager);
        blockManager.putData(pageView);
        smartRefreshLayout = new SmartRefreshLayout(context);
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(context));
        smartRefreshLayout.setRefreshFooter(new CommonRefreshFooter(context));
        // The page view is the scrolling content, so pull-down and pull-up gestures act on the
        // feed.
        smartRefreshLayout.setRefreshContent(pageView);
        addView(smartRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the refresh layout, so this and the error view draw over it, centered. Both
        // start hidden.
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorView = createErrorView(context);
        errorView.setVisibility(GONE);
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private static View createErrorView(Context context) {
        LinearLayout view = new LinearLayout(context);
        // These ids let other code find the error view and its parts with findViewById.
        view.setId(R.id.errorView);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.addView(whiteText(context, R.id.network_failed_icon, "!", 40));
        // Tells the user the network is poor and suggests pulling down to refresh.
        view.addView(whiteText(context, R.id.network_failed_desc, "网络不给力，下拉刷新试试", 14));
        return view;
    }

    private static TextView whiteText(Context context, int id, String text, float size) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setText(text);
        // The float setter takes sp units, so 40 and 14 scale with the user's font size.
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        return view;
    }

    public ShortVideoPageView pageView() {
        return pageView;
    }

    public SmartRefreshLayout getSmartRefreshLayout() {
        return smartRefreshLayout;
    }

    public BlockManager getBlockManager() {
        return blockManager;
    }

    public void addBlock(Block block) {
        blockManager.addBlock(block);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        smartRefreshLayout.setOnRefreshListener(listener);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        smartRefreshLayout.setOnLoadMoreListener(listener);
    }

    public void setRefreshEnabled(boolean enabled) {
        smartRefreshLayout.setEnableRefresh(enabled);
    }

    /** Shows the loading indicator, until the load finishes. */
    public void showLoadingMore() {
        // Hides the error view first so that a retry never shows both views at once.
        errorView.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * Ends a refresh or a load-more. A successful one tells whether more can be loaded; a failed
     * one shows the error view when there is nothing to show instead.
     */
    public void finishLoad(boolean success, boolean isRefresh, boolean hasNext) {
        loadingView.setVisibility(GONE);
        if (isRefresh) {
            // Ends only the gesture that started this load, as chosen by isRefresh.
            smartRefreshLayout.finishRefresh(success);
        } else {
            smartRefreshLayout.finishLoadMore(success);
        }
        // A failed load leaves the no-more-data state unchanged. For example, a successful load
        // with hasNext false sets it to true.
        if (success) smartRefreshLayout.setNoMoreData(!hasNext);
        // Reads the item count as it is now. For example, a failed refresh with 0 items shows the
        // error view, while a failed load-more with 20 items keeps it hidden and leaves those
        // items visible.
        errorView.setVisibility(!success && pageView.mAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }
}
