/*
 * Each invoke creates a new DownloadSuccessListener tied to the given NewsActivity.
 */
package com.privivik.japanese.activity.news

class DownloadSuccessProvider(val activity: NewsActivity) :
    Function0<DownloadSuccessListener> {

    override fun invoke(): DownloadSuccessListener = DownloadSuccessListener(this)

}
