// Stand-in for jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener (FloatingView, not
// served here).
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {
    /** The floating view was dropped on the trash and removed. */
    void onFinishFloatingView();

    /** A drag ended; isFinishing is true when it ended on the trash. x, y: the view's position. */
    void onTouchFinished(boolean isFinishing, int x, int y);
}
