/*
 * Each invoke supplies a new DeleteFileAudioCallbackListener that reaches NewsActivity through
 * this provider.
 */
package com.privivik.japanese.activity.news

class DeleteFileAudioCallbackProvider(val activity: NewsActivity) : Function0<DeleteFileAudioCallbackListener> {

    override fun invoke(): DeleteFileAudioCallbackListener = DeleteFileAudioCallbackListener(this)

}
