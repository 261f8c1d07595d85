/*
 * Shows an order's QR code in its own activity. Glide loads the image URL stored under UrlQrCode
 * in the PREFERENCE_NAME shared preferences into the image view, and the close button finishes the
 * activity.
 */
package com.renvilia.renvilia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class QrCodeOrdineActivity : AppCompatActivity() {

    private lateinit var imgQrCodeOrdine: ImageView
    private lateinit var btnChiudiQrCodeOrdine: Button

    companion object {
        /**
         * Starts the activity from any context without extras, because the image URL is read from
         * shared preferences.
         */
        fun sendIntent(context: Context) {
            val intent = Intent(context, QrCodeOrdineActivity::class.java)
            context.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_ordine)

        imgQrCodeOrdine = findViewById(R.id.imgQrCodeOrdine)
        btnChiudiQrCodeOrdine = findViewById(R.id.btnChiudiQrCodeOrdine)

        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)

        Glide.with(this) // code for loading image
            .load(sharedPreferences.getString("UrlQrCode", "").toString())
            .into(imgQrCodeOrdine)
            .also {
                // The listener is attached as soon as the Glide request is set up, whether or not
                // the image has finished loading.
                btnChiudiQrCodeOrdine.setOnClickListener() {
                    this.finish()
                }
            }
    }
}
