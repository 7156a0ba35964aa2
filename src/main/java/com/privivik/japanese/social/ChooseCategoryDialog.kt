/*
 * Shows a dialog that cannot be cancelled, listing categories as tags that start selected when the
 * category's user flag is true. Clicking a tag flips its selected state and text color, passes the
 * tag text and position to onTagClickListener, and sets isChange. Done closes the dialog only when
 * isValid finds a category whose user flag is true. onDoneClickListener runs only if at least one
 * tag was clicked first. isValid reads the categories list, not the tag views, so toggling a tag
 * does not by itself change whether Done is accepted.
 */
package com.privivik.japanese.social

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import co.lujun.androidtagview.TagContainerLayout
import co.lujun.androidtagview.TagView

import com.privivik.japanese.R
import com.privivik.japanese.social.model.CategoryJsonObject

class ChooseCategoryDialog(context: Context,private val categories : List<CategoryJsonObject>) :
    Dialog(context), TagView.OnTagClickListener {
    /**
     * Both callbacks default to no-op lambdas, so the dialog works even if the caller never
     * assigns them.
     */
    var onTagClickListener : ((String?, Int) -> Unit) = { _, _ -> }
    var onDoneClickListener : (() -> Unit) = { }
    var isChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature must be removed before setContentView, and the transparent window
        // background lets the layout draw its own shape.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_choose_category)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // index of the tag view, counts only the categories that were added as tags
        var count = 0
        for (i in categories.indices) {
            // A null id becomes -1, so categories with a null or negative id get no tag; for ids
            // [5, null, 7], tags go to positions 0 and 1, and the third category uses tag 1.
            if((categories[i].id ?: -1) >= 0) {
                findViewById<TagContainerLayout>(R.id.listCategories).addTag(categories[i].name)
                with(findViewById<TagContainerLayout>(R.id.listCategories).getTagView(count)) {
                    isSelected = categories[i].user
                    setTagTextColor(
                        ContextCompat.getColor(
                            this@ChooseCategoryDialog.context, if (categories[i].user) android.R.color.white else R.color.secondaryText
                        )
                    )
                }
                count++
            }
        }
        findViewById<TagContainerLayout>(R.id.listCategories).setOnTagClickListener(this)
        findViewById<AppCompatButton>(R.id.btnDone).setOnClickListener {
            if(isValid()){
                if(isChange) {
                    onDoneClickListener.invoke()
                }
                dismiss()
            }else{
                Toast.makeText(context, R.string.error_not_select_category, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun isValid(): Boolean{
        for(category in categories){
            if (category.user) return true
        }
        return false
    }

    /**
     * position is the tag index, which differs from the categories index when some categories were
     * skipped for their id.
     */
    override fun onTagClick(position: Int, text: String?) {
        with(findViewById<TagContainerLayout>(R.id.listCategories).getTagView(position)){
            isSelected = !isSelected
        }
        // The color is read after the toggle, so a tag that just became selected turns white and a
        // deselected one goes back to the secondary text color.
        findViewById<TagContainerLayout>(R.id.listCategories).getTagView(position).setTagTextColor(ContextCompat.getColor(context, if (findViewById<TagContainerLayout>(R.id.listCategories).getTagView(position).isSelected) android.R.color.white else R.color.secondaryText))
        onTagClickListener.invoke(text, position)
        isChange = true
    }

    /**
     * Cross clicks, long clicks and drags are ignored.
     */
    override fun onTagCrossClick(position: Int) {

    }

    override fun onTagLongClick(position: Int, text: String?) {

    }

    override fun onSelectedTagDrag(position: Int, text: String?) {

    }
}
