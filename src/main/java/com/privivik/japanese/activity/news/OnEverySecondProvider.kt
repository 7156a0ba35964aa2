/*
 * Each invoke creates an OnEverySecondRunnable bound to this provider's NewsActivity.
 */
package com.privivik.japanese.activity.news

class OnEverySecondProvider(val activity: NewsActivity) : Function0<Runnable> {

    override fun invoke(): Runnable = OnEverySecondRunnable(this)

}
