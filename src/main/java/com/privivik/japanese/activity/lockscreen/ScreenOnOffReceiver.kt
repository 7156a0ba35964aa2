/*
 * Reacts to screen-on, screen-off and user-present broadcasts by showing, refreshing or closing
 * LockScreenActivity, and does nothing while a call is active. On screen off it enforces a one-day
 * limit for non-premium users, measured from LockScreenService.timeStart. It then loads entries
 * for the chosen category into the shared companion list and starts the activity only if there is
 * something to show; an existing activity is asked for a new random item instead. On user present
 * it closes an activity that is still locked, or starts one with KEEP set to false.
 */
package com.privivik.japanese.activity.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Entry
import com.privivik.japanese.utils.PreferencesHelper

class ScreenOnOffReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Replaced on screen off only when the category id is positive; otherwise it keeps its
         * earlier value.
         */
        var entries : List<Entry>? = null

        private var isListening = false
    }

    override fun onReceive(mContext: Context?, mIntent: Intent?) {
        // Every branch below needs both the action and the context.
        if (mIntent?.action == null || mContext == null) return
        // Any non-idle call state skips the whole handler, so the lock screen is not shown over a
        // call.
        if (!isCall(mContext)) {
            val telephonyManager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (!isListening) {
                isListening = true
                telephonyManager.listen(object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        super.onCallStateChanged(state, phoneNumber)
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE)
            }
            when (mIntent.action){
                // Only re-applies immersive mode to an activity that already exists; this branch
                // never creates one.
                Intent.ACTION_SCREEN_ON, Intent.ACTION_BOOT_COMPLETED -> {
                    if (LockScreenActivity.getInstance() != null){
                        LockScreenActivity.getInstance()?.hideSystemUI()
                    }
                }
                Intent.ACTION_SCREEN_OFF -> {
                    val preferencesHelper = PreferencesHelper(mContext)
                    // Covers a process in which the service's onCreate has not set the start time,
                    // so the day is counted from this first screen off.
                    if (LockScreenService.timeStart == -1L){
                        LockScreenService.timeStart = System.currentTimeMillis()
                    }
                    // Non-premium users keep the lock screen for one day only
                    if (!preferencesHelper.isPremium()){
                        // Example: with timeStart at 08:00, 86400000 ms (24 h) later is 08:00 the
                        // next day, and the first screen off from then on stops the service and
                        // returns before any activity is shown.
                        if (System.currentTimeMillis() >= LockScreenService.timeStart + 86400000){
                            preferencesHelper.setLockScreen(false)
                            mContext.stopService(Intent(mContext, LockScreenService::class.java))
                            return
                        }
                    }
                    if (LockScreenActivity.getInstance() == null) {
                        val idLockScreen = preferencesHelper.idLockScreen
                        try {
                            var isContinue = true
                            // An id of 0 or less skips the database but still starts the activity
                            // with that id as CATE_ID; a positive id with no entries starts
                            // nothing.
                            if (idLockScreen > 0) {
                                entries = MyWordDatabase.getInstance(mContext).getEntries(idLockScreen, -1, 0, -1)
                                isContinue = !entries.isNullOrEmpty()
                            }
                            if (isContinue){
                                Intent(mContext, LockScreenActivity::class.java).also {
                                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    it.putExtra("CATE_ID", idLockScreen)
                                    mContext.startActivity(it)
                                }
                            }
                        } catch (e: Exception) {
                            // When the query or the start fails, marking the screen unlocked stops
                            // the user-present branch from starting the activity again.
                            LockScreenActivity.setUnlock(true)
                            e.printStackTrace()
                        }
                    } else {
                        // Reuses the existing activity and only changes the item it shows.
                        LockScreenActivity.getInstance()?.displayRandom()
                    }
                }
                Intent.ACTION_USER_PRESENT -> {
                    // Once the activity reports unlocked, user present does nothing.
                    if (!LockScreenActivity.isUnlock()){
                        if (LockScreenActivity.getInstance() != null) {
                            // A live activity that is not finishing is closed together with the
                            // activities below it that share its affinity, and the handler ends
                            // there; a missing or finishing one is started anew instead.
                            if (!LockScreenActivity.getInstance()!!.isFinishing) {
                                LockScreenActivity.getInstance()!!.finishAffinity()
                                return
                            }
                        }
                        try {
                            val intent =
                                Intent(mContext, LockScreenActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("KEEP", false)
                            mContext.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private fun isCall(context: Context): Boolean {
        val manager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Ringing and off-hook both count as a call; only CALL_STATE_IDLE means no call.
        return manager.callState != TelephonyManager.CALL_STATE_IDLE
    }
}
