/*
 * STAND-IN for play-services-vision's BarcodeDetector (a device library, not served here):
 * decodes the QR codes in each camera frame for real with ZXing.
 */
package com.google.android.gms.vision.barcode

import android.content.Context
import android.graphics.Bitmap
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class BarcodeDetector private constructor(private val formati: Int) : Detector<Barcode>() {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var formati = Barcode.ALL_FORMATS

        fun setBarcodeFormats(formati: Int): Builder = apply { this.formati = formati }

        fun build(): BarcodeDetector = BarcodeDetector(formati)
    }

    override fun rileva(fotogramma: Bitmap): SparseArray<Barcode> {
        val trovati = SparseArray<Barcode>()
        // Only QR codes are decoded here, even with ALL_FORMATS, whereas the real detector also
        // finds other formats such as EAN or Code 128.
        if (formati != Barcode.ALL_FORMATS && formati and Barcode.QR_CODE == 0) return trovati
        val larghezza = fotogramma.width
        val altezza = fotogramma.height
        val pixel = IntArray(larghezza * altezza)
        fotogramma.getPixels(pixel, 0, larghezza, 0, 0, larghezza, altezza)
        val immagine = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(larghezza, altezza, pixel)))
        val risultati = try {
            QRCodeMultiReader().decodeMultiple(immagine, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        risultati.forEachIndexed { i, risultato -> trovati.put(i, Barcode(risultato.text)) }
        return trovati
    }
}
