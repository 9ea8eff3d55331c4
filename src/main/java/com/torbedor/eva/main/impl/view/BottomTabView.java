/*
 * A five-tab bottom bar (indices 0 to 4: recommend, theater, welfare, collect, mine) that inflates
 * its layout, sends taps to a TabClickListener and restyles icons and labels, dark for tab 0 and
 * light otherwise. Selection lives in selectedTab and welfareSelected; onClick, setTabIndex and
 * the bubble tap write it, and highlightTab or refreshSelectedTab read it to redraw. The welfare
 * tab carries an inline text hint and a PopupWindow guide bubble. Both are limited by
 * DailyCountUtil counters keyed per account name and reported through trackPopWindow and
 * trackClickWindow, using the page fields set by the last tab click. Horizontal drags across the
 * bar are swallowed and forwarded to the activity's MainViewModel.
 */
package com.torbedor.eva.main.impl.view;

import static com.torbedor.app.account.api.IAccountKt.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.airbnb.lottie.LottieAnimationView;
import com.torbedor.app.account.api.IAccount;
import com.torbedor.app.track.ITrackable;
import com.torbedor.app.track.ViewTrack;
import com.torbedor.base.EvaActivity;
import com.torbedor.base.MainViewModel;
import com.torbedor.base.utils.DailyCountUtil;
import com.torbedor.eva.main.impl.R;
import com.torbedor.incentive.redpackage.base.utils.TrackUtils;
import com.torbedor.incentive.redpackage.floatView.coinTask.bean.WelfareTab;
import com.torbedor.utils.ActivityStack;
import com.torbedor.utils.HandlerUtil;
import com.torbedor.utils.LOG;
import com.torbedor.web.business.business.AppH5Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BottomTabView extends FrameLayout implements View.OnClickListener {

    private static final String LOG_TAG = "BottomTabView";

    /**
     * Each prefix is joined with account().getName() to form a DailyCountUtil key.
     * showWelfareGuide compares the bubble key with getBubble_time and trackClickWindow increments
     * it. The guide key is compared with getGuide_time and incremented whenever the guide branch
     * runs.
     */
    public static final String BUBBLE_SHOW_KEY_PREFIX = "count_bubble_show_key_";
    public static final String GUIDE_SHOW_KEY_PREFIX = "count_guide_show_key_";

    private Context context;
    /**
     * Index 0 to 4 of the current tab, matching the order of iconViews and labelViews.
     * refreshSelectedTab redraws from this value.
     */
    private int selectedTab;
    /**
     * Both lists are filled in the same order in initViews, so index i names the same tab in each.
     * highlightTab loops over iconViews.size() and indexes labelViews with the same i.
     */
    private List<ImageView> iconViews;
    private List<TextView> labelViews;
    //福利tab
    private LinearLayout welfareContainer;
    /**
     * True while tab 2 (welfare) is current. In showWelfareGuide it suppresses the inline hint and
     * the guide bubble.
     */
    private boolean welfareSelected;
    /**
     * Written only by playWelfareAnimation, which uses it to skip replaying when the requested
     * selection has not changed.
     */
    private boolean animationPlayed;
    private TextView welfareGuideText;

    private TabClickListener tabClickListener;

    //埋点 page
    private String pageName = "推荐feed页";
    /**
     * These two values are attached to every pop and click event. They start with the
     * recommend-feed values and are rewritten in onClick to match the tapped tab.
     */
    private String pageType = "recommendfeed";
    private ITrackable trackable;
    /**
     * Zero means not yet loaded. The value is read once from ViewConfiguration on the first
     * ACTION_MOVE.
     */
    private int touchSlop;
    /**
     * Set once a gesture's horizontal travel passes touchSlop and cleared on the next ACTION_DOWN.
     */
    boolean isHorizontalSlide;
    private RedDotView redDotView;
    private int touchDownX, touchDownY;
    /**
     * Holds the guide bubble while it exists. dismissBubble clears it only when the popup is
     * showing.
     */
    private PopupWindow bubblePopup;
    private ViewTrack viewTrack;
    /**
     * A single Runnable instance, so removeCallbacks in dismissBubble matches the exact object
     * that showWelfareBubble posted; a new lambda each time would never match.
     */
    private final Runnable dismissBubbleLater = this::dismissBubble;

    public BottomTabView(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public BottomTabView(@NonNull Context context,
                         @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomTabView(@NonNull Context context,
                         @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be stored before initViews, because initViews inflates through it.
        this.context = context;
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // With attachToRoot true, inflate returns this view itself, and the layout's children
        // become children of this FrameLayout.
        View contentView = LayoutInflater.from(context).inflate(R.layout.v_bottom_tab, this, true);
        LinearLayout tabRecContainer = contentView.findViewById(R.id.tab_rec_container);
        ImageView iconRec = contentView.findViewById(R.id.tab_rec_iv);
        TextView labelTbRec = contentView.findViewById(R.id.tab_rec_tv);
        tabRecContainer.setOnClickListener(this);
        LinearLayout tabTheater = contentView.findViewById(R.id.tab_theater_container);
        ImageView iconTheater = contentView.findViewById(R.id.tab_theater_iv);
        TextView labelTbTheater = contentView.findViewById(R.id.tab_theater_tv);
        tabTheater.setOnClickListener(this);
        welfareContainer = contentView.findViewById(R.id.tab_welfare_container);
        ImageView iconWelfare = contentView.findViewById(R.id.tab_welfare_iv);
        welfareGuideText = contentView.findViewById(R.id.welfare_guide_text);
        TextView labelWelfare = contentView.findViewById(R.id.tab_welfare_tv);
        welfareContainer.setOnClickListener(this);
        LinearLayout tabCollect = contentView.findViewById(R.id.tab_collect_container);
        ImageView iconCollect = contentView.findViewById(R.id.tab_collect_iv);
        TextView labelTbCollect = contentView.findViewById(R.id.tab_collect_tv);
        tabCollect.setOnClickListener(this);
        RelativeLayout tabMineContainer = contentView.findViewById(R.id.tab_mine_container);
        ImageView iconMine = contentView.findViewById(R.id.tab_mine_iv);
        TextView labelMine = contentView.findViewById(R.id.tab_mine_tv);
        tabMineContainer.setOnClickListener(this);

        // The insertion order fixes the tab indices 0 to 4 used by highlightTab, updateTabIcons,
        // setTabIndex and onClick.
        iconViews = new ArrayList<>();
        iconViews.add(iconRec);
        iconViews.add(iconTheater);
        iconViews.add(iconWelfare);
        iconViews.add(iconCollect);
        iconViews.add(iconMine);

        labelViews = new ArrayList<>();
        labelViews.add(labelTbRec);
        labelViews.add(labelTbTheater);
        labelViews.add(labelWelfare);
        labelViews.add(labelTbCollect);
        labelViews.add(labelMine);

        viewTrack = new ViewTrack(this, (trackable, eventId, params) -> false);
    }

    /**
     * 选中了第几个tabView
     *
     * @param tabIndex
     */
    public void setTabIndex(int tabIndex) {
        // Only stores the selection. It neither notifies the listener nor redraws, so call
        // highlightTab or refreshSelectedTab afterwards to update the visuals.
        selectedTab = tabIndex;
        if (tabIndex == 2) {
            welfareSelected = true;
        } else {
            welfareSelected = false;
        }
    }

    public void showWelfareGuide(WelfareTab welfareTab) {
        LOG.e("xxxxxxx showWelfareGuide isWelfareSelect :" + welfareSelected);
        // The inline-hint section runs only when show_bubble is 1 and the bubble counter is below
        // bubble_time. For example, with bubble_time 3, a counter of 2 is eligible; at 3 the
        // section is skipped and the hint keeps whatever visibility it had.
        if (welfareTab.getShow_bubble() == 1 && DailyCountUtil.INSTANCE.get(BUBBLE_SHOW_KEY_PREFIX + account().getName()) < welfareTab.getBubble_time()) {
            if (account().getStatus() == IAccount.AccountStatus.LOGIN) {
                // When logged in, an empty bubble_type or a selected welfare tab hides the hint;
                // otherwise the type is mapped to display text.
                if (TextUtils.isEmpty(welfareTab.getBubble_type()) || welfareSelected) {
                    hideWelfareGuide();
                } else {
                    welfareGuideText.setText(getBubbleText(welfareTab.getBubble_type()));
                    welfareGuideText.setVisibility(VISIBLE);
                }
            } else {
                if (!welfareSelected) {
                    welfareGuideText.setText("领红包");
                    welfareGuideText.setVisibility(VISIBLE);
                } else {
                    hideWelfareGuide();
                }
            }

            // A pop event is sent every time this section leaves the hint visible, including when
            // it was already visible. The counter rises only on a tap, through trackClickWindow.
            if (welfareGuideText.getVisibility() == VISIBLE) {
                trackPopWindow("气泡提示", welfareGuideText.getText().toString());
            }
        }


        if (welfareTab.getShow_guide() == 1 && DailyCountUtil.INSTANCE.get(GUIDE_SHOW_KEY_PREFIX + account().getName()) < welfareTab.getGuide_time()) {
            // The counter is incremented before the selection check, so a call made while welfare
            // is selected still uses up one of the guide_time showings. So does a call where
            // showWelfareBubble returns early.
            DailyCountUtil.INSTANCE.increment(GUIDE_SHOW_KEY_PREFIX + account().getName());
            if (account().getStatus() == IAccount.AccountStatus.LOGIN) {
                if (!welfareSelected) {
                    showWelfareBubble(welfareTab.getLogin_guide_title());
                } else {
                    // This branch hides only the inline hint; an already open popup bubble stays
                    // until it is dismissed.
                    hideWelfareGuide();
                }
            } else {
                if (!welfareSelected) {
                    showWelfareBubble(welfareTab.getUn_login_guide_title());
                } else {
                    hideWelfareGuide();
                }
            }
        }
    }

    /**
     * Maps three known type codes to display strings. Any other non-null value is shown verbatim,
     * and null gives an empty string.
     */
    private String getBubbleText(String bubbleType) {
        LOG.E(LOG_TAG, "bubbleType >>>>>>>>> " + bubbleType);
        if (bubbleType == null) {
            return "";
        }
        String str;
        switch (bubbleType) {
            case "sign":
                str = "签到";
                break;
            case "ad":
                str = "赚金币";
                break;
            case "box":
                str = "开宝箱";
                break;

            default:
                str = bubbleType;
        }
        return str;
    }

    /**
     * Tab切换状态显示
     *
     * @param pos 选中的tab位置
     */
    public void highlightTab(int pos) {
        LOG.e("xxxxxxx highlightTab pos:" + pos);
        // Only tab 0 uses the dark background and the night text selector. For example, pos 2
        // gives a white background and the day selector.
        boolean isDark = pos == 0;

        int bgColor = isDark ? R.color.color_1A1A1A : R.color.white;
        int textColor = isDark ? R.color.selector_tab_text_night_color : R.color.selector_tab_text_day_color;
        this.setBackgroundColor(getResources().getColor(bgColor));
        ColorStateList colorStateList = getResources().getColorStateList(textColor);

        for (int i = 0; i < iconViews.size(); i++) {
            labelViews.get(i).setTextColor(colorStateList);
            // The label's selected state picks its colour from the ColorStateList. A pos outside 0
            // to 4 leaves every label unselected.
            labelViews.get(i).setSelected(pos == i);
        }

        updateTabIcons(isDark, pos);
    }

    private void updateTabIcons(boolean isNight, int pos) {
        for (int i = 0; i < iconViews.size(); i++) {
            // Tab 0 always uses the day recommend selector whatever isNight says; the other four
            // choose between night and day drawables.
            if (i == 0) {
                iconViews.get(i).setImageResource(R.drawable.selector_tab_recommend_day);
            }
            if (i == 1) {
                int iconRes = isNight ?
                        R.drawable.selector_tab_theater_night : R.drawable.selector_tab_theater_day;
                iconViews.get(i).setImageResource(iconRes);
            }
            if (i == 2) {
                int iconRes = isNight ?
                        R.drawable.selector_tab_welfare_night : R.drawable.selector_tab_welfare_day;
                iconViews.get(i).setImageResource(iconRes);
            }
            if (i == 3) {
                int iconRes = isNight ?
                        R.drawable.selector_tab_collect_night : R.drawable.selector_tab_collect_day;
                iconViews.get(i).setImageResource(iconRes);
            }
            if (i == 4) {
                int iconRes = isNight ?
                        R.drawable.selector_tab_mine_night : R.drawable.selector_tab_mine_day;
                iconViews.get(i).setImageResource(iconRes);
            }
            // Selection is set after the drawable, so the new selector shows the selected state.
            iconViews.get(i).setSelected(pos == i);
        }
    }

    public void refreshSelectedTab() {
        highlightTab(selectedTab);
    }

    public List<ImageView> getIconViews() {
        return iconViews;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used so the offsets are measured from the same origin
            // whichever child received the touch.
            touchDownX = (int) event.getRawX();
            touchDownY = (int) event.getRawY();
            isHorizontalSlide = false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (touchSlop == 0) {
                touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                LOG.E("touchdebug", "dispatchTouchEvent=touchSlop=" + touchSlop);
            }

            int moveX = (int) event.getRawX();
            int moveY = (int) event.getRawY();
            int dX = Math.abs(moveX - touchDownX);
            int dY = Math.abs(moveY - touchDownY);

            //横向移动超过 touchSlop（判定滑动的距离阈值）时视为横滑
            if (dX > dY && dX > touchSlop) {
                isHorizontalSlide = true;
                try {
                    // Each qualifying move is handed to the view model's bottom-slide value. Any
                    // exception, including a failed cast when the context is not an EvaActivity,
                    // is swallowed.
                    MainViewModel.Companion.getViewModel((EvaActivity) context).getBottomSlide().setValue(event);
                } catch (Exception e) {
                }
            }

        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The up event is forwarded only for horizontal gestures, so the receiver sees the
            // slide end.
            if (isHorizontalSlide) {
                try {
                    MainViewModel.Companion.getViewModel((EvaActivity) context).getBottomSlide().setValue(event);
                } catch (Exception e) {
                }
            }
        }
        // Once a slide is flagged, events stop reaching the tab containers, so the ACTION_UP that
        // would fire onClick never arrives and a swipe does not switch tabs.
        if (isHorizontalSlide) {
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    public void hideWelfareGuideIfSelected() {

        if (welfareSelected) {
            hideWelfareGuide();
        }
    }

    /**
     * Also cancels the pending automatic dismissal, so a bubble that was closed early cannot
     * trigger a later dismiss.
     */
    public void dismissBubble() {
        if (bubblePopup != null && bubblePopup.isShowing()) {
            bubblePopup.dismiss();
            bubblePopup = null;
        }
        // Only the 5-second auto-dismiss posted by showWelfareBubble: the handler is shared.
        HandlerUtil.getCurrHandler().removeCallbacks(dismissBubbleLater);
    }

    private void playWelfareAnimation(LottieAnimationView welfareAnimate, boolean welfareSelected) {
        // This compares the requested state with the field it then overwrites. A repeat call with
        // the same state after one play does nothing.
        if (animationPlayed && welfareSelected == this.welfareSelected) {
            return;
        }
        int lottieRes = welfareSelected ?
                R.raw.main_tab_icon_welfare_p : R.raw.main_tab_icon_welfare_n;
        playLottie(welfareAnimate, lottieRes, welfareSelected);
        this.welfareSelected = welfareSelected;
        animationPlayed = true;
    }

    private void playLottie(LottieAnimationView lottieAnimationView, @RawRes int lottieRes, boolean once) {
        lottieAnimationView.setVisibility(VISIBLE);
        lottieAnimationView.setAnimation(lottieRes);
        // A repeat count of 0 plays once, used for the selected animation. Minus one loops
        // indefinitely, used for the unselected one.
        lottieAnimationView.setRepeatCount(once ? 0 : -1);
        lottieAnimationView.playAnimation();
    }

    public void hideWelfareGuide() {
        welfareGuideText.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored entirely without a listener, so selectedTab and the page fields stay
        // unchanged. No branch redraws; the visuals change only through highlightTab.
        if (tabClickListener == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.tab_rec_container) {
            selectedTab = 0;
            tabClickListener.onIndex0Click();
            pageName = "推荐feed页";
            pageType = "recommendfeed";
            welfareSelected = false;
        } else if (id == R.id.tab_theater_container) {
            selectedTab = 1;
            tabClickListener.onIndex1Click();
            pageName = "剧场";
            pageType = "theater";
            welfareSelected = false;
        } else if (id == R.id.tab_welfare_container) {
            // The click is tracked before hiding, because trackBubbleClickIfVisible checks the
            // hint's visibility; in the reverse order it would never record the click.
            trackBubbleClickIfVisible();
            hideWelfareGuide();
            selectedTab = 2;
            tabClickListener.onIndex2Click();
            welfareSelected = true;
            pageName = "福利页";
            pageType = "welfare";
        } else if (id == R.id.tab_collect_container) {
            selectedTab = 3;
            tabClickListener.onIndex3Click();
            pageName = "在追";
            pageType = "followplay";
            welfareSelected = false;
        } else if (id == R.id.tab_mine_container) {
            selectedTab = 4;
            tabClickListener.onIndex4Click();
            pageName = "我的";
            pageType = "mine";
            welfareSelected = false;
        }
    }

    private void trackBubbleClickIfVisible() {
        if (welfareGuideText.getVisibility() == VISIBLE) {
            trackClickWindow("气泡提示", welfareGuideText.getText().toString());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the popup and removes the delayed runnable, so neither outlives the view once it
        // leaves the window.
        dismissBubble();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    public void setTabClickListener(TabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * One callback per tab, in the container order that onClick maps to indices 0 to 4.
     */
    public interface TabClickListener {
        void onIndex0Click();

        void onIndex1Click();

        void onIndex2Click();

        void onIndex3Click();

        void onIndex4Click();
    }

    public void setTrackable(ITrackable trackable) {
        // Without a trackable no pop or click events are sent, but the DailyCountUtil counters
        // still change.
        this.trackable = trackable;
    }

    public void showWelfareBubble(String content) {
        // Skipped, and the inline hint hidden, while an AppH5Activity is on top. It also returns
        // if a bubble is already showing.
        if (ActivityStack.getInstance().getTopActivity() instanceof AppH5Activity) {
            LOG.E(LOG_TAG, "当前正在展示福利页，本次不展示气泡");
            hideWelfareGuide();
            return;
        }

        if (bubblePopup != null && bubblePopup.isShowing()) {
            return;
        }

        // 1. 构建布局
        View popView = LayoutInflater.from(context).inflate(R.layout.layout_welfare_bubble, this, false);
        TextView tvGuide = popView.findViewById(R.id.tv_guide);
        tvGuide.setText(content);

        // Tapping the bubble acts like tapping the welfare tab. It does not change welfareSelected
        // or the page fields, and it still records a click and increments the bubble counter.
        popView.setOnClickListener(v -> {
            dismissBubble();
            hideWelfareGuide(); //隐藏气泡提示
            if (tabClickListener != null) {
                selectedTab = 2;
                tabClickListener.onIndex2Click();
            }
            trackClickWindow("引导样式", content);
        });

        // 2. 初始化 PopupWindow
        bubblePopup = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);

        // 3. 关键属性设置
        bubblePopup.setOutsideTouchable(true);

        // 4. 位置计算：显示在福利tab正上方并水平居中
        this.post(() -> {
            // The popup is shown from a posted task so welfareContainer has its laid-out size. It
            // is skipped if the view has been detached by then.
            if (bubblePopup != null && isAttachedToWindow()) {
                popView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // Example: a 200x80 bubble over a 150x120 container gives offsetX -100+75 = -25,
                // which centres it. offsetY -(120+80) = -200 lifts it from below the anchor, where
                // showAsDropDown places it, to just above the container.
                int offsetX = -popView.getMeasuredWidth() / 2 + welfareContainer.getWidth() / 2;
                int offsetY = -(welfareContainer.getHeight() + popView.getMeasuredHeight());
                bubblePopup.showAsDropDown(welfareContainer, offsetX, offsetY);
                trackPopWindow("引导样式", content);
            }
        });

        // 5. 自动消失
        HandlerUtil.getCurrHandler().postDelayed(dismissBubbleLater, 5000L);
    }

    private void trackPopWindow(String balloonName, String contentText) {
        // A JSONException is only logged, and the partly filled params are still sent as the
        // pop_window event.
        if (trackable != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("window_name", balloonName);
                params.put("content", contentText);
                params.put("page", pageName);
                params.put("page_type", pageType);

            } catch (JSONException e) {
                LOG.E(LOG_TAG, e.getMessage());
            }
            TrackUtils.INSTANCE.track(trackable, "pop_window", params);
        }
    }

    private void trackClickWindow(String balloonName, String contentText) {
        // The bubble counter rises on every click of the hint or the bubble, whether or not a
        // trackable is set, so those clicks count toward bubble_time.
        DailyCountUtil.INSTANCE.increment(BUBBLE_SHOW_KEY_PREFIX + account().getName());
        if (trackable != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("window_name", balloonName);
                params.put("content", contentText);
                params.put("page", pageName);
                params.put("page_type", pageType);
            } catch (JSONException e) {
                LOG.E(LOG_TAG, e.getMessage());
            }
            TrackUtils.INSTANCE.track(trackable, "click_window", params);
        }
    }
}
