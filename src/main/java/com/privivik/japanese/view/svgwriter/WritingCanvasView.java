/*
 * Animates the stroke order of a character described by an SVG string, then lets the user trace
 * over it by touch. The init methods parse the SVG: the root's first child yields stroke paths
 * from "d" attributes, and its second child yields stroke-number positions from "transform"
 * attributes. onMeasure fixes scaleUnit from the view width. The first onDraw after a load then
 * scales paths, number positions and paint widths by it. Each frame grows the current stroke along
 * a PathMeasure and commits finished strokes and numbers to an offscreen bitmap. After the last
 * stroke the view switches to writing mode, where touch events build myPath.
 */
package com.privivik.japanese.view.svgwriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WritingCanvasView extends View {

    private int currentWidth;
    private int currentHeight;
    /**
     * Partial copy of the stroke being animated, extended by one sampled point per frame and reset
     * when that stroke completes.
     */
    private Path mPath;
    /**
     * Parsed stroke paths in document order; index i is drawn as stroke number i+1.
     */
    private List<Path> pathArrayList;
    private boolean isRunning = false;
    private Paint mPaint;
    private PathMeasure measure;
    /**
     * Index of the stroke being animated; reaching pathArrayList.size() ends the animation.
     */
    private int numStroke = 0;
    /**
     * Arc length reached along the current stroke, advanced by 12 per frame and reset to 0 for
     * each stroke.
     */
    private float distance;
    /**
     * Minimum movement in pixels, along either axis, before a touch move adds a curve segment.
     */
    private static final float TOLERANCE = 5;
    /**
     * Last accepted touch point, used as the control point of the next curve segment.
     */
    private float mX, mY;
    private List<String> listPath;
    /**
     * Set once every stroke has been animated; exposed through isStop.
     */
    private boolean stop = false;
    private Paint textPaint;
    /**
     * Integer division, so a width of 440 gives 4 and any width under 110 gives 0.
     */
    private int scaleNumber;
    private Paint pencilPaint;
    /**
     * Offscreen layer that keeps completed strokes and their numbers between frames; mCanvas draws
     * into it.
     */
    private Bitmap mBitmap;

    private Canvas mCanvas;
    private float speed;
    /**
     * Reused output arrays for getPosTan, so frames do not allocate new arrays.
     */
    private float[] pos;
    private float[] tan;
    private Matrix scaleMatrix;

    private List<TextPoint> textPointArrayList;
    /**
     * Cleared by each init and set by the next onDraw. Paths and points are transformed in place,
     * so this flag keeps the scaling from compounding on later frames.
     */
    private boolean isScalePath;
    /**
     * -1 until the first onMeasure stores width / 109 here.
     */
    private float scaleUnit;

    public WritingCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.postInvalidate();
        mPath = new Path();
        pathArrayList = new ArrayList<>();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#3367D6"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(8f);

        measure = new PathMeasure();
        distance = 0;
        speed = 0;
        pos = new float[2];
        tan = new float[2];
        scaleMatrix = new Matrix();

        pencilPaint = new Paint();
        pencilPaint.setAntiAlias(true);
        pencilPaint.setDither(true);
        pencilPaint.setColor(Color.parseColor("#BDBDBD"));
        pencilPaint.setStyle(Paint.Style.STROKE);
        pencilPaint.setStrokeJoin(Paint.Join.ROUND);
        pencilPaint.setStrokeWidth(5f);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(Color.parseColor("#BDBDBD"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(1f);
        textPaint.setTextSize(24);

        listPath = new ArrayList<>();
        pathArrayList = new ArrayList<>();
        textPointArrayList = new ArrayList<>();

        isScalePath = false;

        scaleUnit = -1;

        myPath = new Path();
        isHumanWriting = false;
        isErase = false;
        isHideSample = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects zero sizes, so a collapsed view keeps its previous bitmap.
        if (w > 0 && h > 0) {
            try {
                // A new bitmap replaces the old one on every size change, so strokes committed
                // earlier are not carried over.
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                this.currentWidth = w;
                this.currentHeight = h;
                
                this.scaleNumber = w/110;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!isScalePath) {
            for (Path a : pathArrayList) {
                Matrix mMatrix = new Matrix();
                // Maps SVG coordinates to pixels: with a width of 436, scaleUnit is 4, so a point
                // (54.5, 20) becomes (218, 80).
                mMatrix.setScale(scaleUnit, scaleUnit);
                a.transform(mMatrix);
            }

            for (TextPoint a : textPointArrayList) {
                a.setX(a.getX() * scaleUnit);
                a.setY(a.getY() * scaleUnit);
            }

            // Text size and stroke widths are given in SVG units, so they grow with the view width
            // like the paths do.
            textPaint.setTextSize(scaleUnit * 6);
            textPaint.setTypeface(Typeface.SANS_SERIF);

            mPaint.setStrokeWidth(2 * scaleUnit);
            pencilPaint.setStrokeWidth(2 * scaleUnit);

            isScalePath = true;
        }

        if (mBitmap != null) {
            // Committed strokes are drawn first; the stroke in progress is drawn over them below.
            canvas.drawBitmap(mBitmap, 0, 0, new Paint(Paint.DITHER_FLAG));
        }

        if(!isHumanWriting) {
            if (isRunning && !stop) {
                // All strokes are done, so the animation ends and the view enters writing mode. An
                // empty stroke list reaches this branch on the first frame.
                if (numStroke >= pathArrayList.size()) {
                    mPath.reset();
                    numStroke = 0;
                    stop = true;
                    isHumanWriting = true;
                    invalidate();
                    return;
                }
                if (numStroke < pathArrayList.size()) {
                    measure.setPath(pathArrayList.get(numStroke), false);
                }
                // For a stroke 50 long, frames sample distances 0, 12, 24, 36 and 48. The next
                // frame sees 60 and takes the else branch to commit the stroke.
                if (distance < measure.getLength()) {
                    measure.getPosTan(distance, pos, tan);
                    speed = measure.getLength() / 10;

                    // At the start of a stroke, its number goes both to the bitmap and to this
                    // frame's canvas, and moveTo opens a fresh subpath.
                    if (distance == 0) {
                        if (mCanvas != null) {
                            if (numStroke < textPointArrayList.size()) {
                                mCanvas.drawText(Integer.toString(numStroke + 1), textPointArrayList.get(numStroke).getX(), textPointArrayList.get(numStroke).getY(), textPaint);
                            }
                        }
                        if(numStroke < textPointArrayList.size()) {
                            canvas.drawText(Integer.toString(numStroke + 1), textPointArrayList.get(numStroke).getX(), textPointArrayList.get(numStroke).getY(), textPaint);
                        }
                        mPath.moveTo(pos[0], pos[1]);
                    }
                    // The increment comes after getPosTan, so each frame draws the point it
                    // sampled before stepping forward.
                    distance += 12f;
                    mPath.lineTo(pos[0], pos[1]);
                    canvas.drawPath(mPath, pencilPaint);
                } else {
                    if (mCanvas != null) {
                        if(numStroke < textPointArrayList.size()) {
                            mCanvas.drawText(Integer.toString(numStroke + 1), textPointArrayList.get(numStroke).getX(), textPointArrayList.get(numStroke).getY(), textPaint);
                        }
                        mCanvas.drawPath(mPath, pencilPaint);
                    }
                    distance = 0.0f;
                    numStroke += 1;
                    mPath.reset();
                }
                // Requesting another frame from inside onDraw drives the animation one step per
                // frame until stop is set.
                invalidate();
            }
        }else {
            // In writing mode the user's path is redrawn over the bitmap, and invalidate keeps
            // frames coming continuously.
            canvas.drawPath( myPath, mPaint);
            invalidate();
        }
    }

    public boolean isStop() {
        return stop;
    }


    /**
     * Walks the tree depth-first and casts every childless node to Element. It appends that node's
     * "d" attribute to listPath in document order.
     */
    public void nodeTravel(Node n) {
        if (n.hasChildNodes()) {
            NodeList elements = n.getChildNodes();
            for (int j = 0; j < elements.getLength(); j++) {
                Node a = elements.item(j);
                nodeTravel(a);
            }
        } else {
            Element element = (Element) n;
            String stroke = element.getAttribute("d");
            listPath.add(stroke);
        }
    }

    /**
     * Each direct child is cast to Element. Its transform is parsed into a number position, and
     * child order gives the stroke number.
     */
    public void textTravel(Node n) {
        NodeList elements = n.getChildNodes();
        for (int j = 0; j < elements.getLength(); j++) {
            Element element = (Element) elements.item(j);
            String point = element.getAttribute("transform");
            textPointArrayList.add(stringToTextPoint(point));
        }
    }

    /**
     * For "matrix(1 0 0 1 25.5 30)" both strips leave "25.5 30", giving x 25.5 and y 30. Any other
     * prefix leaves text that makes parseFloat throw NumberFormatException.
     */
    public TextPoint stringToTextPoint(String str) {
        str = str.replace("matrix(1 0 0 1 ", "");
        str = str.replace(")", "");
        String x = str.substring(0, str.lastIndexOf(" "));
        String y = str.substring(str.lastIndexOf(" ") + 1);
        return new TextPoint(Float.parseFloat(x), Float.parseFloat(y));
    }

    /**
     * Clears the bitmap and all animation and writing state, loads a new character, and starts its
     * animation from stroke one.
     */
    public void init(String content) {
        if (mCanvas != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        distance = 0;
        numStroke = 0;
        if (mPath != null) {
            mPath.reset();
        }
        stop = false;
        if (myPath != null) {
            myPath.reset();
        }

        isHumanWriting = false;
        pathArrayList.clear();
        listPath.clear();
        textPointArrayList.clear();
        isRunning = true;

        // Makes the next onDraw scale the newly parsed paths and number positions.
        isScalePath = false;

        ByteArrayInputStream bas;

        // Both branches produce the same UTF-8 bytes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bas = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        }else{
            bas = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document document = documentBuilder.parse(bas);
            Element root = document.getDocumentElement();
            NodeList svgElements = root.getChildNodes();
            // The root's first child node must be the stroke group and its second the number
            // group. getChildNodes also counts whitespace text nodes, so these positions depend on
            // the exact markup.
            Node path = svgElements.item(0);
            Node text = svgElements.item(1);
            textTravel(text);
            nodeTravel(path);
            // A null parse result is skipped, which moves later strokes out of step with
            // textPointArrayList.
            for (int i = 0; i < listPath.size(); i++) {
                Path path1 = SvgPathParser.createPathFromPathData(listPath.get(i));
                if (path1 != null) {
                    pathArrayList.add(path1);
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        invalidate();
    }

    /**
     * Works like the one-argument init, except that each path is also scaled by the integer scale
     * at parse time. onDraw still applies scaleUnit on top: scale 2 with scaleUnit 4 gives a
     * factor of 8, while number positions get only the factor of 4.
     */
    public void init(String content, int scale) {
        if (mCanvas != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        distance = 0;
        numStroke = 0;
        if (mPath != null) {
            mPath.reset();
        }
        stop = false;
        if (myPath != null) {
            myPath.reset();
        }

        isHumanWriting = false;
        isRunning = true;
        pathArrayList.clear();
        listPath.clear();
        textPointArrayList.clear();

        isScalePath = false;

        ByteArrayInputStream bas;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            bas = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        }else{
            bas = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            Document document = documentBuilder.parse(bas);
            Element root = document.getDocumentElement();
            NodeList svgElements = root.getChildNodes();
            Node path = svgElements.item(0);
            Node text = svgElements.item(1);
            textTravel(text);
            nodeTravel(path);
            for (int i = 0; i < listPath.size(); i++) {
                Path path1 = SvgPathParser.createPathFromPathData(listPath.get(i));
                Matrix mMatrix = new Matrix();
                mMatrix.setScale(scale, scale);
                if (path1 != null) {
                    path1.transform(mMatrix);
                    pathArrayList.add(path1);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A wrap_content height is measured with a large AT_MOST bound
        int desiredHeightMeasureSpec = heightMeasureSpec;

        if ((this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT))
            desiredHeightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, desiredHeightMeasureSpec);

        int desiredWidth = this.getMeasuredWidth();

        this.setMeasuredDimension(desiredWidth, this.getMeasuredHeight());

        // Computed only on the first measurement. A width of 1090 gives scaleUnit 10, and later
        // size changes keep that value.
        if(scaleUnit < 0) {
            float scaleUnit = desiredWidth / 109f;
            this.scaleUnit = scaleUnit;
            scaleMatrix.setScale(scaleUnit, scaleUnit);
        }
    }

    /**
     * Replays the animation of the loaded strokes without reparsing them. isScalePath is
     * untouched, so the already scaled paths are reused as they are.
     */
    public void rePaint(){
        if (mCanvas != null) {
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        distance = 0;
        numStroke = 0;
        if (mPath != null) {
            mPath.reset();
        }
        stop = false;
        if (myPath != null) {
            myPath.reset();
        }
        invalidate();
        isHumanWriting = false;
    }

    // Write
    private boolean isHumanWriting;
    private boolean isErase;
    private boolean isHideSample;
    private Path myPath;

    /**
     * Opens a new subpath in myPath, so earlier traced strokes are kept.
     */
    public void startTouch ( float x, float y ) {
        myPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Smooths input with quadratic curves ending at midpoints. From (100,100) a move to (110,104)
     * passes the tolerance and curves to (105,102). Moves under 5 on both axes are dropped without
     * updating mX and mY.
     */
    private void moveTouch ( float x, float y ) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOLERANCE || dy >= TOLERANCE) {
            myPath.quadTo( mX, mY, (x + mX) / 2, ( y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Clears only the traced path; the sample strokes in the bitmap remain.
     */
    public void clearCanvas() {
        myPath.reset();
        invalidate();
    }

    /**
     * Ends the stroke at the last accepted point, not at the lift position.
     */
    private void upTouch () {
        myPath.lineTo(mX, mY);
    }

    /**
     * Touches are recorded in every mode, but myPath is drawn only once writing mode starts.
     * Returning true keeps move and up events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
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
        return true;
    }

    /**
     * Acts only in writing mode. The first call clears the bitmap; the next redraws every stroke
     * and its number from the scaled paths. This assumes there are at least as many number
     * positions as strokes.
     */
    public void hideSample(){
        if (isHumanWriting) {
            if (!isHideSample) {
                mCanvas.drawColor( 0, PorterDuff. Mode.CLEAR);
                isHideSample = true;
            } else {
                for (int i = 0; i < pathArrayList.size() ; i++) {
                    mCanvas.drawText( Integer. toString(i+1), textPointArrayList.get(i).getX(), textPointArrayList.get(i).getY(), textPaint);
                    mCanvas.drawPath(pathArrayList.get(i), pencilPaint);
                    isHideSample = false;
                    invalidate();
                }
            }
        }
    }

    /**
     * Toggles the pen colour between transparent and blue. myPath is drawn whole with mPaint each
     * frame, so the colour applies to everything traced so far.
     */
    public void setErase(){
        if (!isErase) {
            isErase = true;
            invalidate();
            mPaint .setColor( Color.TRANSPARENT);
        } else {
            invalidate();
            mPaint .setColor( Color.parseColor( "#3367D6"));
            isErase = false;
        }
    }

}
