// Stand-in for the native PDF renderer behind android.graphics.pdf.PdfRenderer, which does not run
// under Robolectric: page count and page sizes are read with OpenPDF (pages: ShadowPdfRendererPage).
package com.dortatix.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realObject;
    private PdfReader reader;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is not closed: the descriptor stays with the caller, who closes it.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        reader = new PdfReader(IOUtils.toByteArray(in));
    }

    @Implementation
    protected int getPageCount() {
        return reader.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // This opens a page even while another is open or when the index is out of range. The
        // platform throws in those cases.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        reader.close();
    }

    /**
     * Page size in points, as the system renderer reports it: the crop box, turned with the page.
     */
    Rectangle getPageSize(int index) {
        int pageNum = index + 1;
        Rectangle size = reader.getCropBox(pageNum);
        return reader.getPageRotation(pageNum) % 180 != 0 ? size.rotate() : size;
    }
}
