/*
 * Shows a notifications screen that holds only a label, opened from any Context through
 * sendIntent.
 */
package com.renvilia.renvilia

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class NotificheActivity : AppCompatActivity() {

    companion object {
        fun sendIntent(context: Context) {
            val intent = Intent(context, NotificheActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifiche)
        // The grey italic style is set in code after the layout is inflated, so it overrides
        // whatever the layout gives this label.
        findViewById<TextView>(R.id.lblNessunaNotifica).apply {
            setTextColor(Color.LTGRAY)
            setTypeface(null, Typeface.ITALIC)
        }
    }
}
