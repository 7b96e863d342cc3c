/*
 * Stand-in for pdfium-android, whose native libraries load on no desktop JVM. It reads the page
 * count and the page sizes of a PDF (through PDFBox) and draws every page as a blank white page:
 * it is no renderer. Only what android-pdf-viewer calls is here.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfiumCore {

    private static final float POINTS_PER_INCH = 72f;

    private final int densityDpi;

    public PdfiumCore(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the whole file; the descriptor stays open, as its owner closes it. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        InputStream in = new FileInputStream(fd.getFileDescriptor());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return newDocument(out.toByteArray(), password);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try (PDDocument document = password == null ? PDDocument.load(data) : PDDocument.load(data, password)) {
            List<float[]> sizes = new ArrayList<>();
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                sizes.add(turned ? new float[]{box.getHeight(), box.getWidth()}
                        : new float[]{box.getWidth(), box.getHeight()});
            }
            return new PdfDocument(sizes);
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizesInPoints.size();
    }

    /** The page size in pixels at the display's density, as pdfium reports it. */
    public Size getPageSize(PdfDocument doc, int index) {
        float[] points = doc.pageSizesInPoints.get(index);
        return new Size(Math.round(points[0] * densityDpi / POINTS_PER_INCH),
                Math.round(points[1] * densityDpi / POINTS_PER_INCH));
    }

    public long openPage(PdfDocument doc, int index) {
        return index;
    }

    /** Fills the page's area of the bitmap with white. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(startX, startY, startX + drawSizeX, startY + drawSizeY);
        canvas.drawColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return Collections.emptyList();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return Collections.emptyList();
    }

    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        return new RectF(coords);
    }

    public void closeDocument(PdfDocument doc) {
        doc.pageSizesInPoints.clear();
    }
}
