/*
 * Drives a home-screen widget whose page flipper is filled by WidgetService and stepped by two
 * buttons. For each widget id, onUpdate builds a remote-adapter intent and two broadcast pending
 * intents that carry that id back to this provider. onReceive handles both the refresh and the
 * next action by advancing the flipper one page, then applies a partial update to the id read from
 * the intent.
 */
package com.privivik.japanese.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.privivik.japanese.R

class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        appWidgetIds.forEach { id ->
            val view = RemoteViews(context.packageName, R.layout.layout_widget)
            val intent = Intent(context, WidgetService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // Intents that differ only in extras compare as equal. Encoding the intent into its
            // own data URI makes each widget's adapter intent distinct, so widgets do not share
            // one adapter.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            view.setRemoteAdapter(R.id.page_flipper, intent)
            //next
            val nextIntent = Intent(context, WidgetProvider::class.java)
            nextIntent.action = NEXT_ACTION
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // The two buttons use the widget id as request code and have different actions, so
            // their pending intents stay distinct for each widget.
            view.setOnClickPendingIntent(
                R.id.next,
                PendingIntent.getBroadcast(context, id, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )

            //refresh
            val refreshIntent = Intent(context, WidgetProvider::class.java)
            refreshIntent.action = REFRESH_ACTION
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            view.setOnClickPendingIntent(
                R.id.refresh,
                PendingIntent.getBroadcast(
                    context,
                    id,
                    refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            appWidgetManager.updateAppWidget(id, view)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call still dispatches the standard widget broadcasts, such as update
        // requests, to onUpdate.
        super.onReceive(context, intent)
        val action = intent.action
        if (action == REFRESH_ACTION) {
            next(context, intent, false)
        }
        if (action == NEXT_ACTION) {
            next(context, intent, false)
        }
    }

    private fun next(context: Context, intent: Intent, isPrevious: Boolean) {
        val views = RemoteViews(context.packageName, R.layout.layout_widget)
        if (isPrevious) {
            views.showPrevious(R.id.page_flipper)
        } else {
            views.showNext(R.id.page_flipper)
        }
        // If the id extra is missing, the lookup falls back to 0. The partial update applies only
        // the flipper step and keeps the widget's other remote views.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), views)
    }

    companion object {
        /**
         * These strings must match the actions set on the button intents in onUpdate, because
         * onReceive compares against them.
         */
        val NEXT_ACTION = "NEXT"
        val REFRESH_ACTION = "REFRESH"
    }
}
