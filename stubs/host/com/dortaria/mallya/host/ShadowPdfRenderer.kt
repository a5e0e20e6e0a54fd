// The host's PDF renderer, android.graphics.pdf.PdfRenderer and its Page (Robolectric shadows, used
// by the start and the tests). On a device its native part opens the PDF file behind the descriptor
// and renders a page into a Bitmap; under Robolectric that part is missing. Here Apache PDFBox opens
// the file, and a page is rendered with PDFBox's PDFRenderer scaled to the whole Bitmap (as Android
// does with no clip and no transform), its pixels then copied into the app's Bitmap.
package com.dortaria.mallya.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, from(PdfRenderer::class.java, realRenderer), from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.renderer = Shadow.extract(renderer)
            this.index = index
        }

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = renderer.document.getPage(index).mediaBox.width.toInt()

        @Implementation
        protected fun getHeight(): Int = renderer.document.getPage(index).mediaBox.height.toInt()

        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            check(destClip == null && transform == null) { "only the whole page into the whole bitmap is stood in for" }
            val image = BufferedImage(destination.width, destination.height, BufferedImage.TYPE_INT_ARGB)
            val graphics = image.createGraphics()
            PDFRenderer(renderer.document).renderPageToGraphics(
                index, graphics, destination.width / getWidth().toFloat(), destination.height / getHeight().toFloat()
            )
            graphics.dispose()
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            destination.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        }

        @Implementation
        protected fun close() {
        }
    }
}
