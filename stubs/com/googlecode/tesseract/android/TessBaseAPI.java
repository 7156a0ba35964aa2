// Stand-in for com.googlecode.tesseract.android.TessBaseAPI, the Android wrapper of the Tesseract OCR engine (served,
// but its engine is native code built for Android, which cannot load on this host). It hands the image to the
// tesseract program (Debian's tesseract-ocr) with the data folder, language and engine mode given to init, and the
// page layout that the engine's API reads by default (one block of text). Called members only.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TessBaseAPI {
    private File tessdata;
    private String language;
    private int engineMode;
    private File image;

    /**
     * Loads the language's data from datapath/tessdata for the engine mode; false when the engine cannot (no such
     * file, or data without that engine).
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        this.tessdata = new File(datapath, "tessdata");
        this.language = language;
        this.engineMode = ocrEngineMode;
        if (!new File(tessdata, language + ".traineddata").isFile()) return false;
        setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        return run() != null;
    }

    public void setImage(Bitmap bitmap) {
        end();
        try {
            image = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text found in the image, lines ending with a line break; null when the engine fails. */
    public String getUTF8Text() {
        String text = run();
        return text == null ? null : text.replace("\f", "");
    }

    /**
     * One line per character found: the character, then its box as left, bottom, right, top (counted from the
     * image's bottom left corner) and the page number.
     */
    public String getBoxText(int page) {
        return run("-c", "tessedit_create_boxfile=1");
    }

    public void end() {
        if (image != null) image.delete();
        image = null;
    }

    private String run(String... configs) {
        List<String> command = new ArrayList<>(Arrays.asList("tesseract", image.getPath(), "stdout",
                "--tessdata-dir", tessdata.getPath(), "-l", language, "--oem", String.valueOf(engineMode),
                "--psm", "6"));
        command.addAll(Arrays.asList(configs));
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
            // one thread: Tesseract's OpenMP threads wait for one another tens of times longer on a busy machine
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            return process.waitFor() == 0 ? out.toString(StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
