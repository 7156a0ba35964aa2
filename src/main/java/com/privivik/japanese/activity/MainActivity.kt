/*
 * Hosts the app's main screen: a five-page ViewPager kept in step with a bottom navigation bar,
 * plus the startup, login, billing and ad flows around it. At creation it may first send the user
 * to LookupActivity (from a notification query or new clipboard text), then either runs the login
 * worker when a token is stored or goes straight to the billing check. BillingRepository reports
 * back through iBillingHandler, and a non-premium result turns on the banner, rewarded video and
 * sale or survey dialog. Every flow reads and writes account, premium and purchase state through
 * preferencesHelper, and onDestroy detaches billing and closes the databases.
 */
package com.privivik.japanese.activity

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MenuItem
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.adapter.MainVPAdapter
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.BackBSFragment
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.google.ads.AdInterval
import com.privivik.japanese.google.billing.BillingRepository
import com.privivik.japanese.google.billing.IBillingHandler
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.social.fragment.SocialViewModel
import com.privivik.japanese.social.model.NotificationJsonObject
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.RatePrivivik
import com.privivik.japanese.utils.RomUtils
import com.privivik.japanese.utils.SpeakTextHelper
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.isPeriod
import com.privivik.japanese.view.ViewPagerDisableSwipe
import com.privivik.japanese.workers.InitLoginWorker
import com.privivik.japanese.workers.SyncNoteWorker
import com.privivik.japanese.workers.VerifyPurchaseWorker
import de.greenrobot.event.EventBus
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_main.*
import java.lang.ref.WeakReference

/**
 * Serves as its own pager listener, navigation listener and rewarded-video listener, so tab taps,
 * swipes and ad events all arrive back at this activity.
 */
class MainActivity : BaseActivity(), AdsEventCallback, RewardedVideoAdListener, ViewPager.OnPageChangeListener,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Last menu item checked by onPageSelected; while it is null, item 0 is taken to be the
     * checked one.
     */
    private var prevMenuItem: MenuItem? = null
    /**
     * Set on the first back press on page 0 when no BackBSFragment is shown, and cleared again two
     * seconds later by a posted Handler callback.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var adapter: MainVPAdapter

    private var mDisposables: CompositeDisposable? = null
    /**
     * Created in onCreate and set to null in onDestroy, so onShowFullAds does nothing once the
     * activity is gone.
     */
    private var adInterval: AdInterval? = null
    /**
     * Stays null until initRewardedVideo runs, which happens after billing reports a non-premium
     * user; the lifecycle calls use ?. so that premium users, who never create it, are handled.
     */
    private var mRewardedVideoAd: RewardedVideoAd? = null
    /**
     * Stays null while isActivateCode is set, and is set to null again in onDestroy, so
     * launchBillingFlow calls made in those states do nothing.
     */
    private var billingRepository: BillingRepository? = null
    private val socialViewModel: SocialViewModel by viewModels()
    /**
     * Lazy so that the observer instance exists before its body runs and can remove itself. It
     * handles only one emission: a non-zero "new" count becomes the social tab's badge number, and
     * zero or null leaves the badge alone.
     */
    private val observeNotify: Observer<NotificationJsonObject?> by lazy {
        Observer<NotificationJsonObject?> { notify ->
            if (notify != null) {
                notify.new?.let {
                    if (it != 0) {
                        val badge = navigationMenu.getOrCreateBadge(R.id.action_social)
                        badge.number = it
                    }
                }
            }
            // Detaches after the first value, including a null one, so later updates to notify do
            // not change the badge until initLogin observes again.
            socialViewModel.notify.removeObserver(observeNotify)

        }
    }

    /**
     * setContentView must come before initUi, because initUi uses the synthetic viewPager and
     * navigationMenu views straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initUi()
        adInterval = AdInterval(
            WeakReference(this as Context),
            preferencesHelper,
            true
        )
        // Preloads the ad used by BackBSFragment so that it is ready when the back-press sheet is
        // shown.
        BackBSFragment.loadAd(this, preferencesHelper.nativeMedium)
        // Matches ChatHeadService.STATE to whether the service is actually running: 1 when it is
        // found among running services, -1 otherwise. The inner checks only write when the value
        // differs.
        if (isMyServiceRunning(ChatHeadService::class.java)) {
            if (ChatHeadService.STATE != 1) {
                ChatHeadService.STATE = 1
            }
        } else {
            if (ChatHeadService.STATE != -1) {
                ChatHeadService.STATE = -1
            }
        }
        trackScreen("main", "MainActivity")
    }

    /**
     * Compares the fully qualified class name with the component class of each running service;
     * Integer.MAX_VALUE removes the limit on how many services are listed.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Works out the launch route before building the pager. A non-blank NOTIFICATION_TYPE only
     * acts when it equals "sale", and then skips any lookup. Otherwise a QUERY extra is forwarded
     * to LookupActivity. With no query, the clipboard is checked only when isFillCopyToSearch is
     * on.
     */
    private fun initUi() {
        val notificationType = intent.getStringExtra("NOTIFICATION_TYPE")
        if (!notificationType.isNullOrBlank()) {
            if (intent.getStringExtra("NOTIFICATION_TYPE") == "sale") {
                val bottomSheetDialogFragment = UpgradeBSDFragment()
                bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
            }
        } else {
            val query=intent.getStringExtra("QUERY")
            if (query.isNullOrBlank()){
                if (preferencesHelper.isFillCopyToSearch) {
                    // If the system refuses the clipboard read with SecurityException, the error
                    // is logged and skipped, so startup carries on without a lookup.
                    try {
                        val clipboard = getSystemService(
                            Context.CLIPBOARD_SERVICE
                        ) as ClipboardManager
                        // Requires plain text and at least one item before getItemAt(0) is called,
                        // so other clip types never reach the lookup.
                        if (clipboard.hasPrimaryClip() && clipboard.primaryClipDescription!!.hasMimeType(
                                ClipDescription.MIMETYPE_TEXT_PLAIN
                            ) && clipboard.primaryClip!!.itemCount > 0
                        ) {
                            val item = clipboard.primaryClip?.getItemAt(0)
                            val pasteData = item?.text?.toString()?.trim()
                            // Compares against lastCopy so the same text opens a lookup only once.
                            // If the clipboard holds "  neko " and lastCopy is "neko", the trimmed
                            // values match and nothing happens. A new value is saved before the
                            // lookup starts.
                            if (!pasteData.isNullOrBlank() && pasteData != preferencesHelper.lastCopy.trim()) {
                                val lookup = Intent(
                                    this,
                                    LookupActivity::class.java
                                )
                                preferencesHelper.lastCopy = pasteData
                                lookup.putExtra("QUERY", pasteData)
                                // POSITION defaults to 0 when the launching intent does not carry
                                // one.
                                lookup.putExtra("POSITION", intent.getIntExtra("POSITION",0))
                                startActivity(lookup)
                            }
                        }
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                    }

                }
            }else{
                val lookup = Intent(
                    this,
                    LookupActivity::class.java
                )
                lookup.putExtra("QUERY", query)
                lookup.putExtra("POSITION", intent.getIntExtra("POSITION",0))
                startActivity(lookup)
            }

        }

        // The pager and the navigation bar listen to each other: a tab tap changes the page, and a
        // swipe checks the matching tab in onPageSelected.
        adapter = MainVPAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)
        navigationMenu.setOnNavigationItemSelectedListener(this)
        // When a token is stored, billing is started later from inside initLogin's worker result,
        // so the purchase check waits for the account state to be refreshed.
        val minderToken = preferencesHelper.minderToken
        if (!minderToken.isNullOrBlank()) {
            initLogin(minderToken)
        } else {
            checkInAppPurchase()
        }
        RatePrivivik.init(
            this, RatePrivivik.Config(
                3,
                5
            )
        )
        // The overlay-permission prompt appears only when showRateDialogIfNeeded returns false,
        // the device is API 23 or later, and overlay drawing is not yet granted. This keeps the
        // two dialogs from stacking on the same launch.
        if (!RatePrivivik.showRateDialogIfNeeded(
                this,
                R.style.RatingDialog
            ) &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(
                this
            )
        ) {
            AlertHelper.showPermissionAppearOnTop(this){
                // 197: request code for the overlay permission screen, checked in onActivityResult
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ), 197
                )
            }
        }
    }

    /**
     * Maps tabs to pager pages: search 0, translate 1, jlpt 2, social 3, more 4. Every tab except
     * social may trigger an interval ad, while social clears its badge instead. Returning true
     * lets the bar mark the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_jlpt -> {
                viewPager.setCurrentItem(2, true)
                onShowFullAds()
                trackScreen("jlpt", "JLPTFragment")
                return true
            }
            R.id.action_search -> {
                viewPager.setCurrentItem(0, true)
                onShowFullAds()
                trackScreen("search", "SearchFragment")
                return true
            }
            R.id.action_translate -> {
                viewPager.setCurrentItem(1, true)
                onShowFullAds()
                trackScreen("translate", "TranslateFragment")
                return true
            }
            R.id.action_social -> {
                viewPager.setCurrentItem(3, true)
                // getBadge is checked first, so removeBadge only runs when a badge was created by
                // observeNotify.
                if (navigationMenu.getBadge(R.id.action_social) != null) {
                    navigationMenu.removeBadge(R.id.action_social)
                }
                trackScreen("ask & answer", "SocialFragment")
                return true
            }
            R.id.action_more -> {
                viewPager.setCurrentItem(4, true)
                onShowFullAds()
                trackScreen("more", "MainMoreFragment")
                return true
            }
            else -> return false
        }
    }

    /**
     * Keeps the bar in step when the user swipes. This relies on menu item order matching page
     * order, because getItem(position) is used directly. On the first call prevMenuItem is null,
     * so item 0, the initially checked tab, is unchecked instead.
     */
    override fun onPageSelected(position: Int) {
        if (prevMenuItem != null) {
            prevMenuItem!!.isChecked = false
        } else {
            navigationMenu.menu.getItem(0).isChecked = false
        }
        navigationMenu.menu.getItem(position).isChecked = true
        prevMenuItem = navigationMenu.menu.getItem(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Skipped when isActivateCode is set by the login worker. Otherwise the repository is fetched,
     * the handler is attached before connections start so no callback is missed, and results
     * arrive through iBillingHandler. This runs from several paths (no token, login results,
     * logout), and each call attaches the handler and starts connections again.
     */
    private fun checkInAppPurchase() {
        if(preferencesHelper.isActivateCode){
            return
        }
        billingRepository = BillingRepository.getInstance(application)
        billingRepository!!.setIBillingHandler(iBillingHandler)
        billingRepository!!.startDataSourceConnections()
    }


    /**
     * Inside the sale window it shows the upgrade sheet, unless the activity is finishing or was
     * launched from a "sale" notification, where initUi already showed it. Outside the window it
     * shows the survey only when both isSurvey and isShowSurvey are true.
     */
    internal fun checkShowDialog() {
        if (isPeriod(
                System.currentTimeMillis(),
                preferencesHelper.saleTimeStart,
                preferencesHelper.saleTimeEnd
            )
        ) {
            if (intent.getStringExtra("NOTIFICATION_TYPE")=="sale" || isFinishing) return
            val bottomSheetDialogFragment = UpgradeBSDFragment()
            bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
        } else if (preferencesHelper.isSurvey && preferencesHelper.isShowSurvey) {
            showDialogSurvey()
        }
    }

    /**
     * Needs both links, a network connection and a live activity before it starts an image
     * download.
     */
    private fun showDialogSurvey() {
        val linkImageSurvey = preferencesHelper.linkImageSurvey
        val linkSurvey = preferencesHelper.linkSurvey
        if (isFinishing || linkImageSurvey.isNullOrBlank() || linkSurvey.isNullOrBlank() || !isNetWork(this))
            return

        val display = Point()
        windowManager.defaultDisplay.getRealSize(display)

        // The image is requested at two thirds of the real screen size; a 1080x2400 display gives
        // a 720x1600 override for Glide.
        val width = display.x * 2 / 3
        val height = display.y * 2 / 3

        if (width <= 0 || height <= 0 || isFinishing) return

        Glide.with(this@MainActivity)
            .asBitmap()
            .apply(RequestOptions().override(width, height))
            .load(linkImageSurvey)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The bitmap arrives asynchronously, so the activity may have started
                    // finishing since the request and is checked again.
                    if (isFinishing) return
                    val imageView = ImageButton(this@MainActivity)
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    imageView.layoutParams = params
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageView.setImageBitmap(resource)
                    imageView.setBackgroundColor(
                        ContextCompat.getColor(
                            this@MainActivity,
                            android.R.color.transparent
                        )
                    )
                    val dialog = AlertDialog.Builder(this@MainActivity)
                        .setView(imageView)
                        .create()
                    dialog.window?.apply {
                        setBackgroundDrawableResource(android.R.color.transparent)
                        setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                    // Tapping the image opens the survey link in any app that handles ACTION_VIEW.
                    // If none exists, the user sees a toast, and the dialog is dismissed either
                    // way.
                    imageView.setOnClickListener {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        linkSurvey
                                    )
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                this@MainActivity,
                                "Error: " + e.message,
                                Toast.LENGTH_SHORT
                            ).show()
                            e.printStackTrace()
                        }
                        dialog.dismiss()
                    }
                    // The window feature is requested before show(), as the platform requires.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    if (!isFinishing) {
                        dialog.show()
                        // isShowSurvey is cleared only after the dialog is actually shown, so a
                        // failed image load or a finishing activity leaves the survey pending for
                        // a later launch.
                        preferencesHelper.isShowSurvey = false
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Loads a banner into the adView container; it is called from onCheckPremiumSuccess for
     * non-premium users.
     */
    internal fun showBanner() {
        val adBanner = AdBanner(this, preferencesHelper)
        val adView = findViewById<FrameLayout>(R.id.adView)
        adBanner.banner(adView, null)
    }

    /**
     * The listener is set before the first load so that load and reward events reach this
     * activity. It must run before loadRewardedVideoAd, which uses !!.
     */
    internal fun initRewardedVideo() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
        mRewardedVideoAd!!.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdLeftApplication() {}

    /**
     * Starts loading the next ad as soon as one closes, so a later onShowRewardedVideo can find
     * isLoaded true.
     */
    override fun onRewardedVideoAdClosed() {
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {}

    override fun onRewardedVideoAdLoaded() {}

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoStarted() {}

    /**
     * The reward depends on the page shown when it is earned. Page 0 opens the history flashcards,
     * page 4 adds stones, page 2 only posts REWARDED_VIDEO, and pages 1 and 3 do nothing.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        if (viewPager.currentItem == 0) {
            val intent = Intent(this, FlashCardActivity::class.java)
            val bundle = Bundle()
            // FlashCardActivity receives the practice type as the enum ordinal and the title
            // inside a bundle under "HISTORY"; the receiver must read the same keys.
            bundle.putInt("TYPE", PRACTICE_TYPE.HISTORY.ordinal)
            bundle.putString("TITLE", getString(R.string.history))
            intent.putExtra("HISTORY", bundle)
            startActivity(intent)
        } else if (viewPager.currentItem == 4) {
            // Uses the reward amount, or 2 when rewardItem is null. With 10 stored and an amount
            // of 2, diamon becomes 12 and REWARDED_VIDEO is posted so listeners can refresh.
            val diamon = rewardItem?.amount ?: 2
            val msg = getString(R.string.get_stone_success)
            val text = String.format(msg, diamon)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            val tempDiamon = preferencesHelper.diamon + diamon
            preferencesHelper.diamon = tempDiamon
            EventBus.getDefault()
                .post(EventSettingHelper(EventSettingHelper.StateChange.REWARDED_VIDEO))
        } else if (viewPager.currentItem == 2) {
            EventBus.getDefault()
                .post(EventSettingHelper(EventSettingHelper.StateChange.REWARDED_VIDEO))
        }
    }

    override fun onRewardedVideoCompleted() {}

    /**
     * Uses the ad unit id stored in preferencesHelper.idUnity.
     */
    private fun loadRewardedVideoAd() {
        mRewardedVideoAd!!.loadAd(preferencesHelper.idUnity, AdRequest.Builder().build())
    }

    /**
     * Shows the ad only when it exists and is loaded. Otherwise the toast differs by connectivity:
     * online means the ad is not ready yet, offline asks for a connection.
     */
    override fun onShowRewardedVideo() {
        setStartActivity(true)
        if (mRewardedVideoAd != null && mRewardedVideoAd!!.isLoaded) {
            mRewardedVideoAd!!.show()
            return
        }
        if (isNetWork(this)) {
            Toast.makeText(this, getString(R.string.try_unity_later), Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this, getString(R.string.error_no_internet_connect_continue), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The first back press on any other page returns to page 0. On page 0, a second press within
     * two seconds starts the chat head service and exits. Otherwise BackBSFragment, when showAble,
     * offers the same exit through its confirm callback, or the double-press window is armed.
     */
    override fun onBackPressed() {
        if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
        } else {
            if (doubleBackToExitPressedOnce) {
                startChatHeadService()
                super.onBackPressed()
            } else {
                if (BackBSFragment.showAble(this, preferencesHelper)) {
                    val backBSFragment = BackBSFragment()
                    backBSFragment.confirmCallback = {
                        startChatHeadService()
                        super.onBackPressed()
                    }
                    backBSFragment.show(supportFragmentManager, backBSFragment.tag)
                } else {
                    doubleBackToExitPressedOnce = true
                    Toast.makeText(this, getString(R.string.press_back_again), Toast.LENGTH_SHORT).show()
                    // The Handler is created on the main thread here, so the reset after 2000 ms
                    // runs there too.
                    Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
                }
            }
        }
    }

    /**
     * When online, the notification count is loaded for the social badge. The InitLoginWorker is
     * always enqueued, and its WorkInfo is observed for as long as this activity's lifecycle
     * lasts. ENQUEUED and RUNNING states are ignored; only SUCCEEDED and FAILED change stored
     * state.
     */
    private fun initLogin(token: String) {
        if(isNetWork(this)){
            socialViewModel.loadNotify(token)
            socialViewModel.notify.observe(this, observeNotify)
        }
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(InitLoginWorker.startInitLogin(this, token))
            .observe(this, Observer { workInfo ->
                if (workInfo != null && !isFinishing) {
                    if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                        val outputData = workInfo.outputData
                        val tokenSuccess = outputData.getString("ARGUMENT_TOKEN")
                        val userId = outputData.getInt("ARGUMENT_USER_ID", -1)
                        val email = outputData.getString("ARGUMENT_EMAIL")
                        val userName = outputData.getString("ARGUMENT_USER_NAME")
                        val imageProfile = outputData.getString("ARGUMENT_IMAGE_PROFILE")
                        val isPremium = outputData.getBoolean("ARGUMENT_IS_PREMIUM", false)
                        // A success without a token, or with user id -1, is treated as logged out.
                        // Account fields are cleared, the timestamps reset to 0, idLockScreen and
                        // idRemind set to -1 only when they were positive, and then billing is
                        // checked.
                        if (tokenSuccess.isNullOrEmpty() || userId == -1) {
                            preferencesHelper.email = ""
                            preferencesHelper.userName = ""
                            preferencesHelper.userId = -1
                            preferencesHelper.minderToken = ""
                            preferencesHelper.imageProfile = ""
                            preferencesHelper.isActivateCode = false
                            preferencesHelper.timestampCategory = 0
                            preferencesHelper.timestampEntry = 0
                            if (preferencesHelper.idLockScreen > 0) {
                                preferencesHelper.idLockScreen = -1
                            }
                            if (preferencesHelper.idRemind > 0) {
                                preferencesHelper.idRemind = -1
                            }
                            checkInAppPurchase()
                        } else {
                            preferencesHelper.email = email ?:""
                            preferencesHelper.userId = userId
                            preferencesHelper.minderToken = tokenSuccess
                            preferencesHelper.imageProfile = imageProfile ?:""
                            preferencesHelper.userName = userName?:""
                            preferencesHelper.isActivateCode = isPremium
                            if (isPremium) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_sale")
                                preferencesHelper.isPremium = true
                            } else {
                                // A non-premium account with a stored receipt has that receipt
                                // sent for server verification, and billing is checked as well.
                                if (preferencesHelper.purchases.isNotBlank()) {
                                    verifyPurchase(
                                        preferencesHelper.purchases,
                                        preferencesHelper.signaturePurchase
                                    )
                                }
                                checkInAppPurchase()
                            }
                            // Uses the userId and token that were just written, so sync runs with
                            // the refreshed account.
                            SyncNoteWorker.startScheduleSync(
                                this.applicationContext, preferencesHelper.userId, preferencesHelper.minderToken
                            )
                        }
                    } else if (workInfo.state == WorkInfo.State.FAILED) {
                        // The logout flag defaults to token.isEmpty(). initUi only calls this with
                        // a non-blank token, so the default is false and account fields are kept
                        // unless the worker sets the flag.
                        val isLogout = workInfo.outputData.getBoolean("ARGUMENT_IS_LOGOUT", token.isEmpty())
                        if (isLogout) {
                            preferencesHelper.email = ""
                            preferencesHelper.userId = -1
                            preferencesHelper.minderToken = ""
                            preferencesHelper.imageProfile = ""
                            preferencesHelper.userName = ""
                            preferencesHelper.timestampCategory = 0
                            preferencesHelper.timestampEntry = 0
                            if (preferencesHelper.idLockScreen > 0) {
                                preferencesHelper.idLockScreen = -1
                            }
                            if (preferencesHelper.idRemind > 0) {
                                preferencesHelper.idRemind = -1
                            }
                        }
                        // On any failure, server-granted premium is cleared and Play billing
                        // becomes the source of premium state.
                        preferencesHelper.isActivateCode = false
                        checkInAppPurchase()
                    }
                }
            })
    }

    override fun onShowFullAds() {
        adInterval?.showIntervalAds()
    }

    override fun onResume() {
        super.onResume()
        mRewardedVideoAd?.resume(this)
    }

    override fun onPause() {
        super.onPause()
        mRewardedVideoAd?.pause(this)
    }

    /**
     * The billing handler is detached and the repository dropped first, so late billing callbacks
     * no longer reach this activity. The rewarded ad is destroyed after super.onDestroy, and the
     * three database instances are closed last.
     */
    override fun onDestroy() {
        mDisposables?.dispose()
        billingRepository?.endDataSourceConnections()
        billingRepository?.setIBillingHandler(null)
        billingRepository = null
        SpeakTextHelper.mapNameUrl = null
        adInterval = null
        super.onDestroy()
        mRewardedVideoAd?.destroy(this)
        MyDatabase.closeInstance()
        JLPTDatabase.closeInstance()
        MyWordDatabase.closeInstance()
    }

    /**
     * Returns unless the user is logged in (userId is not -1 and the token is non-blank) and the
     * activity is not finishing. The body runs on the UI thread because it can be reached from
     * billing callbacks, and LiveData.observe must be called on the main thread.
     */
    internal fun verifyPurchase(receipt: String, signature: String) {
        val userId = preferencesHelper.userId
        val token = preferencesHelper.minderToken
        if (isFinishing || userId == -1 || token.isNullOrBlank()) return
        runOnUiThread {
            val work = VerifyPurchaseWorker.startScheduleVerifyPurchase(
                this@MainActivity.applicationContext, token, receipt, signature
            )
            WorkManager.getInstance(this@MainActivity.applicationContext).getWorkInfoByIdLiveData(work)
                .observe(this, Observer { workInfo ->
                    if (workInfo != null) {
                        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
                            val email = workInfo.outputData.getString("ARGUMENT_EMAIL")
                            if (email.isNullOrBlank()) {
                                Toast.makeText(
                                    this@MainActivity.applicationContext,
                                    R.string.message_sync_premium_success,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@MainActivity.applicationContext,
                                    getString(R.string.message_sync_premium_success_, email), Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else if (workInfo.state == WorkInfo.State.FAILED) {
                            // -1 is the fallback when the worker gives no code. -2, and 308 or
                            // 404, each get their own message, and every other code, including -1,
                            // gets the generic sync error.
                            val errorCode =
                                workInfo.outputData.getInt("ARGUMENT_ERROR_CODE", -1)
                            when (errorCode) {
                                -2 -> {
                                    Toast.makeText(
                                        this@MainActivity.applicationContext,
                                        R.string.error_add_premium_verify,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                308, 404 -> {
                                    Toast.makeText(
                                        this@MainActivity.applicationContext,
                                        R.string.error_add_premium_308,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                else -> {
                                    Toast.makeText(
                                        this@MainActivity.applicationContext,
                                        R.string.error_sync_premium,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                })
        }
    }

    /**
     * Created on the first checkInAppPurchase. Billing callbacks may arrive off the main thread,
     * which is why dialog and view work is wrapped in runOnUiThread.
     */
    private val iBillingHandler: IBillingHandler by lazy {
        object : IBillingHandler {
            /**
             * Both PURCHASED and PENDING count as premium, and any other state counts as not
             * premium. For a PURCHASED result with a stored receipt but no logged-in account, a
             * login button is offered; after login, onEventMainThread sends that receipt to
             * verifyPurchase.
             */
            override fun onPurchasesUpdated(purchaseState: Int) {
                if (isFinishing) return
                runOnUiThread {
                    val builder = AlertDialog.Builder(this@MainActivity)
                    val isPremium: Boolean
                    when (purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            isPremium = true
                            builder.setTitle(R.string.upgrade_success)
                            if (preferencesHelper.purchases.isNotBlank() && (preferencesHelper.userId == -1 || preferencesHelper.minderToken.isNullOrBlank())) {
                                val msg = getString(R.string.message_login_to_sync_premium)
                                msg.replace("!", "?")
                                builder.setMessage(msg)
                                builder.setNegativeButton(R.string.action_login) { dialogInterface, _ ->
                                    startActivity(
                                        Intent(
                                            this@MainActivity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    dialogInterface?.dismiss()
                                }
                            } else {
                                builder.setMessage(R.string.mes_upgrade_premium_success)
                            }
                        }
                        Purchase.PurchaseState.PENDING -> {
                            isPremium = true
                            builder.setTitle(R.string.order_success)
                            builder.setMessage(R.string.mes_purchase_pending)
                        }
                        else -> {
                            isPremium = false
                            builder.setTitle("Error!")
                            builder.setMessage(R.string.mes_purchase_error_or_unknown)
                        }
                    }
                    builder.setPositiveButton(R.string.ok, null)
                    builder.show()
                    // The premium flag is stored after the dialog is shown. A premium result
                    // leaves the sale topic and posts REMOVE_ADS so that screens can hide their
                    // ads.
                    preferencesHelper.isPremium = isPremium
                    if (isPremium) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_sale")
                        EventBus.getDefault().post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
                    }
                }
            }

            /**
             * Forwards to verifyPurchase, which does nothing unless the user is logged in.
             */
            override fun onSyncPremium(receipt: String, signature: String) {
                verifyPurchase(receipt, signature)
            }

            override fun onCheckSubscriptionSupport(isSubscriptionSupported: Boolean) {
                preferencesHelper.isSubscriptionSupported = isSubscriptionSupported
            }

            /**
             * isPurchasesUpdated separates purchase-flow errors from other billing errors; any
             * non-purchase error resets isPremium to false. A cancel and a generic error both
             * record timeCancelPurchase, while ITEM_ALREADY_OWNED only shows a toast.
             */
            override fun onBillingError(errorCode: Int, isPurchasesUpdated: Boolean) {
                if (isPurchasesUpdated) {
                    when (errorCode) {
                        BillingResponseCode.USER_CANCELED -> {
                            preferencesHelper.timeCancelPurchase = System.currentTimeMillis()
                            trackEvent("user canceled", "premium", "google play")
                        }
                        BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            Toast.makeText(
                                this@MainActivity,
                                R.string.error_premium_item_alredy_owned, Toast.LENGTH_SHORT
                            ).show()
                        }
                        else -> {
                            Toast.makeText(this@MainActivity, R.string.something_went_wrong, Toast.LENGTH_SHORT)
                                .show()
                            preferencesHelper.timeCancelPurchase = System.currentTimeMillis()
                            trackEvent("purchase error", "premium", "google play")
                        }
                    }
                } else {
                    preferencesHelper.isPremium = false
                }
            }

            /**
             * A non-premium result turns on the banner, rewarded video, sale or survey dialog and
             * the sale topic. A premium result only leaves the topic.
             */
            override fun onCheckPremiumSuccess(isPremium: Boolean) {
                this@MainActivity.runOnUiThread {
                    preferencesHelper.isPremium = isPremium
                    if (!isPremium) {
                        showBanner()
                        initRewardedVideo()
                        checkShowDialog()
                        FirebaseMessaging.getInstance().subscribeToTopic("topic_sale")
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_sale")
                    }
                }
            }

        }
    }

    /**
     * Only the three upgrade states start a purchase, and the state is passed to select the
     * product. Nothing happens when billingRepository is null.
     */
    override fun onSettingsChange(onEvent: EventSettingHelper) {
        super.onSettingsChange(onEvent)
        if (onEvent.state == EventSettingHelper.StateChange.UPGRADE_FOREVER ||
            onEvent.state == EventSettingHelper.StateChange.UPGRADE_1_YEAR ||
            onEvent.state == EventSettingHelper.StateChange.UPGRADE_1_MONTH
        ) {

            setStartActivity(true)
            billingRepository?.launchBillingFlow(this, onEvent.state)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 197: result of the overlay permission screen opened from initUi
        if (requestCode == 197) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // After the overlay screen returns, a granted permission on a device where
                // RomUtils.isXiaomi() is true opens that vendor's per-app permission editor for
                // this package, with a toast asking for the background-start permission.
                // ActivityNotFoundException covers a missing screen.
                if (Settings.canDrawOverlays(
                        this
                    ) && RomUtils.isXiaomi()
                ) {
                    //getPermissionsXiaomi
                    try {
                        startActivity(
                            Intent("miui.intent.action.APP_PERM_EDITOR")
                                .putExtra("extra_pkgname", packageName)
                        )
                        Toast.makeText(
                            this,
                            R.string.please_grant_start_in_background,
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * This EventBus method name means events are delivered on the main thread. On LOGOUT, billing
     * is checked again and any third-party sign-ins are ended. On LOGIN, a stored receipt is
     * verified unless the server already granted premium.
     */
    fun onEventMainThread(onEvent: EventLoginHelper) {
        if (onEvent.state == EventLoginHelper.StateChange.LOGOUT) {
            checkInAppPurchase()
            // Each sign-out has its own try, so an IllegalStateException in one does not stop the
            // other.
            try {
                val accessToken = AccessToken.getCurrentAccessToken()
                if (accessToken != null && !accessToken.isExpired) {
                    LoginManager.getInstance().logOut()
                }
            } catch (exception: IllegalStateException) {
                exception.printStackTrace()
            }

            try {
                val account = GoogleSignIn.getLastSignedInAccount(this)
                if (                    account != null                ) {
                    // Builds options with the same server client id and email request as sign-in,
                    // then signs that client out.
                    val gso =
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.server_client_id))
                            .requestEmail()
                            .build()
                    GoogleSignIn.getClient(this, gso).signOut()
                }
            } catch (exception: IllegalStateException) {
                exception.printStackTrace()
            }
        } else {
            if (onEvent.state == EventLoginHelper.StateChange.LOGIN) {
                if (preferencesHelper.isActivateCode) {
                    return
                }
                if (preferencesHelper.purchases.isNotBlank()) {
                    verifyPurchase(
                        preferencesHelper.purchases,
                        preferencesHelper.signaturePurchase
                    )
                }
            }
        }
    }

}
