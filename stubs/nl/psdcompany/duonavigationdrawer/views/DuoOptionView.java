// Stand-in for nl.psdcompany.duonavigationdrawer.views.DuoOptionView (DuoNavigationDrawer, not
// served here): one menu row — a side bar marking selection, an icon and a text view whose id is
// R.id.duo_view_option_text.
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the row in code with sizes scaled by screen density, and turns its text bold while
 * selected. Both setSelected and setSideSelectorEnabled recompute the side bar's visibility from
 * the shared flag and the selected state, so calling them in either order gives the same result.
 */
public class DuoOptionView extends LinearLayout {
    private final View selector;
    private final ImageView icon;
    private final TextView text;
    private boolean sideSelectorEnabled = true;

    public DuoOptionView(Context context) {
        this(context, null);
    }

    public DuoOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (48 * density));
        selector = new View(context);
        selector.setBackgroundColor(0xFFFFFFFF);
        selector.setVisibility(INVISIBLE);
        addView(selector, new LayoutParams((int) (4 * density), LayoutParams.MATCH_PARENT));
        icon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams((int) (24 * density), (int) (24 * density));
        iconParams.setMargins((int) (16 * density), 0, (int) (16 * density), 0);
        addView(icon, iconParams);
        text = new TextView(context);
        text.setId(com.privivik.japanese.R.id.duo_view_option_text);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Shows the title and icon; the selector icon is not drawn by this stand-in. */
    public void bind(String title, Drawable optionIcon, Drawable selectorIcon) {
        text.setText(title);
        icon.setImageDrawable(optionIcon);
    }

    public void setSideSelectorEnabled(boolean enabled) {
        sideSelectorEnabled = enabled;
        selector.setVisibility(enabled && isSelected() ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        selector.setVisibility(sideSelectorEnabled && selected ? VISIBLE : INVISIBLE);
    }
}
