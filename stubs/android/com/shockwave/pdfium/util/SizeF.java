/* Part of the PDF renderer stand-in (see PdfiumCore): a page size in fractional pixels. */
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width, height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
