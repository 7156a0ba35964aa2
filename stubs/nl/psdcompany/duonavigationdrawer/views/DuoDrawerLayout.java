// Stand-in for nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout (DuoNavigationDrawer, not
// served here): its child tagged "menu" lies under its child tagged "content"; opening slides the
// content aside to show the menu, closing slides it back.
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DuoDrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private View menuView;
    private View contentView;
    private boolean open;
    private int lockMode = LOCK_MODE_UNLOCKED;

    public DuoDrawerLayout(Context context) {
        super(context);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menuView = findViewWithTag("menu");
        contentView = findViewWithTag("content");
        if (menuView != null) {
            menuView.setVisibility(INVISIBLE);
            if (contentView != null) contentView.bringToFront();
        }
    }

    public View getMenuView() {
        return menuView;
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isDrawerOpen() {
        return open;
    }

    /** The lock mode holds gestures back; this stand-in opens only through openDrawer(). */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public int getDrawerLockMode() {
        return lockMode;
    }

    public void openDrawer() {
        if (menuView == null || contentView == null) return;
        open = true;
        menuView.setVisibility(VISIBLE);
        contentView.animate().translationX(getWidth() * 0.7f).setDuration(250);
    }

    public void closeDrawer() {
        if (menuView == null || contentView == null) return;
        open = false;
        contentView.animate().translationX(0f).setDuration(250).withEndAction(() -> {
            if (!open) menuView.setVisibility(INVISIBLE);
        });
    }
}
