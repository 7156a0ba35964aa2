package com.privivik.japanese.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that shows long text cut to [TRIM_LENGTH] characters with an ellipsis; a tap shows
 * the whole text, another tap cuts it again. setTrim(false) always shows the whole text.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var originalText: CharSequence? = null
    private var bufferType: BufferType = BufferType.NORMAL
    private var trim = true
    private var expanded = false

    init {
        // Text set by the layout went through setText before the fields above were set up.
        originalText = super.getText()
        showText()
        setOnClickListener {
            if (trim && isLong()) {
                expanded = !expanded
                showText()
            }
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        originalText = text
        bufferType = type ?: BufferType.NORMAL
        expanded = false
        showText()
    }

    fun setTrim(trim: Boolean) {
        this.trim = trim
        showText()
    }

    private fun isLong(): Boolean = (originalText?.length ?: 0) > TRIM_LENGTH

    private fun showText() {
        val text = originalText
        val shown = if (text != null && trim && !expanded && isLong()) {
            SpannableStringBuilder(text, 0, TRIM_LENGTH).append(ELLIPSIS)
        } else text
        super.setText(shown, bufferType)
    }

    companion object {
        private const val TRIM_LENGTH = 200
        private const val ELLIPSIS = "…"
    }
}
