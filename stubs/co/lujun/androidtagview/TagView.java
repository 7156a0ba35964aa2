// Stand-in for co.lujun.androidtagview.TagView (androidtagview, not served here): one rounded tag
// whose background shows whether it is selected.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The library's TagView extends View and draws its tag with colours set by setters; this stub is a
 * TextView with fixed grey and blue backgrounds.
 */
public class TagView extends TextView {

    public TagView(Context context, String text) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, pad, pad * 2, pad);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, rounded(0xFF3367D6));
        background.addState(new int[]{}, rounded(0xFFE0E0E0));
        setBackground(background);
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(16 * getResources().getDisplayMetrics().density);
        return shape;
    }

    public void setTagTextColor(int color) {
        setTextColor(color);
    }

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }
}
