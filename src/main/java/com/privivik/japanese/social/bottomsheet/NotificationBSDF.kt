/*
 * Shows a bottom sheet listing the notifications in a NotificationJsonObject and serves as the
 * list adapter's click callback. When a row is tapped, an unread item is reported to the server on
 * a background coroutine and marked as viewed locally. The tap then goes to the optional outer
 * callback, and the sheet closes. Constructing the dialog displays it.
 */
package com.privivik.japanese.social.bottomsheet

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.privivik.japanese.R
import com.privivik.japanese.social.adapter.NotificationAdapter
import com.privivik.japanese.social.i.NotificationCallback
import com.privivik.japanese.social.model.NotificationJsonObject
import com.privivik.japanese.social.untils.SocialHelper
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody

class NotificationBSDF(
    context: Context,
    private val token: String,
    notificationJsonObject: NotificationJsonObject,
    private val notificationCallback: NotificationCallback?
) : BottomSheetDialog(context), View.OnClickListener, NotificationCallback {

    init {
        setContentView(R.layout.bs_df_notification)
        // The sheet is shown before its views are looked up, so creating an instance is enough to
        // display it.
        show()

        findViewById<View>(R.id.btnClose)?.setOnClickListener(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView.setHasFixedSize(true)
        // Passing this as the callback sends row taps to execute. A null results list gives the
        // adapter null.
        recyclerView.adapter = NotificationAdapter(this.context,notificationJsonObject.results?.toMutableList(),this)

    }


    override fun onClick(view: View) {
       if (view.id == R.id.btnClose){
           dismiss()
       }
    }

    override fun execute(item: NotificationJsonObject.Result, position: Int) {
        // The item is flagged before it is forwarded, so the outer callback already sees view set
        // to true.
        if (!item.view) {
            setViewNotification(token,item.notifyId!!)
            item.view = true
        }
        notificationCallback?.execute(item,position)
        dismiss()
    }


    private fun setViewNotification(token: String, id: Int){
        // Each call builds its own scope with a fresh Job that is not tied to the dialog, so the
        // request continues after dismiss.
        CoroutineScope(Dispatchers.IO + Job()).launch{
            val json = "{\"token\": \"$token\", \"id\": $id}"
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            try {
                // This is a blocking call on the IO dispatcher. The response is ignored, and only
                // IOException is caught.
                SocialHelper.getPrivivikApiHttp().setViewNotification(body).execute()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
