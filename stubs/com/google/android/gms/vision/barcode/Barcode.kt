/*
 * STAND-IN for play-services-vision's Barcode: what the barcode detector found.
 */
package com.google.android.gms.vision.barcode

class Barcode internal constructor(@JvmField val rawValue: String) {
    companion object {
        const val ALL_FORMATS = 0
        const val QR_CODE = 256
    }
}
