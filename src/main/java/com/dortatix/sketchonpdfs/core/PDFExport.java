/*
 * Copies a PDF with each page's sketch strokes stamped on top, and shows progress in a modal
 * dialog. The two export entry points decide where the result goes: either a stream from the
 * caller, or a timestamped file in the cache directory that is then handed to a FinishCallback.
 * showDialog builds the dialog and queues the work on VectorData.saveExecutor. process then reads
 * the PDF with a PdfStamper, reports the page count once and each page number as it goes, and
 * draws every stroke of the page's sketch file as a filled polygon. Sketch coordinates reach PDF
 * space through a per-page Matrix built from a fixed scale, a y flip and an offset taken from the
 * crop box and page rotation.
 */
package com.dortatix.sketchonpdfs.core;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.Utils;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class PDFExport {

    /**
     * Writes to the caller's stream, which process closes when it finishes; no FinishCallback is
     * called on this path.
     */
    public static void export(Activity activity, String importFile, OutputStream flatOutputStream) {
        showDialog(activity, importFile, flatOutputStream, null);
    }

    /**
     * Writes to a new file in the cache directory and passes that file to finishCallback, but only
     * when the export did not throw.
     */
    public static void export(Activity activity, String importFile, final FinishCallback finishCallback) {
        showDialog(activity, importFile, null, finishCallback);
    }

    /**
     * Shows a modal progress dialog and runs the export on the sketches' save thread. Exactly
     * one of flatOutputStream and finishCallback is expected to be non-null.
     */
    private static void showDialog(Activity activity, String importFile, OutputStream flatOutputStream, final FinishCallback finishCallback) {
        final View v = activity.getLayoutInflater().inflate(R.layout.export_dialog, null);
        final ProgressBar progressBar = v.findViewById(R.id.loadingProgress);
        progressBar.setIndeterminate(true);
        TextView loadingMessage = v.findViewById(R.id.loadingMessage);
        loadingMessage.setText(R.string.dlg_export_pdf_title1);
        TextView loadingPercentage = v.findViewById(R.id.loadingPercentage);
        loadingPercentage.setVisibility(View.INVISIBLE);
        TextView loadingUnits = v.findViewById(R.id.loadingUnits);
        loadingUnits.setVisibility(View.INVISIBLE);

        // Because the dialog is not cancelable, the user cannot leave it early; it closes only
        // through the dismiss call after the work ends.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(v)
                .setTitle(R.string.dlg_export_pdf_title0)
                .setCancelable(false)
                .create();
        dialog.show();

        // The export runs on the sketches' save thread after the saves queued before it (the
        // caller's view1.save()), so the sketch files it reads hold the latest strokes.
        VectorData.saveExecutor.execute(() -> {
            try {

                // without a given stream the export goes to a file in the cache directory
                File flatFile = null;
                OutputStream outputStream = flatOutputStream;
                if (outputStream == null) {
                    flatFile = new File(activity.getCacheDir(), getExportName(importFile));
                    // This stream is also closed by process, both on success and on failure.
                    outputStream = new FileOutputStream(flatFile.getAbsolutePath());
                }

                // Both callbacks are called on the save thread, so every widget change is posted
                // to the dialog's view to run on the UI thread. The preparation callback switches
                // the bar from indeterminate to determinate, with max set to the page count.
                process(importFile, outputStream, (max, infotext) -> v.post(() -> {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(max);
                    loadingMessage.setText(activity.getString(R.string.dlg_export_pdf_title2, infotext));
                    loadingPercentage.setText(activity.getString(R.string.dlg_export_pdf_percentage, 0));
                    loadingPercentage.setVisibility(View.VISIBLE);
                    loadingUnits.setText(activity.getString(R.string.dlg_export_pdf_units, 0, max));
                    loadingUnits.setVisibility(View.VISIBLE);
                }), progress -> v.post(() -> {
                    progressBar.setProgress(progress);
                    // Percentage in float math, then truncated: page 3 of 12 gives 3 * 100 / 12 =
                    // 25, and page 1 of 3 gives 33.
                    loadingPercentage.setText(activity.getString(R.string.dlg_export_pdf_percentage, (int) (progress * 100.0f / progressBar.getMax())));

                    loadingUnits.setText(activity.getString(R.string.dlg_export_pdf_units, progress, progressBar.getMax()));
                }));

                // flatFile is non-null only when no stream was given, so the callback fires only
                // on the cache-file path, and only if process returned normally.
                if (finishCallback != null && flatFile != null) {
                    finishCallback.post(flatFile);
                }

            } catch (Exception e) {
                // The Toast has to be shown on the UI thread because this lambda runs on the save
                // thread.
                activity.runOnUiThread(() -> Toast.makeText(activity, "Error on export (2) " + e.toString(), Toast.LENGTH_LONG).show());
            }

            // This sits after the try/catch, so the dialog is dismissed on both success and
            // failure.
            dialog.dismiss();
        });
    }

    /**
     * Writes the PDF at importFile to outputStream, with every page's sketch strokes stamped on
     * top. The stream is always closed, even if the caller supplied it.
     */
    public static void process(String importFile,
                               final OutputStream outputStream,
                               final PreparationCallback preparationCallback,
                               final ProgressCallback progressCallback) throws IOException {
        String filename;

        // The bare file name (without directory) is shown as the progress text and is also the
        // prefix of each page's sketch file.
        filename = new File(importFile).getName();
        // On a failure the stream and the reader are closed too; the stamper is not, as closing
        // it would write the document.
        try (OutputStream stream = outputStream; PdfReader reader = new PdfReader(importFile)) {
            // The stamper writes into the same stream that the try-with-resources closes.
            PdfStamper stamper = new PdfStamper(reader, outputStream);

            // PdfReader numbers pages from 1, and the sketch files use the zero-based index
            // pagenum - 1.
            preparationCallback.post(reader.getNumberOfPages(), filename);
            for (int pagenum = 1; pagenum <= reader.getNumberOfPages(); pagenum++) {
                // Progress is reported as each page starts, so the final value equals the page
                // count once the last page begins.
                progressCallback.post(pagenum);

                int rotation = reader.getPageRotation(pagenum);
                Rectangle crop = reader.getBoxSize(pagenum, "crop");
                Rectangle originalRect = reader.getPageSize(pagenum);

                // Negating y is needed because PDF user space grows upward while the sketch's y
                // grows downward. The translation below is post-applied, so it acts after scaling:
                // with crop top 792 at rotation 0, sketch point (100, 200) becomes (45, -90) and
                // then (45 + crop left, 702).
                final float scale = 0.45f;
                Matrix sketchMatrix = new Matrix();
                sketchMatrix.postScale(scale, -scale);

                if (crop != null) {
                    switch (rotation) {
                        case 0:
                            // If the crop box starts left of the media box, the media box's
                            // top-left corner is used as the origin instead.
                            if (crop.getLeft() < originalRect.getLeft()) {
                                sketchMatrix.postTranslate(originalRect.getLeft(), originalRect.getTop());
                            } else {
                                sketchMatrix.postTranslate(crop.getLeft(), crop.getTop());
                            }
                            break;

                        // For 90, 180 and 270 only the origin is moved; the matrix gets no
                        // rotation. Any other rotation value leaves just the scale and flip.
                        case 90:
                            sketchMatrix.postTranslate(crop.getBottom(), originalRect.getRight() - crop.getLeft());
                            break;

                        case 180:
                            sketchMatrix.postTranslate(originalRect.getRight() - crop.getRight(), originalRect.getTop() - crop.getBottom());
                            break;

                        case 270:
                            sketchMatrix.postTranslate(originalRect.getTop() - crop.getTop(), crop.getRight());
                            break;
                        default:
                    }

                } else {
                    // Without a crop box, the flipped sketch y = 0 is shifted to the page height.
                    sketchMatrix.postTranslate(0, originalRect.getHeight());
                }

                // Over-content is drawn on top of the existing page content.
                PdfContentByte cb = stamper.getOverContent(pagenum);

                VectorData sketchData = new VectorData(Utils.getRootDir() + File.separator + filename + "_" + (pagenum - 1), false);
                sketchData.recolorStrokesAccordingDarkMode(false);

                Layer.browseStrokes(sketchData.vectorData, true, stroke -> {

                    // Matrix.mapPoints takes an interleaved x,y array, so the point list is
                    // flattened into pairs.
                    List<PointF> points = stroke.calcList();
                    float[] pts = new float[points.size() * 2];
                    for (int i = 0; i < points.size(); i++) {
                        pts[i * 2] = points.get(i).x;
                        pts[i * 2 + 1] = points.get(i).y;
                    }

                    sketchMatrix.mapPoints(pts);

                    // More than 6 floats means at least four points; strokes with three or fewer
                    // points are skipped.
                    if (pts.length > 6) {
                        cb.newPath();
                        // A zero width and a fully transparent stroke colour mean only the fill of
                        // the outline shows.
                        cb.setLineWidth(0f);
                        cb.setColorStroke(new Color(0, 0, 0, 0));
                        // The Android ARGB int is split into channels, keeping alpha, to build a
                        // java.awt.Color.
                        cb.setColorFill(new Color(
                                android.graphics.Color.red(stroke.color),
                                android.graphics.Color.green(stroke.color),
                                android.graphics.Color.blue(stroke.color),
                                android.graphics.Color.alpha(stroke.color)));

                        cb.moveTo(pts[0], pts[1]);
                        // Starts at 1 because the first pair was used by moveTo; it runs through
                        // the last pair at index pts.length / 2 - 1.
                        for (int i = 1; i < pts.length / 2; i++) {
                            cb.lineTo(pts[i * 2], pts[i * 2 + 1]);
                        }

                        cb.closePathFillStroke();
                    }

                });
            }

            // The stamper must close before the output stream is flushed and closed (at the end of
            // the try), because closing it is what writes the PDF.
            stamper.close();

            // Flushed before the try-with-resources closes the stream.
            outputStream.flush();
        }
    }

    /**
     * Gives the base name without extension plus a second-resolution timestamp, e.g.
     * "/x/report.pdf" becomes "report_<date>_14-05-09.pdf". Locale.ROOT keeps the digits and
     * format independent of the device locale.
     */
    public static String getExportName(String importFile) {
        return FilenameUtils.getBaseName(importFile) + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) + ".pdf";
    }

    /**
     * Called once, before any page, with the page count and the bare file name.
     */
    interface PreparationCallback {
        void post(int max, String filename);
    }

    /**
     * Receives the 1-based number of the page about to be processed.
     */
    interface ProgressCallback {
        void post(int progress);
    }

    /**
     * Receives the exported file in the cache directory.
     */
    public interface FinishCallback {
        void post(File flatFile);
    }

}
