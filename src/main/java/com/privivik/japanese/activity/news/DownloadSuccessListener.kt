/*
 * When the callback executes, it switches the activity's download button image to the
 * ic_delete_file drawable.
 */
package com.privivik.japanese.activity.news

import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback

class DownloadSuccessListener(private val owner: DownloadSuccessProvider) : VoidCallback {

    override fun execute() {
        owner.activity.downLoadBtn.setImageResource(R.drawable.ic_delete_file)
    }
}
