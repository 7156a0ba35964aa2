package com.privivik.japanese.view.svgwriter;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * Turns the "d" attribute of an SVG path (the stroke data of a kanji) into a Path.
 */
public class SvgPathParser {

    /**
     * Returns null when the path data cannot be parsed, so the caller can drop that stroke.
     */
    public static Path createPathFromPathData(String pathData) {
        if (pathData == null || pathData.trim().isEmpty()) {
            return null;
        }
        try {
            return PathParser.createPathFromPathData(pathData);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
