/*
 * Hosts the location alerts screen for one spot. start packs the spot id and name into the
 * launching intent. onCreate builds a plain frame as the content root and places a
 * LocationAlertsFragment, built from those extras, into it.
 */
package com.calvarix.android.alerts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.calvarix.android.R
import com.calvarix.android.fragment.LocationAlertsFragment

class AlertConfigurationActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context, spotId: Int, name: String?) {
            val intent = Intent(context, AlertConfigurationActivity::class.java)
            intent.putExtra("spotId", spotId)
            intent.putExtra("name", name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        // Black status bar background
        window.statusBarColor = android.graphics.Color.BLACK
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Create a FrameLayout as content root that responds to system window insets
        val contentFrame = FrameLayout(this).apply {
            // The container needs this id because the fragment transaction below targets
            // R.id.root.
            id = R.id.root
            fitsSystemWindows = true
        }

        // Set the content view
        setContentView(contentFrame)

        // This runs only on first creation, because after recreation the fragment manager restores
        // the existing fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = LocationAlertsFragment.newInstance(
                intent.getIntExtra("spotId", 0),
                intent.getStringExtra("name")
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.root, fragment)
                .commit()
        }
    }
}
