/*
 * Loads the images referenced in HTML text into a TextView through Glide. Html calls getDrawable
 * for each image source, which returns a placeholder drawable at once and gives that same object
 * to Glide as its load target. When Glide reports a placeholder, an error drawable or a finished
 * bitmap, the target swaps in that inner drawable. It then sizes it to the TextView width and
 * resets the text so the image span is laid out again.
 */
package com.privivik.japanese.social.untils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

class GlideImageGetter(private val context: Context, private val textView: TextView) : Html.ImageGetter {
    override fun getDrawable(source: String?): Drawable {
        val drawable = BitmapDrawablePlaceholder()
        // A null or blank source starts no load, so the returned placeholder never gets an inner
        // drawable and draws nothing.
        if (source != null && !source.isBlank()) {
            Glide.with(context).asBitmap()
                    .load(source)
                    .into(drawable)
        }
        return drawable
    }

    /**
     * The 1x1 bitmap only satisfies the BitmapDrawable constructor; draw is overridden, so that
     * bitmap is never painted.
     */
    private inner class BitmapDrawablePlaceholder : BitmapDrawable(context.resources,  Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), Target<Bitmap> {
        /**
         * Stays null until Glide delivers its first drawable; until then draw does nothing.
         */
        protected var _drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            if (_drawable != null) {
                try {
                    _drawable!!.draw(canvas)
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }

        // Scales the drawable down to the TextView's width and forces a re-layout of the text
        private fun setDrawable(drawable: Drawable) {
            _drawable = drawable
            val drawableWidth = drawable.intrinsicWidth
            val drawableHeight = drawable.intrinsicHeight
            val width = textView.measuredWidth
            // Images wider than the view shrink with their aspect ratio kept, using integer math:
            // 800x600 in a 400-pixel view gives 400x300. Narrower images keep their intrinsic
            // size.
            if (drawableWidth > width) {
                val with = width
                val height = drawableHeight * width / drawableWidth
                drawable.setBounds(0, 0, with, height)
                // The outer bounds are set too, because the image span reserves space from this
                // placeholder's bounds, not from the inner drawable's.
                bounds = Rect(0, 0, with, height)
            } else {
                drawable.setBounds(0, 0, drawableWidth, drawableHeight)
                bounds = drawable.bounds
            }
            textView.text = textView.text
        }

        override fun onLoadStarted(placeholder: Drawable?) {
            if (placeholder != null) {
                setDrawable(placeholder)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            if (errorDrawable != null) {
                setDrawable(errorDrawable)
            }
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            setDrawable(BitmapDrawable(context.resources, resource))
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            if (placeholder != null) {
                setDrawable(placeholder)
            }
        }

        override fun getSize(cb: SizeReadyCallback) {
            // Posting delays the size report until queued layout work on the TextView has run, so
            // Glide gets the measured width and height.
            textView.post { cb.onSizeReady(textView.width, textView.height) }
        }

        override fun removeCallback(cb: SizeReadyCallback) {
        }

        override fun onStop() {
        }

        override fun onDestroy() {
        }

        override fun setRequest(request: com.bumptech.glide.request.Request?) {
        }

        override fun getRequest() = null

        override fun onStart() {
        }

    }
}
