// Stand-in for jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager (FloatingView, not
// served here): shows a view over other apps through the WindowManager. It can be dragged; on release
// it moves to a screen edge as Options.moveDirection says, and dropped on the trash icon shown at
// the bottom while dragging, it is removed and the listener told.
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;

public class FloatingViewManager {
    public static final int DISPLAY_MODE_SHOW_ALWAYS = 1;
    public static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
    public static final int DISPLAY_MODE_HIDE_FULLSCREEN = 3;
    public static final int MOVE_DIRECTION_DEFAULT = 0;
    public static final int MOVE_DIRECTION_LEFT = 1;
    public static final int MOVE_DIRECTION_RIGHT = 2;
    public static final int MOVE_DIRECTION_NONE = 3;
    public static final int MOVE_DIRECTION_NEAREST = 4;

    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final List<View> floatingViews = new ArrayList<>();
    private final ImageView trash;
    private int fixedTrashIcon;
    private int actionTrashIcon;
    private int displayMode = DISPLAY_MODE_SHOW_ALWAYS;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.trash = new ImageView(context);
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIcon = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIcon = resId;
    }

    /** Hide-always hides the views; show-always and hide-in-fullscreen show them. */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        for (View view : floatingViews) {
            view.setVisibility(displayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        }
    }

    private static int overlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    private static WindowManager.LayoutParams windowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    public void addViewToWindow(View view, Options options) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final WindowManager.LayoutParams params = windowParams();
        params.x = options.floatingViewX == Options.DEFAULT_POSITION ? metrics.widthPixels : options.floatingViewX;
        params.y = options.floatingViewY == Options.DEFAULT_POSITION ? metrics.heightPixels / 2 : options.floatingViewY;
        Holder holder = new Holder(context, params, options);
        holder.addView(view);
        holder.setVisibility(displayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        windowManager.addView(holder, params);
        floatingViews.add(holder);
        holder.post(() -> holder.settle(false));
    }

    public void removeAllViewToWindow() {
        for (View view : floatingViews) windowManager.removeViewImmediate(view);
        floatingViews.clear();
        if (trash.getParent() != null) windowManager.removeViewImmediate(trash);
    }

    private void showTrash(boolean show, boolean over) {
        if (show && trash.getParent() == null && fixedTrashIcon != 0) {
            WindowManager.LayoutParams params = windowParams();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.y = (int) (24 * context.getResources().getDisplayMetrics().density);
            windowManager.addView(trash, params);
        } else if (!show && trash.getParent() != null) {
            windowManager.removeViewImmediate(trash);
        }
        if (show) trash.setImageResource(over && actionTrashIcon != 0 ? actionTrashIcon : fixedTrashIcon);
    }

    /** The window that holds one floating view and moves it on drag. */
    private final class Holder extends FrameLayout {
        private final WindowManager.LayoutParams params;
        private final Options options;
        private final int touchSlop;
        private float downRawX, downRawY;
        private int startX, startY;
        private boolean dragging;

        Holder(Context context, WindowManager.LayoutParams params, Options options) {
            super(context);
            this.params = params;
            this.options = options;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * The drop target is a fixed area, whether or not the trash icon has been added. The
         * view's centre must lie within a sixth of the screen width either side of the middle and
         * in the bottom 120 dp. The library instead tests against its trash icon's own bounds. On
         * a 1080 by 1920 screen at density 3, the centre must have x between 360 and 720 and y
         * above 1560.
         */
        private boolean overTrash() {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float cx = params.x + getWidth() / 2f;
            float cy = params.y + getHeight() / 2f;
            return Math.abs(cx - metrics.widthPixels / 2f) < metrics.widthPixels / 6f
                    && cy > metrics.heightPixels - 120 * metrics.density;
        }

        /** Moves the view to its resting place after a drag, or removes it when dropped on the trash. */
        void settle(boolean wasDragged) {
            if (wasDragged && overTrash()) {
                listener.onTouchFinished(true, params.x, params.y);
                windowManager.removeViewImmediate(this);
                floatingViews.remove(this);
                listener.onFinishFloatingView();
                return;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int left = -options.overMargin;
            int right = metrics.widthPixels - getWidth() + options.overMargin;
            int direction = options.moveDirection;
            if (direction == MOVE_DIRECTION_LEFT) params.x = left;
            else if (direction == MOVE_DIRECTION_RIGHT) params.x = right;
            else if (direction != MOVE_DIRECTION_NONE) {
                params.x = params.x + getWidth() / 2 < metrics.widthPixels / 2 ? left : right;
            }
            params.y = Math.max(0, Math.min(metrics.heightPixels - getHeight(), params.y));
            // The view jumps to its edge in one layout update, where the library animates the
            // move.
            windowManager.updateViewLayout(this, params);
            if (wasDragged) listener.onTouchFinished(false, params.x, params.y);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
                dragging = Math.hypot(ev.getRawX() - downRawX, ev.getRawY() - downRawY) > touchSlop;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    params.x = startX + (int) (ev.getRawX() - downRawX);
                    params.y = startY + (int) (ev.getRawY() - downRawY);
                    windowManager.updateViewLayout(this, params);
                    showTrash(true, overTrash());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    showTrash(false, false);
                    if (dragging) settle(true);
                    dragging = false;
                    return true;
            }
            return true;
        }
    }

    /** Where and how the floating view is placed. */
    public static class Options {
        /** floatingViewX/Y value meaning: the right edge, half-way down. */
        public static final int DEFAULT_POSITION = Integer.MIN_VALUE;

        /** 1.0 for a circle, 1.4142 for a rectangle; kept only: this stand-in moves the view as it is. */
        public float shape = 1.0f;
        public int overMargin = 0;
        public int floatingViewX = DEFAULT_POSITION;
        public int floatingViewY = DEFAULT_POSITION;
        public int moveDirection = MOVE_DIRECTION_DEFAULT;
        public boolean animateInitialMove = true; // kept only: the first move is not animated here
    }
}
