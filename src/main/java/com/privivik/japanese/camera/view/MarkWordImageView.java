/*
 * Draws a photo with a translucent finger stroke on top and outlines of detected text regions, and
 * reports the text under the stroke. Regions come from one of two sources: Vision text
 * annotations, which are four-vertex polygons passed to reDraw, or per-character rectangles with
 * their characters, passed to setOcrData. Each touch event starts or extends the stroke, then
 * hit-tests the touch point with contains(), which adds the regions it hits to a selection. The
 * selected text, joined and in index order, is sent to the MarkListener. getFullText sends all
 * recognized text instead. Pressing down again removes the previous stroke and clears the
 * selection, so only one mark is active at a time.
 */
package com.privivik.japanese.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.privivik.japanese.R;
import com.privivik.japanese.camera.model.BoundingPoly;
import com.privivik.japanese.camera.model.TextAnnotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * onDraw outlines the annotations whenever that list is non-empty, but contains() hit-tests the
 * character boxes whenever they are non-null, so the two methods can choose different sources.
 */
public class MarkWordImageView extends AppCompatImageView {
    private Paint paintLine;
    private Paint paint;
    private Paint paintSelected;
    private Canvas canvas;
    private Context context;
    private List<TextAnnotations> textAnnotations = new ArrayList<>();
    /**
     * Indices into textAnnotations that the stroke has touched, kept sorted and free of duplicates
     * by contains().
     */
    private List<Integer> pointsSelected = new ArrayList<>();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    /**
     * Each stroke is one Path; a stroke is moved to undoPaths by undo() and removed for good when
     * the next stroke starts.
     */
    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Path> undoPaths = new ArrayList<>();
    private MarkListener listener;
    private float mX, mY;
    /**
     * Minimum movement in pixels on either axis before a move event extends the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Indices into charBoundingBoxes that the stroke has touched; being a set, repeated hits on
     * one box during a drag are stored only once.
     */
    private Set<Integer> setBoundingBoxes = new HashSet<>();
    /**
     * Text most recently sent to onMarkChange, reset to empty on each press.
     */
    private String textTran = "";
    private List<Rect> charBoundingBoxes;
    private List<String> characters;
    private String ocrFulltext;

    /**
     * Each constructor passes its arguments to the superclass and then sets up the same paints and
     * empty path.
     */
    public MarkWordImageView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public MarkWordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    public MarkWordImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    /**
     * Replaces the annotations and drops the current selection and strokes, so the old indices are
     * never applied to the new list.
     */
    public void reDraw(List<TextAnnotations> textAnnotations, int source) {
        this.textAnnotations = textAnnotations;
        pointsSelected.clear();
        paths.clear();
        mPath.reset();
        invalidate();
    }

    public void setOnMarkChangeListener(MarkListener listener) {
        this.listener = listener;
    }

    private void initPaint() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setAntiAlias(true);
        paintLine.setDither(true);
        paintLine.setColor(Color.YELLOW);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        // A wide stroke with alpha 100 of 255 gives a see-through highlighter effect over the
        // image.
        paintLine.setStrokeWidth(25f);
        paintLine.setAlpha(100);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The unselected outline is thin (4 px), while selected outlines use paintSelected at 12
        // px drawn over it.
        paint.setColor(getResources().getColor(R.color.color_not_detect));
        paint.setStrokeWidth(4f);

        paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSelected.setColor(getResources().getColor(R.color.color_detect));
        paintSelected.setStrokeWidth(12f);
        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;
        for (Path p : paths) {
            canvas.drawPath(p, paintLine);
        }

        // Bbox from Google Vision
        if (textAnnotations != null && textAnnotations.size() > 0) {
            // Every annotation is outlined first, then the selected ones are drawn again on top
            // with the thicker paint.
            for (int i = 0; i < textAnnotations.size(); i++) {
                drawRec(canvas, i, paint);
            }
            if (pointsSelected != null && pointsSelected.size() > 0) {
                for (int i = 0; i < pointsSelected.size(); i++) {
                    drawRec(canvas, pointsSelected.get(i), paintSelected);
                }
            }
        } else {
            // Bbox from SubKanji-OCR
            if (charBoundingBoxes != null && charBoundingBoxes.size() > 0) {
                for (int i = 0; i < charBoundingBoxes.size(); i++) {
                    // A box is outlined only if its character exists and is not blank; when
                    // characters is shorter than the box list, the exception below leaves the flag
                    // true, so that box is skipped.
                    boolean isEmptyChar = true;
                    try {
                        if (characters.get(i) != null
                                && !characters.get(i).trim().isEmpty()) {
                            isEmptyChar = false;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    if (!isEmptyChar) {
                        drawRect(canvas, charBoundingBoxes.get(i), paint);
                    }
                }
            }
        }
    }

    /**
     * Draws the rectangle as four lines, each corner pushed 2 px outward; for Rect(10,20,30,40)
     * the corners are (8,18), (32,18), (32,42), (8,42).
     */
    private void drawRect(Canvas canvas, Rect firstBlock, Paint paint) {
        //Draw bounding box for each Kanji character
        int left = firstBlock.left - 2;
        int top = firstBlock.top - 2;
        int right = firstBlock.right + 2;
        // Despite its name this is the top edge's y, so the first line is the top side.
        int bottom = firstBlock.top - 2;
        canvas.drawLine(left, top, right, bottom, paint);
        int right1 = firstBlock.right + 2;
        int bottom1 = firstBlock.bottom + 2;
        canvas.drawLine(right, bottom, right1, bottom1, paint);
        int right2 = firstBlock.left - 2;
        int bottom2 = firstBlock.bottom + 2;
        canvas.drawLine(right1, bottom1, right2, bottom2, paint);
        canvas.drawLine(right2, bottom2, left, top, paint);
    }

    /**
     * Treats vertices 0 to 3 as top-left, top-right, bottom-right and bottom-left, and moves each
     * 2 px outward; it requires at least four vertices.
     */
    private void drawRec(Canvas canvas, int pos, Paint paint) {
        //Draw bounding polygon for each text annotation
        List<BoundingPoly.Vertex> vertices = textAnnotations.get(pos).getBoundingPoly().getVertices();
        int left = vertices.get(0).getX() - 2;
        int top = vertices.get(0).getY() - 2;
        int right = vertices.get(1).getX() + 2;
        int bottom = vertices.get(1).getY() - 2;
        canvas.drawLine(left, top, right, bottom, paint);
        int right1 = vertices.get(2).getX() + 2;
        int bottom1 = vertices.get(2).getY() + 2;
        canvas.drawLine(right, bottom, right1, bottom1, paint);
        int right2 = vertices.get(3).getX() - 2;
        int bottom2 = vertices.get(3).getY() + 2;
        canvas.drawLine(right1, bottom1, right2, bottom2, paint);
        canvas.drawLine(right2, bottom2, left, top, paint);
    }

    private void startTouch(float x, float y) {
        // Starting a stroke discards undone strokes, so an undo cannot be reversed once a new
        // stroke begins.
        undoPaths.clear();
        mPath = new Path();
        paths.add(mPath);
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void moveTouch(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        // Moves shorter than 4 px on both axes are dropped, and the stored point stays put, so
        // small steps add up until one axis reaches the limit.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint, with the last point as control, to smooth the line; from
            // (10,10) to (20,14) this is quadTo(10,10,15,12).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Ends the stroke at the last accepted point, because quadTo only reached the midpoint.
     */
    private void upTouch() {
        mPath.lineTo(mX, mY);
    }

    public void undo() {
        if (paths.size() > 0) {
            undoPaths.add(paths.remove(paths.size() - 1));
            invalidate();
        }
        // Clearing both selections means the next hit test begins from nothing, even when there
        // was no stroke to remove.
        setBoundingBoxes.clear();
        pointsSelected.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                textTran = "";
                // Removes the previous stroke and selection before starting a new one, so each
                // press replaces the old mark.
                undo();
                startTouch(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                moveTouch(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                upTouch();
                invalidate();
                break;
        }
        // Runs for every event, moves included, so every box the finger passes over during a drag
        // is added.
        contains(new Point((int) x, (int) y));
        return true;
    }

    public void contains(Point ppo) {
        // Logic for Bbox from SubKanji-OCR
        if (charBoundingBoxes != null) {
            for (int i = 0; i < charBoundingBoxes.size(); i++) {
                // Uses Rect.contains, whose right and bottom edges are exclusive, without the
                // margin added when drawing.
                if (charBoundingBoxes.get(i).contains(ppo.x, ppo.y)) {
                    setBoundingBoxes.add(i);
                }
            }
            // Sorting the indices puts the characters in box order, not in the order they were
            // touched.
            List<Integer> list = new ArrayList<>(setBoundingBoxes);
            Collections.sort(list);

            if (characters != null && listener != null) {
                StringBuilder sb = new StringBuilder();
                for (int i : list) {
                    // Indices beyond the characters list are skipped, and characters are joined
                    // with no separator.
                    if (i < characters.size()) {
                        sb.append(characters.get(i));
                    }
                }
                String sb1 = sb.toString();
                textTran = sb1;
                listener.onMarkChange(sb1);
            }
            return;
        }

        // Logic for Bbox from Google Vision
        for (int i = 0; i < textAnnotations.size(); i++) {
            // The hit polygon is widened by 4 px per corner, more than the 2 px outline, so
            // touches just outside the drawn box still count.
            Point[] poly = new Point[4];
            poly[0] = new Point(textAnnotations.get(i).getBoundingPoly().getVertices().get(0).getX() - 4, textAnnotations.get(i).getBoundingPoly().getVertices().get(0).getY() - 4);
            poly[1] = new Point(textAnnotations.get(i).getBoundingPoly().getVertices().get(1).getX() + 4, textAnnotations.get(i).getBoundingPoly().getVertices().get(1).getY() - 4);
            poly[2] = new Point(textAnnotations.get(i).getBoundingPoly().getVertices().get(2).getX() + 4, textAnnotations.get(i).getBoundingPoly().getVertices().get(2).getY() + 4);
            poly[3] = new Point(textAnnotations.get(i).getBoundingPoly().getVertices().get(3).getX() - 4, textAnnotations.get(i).getBoundingPoly().getVertices().get(3).getY() + 4);
            boolean c = false;

            // Ray casting: odd number of edge crossings means the point lies inside
            for (int j = 0, k = 3; j < 4; k = j++) {
                // The division is only reached when the two y values differ, so it never divides
                // by zero; it is integer division and truncates toward zero.
                if ((poly[j].y > ppo.y) != (poly[k].y > ppo.y) && (ppo.x < (poly[k].x - poly[j].x) * (ppo.y - poly[j].y) / (poly[k].y - poly[j].y) + poly[j].x)) {
                    c = !c;
                }
            }

            if (c) {
                boolean isSelected = false;
                // A linear scan keeps pointsSelected free of duplicates while a drag keeps hitting
                // the same annotation.
                for (int j = 0; j < pointsSelected.size(); j++) {
                    if (pointsSelected.get(j).equals(i)) {
                        isSelected = true;
                    }
                }
                if (!isSelected) {
                    pointsSelected.add(i);
                }
            }
        }
        Collections.sort(pointsSelected);
        if (listener != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pointsSelected.size(); i++) {
                // Every description is preceded by a space, so indices [0, 2] give " desc0 desc2",
                // with a leading space.
                sb.append(" ");
                sb.append(textAnnotations.get(pointsSelected.get(i)).getDescription());
            }
            String sb1 = sb.toString();
            textTran = sb1;
            listener.onMarkChange(sb1);
        }
    }

    public void getFullText() {
        // For SubKanji OCR
        if (ocrFulltext != null && listener != null) {
            listener.onGetFullTextSuccess(ocrFulltext);
            return;
        }

        // For Google Vision
        StringBuilder sb = new StringBuilder();
        // Joins every annotation description in list order, each followed by a space, so the
        // result ends with a space.
        for (int i = 0; i < textAnnotations.size(); i++) {
            sb.append(textAnnotations.get(i).getDescription());
            sb.append(" ");
        }

        if (listener != null)
            listener.onGetFullTextSuccess(sb.toString());
    }

    // For SubKanji OCR
    public void setOcrData(List<Rect> charBoundingBoxes, List<String> characters, String ocrFulltext) {
        // Does not clear the annotations, and onDraw still prefers non-empty annotations over
        // these boxes.
        this.charBoundingBoxes = charBoundingBoxes;
        this.characters = characters;
        this.ocrFulltext = ocrFulltext;
        invalidate();
    }

    /**
     * onMarkChange gets the text under the current stroke, and onGetFullTextSuccess gets all
     * recognized text.
     */
    public interface MarkListener {
        void onMarkChange(String list);

        void onGetFullTextSuccess(String fullText);
    }
}
