package com.privivik.japanese.view.stickerheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the adapter's group headers above the first row of each group, and keeps the header of
 * the group at the top of the list pinned there until the next group's header pushes it away.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    public static final long NO_HEADER_ID = -1L;

    private final StickyHeaderAdapter adapter;
    private final Map<Long, RecyclerView.ViewHolder> headerCache = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    /** True when the row at position starts a group, so its header goes above it. */
    private boolean hasHeader(int position) {
        long id = adapter.getHeaderId(position);
        if (id == NO_HEADER_ID) return false;
        return position == 0 || adapter.getHeaderId(position - 1) != id;
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        long key = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headerCache.get(key);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            headerCache.put(key, holder);
        }
        adapter.onBindHeaderViewHolder(holder, position);
        View header = holder.itemView;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return holder;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int top = 0;
        if (position != RecyclerView.NO_POSITION && hasHeader(position)) {
            top = getHeader(parent, position).itemView.getHeight();
        }
        outRect.set(0, top, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        long previousId = NO_HEADER_ID;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            long id = adapter.getHeaderId(position);
            if (id == NO_HEADER_ID || id == previousId) continue;
            // The first visible row of a group gets its header: at the top of the list (pinned)
            // for the first child, else right above a row that starts a group.
            if (i == 0 || hasHeader(position)) {
                View header = getHeader(parent, position).itemView;
                int top = headerTop(parent, child, header, position, i);
                c.save();
                c.translate(child.getLeft(), top);
                header.draw(c);
                c.restore();
                previousId = id;
            }
        }
    }

    private int headerTop(RecyclerView parent, View child, View header, int position, int layoutPos) {
        int headerHeight = header.getHeight();
        int top = (int) child.getY() - headerHeight;
        if (layoutPos == 0) {
            // Pinned at the top, but pushed up by the next group's header.
            long currentId = adapter.getHeaderId(position);
            for (int i = 1; i < parent.getChildCount(); i++) {
                View next = parent.getChildAt(i);
                int nextPosition = parent.getChildAdapterPosition(next);
                if (nextPosition == RecyclerView.NO_POSITION) continue;
                long nextId = adapter.getHeaderId(nextPosition);
                if (nextId != currentId) {
                    if (nextId != NO_HEADER_ID) {
                        int nextHeaderTop = (int) next.getY() - (headerHeight + getHeader(parent, nextPosition).itemView.getHeight());
                        if (nextHeaderTop < 0) {
                            return nextHeaderTop;
                        }
                    }
                    break;
                }
            }
            top = Math.max(0, top);
        }
        return top;
    }
}
