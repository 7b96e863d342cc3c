/*
 * Part of the PDF renderer stand-in (see PdfiumCore): an opened document, holding the size of
 * each page in PDF points.
 */
package com.shockwave.pdfium;

import android.graphics.RectF;

import java.util.List;

public class PdfDocument {

    final List<float[]> pageSizesInPoints;

    PdfDocument(List<float[]> pageSizesInPoints) {
        this.pageSizesInPoints = pageSizesInPoints;
    }

    public static class Meta {
    }

    public static class Bookmark {
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
