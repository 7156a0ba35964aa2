/*
 * Parses the marked text into segments when it is set, lays them out into wrapped lines while
 * measuring, and draws each line as a band of half-size reading above the base text. segmentX and
 * segmentLine are shared between onMeasure and onDraw, and onDraw lays out again only when their
 * length no longer matches the segments. The view's height grows with the line count. With an
 * unconstrained width, all the text stays on one line.
 */
package com.privivik.japanese.view.furiganaview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Japanese text with its reading in small type above the kanji. The text is plain text with
 * marked words "{surface;reading}" or "{surface;reading;romaji}"; an empty reading
 * ("{surface;;romaji}") shows the surface alone. The romaji part is not shown. Lines wrap at the
 * view's width, never inside a marked word.
 */
public class FuriganaView extends View {

    /** One piece of the text: a marked word with its reading, or one plain character. */
    public static class Segment {
        public final String base;
        /**
         * Empty for plain characters and for marked words without a reading; then only the base is
         * drawn.
         */
        public final String reading;

        Segment(String base, String reading) {
            this.base = base;
            this.reading = reading;
        }
    }

    private final TextPaint basePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint readingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private List<Segment> segments = new ArrayList<>();
    /** Start x of each segment and the line it is on, from the last measure. */
    private float[] segmentX = new float[0];
    private int[] segmentLine = new int[0];

    public FuriganaView(Context context) {
        this(context, null);
    }

    public FuriganaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        basePaint.setTextSize(baseSize);
        // Readings are drawn at half the 18sp base size.
        readingPaint.setTextSize(baseSize / 2);
        int color = Color.BLACK;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            color = a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
        basePaint.setColor(color);
        readingPaint.setColor(color);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        segments = parse(this.text);
        // A new layout is needed because the line count, and with it the height, depends on the
        // text.
        requestLayout();
        invalidate();
    }

    /**
     * Splits the text into marked words and single plain characters. An unclosed "{" is kept as
     * plain text.
     */
    static List<Segment> parse(String text) {
        List<Segment> result = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A marked word runs to the first '}' after the '{'. When there is none, indexOf gives
            // -1 and the '{' is kept as a plain character. For example, "{日本;にほん}語" gives ("日本",
            // "にほん") and ("語", "").
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close > i) {
                // Fields after the reading are ignored, and "{}" yields an empty segment of no
                // width.
                String[] parts = text.substring(i + 1, close).split(";", -1);
                String reading = parts.length > 1 ? parts[1] : "";
                result.add(new Segment(parts[0], reading));
                i = close + 1;
            } else {
                // Steps by code point, so a character outside the BMP stays one segment.
                int end = i + Character.charCount(text.codePointAt(i));
                result.add(new Segment(text.substring(i, end), ""));
                i = end;
            }
        }
        return result;
    }

    private float lineHeight() {
        Paint.FontMetrics base = basePaint.getFontMetrics();
        Paint.FontMetrics reading = readingPaint.getFontMetrics();
        // Each line reserves room for readings even when none of its words has one.
        return (reading.descent - reading.ascent) + (base.descent - base.ascent);
    }

    private float segmentWidth(Segment s) {
        // A reading wider than its base widens the whole segment.
        return Math.max(basePaint.measureText(s.base), readingPaint.measureText(s.reading));
    }

    /** Places the segments on lines no wider than maxWidth and returns the number of lines. */
    private int layoutSegments(float maxWidth) {
        int n = segments.size();
        segmentX = new float[n];
        segmentLine = new int[n];
        float x = 0;
        int line = 0;
        for (int k = 0; k < n; k++) {
            float w = segmentWidth(segments.get(k));
            // The x > 0 test puts a segment wider than maxWidth on a line of its own instead of
            // leaving a line empty.
            if (x > 0 && x + w > maxWidth) {
                line++;
                x = 0;
            }
            segmentX[k] = x;
            segmentLine[k] = line;
            x += w;
        }
        // With no segments there are no lines, so the height is just the padding.
        return n == 0 ? 0 : line + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float natural = 0;
        for (Segment s : segments) {
            natural += segmentWidth(s);
        }
        int padH = getPaddingLeft() + getPaddingRight();
        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // AT_MOST caps this one-line natural width so long text wraps; UNSPECIFIED leaves it
            // on one line.
            width = (int) Math.ceil(natural) + padH;
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        // The width is at least 1, so padding wider than the view still gives a positive wrap
        // width; most segments then get a line each.
        int lines = layoutSegments(Math.max(1, width - padH));
        int height = (int) Math.ceil(lines * lineHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The positions do not match the segments, for example after setText and before the next
        // measure, so they are laid out with the current width.
        if (segmentX.length != segments.size()) {
            layoutSegments(Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight()));
        }
        Paint.FontMetrics readingMetrics = readingPaint.getFontMetrics();
        float readingHeight = readingMetrics.descent - readingMetrics.ascent;
        float lineHeight = lineHeight();
        for (int k = 0; k < segments.size(); k++) {
            Segment s = segments.get(k);
            float w = segmentWidth(s);
            float left = getPaddingLeft() + segmentX[k];
            float top = getPaddingTop() + segmentLine[k] * lineHeight;
            if (!s.reading.isEmpty()) {
                float rx = left + (w - readingPaint.measureText(s.reading)) / 2;
                // ascent is negative, so top - ascent puts the tops of the reading's glyphs at the
                // line top; the reading is centred over the segment's width.
                canvas.drawText(s.reading, rx, top - readingMetrics.ascent, readingPaint);
            }
            float bx = left + (w - basePaint.measureText(s.base)) / 2;
            // The base's baseline sits below the reading band, and the base is centred the same
            // way.
            canvas.drawText(s.base, bx, top + readingHeight - basePaint.getFontMetrics().ascent, basePaint);
        }
    }
}
