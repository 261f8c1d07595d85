/*
 * Shows a single image full screen. Glide loads the URL saved under imageResUrl in the
 * PREFERENCE_NAME preferences, so the caller has to store it there before starting this activity.
 */
package com.renvilia.renvilia

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

class FullScreenImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)

        // Trova l'ImageView e carica l'immagine con Glide
        val imageView = findViewById<ImageView>(R.id.fullscreenImageView)

        // Recupera l'URL dell'immagine salvato nelle preferenze
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        // toString turns the nullable preference value into a String for Glide.
        val imageResUrl = sharedPreferences.getString("imageResUrl", "").toString()


        Glide.with(this).load(imageResUrl).into(imageView)
    }

}
