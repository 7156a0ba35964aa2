package com.privivik.japanese.view.svgwriter;

/**
 * Where a stroke number is drawn on the writing canvas.
 */
public class TextPoint {
    private float x;
    private float y;

    public TextPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
