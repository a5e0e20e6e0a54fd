/*
 * Shows injections as date-sorted bubbles in a RecyclerView, and tracks one injection key per
 * calendar day. setData replaces the whole list and redraws it. addData merges a batch, keeps the
 * view on the newest added entry and sends DiffUtil updates. Both rebuild dayFirstInjections and
 * then invalidate item decorations. onAttachedToRecyclerView must run before any bind or addData
 * call, because it stores the RecyclerView, picks the clock format and sets the lateinit item
 * formatter that InjectionBubbleHolder.setInjection uses to write dose, unit, time and warning
 * text.
 */
package com.dortaria.mallya.view.home

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Injection
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Custom [RecyclerView.Adapter] used to display the injection history
 *
 * @param onClickCallback callback defining what to do when a history entry is clicked
 */
class InjectionHistoryAdapter(private val onClickCallback: (Injection) -> Unit) :
    RecyclerView.Adapter<InjectionHistoryAdapter.InjectionBubbleHolder>() {
    /**
     * Calendar-day key used to group injections; two injections at 08:00 and 21:30 on the same day
     * give the same key.
     */
    private val dateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    private var dateFormat24Hour = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var dateFormat12Hour = SimpleDateFormat("hh:mm", Locale.getDefault())
    /**
     * Pattern "a" gives only the AM/PM marker, which is shown only when the 12-hour clock is in
     * use.
     */
    private var item24hDateFormater = SimpleDateFormat("a", Locale.getDefault())
    /**
     * Assigned in onAttachedToRecyclerView; binding a holder before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var itemDateFormatter: DateFormat
    /**
     * Keeps at most one decimal and drops a zero fraction: 3.0 formats as "3" and 2.5 as "2.5".
     */
    private val doseNumberFormatter = DecimalFormat().apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }
    /**
     * Null until the adapter is attached; addData, unit lookup and decoration invalidation go
     * through it.
     */
    private var recyclerView: RecyclerView? = null
    private var historyTouchListener: InjectionHistoryTouchListener? = null
    private var use24HourClock = false
    /**
     * Kept in ascending date order; addData replaces it with a new sorted list, so don't hold on
     * to the old reference.
     */
    var dataSet = mutableListOf<Injection>()
    /**
     * One injectionPk per calendar day, in the order the days first appear in the sorted list.
     */
    var dayFirstInjections = mutableListOf<String>()
    /**
     * Holds the last batch passed to addData; onBindViewHolder takes each entry out when it is
     * bound.
     */
    private val addDataSet = mutableListOf<Injection>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // The listener reports an adapter position, which is mapped straight into dataSet, so it
        // must point to an existing index.
        this.historyTouchListener = InjectionHistoryTouchListener(recyclerView, clickCallback = {
            onClickCallback(dataSet[it])
        })
        // The system clock setting is read once per attach, so a later change is picked up only
        // after reattaching.
        this.use24HourClock = android.text.format.DateFormat.is24HourFormat(this.recyclerView?.context)
        this.itemDateFormatter = if (this.use24HourClock) dateFormat24Hour else dateFormat12Hour
        recyclerView.setOnTouchListener(historyTouchListener)
    }

    fun setData(dataSet: List<Injection>) {
        // A null date throws here. sortedBy is stable, so injections with the same date keep their
        // input order.
        val injectionSortedList = dataSet.sortedBy { it.date!! }
        this.dataSet.clear()
        this.dataSet.addAll(injectionSortedList)
        // mutableMapOf keeps insertion order, so with the sorted input the days come out in
        // ascending order.
        val dayFirstInjectionsMap = mutableMapOf<String, MutableList<Injection>>()
        for (dayFirstInjection in injectionSortedList) {
            val dayFirstInjectionDate = dateFormatter.format(dayFirstInjection.date!!)
            val injectionList = dayFirstInjectionsMap.getOrPut(dayFirstInjectionDate) { mutableListOf() }
            injectionList.add(dayFirstInjection)
        }
        dayFirstInjections.clear()
        for (injectionList in dayFirstInjectionsMap.values) {
            // The list is in ascending order, so last() is the latest injection of that day; for
            // entries at 08:00 and 21:30 it is the 21:30 key.
            dayFirstInjections.add(injectionList.last().injectionPk)
        }
        // Every item is rebound. The decorations are invalidated afterwards so they are worked out
        // again from the new dayFirstInjections.
        this.notifyDataSetChanged()
        recyclerView?.invalidateItemDecorations()
    }

    fun addData(dataSetPart: List<Injection>) {
        // Needs an attached RecyclerView with a LinearLayoutManager; otherwise the cast throws.
        val linearLayoutManager = this.recyclerView?.layoutManager as LinearLayoutManager
        // Returns -1 when nothing is visible, and then there is no reference entry for the scroll
        // check below.
        val lastPosition = linearLayoutManager.findLastVisibleItemPosition()
        var lastVisibleInjection: Injection? = null
        if (lastPosition != -1) {
            lastVisibleInjection = dataSet[lastPosition]
        }
        this.addDataSet.clear()
        this.addDataSet.addAll(dataSetPart)
        // Snapshot of the list before the merge, needed as the "old" side of the diff.
        val oldList = mutableListOf<Injection>()
        oldList.addAll(dataSet)
        // With an empty batch nothing else changes: no diff and no scrolling.
        if (dataSetPart.isNotEmpty()) {
            // The latest-dated injection of the batch, used to decide whether to scroll.
            val lastAddedInjection = dataSetPart.sortedBy { it.date }.last()
            this.dataSet.addAll(dataSetPart)
            // Duplicates are not removed; an injection already in dataSet and in the batch ends up
            // listed twice.
            this.dataSet = this.dataSet.sortedBy { it.date }.toMutableList()
            val dayFirstInjectionsMap = mutableMapOf<String, MutableList<Injection>>()
            for (dayFirstInjection in this.dataSet) {
                // Same per-day grouping as setData, now over the merged list; a null date throws
                // here.
                val dayFirstInjectionDate = dateFormatter.format(dayFirstInjection.date!!)
                val injectionList = dayFirstInjectionsMap.getOrPut(dayFirstInjectionDate) { mutableListOf() }
                injectionList.add(dayFirstInjection)
            }
            this.dayFirstInjections.clear()
            for (injectionList in dayFirstInjectionsMap.values) {
                dayFirstInjections.add(injectionList.last().injectionPk)
            }
            // Scrolls only when the newest added entry sorts after the last visible one. With last
            // visible index 9 and new entry at 12 it scrolls to 12; if the new entry lands at 5,
            // the view stays.
            if (lastVisibleInjection != null) {
                val lastVisibleItemIndex = this.dataSet.indexOf(lastVisibleInjection)
                val lastAddedItemIndex = this.dataSet.indexOf(lastAddedInjection)
                if (lastAddedItemIndex > lastVisibleItemIndex) {
                    this.recyclerView?.scrollToPosition(lastAddedItemIndex)
                }
            }
            // Items match by injectionPk and contents by equals, so only the changed rows get
            // insert, move and change notifications instead of a full rebind.
            val diffCallback = InjectionHistoryDiffCallback(oldList, this.dataSet)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            diffResult.dispatchUpdatesTo(this)
            this.recyclerView?.invalidateItemDecorations()
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InjectionBubbleHolder {
        val injectionItem = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.injection_item, viewGroup, false)
        return InjectionBubbleHolder(injectionItem)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: InjectionBubbleHolder, position: Int) {
        val currentInjection = dataSet[position]
        // A null drug throws. The unit "IU" is swapped for the localized insulin unit string,
        // which is null when the adapter is not attached.
        var unit: String? = currentInjection.drug!!.unit
        if (unit == "IU") {
            unit = recyclerView?.context?.getString(R.string.common_insulinUnit)
        } else {
            unit = currentInjection.drug!!.unit
        }
        holder.setInjection(
            currentInjection,
            this.itemDateFormatter,
            this.doseNumberFormatter,
            unit,
            use24HourClock,
            item24hDateFormater
        )
        // Takes out the first equal entry, if there is one.
        this.addDataSet.remove(currentInjection)
    }

    /**
     * Holds the views of one bubble item. Holders are reused, so setInjection sets every
     * visibility, size and text on each call.
     */
    class InjectionBubbleHolder(injectionItem: View) : RecyclerView.ViewHolder(injectionItem) {
        private val bubbleView = injectionItem.findViewById<BubbleView>(R.id.bubbleView)
        private val injectionDose = injectionItem.findViewById<TextView>(R.id.injectionDose)
        private val injectionFormat = injectionItem.findViewById<TextView>(R.id.injectionFormat)
        private val injectionTime = injectionItem.findViewById<TextView>(R.id.injectionTime)
        private val injection24hFormat = injectionItem.findViewById<TextView>(R.id.injection24hFormat)
        private val primingTextView = injectionItem.findViewById<TextView>(R.id.primingTextView)
        private val doseNotRecordedOrDrugUndeterminedTextView =
            injectionItem.findViewById<TextView>(R.id.doseNotRecordedOrDrugUndeterminedTextView)

        /**
         * Written on each bind and not read in this class.
         */
        private var injectionValue: Injection? = null

        /**
         * The warning text is set first, and the visibility branches below depend on it.
         */
        fun setInjection(
            injection: Injection,
            dateFormatter: DateFormat,
            doseNumberFormatter: DecimalFormat,
            unit: String?,
            use24HourClock: Boolean,
            item24hDateFormater: DateFormat
        ) { // sets the components of the UI item with the suitable information
            this.injectionValue = injection
            bubbleView.setInjection(injection, showAsPriming = injection.isPriming)
            val time = dateFormatter.format(injection.date!!)
            var time24hFormat = ""
            // With the 24-hour clock the AM/PM field gets an empty string, which clears text left
            // from an earlier bind.
            if (!use24HourClock) {
                time24hFormat = item24hDateFormater.format(injection.date!!)
            }
            var doseValue = ""
            var unitDisplay = ""
            // An undetermined dose is checked before the increment flag, so when both apply the
            // drug-undetermined message wins. In the third case the warning is cleared so a reused
            // holder doesn't keep an old message.
            if (injection.isUnderterminedDose()) {
                setTextDrugUndetermined()
            } else if (!injection.hasIncrementSet) {
                setTextDoseNotRecorded()
            } else {
                doseNotRecordedOrDrugUndeterminedTextView.setText("", TextView.BufferType.NORMAL)
                doseNotRecordedOrDrugUndeterminedTextView.visibility = View.INVISIBLE
            }
            // Priming entries hide dose and unit and use a 15sp time. The warning shows only for
            // an undetermined drug, even when no increment is set.
            if (injection.isPriming) {
                primingTextView.visibility = View.VISIBLE
                bubbleView.visibility = View.VISIBLE
                injectionDose.visibility = View.INVISIBLE
                injectionFormat.visibility = View.INVISIBLE
                injectionTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                if (injection.isUnderterminedDose()) {
                    doseNotRecordedOrDrugUndeterminedTextView.visibility = View.VISIBLE
                } else {
                    doseNotRecordedOrDrugUndeterminedTextView.visibility = View.INVISIBLE
                }
            } else {
                // The dose is shown only when an increment is set. For example, dose 2.5 with unit
                // "U" shows "2.5" and " U".
                if (injection.hasIncrementSet) {
                    doseValue = doseNumberFormatter.format(injection.dose)
                    unitDisplay = " " + unit
                    injectionDose.visibility = View.VISIBLE
                    injectionFormat.visibility = View.VISIBLE
                } else { //doseNotSet
                    injectionDose.visibility = View.INVISIBLE
                    injectionFormat.visibility = View.INVISIBLE
                }
                if (doseNotRecordedOrDrugUndeterminedTextView.text == "") {
                    doseNotRecordedOrDrugUndeterminedTextView.visibility = View.INVISIBLE
                } else {
                    doseNotRecordedOrDrugUndeterminedTextView.visibility = View.VISIBLE
                }
                primingTextView.visibility = View.INVISIBLE
                bubbleView.visibility = View.VISIBLE
                // Non-priming entries use a 27sp time; the size is set on every bind because the
                // holder may have shown a priming entry before.
                injectionTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27F)
            }
            // doseValue and unitDisplay stay empty in the branches that hide them, so old text is
            // overwritten.
            injectionDose.text = doseValue
            injectionFormat.text = unitDisplay
            injectionTime.text = time
            injection24hFormat.text = time24hFormat
        }

        private fun setTextDoseNotRecorded() { // puts two lines of text on the bubble view warning the user that the injection dose has not been specified yet
            val boldBigText = SpannableString(
                doseNotRecordedOrDrugUndeterminedTextView.context.resources.getString(
                    R.string.home_injection_unknownDose
                )
            )
            val italicSmallText = SpannableString(
                doseNotRecordedOrDrugUndeterminedTextView.context.resources.getString(
                    R.string.home_injection_unknownDose_tapHere
                )
            )
            // RelativeSizeSpan(1f) keeps the first line at normal size, and the second line is
            // drawn at 80%.
            boldBigText.setSpan(StyleSpan(Typeface.BOLD), 0, boldBigText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            boldBigText.setSpan(RelativeSizeSpan(1f), 0, boldBigText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            italicSmallText.setSpan(StyleSpan(Typeface.ITALIC), 0, italicSmallText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            italicSmallText.setSpan(RelativeSizeSpan(0.8f), 0, italicSmallText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val str = SpannableStringBuilder()
            str.append(boldBigText)
            // appendLine adds a newline, which puts the prompt on its own line under the heading.
            str.appendLine()
            str.append(italicSmallText)
            doseNotRecordedOrDrugUndeterminedTextView.setBackgroundResource(R.drawable.dose_type_specify_textview)
            doseNotRecordedOrDrugUndeterminedTextView.setText(str, TextView.BufferType.SPANNABLE)
        }

        private fun setTextDrugUndetermined() { // puts two lines of text on the bubble view warning the user that the drug administered has not been specified yet
            val boldBigText = SpannableString(
                doseNotRecordedOrDrugUndeterminedTextView.context.resources.getString(
                    R.string.home_injection_drugUndertermined
                )
            )
            val italicSmallText = SpannableString(
                doseNotRecordedOrDrugUndeterminedTextView.context.resources.getString(
                    R.string.home_injection_drugUndertermined_tap_here
                )
            )
            boldBigText.setSpan(StyleSpan(Typeface.BOLD), 0, boldBigText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            boldBigText.setSpan(RelativeSizeSpan(1f), 0, boldBigText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            italicSmallText.setSpan(StyleSpan(Typeface.ITALIC), 0, italicSmallText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            italicSmallText.setSpan(RelativeSizeSpan(0.8f), 0, italicSmallText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val str = SpannableStringBuilder()
            str.append(boldBigText)
            str.appendLine()
            str.append(italicSmallText)
            // Built the same way as the unknown-dose message; only the strings and this background
            // differ.
            doseNotRecordedOrDrugUndeterminedTextView.setBackgroundResource(R.drawable.home_drug_undetermined)
            doseNotRecordedOrDrugUndeterminedTextView.setText(str, TextView.BufferType.SPANNABLE)
        }
    }
}
