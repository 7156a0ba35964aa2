/*
 * Decides the first screen at launch and forwards shared text to it. After fetching remote config,
 * a launch with the SELECT_LANGUAGE extra shows the language chooser; any other launch asks the
 * view model whether local data is empty. The isEmpty observer then picks a route: data present
 * opens MainActivity; empty data with isDownload set shows the download screen and watches
 * downloadState. A successful download shows the intro once, or opens MainActivity on later runs.
 * A failed download shows a retry dialog that cannot be dismissed.
 */
package com.privivik.japanese.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.privivik.japanese.R
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.ChooseLanguageFragment
import com.privivik.japanese.fragment.DownloadDatabaseFragment
import com.privivik.japanese.fragment.IntroFragment
import com.privivik.japanese.google.firebase.FirebaseConfig
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.LocaleHelper
import com.privivik.japanese.utils.isNetWork
import java.lang.ref.WeakReference

class SplashActivity : BaseActivity() {

    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and its
     * LiveData keeps its last value across recreation.
     */
    val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        FirebaseConfig.fetchNewConfig(WeakReference(applicationContext))

        // getBooleanExtra defaults to false, so a launch without the extra takes the checkIsEmpty
        // path.
        if (intent != null && intent.getBooleanExtra("SELECT_LANGUAGE", false)) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.frame, ChooseLanguageFragment()).commitAllowingStateLoss()
        } else {
            viewModel.checkIsEmpty()
        }

        // The observer is registered in both branches; on the SELECT_LANGUAGE path it reacts only
        // if isEmpty holds or later receives a value.
        viewModel.isEmpty
            .observe(this, { isEmpty ->
                if (isEmpty) {
                    // When isDownload is false, the language chooser is shown instead of the
                    // download screen.
                    if (viewModel.isDownload) {
                        supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_right,
                                R.anim.slide_out_left
                            )
                            .replace(R.id.frame, DownloadDatabaseFragment())
                            .commitAllowingStateLoss()

                        // Only SUCCESS and ERROR are handled; any other status leaves the download
                        // screen as it is.
                        viewModel.downloadState.observe(this, { resource ->
                            if (resource.status == DataResource.Status.SUCCESS) {
                                // isShowIntro is cleared after the intro fragment is committed, so
                                // the intro appears on the first successful download only and
                                // later successes go straight to MainActivity.
                                if (preferencesHelper.isShowIntro) {
                                    // Shared text is taken only from a text/plain ACTION_SEND
                                    // (EXTRA_TEXT) or ACTION_PROCESS_TEXT (EXTRA_PROCESS_TEXT);
                                    // every other intent yields null. For example, selecting
                                    // "hello" in another app and choosing this one gives query
                                    // "hello" with position 0.
                                    val content: String? =
                                        if ((intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_PROCESS_TEXT)
                                            && intent.type != null
                                        ) {
                                            if ("text/plain" == intent.type) {
                                                if (Intent.ACTION_SEND == intent.action) {
                                                    intent.getStringExtra(Intent.EXTRA_TEXT)
                                                } else if (intent.getCharSequenceExtra(
                                                        Intent.EXTRA_PROCESS_TEXT
                                                    ) != null
                                                ) {
                                                    intent.getCharSequenceExtra(
                                                        Intent.EXTRA_PROCESS_TEXT
                                                    )!!
                                                        .toString()
                                                } else {
                                                    null
                                                }
                                            } else {
                                                null
                                            }
                                        } else {
                                            null
                                        }

                                    // Null or empty shared text falls back to the WORD and
                                    // POSITION extras, which default to "" and 0 when absent.
                                    val fragment: Fragment = if (content.isNullOrEmpty()) {
                                        IntroFragment.newInstance(
                                            query = intent.getStringExtra("WORD").orEmpty(),
                                            position = intent.getIntExtra(
                                                "POSITION",
                                                0
                                            )
                                        )
                                    } else {
                                        IntroFragment.newInstance(query = content, position = 0)
                                    }

                                    supportFragmentManager
                                        .beginTransaction()
                                        .replace(R.id.frame, fragment)
                                        .commitAllowingStateLoss()
                                    preferencesHelper.isShowIntro = false
                                } else {
                                    startMainActivity()
                                }
                            } else if (resource.status == DataResource.Status.ERROR) {
                                // The messages are resolved through a context set to
                                // MyDatabase.languageApp, so the dialog uses the app's chosen
                                // language rather than the device language.
                                val context: Context =
                                    LocaleHelper.setLocale(this, MyDatabase.languageApp)
                                // Offline, the no-internet text is shown even if the resource
                                // carries a message. Online, the resource message is used unless
                                // it is blank, in which case the generic download error is shown.
                                val message: String = if (isNetWork(this)) {
                                    if (resource.message.isNullOrBlank()) {
                                        context.resources.getString(R.string.error_download_data)
                                    } else {
                                        resource.message
                                    }
                                } else {
                                    context.resources.getString(R.string.error_download_no_internet)
                                }
                                val builder = AlertDialog.Builder(this)
                                builder.apply {
                                    setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton(context.resources.getString(R.string.retry)) { dialog, _ ->
                                            viewModel.downloadTryAgain()
                                            dialog.dismiss()
                                        }
                                }
                                builder.show()
                            }
                        })
                    } else {
                        supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.frame, ChooseLanguageFragment())
                            .commitAllowingStateLoss()
                    }
                } else {
                    startMainActivity()
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Each time the activity resumes while STATE equals 1, STATE is reset to 0 and
        // ChatHeadService is stopped; any other value leaves the service alone.
        if (ChatHeadService.STATE == 1) {
            ChatHeadService.STATE = 0
            stopService(Intent(this, ChatHeadService::class.java))
        }
    }

    fun startMainActivity() {
        // Skipping the launch while finishing keeps a second MainActivity from being started by a
        // late callback.
        if (!isFinishing) {
            // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task, so
            // back from it does not return here.
            val intentMain = Intent(this, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            // This applies the same text/plain ACTION_SEND / ACTION_PROCESS_TEXT extraction as the
            // intro path.
            val content: String? = if ((intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_PROCESS_TEXT)
                && intent.type != null
            ) {
                if ("text/plain" == intent.type) {
                    if (Intent.ACTION_SEND == intent.action) {
                        getIntent().getStringExtra(Intent.EXTRA_TEXT)
                    } else if (getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) != null) {
                        getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)!!.toString()
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
            val type = intent.getStringExtra("NOTIFICATION_TYPE")
            // A non-blank notification type takes precedence: only NOTIFICATION_TYPE is forwarded,
            // and QUERY and POSITION are left out.
            if (!type.isNullOrBlank()) {
                intentMain.putExtra(
                    "NOTIFICATION_TYPE",
                    intent.getStringExtra("NOTIFICATION_TYPE")
                )
            } else {
                // Without shared text, WORD becomes QUERY (empty if absent) and POSITION is copied
                // with a default of 0; shared text is sent as QUERY without a POSITION.
                if (content.isNullOrEmpty()) {
                    intentMain.putExtra(
                        "QUERY",
                        intent.getStringExtra("WORD").orEmpty()
                    )
                    intentMain.putExtra("POSITION", intent.getIntExtra("POSITION", 0))
                } else {
                    intentMain.putExtra("QUERY", content)
                }
            }
            // The no-argument Handler posts to the current thread's looper. After 250 ms it starts
            // MainActivity, then finishAffinity closes this activity and the activities below it
            // in the task that share its affinity.
            Handler().postDelayed({
                startActivity(intentMain)
                ActivityCompat.finishAffinity(this)
            }, 250)
        }
    }

    override fun onBackPressed() {
        // Back is ignored while the splash screen is shown
    }
}
