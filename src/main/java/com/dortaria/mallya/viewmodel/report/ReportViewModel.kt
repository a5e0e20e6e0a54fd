package com.dortaria.mallya.viewmodel.report

import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dortaria.mallya.R
import com.dortaria.mallya.repository.IInjectionRepository
import com.dortaria.mallya.utils.LogUtils
import com.dortaria.mallya.view.pdf.PdfCreator

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class ReportViewModel
(
        private val injectionRepository: IInjectionRepository,
        application: Application
): AndroidViewModel(application)
{
    // generationDate and dateFormatter must stay declared above init, because init calls
    // getPDFFileName, which reads both. The file name therefore reflects when this view model was
    // created.
    private val generationDate = Date()
    private val dateFormatter = SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault())


    private val creator: PdfCreator
    private val mPdfBitmaps = MutableLiveData<List<Bitmap>>()
    val pdfBitmaps: LiveData<List<Bitmap>> = mPdfBitmaps

    private val mPdfError = MutableLiveData<String>()
    val pdfError: LiveData<String> = mPdfError

    init
    {
        // The [creator] builds the PDF file with the given page size and margins,
        // then hands the created file to [onPdfCreated].
        creator = PdfCreator(
                context = getApplication(),
                doneCallback = this::onPdfCreated,
                pdfFrame = RectF(0F,0F,1000F,1500F),
                sideMargin = 100F,
                topMargin = 50F,
                bottomMargin = 0F,
                headerHeight = 100F,
                footerHeight = 100F,
                pdfFileName = this.getPDFFileName()
        )
    }

    /**
     * @param startDate : Start date of the report, used to select injections.
     * @param endDate   : End date of the report, used to select injections.
     */
    fun loadInjections(startDate: Date, endDate: Date) {
        val injections = injectionRepository.getNotDeletedInjections(startDate, endDate)

        creator.createPDF(injections, startDate, endDate)
    }




    /**
     * Callback that is called after the [PdfCreator.createPDF] is finished.
     * Renders each page of the PDF in the [ParcelFileDescriptor] to a bitmap.
     */
    internal fun onPdfCreated(pdfParcelFileDescriptor: ParcelFileDescriptor)
    {
        val dataToDisplay: MutableList<Bitmap> = ArrayList()

        try {
            val renderer = PdfRenderer(pdfParcelFileDescriptor)
            LogUtils.d("MALLYA", "PDF PAGE COUNT: "+ renderer.pageCount)
            for(i in 0 until renderer.pageCount)
            {
                val page      = renderer.openPage(i)
                val bitmap    = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)

                dataToDisplay.add(copy)

                // PdfRenderer allows one open page at a time, so each page must be closed before
                // the next is opened.
                page.close()
            }

            renderer.close()
            pdfParcelFileDescriptor.close()


            // A PDF with no pages posts neither bitmaps nor an error.
            if(!dataToDisplay.isEmpty())
            {
                LogUtils.d("MALLYA", "DISPLAY PDF PREVIEW")
                // Setting value directly requires the main thread, so onPdfCreated must be called
                // there.
                mPdfBitmaps.value = dataToDisplay
            }
        } catch (e: Exception){
            mPdfError.value = getApplication<Application>().getString(R.string.report_settings_genFailure)
        }

    }

    fun computeNumberOfDayBetweenTwoDate(startDate: Calendar, endDate: Calendar): Int {
        // The day count is inclusive and rounds to the nearest day, so the hour a daylight-saving
        // change adds or removes does not count. Equal dates give 1, 48 hours apart gives 3.
        return ((endDate.timeInMillis - startDate.timeInMillis).toFloat() / (24 * 60 * 60 * 1000)).roundToInt() + 1
    }

    fun getPDFFileName(): String {
        val pdfExtension = getApplication<Application>().getString(R.string.pdf_report_extension)
        val dateWithExtension = dateFormatter.format(this.generationDate) + pdfExtension
        // The date part follows the pattern dd-MM-yyyy_HH-mm, then the extension, inserted into
        // the filename resource.
        return getApplication<Application>().getString(R.string.report_pdfScreen_pdfFilename, dateWithExtension)
    }
}
