package com.privivik.japanese.activity.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityOptionsCompat
import com.privivik.japanese.model.data.NewsItem

/**
 * The article screen of a related news item opened from another article: the same screen as
 * NewsActivity, opened for that item, with its community translations on top when asked for.
 */
class DetailNewsActivity : NewsActivity() {

    companion object {
        /**
         * Opens [item]; [isTranslate] also opens its translations. [view] (the row's image), when
         * given, is where the new screen grows from.
         */
        fun start(context: Context, item: NewsItem, isEasy: Boolean, isTranslate: Boolean, view: View? = null) {
            val intent = Intent(context, DetailNewsActivity::class.java)
            intent.putExtra("ID", item.id)
            intent.putExtra("IS_EASY", isEasy)
            intent.putExtra("IS_TRANSLATE", isTranslate)
            val options = view?.let { ActivityOptionsCompat.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle() }
            context.startActivity(intent, options)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so returning to a recreated screen does not open it again.
        if (savedInstanceState == null && intent.getBooleanExtra("IS_TRANSLATE", false)) {
            openTranslate()
        }
    }
}
