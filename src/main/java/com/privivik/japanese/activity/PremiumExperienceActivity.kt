/*
 * Shows the premium feature pages in a swipeable pager with a dot indicator, and a toolbar whose
 * up arrow closes the screen.
 */
package com.privivik.japanese.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.privivik.japanese.R
import com.privivik.japanese.adapter.PremiumExVPAdapter

import me.relex.circleindicator.CircleIndicator

class PremiumExperienceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_experience)
        findViewById<ViewPager>(R.id.viewPager).adapter = PremiumExVPAdapter(supportFragmentManager)
        // Binds the indicator to the same pager, so its dots follow the page the user swipes to.
        findViewById<CircleIndicator>(R.id.indicator).setViewPager(findViewById(R.id.viewPager))
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.premium_experience)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like the back button and consumes the event.
                onBackPressed()
                return true
            }
            else -> {
            }
        }
        // Any other menu item is left to the superclass's default handling.
        return super.onOptionsItemSelected(item)
    }
}
