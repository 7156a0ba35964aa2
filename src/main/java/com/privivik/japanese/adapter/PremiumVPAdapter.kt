/*
 * Supplies the six pages of a premium-features ViewPager, each inflated from one shared layout
 * that holds an image and a text line. The pager calls instantiateItem to build a page. That
 * method loads the page's drawable through Glide, then either sets the description or hides it
 * according to showDes. It adds the view to the container and returns it as the page key.
 * isViewFromObject compares that key with the view by identity, and destroyItem removes the same
 * view, so the object returned by instantiateItem must be the view itself.
 */
package com.privivik.japanese.adapter

import android.content.Context
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.privivik.japanese.R

/**
 * showDes applies to every page and is fixed at construction: either the text line shows the
 * page's description string, or it is set to GONE and takes no space.
 */
class PremiumVPAdapter(private val context: Context, private val showDes: Boolean = true) :
    PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The identity check matches because instantiateItem returns the inflated view as the page
        // object.
        return view === `object`
    }

    override fun getCount(): Int {
        // Kept equal to the cases 0 to 5 in instantiateItem; a higher position would match no case
        // and show the layout's default image and text.
        return 6
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast relies on instantiateItem having returned a View.
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        try {
            // attachToRoot is false, so the view comes back unattached and is added to the
            // container explicitly further down.
            val view =
                LayoutInflater.from(container.context)
                    .inflate(R.layout.item_vp_premium, container, false)
            // Cases differ only in drawable and string; for example, position 2 loads
            // img_premium_camera and, when showDes is true, desc_premium_camera.
            when (position) {
                0 -> {
                    Glide.with(context).load(R.drawable.img_premium_sync)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_sync_premium)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }

                1 -> {
                    Glide.with(context).load(R.drawable.img_premium_no_ads)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_premium_remove_ads)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }

                2 -> {
                    Glide.with(context).load(R.drawable.img_premium_camera)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_premium_camera)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }

                3 -> {
                    Glide.with(context).load(R.drawable.img_premium_news)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_premium_news)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }

                4 -> {
                    Glide.with(context).load(R.drawable.img_premium_practive)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_premium_practive)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }

                5 -> {
                    Glide.with(context).load(R.drawable.img_premium_unlimited)
                        .into(view.findViewById<ImageView>(R.id.image))
                    if (showDes) {
                        view.findViewById<TextView>(R.id.textMessage).text =
                            context.resources.getString(R.string.desc_premium_video)
                    } else {
                        view.findViewById<TextView>(R.id.textMessage).visibility = View.GONE
                    }
                }
            }
            // The pager expects instantiateItem to attach the page itself; without this the page
            // stays empty.
            container.addView(view)
            return view
        } catch (e: InflateException) {
            e.printStackTrace()
        }
        // Reached only after an InflateException, in which case the container stands as the page
        // object.
        return container
    }
}
