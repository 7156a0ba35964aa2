// Stand-in for nl.psdcompany.duonavigationdrawer.views.DuoMenuView (DuoNavigationDrawer, not served
// here): a scrolling column holding one view per adapter position, rebuilt when the adapter's data
// change; a click on a row reports its position and item.
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DuoMenuView extends ScrollView {
    private final LinearLayout options;
    private BaseAdapter adapter;
    private OnMenuClickListener listener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildOptions();
        }

        @Override
        public void onInvalidated() {
            buildOptions();
        }
    };

    public DuoMenuView(Context context) {
        this(context, null);
    }

    public DuoMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        addView(options, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        buildOptions();
    }

    private void buildOptions() {
        options.removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View option = adapter.getView(i, null, options);
            option.setOnClickListener(v -> {
                if (listener != null) listener.onOptionClicked(position, adapter.getItem(position));
            });
            options.addView(option);
        }
    }

    /**
     * This stub has no header or footer views, so onFooterClicked and onHeaderClicked are never
     * called. The library calls them for clicks on its header and footer.
     */
    public interface OnMenuClickListener {
        void onFooterClicked();

        void onHeaderClicked();

        void onOptionClicked(int position, Object objectClicked);
    }
}
