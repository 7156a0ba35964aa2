/*
 * Deletes the activity's audio file and reports the result with a short toast. The file and views
 * are read from the provider's activity when execute runs.
 */
package com.privivik.japanese.activity.news

import android.widget.Toast
import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback

class DeleteFileAudioCallbackListener(private val owner: DeleteFileAudioCallbackProvider) :
    VoidCallback {
    override fun execute() {
        // File.delete returns false when the file is absent or cannot be removed, so the download
        // icon comes back only after a real deletion.
        if (owner.activity.fileAudio.delete()) {
            owner.activity.apply {
                downLoadBtn.setImageResource(R.drawable.ic_download)
                Toast.makeText(
                    this,
                    resources.getString(R.string.delete_audio_successfully),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        } else {
            // On failure the button icon stays unchanged and only the failure message is shown.
            owner.activity.apply {
                Toast.makeText(
                    this,
                    resources.getString(R.string.delete_audio_failed),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
