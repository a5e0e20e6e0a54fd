// The host's PDF writer, android.graphics.pdf.PdfDocument (Robolectric shadow, used by the start and
// the tests). On a device its native part records each page's Canvas and writes the pages as a PDF
// file; under Robolectric that part is missing. Here each page is a real Canvas drawing into a
// page-sized Bitmap (Robolectric's native graphics), and writeTo writes the finished pages' pictures
// as the pages of a PDF file with Apache PDFBox (one point per pixel).
package com.dortaria.mallya.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val bitmaps = mutableMapOf<PdfDocument.Page, Bitmap>()
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            from(Canvas::class.java, Canvas(bitmap)),
            from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        bitmaps[page] = bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages.add(page.info to bitmaps.remove(page)!!)
        ReflectionHelpers.callInstanceMethod<Unit>(page, "finish")
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            for ((info, bitmap) in pages) {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use {
                    it.drawImage(LosslessFactory.createFromImage(document, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height)
                }
            }
            document.save(out)
        }
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun close() {
        pages.clear()
    }
}
