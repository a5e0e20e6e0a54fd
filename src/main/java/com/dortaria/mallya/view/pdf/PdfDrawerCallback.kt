/*
 * Lets PdfDrawer request page breaks and ask whether to skip painting.
 */
package com.dortaria.mallya.view.pdf

interface PdfDrawerCallback {
  fun startNewPage()
  fun isInComputeMode(): Boolean
}
