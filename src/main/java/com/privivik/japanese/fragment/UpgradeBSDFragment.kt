/*
 * Shows premium plans in a bottom-sheet dialog and sends the user's choice either to an EventBus
 * listener or to an in-dialog payment-method panel. onViewCreated picks each plan's displayed
 * price from preferences, depending on whether the current time falls in the sale window, and
 * records the chosen discount percent in BillingRepository. Choosing a plan either posts an
 * EventSettingHelper event at once or saves the plan in state and slides in the method panel. The
 * panel's buttons read that saved state, and the dialog closes on a successful OrderActivity
 * result or a REMOVE_ADS event. EventBus registration and both timers are tied to onCreate and
 * onDestroy.
 */
package com.privivik.japanese.fragment

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.privivik.japanese.R
import com.privivik.japanese.activity.OrderActivity
import com.privivik.japanese.adapter.PremiumVPAdapter
import com.privivik.japanese.google.billing.BillingRepository
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.isPeriod
import com.privivik.japanese.utils.eventbust.EventSettingHelper

import de.greenrobot.event.EventBus

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_upgrade_bsd.view.*

class UpgradeBSDFragment : BaseBSDialogFragment(), View.OnClickListener {

    // Drives the endless three-second auto-advance of the plan pager; it restarts itself in
    // onFinish and is paused while the pager is touched.
    private var timer: CountDownTimer? = null
    // Counts down to saleTimeEnd; it is only created when the sale window is active and the end
    // time parses.
    private var timerSale: CountDownTimer? = null
    // Starting value only; initUi replaces it with 80% of the screen height before the sheet is
    // sized.
    private var height = 250
    // Plan picked by upgrade(); btnGoogle and btnOrder read it, so until upgrade() runs they act
    // on the lifetime plan.
    private var state = EventSettingHelper.StateChange.UPGRADE_FOREVER

    // Makes the back key close the payment-method panel first, and only dismiss the dialog when
    // that panel is hidden.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Returning true for every back event consumes both DOWN and UP, so the action runs once,
        // on UP only.
        dialog.setOnKeyListener { di, i, keyEvent ->
            if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.action == KeyEvent.ACTION_UP && !isDetached) {
                    val layoutMethod = dialog.findViewById<RelativeLayout>(R.id.layoutMethod)
                    // Same three steps as btnBack in onClick, so leaving the panel by key or by
                    // button records the same cancel time and event.
                    if (layoutMethod.visibility == View.VISIBLE) {
                        toggle(false)
                        preferencesHelper.timeCancelPurchase = System.currentTimeMillis()
                        trackEvent("user canceled", "premium", "upgrade premium")
                    } else {
                        dialog.dismiss()
                    }
                }
                true
            } else false
        }
        return dialog
    }

    // Registered here and unregistered in onDestroy, so onEventMainThread can dismiss the dialog
    // for the whole fragment lifetime.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_upgrade_bsd, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The indicator must be bound after the adapter is set, since it reads the page count from
        // the pager.
        requireView().viewPager.adapter = PremiumVPAdapter(requireContext())
        requireView().indicator.setViewPager(requireView().viewPager)
        setupAutoPager()

        // One sale-window check decides both the discounted prices and whether the countdown card
        // or the plain title is shown.
        val period = isPeriod(
            System.currentTimeMillis(),
            preferencesHelper.saleTimeStart,
            preferencesHelper.saleTimeEnd
        )

        // Inside the sale window the personal percent picks the matching price, e.g. 25 gives
        // pricePremium1_25 and setPercent1(25). Any percent outside 10–40 in steps of 5, e.g. 12,
        // falls to the base price with percent 0. Outside the window the percent is always 0.
        requireView().textPrice1.text = if (period) {
            when (preferencesHelper.percentPersonal1) {
                10 -> {
                    BillingRepository.setPercent1(10)
                    preferencesHelper.pricePremium1_10
                }
                15 -> {
                    BillingRepository.setPercent1(15)
                    preferencesHelper.pricePremium1_15
                }
                20 -> {
                    BillingRepository.setPercent1(20)
                    preferencesHelper.pricePremium1_20
                }
                25 -> {
                    BillingRepository.setPercent1(25)
                    preferencesHelper.pricePremium1_25
                }
                30 -> {
                    BillingRepository.setPercent1(30)
                    preferencesHelper.pricePremium1_30
                }
                35 -> {
                    BillingRepository.setPercent1(35)
                    preferencesHelper.pricePremium1_35
                }
                40 -> {
                    BillingRepository.setPercent1(40)
                    preferencesHelper.pricePremium1_40
                }
                else -> {
                    BillingRepository.setPercent1(0)
                    preferencesHelper.pricePremium1
                }
            }
        } else {
            BillingRepository.setPercent1(0)
            preferencesHelper.pricePremium1
        }
        // Same selection as the first plan, using percentPersonal2 and the setPercent2 slot; the
        // third plan never gets a discount.
        requireView().textPrice2.text = if (period) {
            when (preferencesHelper.percentPersonal2) {
                10 -> {
                    BillingRepository.setPercent2(10)
                    preferencesHelper.pricePremium2_10
                }
                15 -> {
                    BillingRepository.setPercent2(15)
                    preferencesHelper.pricePremium2_15
                }
                20 -> {
                    BillingRepository.setPercent2(20)
                    preferencesHelper.pricePremium2_20
                }
                25 -> {
                    BillingRepository.setPercent2(25)
                    preferencesHelper.pricePremium2_25
                }
                30 -> {
                    BillingRepository.setPercent2(30)
                    preferencesHelper.pricePremium2_30
                }
                35 -> {
                    BillingRepository.setPercent2(35)
                    preferencesHelper.pricePremium2_35
                }
                40 -> {
                    BillingRepository.setPercent2(40)
                    preferencesHelper.pricePremium2_40
                }
                else -> {
                    BillingRepository.setPercent2(0)
                    preferencesHelper.pricePremium2
                }
            }
        } else {
            BillingRepository.setPercent2(0)
            preferencesHelper.pricePremium2
        }

        requireView().textPrice3.text = preferencesHelper.pricePremium3
        requireView().btnUpgrade1.setOnClickListener(this)
        requireView().btnUpgrade2.setOnClickListener(this)
        requireView().btnUpgrade3.setOnClickListener(this)
        requireView().btnBack.setOnClickListener(this)
        requireView().btnOrder.setOnClickListener(this)
        requireView().btnGoogle.setOnClickListener(this)
        requireView().fab.setOnClickListener(this)
        // The monthly plan button is hidden and disabled unless subscriptions are flagged as
        // supported.
        if (preferencesHelper.isSubscriptionSupported) {
            requireView().btnUpgrade3.isEnabled = true
            requireView().btnUpgrade3.visibility = View.VISIBLE
        } else {
            requireView().btnUpgrade3.isEnabled = false
            requireView().btnUpgrade3.visibility = View.GONE
        }
        initUi(view)
        // A positive percent shows a "-N%" tag and the base price struck through, next to the
        // discounted price chosen above.
        if (period) {
            if (preferencesHelper.percentPersonal1 > 0) {
                requireView().textTagSale1.text = "-" + preferencesHelper.percentPersonal1 + "%"
                requireView().textTagSale1.visibility = View.VISIBLE
                requireView().textPriceMessage1.text = preferencesHelper.pricePremium1.toString()
                requireView().textPriceMessage1.paintFlags =
                    requireView().textPriceMessage1.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            if (preferencesHelper.percentPersonal2 > 0) {
                requireView().textTagSale2.text = "-" + preferencesHelper.percentPersonal2 + "%"
                requireView().textTagSale2.visibility = View.VISIBLE
                requireView().textPriceMessage2.text = preferencesHelper.pricePremium2.toString()
                requireView().textPriceMessage2.paintFlags =
                    requireView().textPriceMessage2.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }

            // On a parse failure the countdown falls back to showing the title, the same as the
            // non-sale branch.
            setupDiscountCountdown()
            val linkImageSale = preferencesHelper.linkImageSale
            // The sale image is only fetched when the network check passes and a non-blank link is
            // stored.
            if (context.isNetWork() && !linkImageSale.isBlank()) {
                Glide.with(this).load(linkImageSale).into(requireView().imageSale)
            }
        } else {
            requireView().cardCountdown.visibility = View.GONE
            requireView().tv_title.visibility = View.VISIBLE
        }
        trackScreen("premium", "UpgradeBSDFragment")
    }

    // Parses saleTimeEnd as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone, then ticks
    // once per second until that moment.
    private fun setupDiscountCountdown() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        try {
            val saleTime = sdf.parse(preferencesHelper.saleTimeEnd).time
            val nowTime = System.currentTimeMillis()
            timerSale = object : CountDownTimer(saleTime - nowTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Hours are not wrapped at 24. For example, 3,725,000 ms left gives hour 1,
                    // min 2, second 5, shown as "01", "02", "05".
                    val second = millisUntilFinished / 1000 % 60
                    val min = millisUntilFinished / (1000 * 60) % 60
                    val hour = millisUntilFinished / (1000 * 60 * 60)

                    requireView().textSeconds.text = String.format("%02d", second)
                    requireView().textMin.text = String.format("%02d", min)
                    requireView().textHour.text = String.format("%02d", hour)
                }

                // Pins the display at zero once the end time is reached.
                override fun onFinish() {
                    requireView().textHour.text = "00"
                    requireView().textMin.text = "00"
                    requireView().textSeconds.text = "00"
                }
            }.start()
            requireView().cardCountdown.visibility = View.VISIBLE
            requireView().tv_title.visibility = View.GONE
        } catch (e: ParseException) {
            e.printStackTrace()
            requireView().cardCountdown.visibility = View.GONE
            requireView().tv_title.visibility = View.VISIBLE
        }
    }

    // Runs once, after the first layout pass, when the dialog and its bottom-sheet frame exist. It
    // then sizes the content and the sheet together.
    private fun initUi(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog
                val bottomSheet =
                    dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                // Uses the whole screen height, not the window height. For example, a 2000 px tall
                // screen gives a height of 1600.
                height = Resources.getSystem().displayMetrics.heightPixels * 8 / 10
                // Inflated with a null or missing parent, the view may have no layout params, so
                // new ones are made with full width.
                if (view.layoutParams != null) {
                    view.layoutParams.height = height
                    view.requestLayout()
                } else {
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height
                    )
                    view.requestLayout()
                }

                // Expanding, setting peekHeight to the same height and disabling hide keeps the
                // sheet fully open, so it cannot be dragged away.
                if (bottomSheet != null) {
                    val behavior: BottomSheetBehavior<*> =
                        BottomSheetBehavior.from(bottomSheet)
                    if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    behavior.peekHeight = height
                    behavior.isHideable = false
                } else {
                    // Without the sheet frame, the dialog is made non-cancelable instead.
                    isCancelable = false
                }
                // Removed at once so the resize and expand do not repeat on every later layout
                // pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    // Plan buttons go through upgrade() with their plan. The remaining buttons act on the panel,
    // on the saved state, or on the contact link.
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btnUpgrade1 -> upgrade(EventSettingHelper.StateChange.UPGRADE_FOREVER)
            R.id.btnUpgrade2 -> upgrade(EventSettingHelper.StateChange.UPGRADE_1_YEAR)
            R.id.btnUpgrade3 -> upgrade(EventSettingHelper.StateChange.UPGRADE_1_MONTH)
            R.id.btnBack -> {
                toggle(false)
                preferencesHelper.timeCancelPurchase = System.currentTimeMillis()
                trackEvent("user canceled", "premium", "upgrade premium")
            }
            // Hands the saved plan to whichever EventBus subscriber handles this kind of purchase.
            R.id.btnGoogle -> {
                EventBus.getDefault().post(EventSettingHelper(state))
            }
            // Passes the undiscounted pricePremium value and the enum ordinal of the saved plan as
            // TYPE. The else branch covers the monthly plan and any other state.
            R.id.btnOrder -> {
                val intent = Intent(context, OrderActivity::class.java)
                when (state) {
                    EventSettingHelper.StateChange.UPGRADE_FOREVER -> {
                        intent.putExtra(
                            "PRICE",
                            preferencesHelper.pricePremium1
                        )
                        intent.putExtra(
                            "TYPE", EventSettingHelper.StateChange
                                .UPGRADE_FOREVER.ordinal
                        )
                    }
                    EventSettingHelper.StateChange.UPGRADE_1_YEAR -> {
                        intent.putExtra(
                            "PRICE",
                            preferencesHelper.pricePremium2
                        )
                        intent.putExtra(
                            "TYPE", EventSettingHelper.StateChange
                                .UPGRADE_1_YEAR.ordinal
                        )
                    }
                    else -> {
                        intent.putExtra(
                            "PRICE",
                            preferencesHelper.pricePremium3
                        )
                        intent.putExtra(
                            "TYPE", EventSettingHelper.StateChange
                                .UPGRADE_1_MONTH.ordinal
                        )
                    }
                }
                // Uses request code 109, the same code onActivityResult checks.
                startActivityForResult(intent, 109)
            }
            // Tries the messenger URI first. If nothing handles it, the page URI is used when the
            // app package is installed, and the web URL otherwise.
            R.id.fab -> {
                val facebookUrl = "https://www.facebook.com/examplepage"
                try {
                    val uri = Uri.parse("fb-messenger://user/100000000000000")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e1: ActivityNotFoundException) {
                    val facebookUrl1 =
                        try {
                            // getPackageInfo throws NameNotFoundException when the package is
                            // absent, and that picks the web URL fallback.
                            requireContext().packageManager
                                .getPackageInfo("com.facebook.katana", 0)
                            "fb://page/100000000000000"
                        } catch (e2: PackageManager.NameNotFoundException) {
                            facebookUrl
                        }
                    // If even the fallback has no handler, the failure is only logged and nothing
                    // is shown to the user.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl1)))
                    } catch (e3: ActivityNotFoundException) {
                        e3.printStackTrace()
                    }
                }
            }
        }
    }

    // Animates the method panel in or out with a 500 ms slide from the bottom. It also keeps the
    // panel buttons and the plan buttons in opposite enabled states, so only one group can be
    // pressed.
    fun toggle(show: Boolean) {
        val slide = Slide(Gravity.BOTTOM).apply {
            duration = 500
            addTarget(R.id.layoutMethod)
        }
        // The delayed transition must start before the visibility change so the change is
        // animated; it assumes the root view is a ViewGroup.
        TransitionManager.beginDelayedTransition(view as ViewGroup, slide)
        requireView().layoutMethod.visibility = if (show) View.VISIBLE else View.GONE
        requireView().btnGoogle.isEnabled = show
        requireView().btnOrder.isEnabled = show
        requireView().btnUpgrade3.isEnabled = !show
        requireView().btnUpgrade2.isEnabled = !show
        requireView().btnUpgrade1.isEnabled = !show
    }

    // While in review, or for a country code other than VN or JP, the plan is posted straight to
    // EventBus. Otherwise the plan is saved and the method panel opens.
    private fun upgrade(type: EventSettingHelper.StateChange) {
        if (preferencesHelper.isInReview || (preferencesHelper.countryPremium != "VN" && preferencesHelper.countryPremium != "JP")) {
            EventBus.getDefault().post(EventSettingHelper(type))
        } else {
            // Must be saved before the panel opens, because btnGoogle and btnOrder read state when
            // pressed.
            state = type
            toggle(true)
            requireView().apply {
                // The title reuses the price text already on screen, so during a sale it shows the
                // discounted price.
                textTitleMethod.text = when (type) {
                    EventSettingHelper.StateChange.UPGRADE_FOREVER -> {
                        getString(R.string.price_premium_forever, textPrice1.text)
                    }
                    EventSettingHelper.StateChange.UPGRADE_1_YEAR -> {
                        getString(R.string.price_premium_1year, textPrice2.text)
                    }
                    else -> {
                        getString(R.string.price_premium_1month, textPrice3.text)
                    }

                }
            }
        }
    }

    // Builds a self-restarting cycle: each three-second run does nothing per tick and advances the
    // page when it finishes.
    private fun setupAutoPager() {
        timer = object : CountDownTimer(3000, 1000) {
            override fun onTick(p0: Long) {}

            override fun onFinish() {
                val currentPosition = requireView().viewPager.currentItem
                val max = 5
                val newPosition = currentPosition + 1
                // Wraps after five pages. At position 4, newPosition 5 equals max, so it jumps
                // back to 0 without animation; other moves are smooth.
                val selectedPosition = if (newPosition == max) 0 else newPosition
                try {
                    requireView().viewPager.setCurrentItem(selectedPosition, selectedPosition != 0)
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

                // Restarting from onFinish is what makes the cycle repeat.
                timer!!.start()
            }
        }.start()
        // A touch pauses the auto-advance, and lifting or cancelling the touch restarts a full
        // three-second wait.
        requireView().viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> timer?.cancel()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> timer?.start()
                }
                // Returning false leaves the event unconsumed, so the pager still handles the
                // swipe itself.
                return false
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the order screen closes the dialog; cancelling leaves the panel
        // open.
        if (requestCode == 109) {
            if (resultCode == Activity.RESULT_OK) {
                dismiss()
            }
        }
    }

    // Called on the main thread by EventBus through this method-name convention. Only REMOVE_ADS
    // dismisses the dialog; the upgrade events this fragment posts itself are ignored.
    fun onEventMainThread(onEvent: EventSettingHelper) {
        when (onEvent.state) {
            EventSettingHelper.StateChange.REMOVE_ADS -> dismiss()
            else -> {}
        }
    }

    // Both timers are cancelled so they stop firing, since their callbacks call requireView().
    override fun onDestroy() {
        timer?.cancel()
        timerSale?.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
