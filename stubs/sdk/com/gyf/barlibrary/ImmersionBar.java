// Stand-in for com.gyf.barlibrary.ImmersionBar (not served): status/navigation bar styling on the
// activity's window. One instance per activity keeps its settings from call to call until destroy().
// Content always lays out under the status bar; fullScreen(true) also under the navigation bar;
// hideBar(FLAG_HIDE_BAR) hides both bars (FLAG_FULLSCREEN), fullScreen(false) shows them again.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public final class ImmersionBar {
    private static final Map<Activity, ImmersionBar> BARS = new WeakHashMap<>();
    private final Activity activity;
    private boolean fullScreen, darkFont, keyboard;
    private BarHide barHide = BarHide.FLAG_SHOW_BAR;
    private Integer statusColor, navigationColor;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        synchronized (BARS) {
            ImmersionBar bar = BARS.get(activity);
            if (bar == null) BARS.put(activity, bar = new ImmersionBar(activity));
            return bar;
        }
    }

    public ImmersionBar fullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (!fullScreen) barHide = BarHide.FLAG_SHOW_BAR;
        return this;
    }

    public ImmersionBar transparentNavigationBar() {
        navigationColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar transparentBar() {
        statusColor = Color.TRANSPARENT;
        navigationColor = Color.TRANSPARENT;
        return this;
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        keyboard = enable;
        return this;
    }

    public ImmersionBar navigationBarColor(String color) {
        navigationColor = Color.parseColor(color);
        return this;
    }

    public ImmersionBar navigationBarColor(int colorRes) {
        navigationColor = activity.getResources().getColor(colorRes, activity.getTheme());
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean dark) {
        darkFont = dark;
        return this;
    }

    public ImmersionBar hideBar(BarHide barHide) {
        this.barHide = barHide;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (statusColor != null) window.setStatusBarColor(statusColor);
        if (navigationColor != null) window.setNavigationBarColor(navigationColor);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (fullScreen) flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (barHide == BarHide.FLAG_HIDE_BAR) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only the API 23 light-status-bar flag is set here, whereas the library also switches the
        // status-bar text dark through Flyme and MIUI calls.
        if (darkFont) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        // Only the soft-input mode is set here, whereas the library also watches the layout and
        // pads the content while the keyboard shows.
        if (keyboard) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void destroy() {
        synchronized (BARS) {
            BARS.remove(activity);
        }
    }
}
