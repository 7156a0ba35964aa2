/*
 * Supplies five fixed intro pages to a ViewPager, each an inflated item_intro layout whose image
 * is chosen by page position. instantiateItem adds the view to the container and returns the view
 * itself as the page key. That is why isViewFromObject compares by identity, and why destroyItem
 * can cast the key back to a View to remove it.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.privivik.japanese.R

class IntroVPAdapter(private val context: Context) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        // Must match the five positions handled in instantiateItem.
        return 5
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(container.context).inflate(R.layout.item_intro, container, false)
        when(position) {
            0 ->  itemView.findViewById<ImageView>(R.id.imageIntro).setImageResource(R.drawable.img_intro_1)
            1 ->  itemView.findViewById<ImageView>(R.id.imageIntro).setImageResource(R.drawable.img_intro_2)
            2 ->  itemView.findViewById<ImageView>(R.id.imageIntro).setImageResource(R.drawable.img_intro_3)
            3 ->  itemView.findViewById<ImageView>(R.id.imageIntro).setImageResource(R.drawable.img_intro_4)
            4 ->  itemView.findViewById<ImageView>(R.id.imageIntro).setImageResource(R.drawable.img_intro_5)
        }
        container.addView(itemView)
        return itemView
    }
}
