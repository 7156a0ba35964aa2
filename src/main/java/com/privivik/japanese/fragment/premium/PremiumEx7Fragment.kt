/*
 * Shows a premium purchase screen with three plans, pricing the first two from stored discount
 * tiers when the current time falls inside the sale window, and writing the applied percent into
 * BillingRepository's shared fields. initUi runs once the view exists: it fills the prices, routes
 * every button to onClick and, during a sale, starts a countdown to the sale end. Choosing a plan
 * either posts an EventSettingHelper at once (in review, or a country other than VN or JP) or
 * slides up a payment-method panel and keeps the plan in state for the order or Google button. The
 * order activity uses request code 109, and a RESULT_OK return or a REMOVE_ADS settings event
 * closes the screen through a back press.
 */
package com.privivik.japanese.fragment.premium

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.privivik.japanese.R
import com.privivik.japanese.activity.OrderActivity
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.google.billing.BillingRepository
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.isPeriod
import com.privivik.japanese.utils.eventbust.EventSettingHelper

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.fragment_premium_ex7.view.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class PremiumEx7Fragment : BaseFragment(), View.OnClickListener {
    /**
     * Kept so onDestroy can cancel it; stays null when there is no sale or the sale end fails to
     * parse.
     */
    private var timerSale: CountDownTimer? = null
    /**
     * Plan last chosen in upgrade, read by the order and Google buttons, which toggle only enables
     * after upgrade has set it.
     */
    private var state: EventSettingHelper.StateChange = EventSettingHelper.StateChange.UPGRADE_FOREVER

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_premium_ex7, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi reaches every widget through requireView, so it can only run once the view has
        // been created.
        initUi()
    }

    private fun initUi() {
        // One check decides both the price text and the whole discount section further down.
        val sale =
            isPeriod(System.currentTimeMillis(), preferencesHelper.saleTimeStart, preferencesHelper.saleTimeEnd)
        //price1
        requireView().textPrice1.text = if (sale) {
            // Maps the personal percent to a precomputed price; for example 25 sets percent1 to 25
            // and shows pricePremium1_25, while 12 is not a listed tier and falls to else with
            // percent 0 and the full price.
            when(preferencesHelper.percentPersonal1){
                10 -> {
                    BillingRepository.percent1 = 10
                    preferencesHelper.pricePremium1_10
                }
                15 -> {
                    BillingRepository.percent1 = 15
                    preferencesHelper.pricePremium1_15
                }
                20 -> {
                    BillingRepository.percent1 = 20
                    preferencesHelper.pricePremium1_20
                }
                25 -> {
                    BillingRepository.percent1 = 25
                    preferencesHelper.pricePremium1_25
                }
                30 -> {
                    BillingRepository.percent1 = 30
                    preferencesHelper.pricePremium1_30
                }
                35 -> {
                    BillingRepository.percent1 = 35
                    preferencesHelper.pricePremium1_35
                }
                40 -> {
                    BillingRepository.percent1 = 40
                    preferencesHelper.pricePremium1_40
                }
                else -> {
                    BillingRepository.percent1 = 0
                    preferencesHelper.pricePremium1
                }
            }
        } else {
            // Reset on every call because the BillingRepository field outlives this fragment and
            // would otherwise keep a percent from an earlier sale.
            BillingRepository.percent1 = 0
            preferencesHelper.pricePremium1
        }
        //price2
        requireView().textPrice2.text = if (sale) {
            // Same tier mapping as plan 1, applied to percent2 and the plan 2 prices.
            when(preferencesHelper.percentPersonal2){
                10 -> {
                    BillingRepository.percent2 = 10
                    preferencesHelper.pricePremium2_10
                }
                15 -> {
                    BillingRepository.percent2 = 15
                    preferencesHelper.pricePremium2_15
                }
                20 -> {
                    BillingRepository.percent2 = 20
                    preferencesHelper.pricePremium2_20
                }
                25 -> {
                    BillingRepository.percent2 = 25
                    preferencesHelper.pricePremium2_25
                }
                30 -> {
                    BillingRepository.percent2 = 30
                    preferencesHelper.pricePremium2_30
                }
                35 -> {
                    BillingRepository.percent2 = 35
                    preferencesHelper.pricePremium2_35
                }
                40 -> {
                    BillingRepository.percent2 = 40
                    preferencesHelper.pricePremium2_40
                }
                else -> {
                    BillingRepository.percent2 = 0
                    preferencesHelper.pricePremium2
                }
        }
        } else {
            BillingRepository.percent2 = 0
            preferencesHelper.pricePremium2
        }
        //price3
        requireView().textPrice3.text = preferencesHelper.pricePremium3


        // All seven views share one listener; onClick tells them apart by id.
        requireView().btnUpgrade1.setOnClickListener(this)
        requireView().btnUpgrade2.setOnClickListener(this)
        requireView().btnUpgrade3.setOnClickListener(this)
        requireView().btnBack.setOnClickListener(this)
        requireView().btnOrder.setOnClickListener(this)
        requireView().btnGoogle.setOnClickListener(this)
        requireView().fab.setOnClickListener(this)
        //upgrade3 subscription
        if(preferencesHelper.isSubscriptionSupported){
            requireView().btnUpgrade3.isEnabled = true
            requireView().btnUpgrade3.visibility = View.VISIBLE
        } else {
            requireView().btnUpgrade3.isEnabled = false
            requireView().btnUpgrade3.visibility = View.GONE
        }
        //discount
        if (sale) {
            // Only a positive percent gets the tag and the struck-through original price beside
            // the sale price.
            if (preferencesHelper.percentPersonal1 > 0){
                requireView().textTagSale1.text = "-${preferencesHelper.percentPersonal1}%"
                requireView().textTagSale1.visibility = View.VISIBLE
                requireView().textPriceMessage1.text = preferencesHelper.pricePremium1.toString()
                // OR keeps the TextView's existing paint flags while adding strike-through.
                requireView().textPriceMessage1.paintFlags = requireView().textPriceMessage1.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            if (preferencesHelper.percentPersonal2 > 0){
                requireView().textTagSale2.text = "-${preferencesHelper.percentPersonal2}%"
                requireView().textTagSale2.visibility = View.VISIBLE
                requireView().textPriceMessage2.text = preferencesHelper.pricePremium2.toString()
                requireView().textPriceMessage2.paintFlags = requireView().textPriceMessage2.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            // Whether the countdown card or the title is shown is decided inside this call,
            // depending on whether the end date parses.
            setupDiscountCountdown()
            //load banner sale
            val url = preferencesHelper.linkImageSale
            // The banner is fetched only when a network is available and the link is not blank.
            if (context.isNetWork() && url.isNotBlank()){
                Glide.with(this)
                    .load(url)
                    .into(requireView().imageSale)
            }
            requireView().space.visibility = View.GONE
        } else {
            // With no sale the countdown is hidden and the plain title and spacer take its place.
            requireView().cardCountdown.visibility = View.GONE
            requireView().tv_title.visibility = View.VISIBLE
            requireView().space.visibility = View.VISIBLE
        }
        trackScreen("premium", "PremiumEx7Fragment")
    }

    private fun setupDiscountCountdown() {
        // The pattern must match saleTimeEnd exactly; parsing uses the device's default locale and
        // time zone.
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()
        )
        try {
            val endDate = formatter.parse(preferencesHelper.saleTimeEnd)
            //milliseconds
            val different: Long =
                endDate.time - System.currentTimeMillis()
            // Ticks once per second and rewrites all three fields on each tick.
            timerSale = object : CountDownTimer(different, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Each unit is divided from the raw milliseconds, then wrapped; for 90,061,000
                    // ms that gives 90,061 s, 1,501 min and 25 h, shown as 25:01:01, with hours
                    // never wrapped at 24.
                    val secondsInMilli = millisUntilFinished / 1000
                    val minutesInMilli = millisUntilFinished / (1000 * 60)
                    val hoursInMilli = millisUntilFinished / (1000 * 60 * 60)
                    val elapsedSeconds = secondsInMilli % 60
                    val elapsedMinutes = minutesInMilli % 60
                    val elapsedHours = hoursInMilli
                    requireView().textSeconds.text = String.format("%02d", elapsedSeconds)
                    requireView().textMin.text = String.format("%02d", elapsedMinutes)
                    requireView().textHour.text = String.format("%02d", elapsedHours)
                }

                // Clears all three fields to zero, since the final tick may not reach zero.
                override fun onFinish() {
                    requireView().textHour.text = "00"
                    requireView().textMin.text = "00"
                    requireView().textSeconds.text = "00"
                }
            }
            timerSale?.start()
            // The countdown replaces the title only after the timer has started successfully.
            requireView().cardCountdown.visibility = View.VISIBLE
            requireView().tv_title.visibility = View.GONE

        } catch (e: ParseException) {
            e.printStackTrace()
            requireView().cardCountdown.visibility = View.GONE
            requireView().tv_title.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        // Nothing to dispatch without a view.
        if (v == null) return
        when(v.id){
            R.id.btnUpgrade1 -> {
                upgrade(EventSettingHelper.StateChange.UPGRADE_FOREVER)
            }
            R.id.btnUpgrade2 -> {
                upgrade(EventSettingHelper.StateChange.UPGRADE_1_YEAR)
            }
            R.id.btnUpgrade3 -> {
                upgrade(EventSettingHelper.StateChange.UPGRADE_1_MONTH)
            }
            R.id.btnBack -> {
                // Closing the panel re-enables the plan buttons and stores when the user gave up
                // the purchase.
                toggle(false)
                preferencesHelper.timeCancelPurchase = System.currentTimeMillis()
                trackEvent("user canceled", "premium", "upgrade premium")
            }
            R.id.btnOrder -> {
                // The order screen gets the plan's full price field, not the discounted text, plus
                // the plan's ordinal as TYPE.
                val intent = Intent(context, OrderActivity::class.java)
                when(state){
                    EventSettingHelper.StateChange.UPGRADE_FOREVER -> {
                        intent.putExtra("PRICE",preferencesHelper.pricePremium1)
                        intent.putExtra("TYPE",EventSettingHelper.StateChange.UPGRADE_FOREVER.ordinal)
                    }
                    EventSettingHelper.StateChange.UPGRADE_1_YEAR -> {
                        intent.putExtra("PRICE",preferencesHelper.pricePremium2)
                        intent.putExtra("TYPE",EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal)
                    }
                    else -> {
                        intent.putExtra("PRICE",preferencesHelper.pricePremium3)
                        intent.putExtra("TYPE",EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal)
                    }
                }
                // Request code 109 is matched in onActivityResult to close this screen after a
                // successful order.
                startActivityForResult(intent,109)
            }
            R.id.btnGoogle -> {
                // Hands the chosen plan to whatever subscribes to EventSettingHelper on the
                // default bus.
                EventBus.getDefault().post(EventSettingHelper(state))
            }
            R.id.fab -> {
                // Tries the messenger URI first; if nothing handles it, checks whether the app
                // package is installed to choose its deep link, otherwise a web URL, and a final
                // failure is only logged.
                try {
                    val uri = Uri.parse("fb-messenger://user/123456789012345")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    var url: String
                    try {
                        requireContext().packageManager.getPackageInfo("com.facebook.katana", 0)
                        url = "fb://page/123456789012345"
                    }catch (e: PackageManager.NameNotFoundException){
                        url = "https://www.facebook.com/examplepage"
                    }
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @SuppressLint("ResourceType")
    private fun toggle(show: Boolean) {
        // A 500 ms slide from the bottom, limited to the payment-method panel.
        val slideTransition = Slide(Gravity.BOTTOM)
        slideTransition.duration = 500
        slideTransition.addTarget(R.id.layoutMethod)
        TransitionManager.beginDelayedTransition(view as ViewGroup, slideTransition)
        // Panel buttons and plan buttons are always in opposite states, so a plan cannot be
        // changed while its payment panel is open.
        requireView().layoutMethod.visibility = if (show) View.VISIBLE else View.GONE
        requireView().btnGoogle.isEnabled = show
        requireView().btnOrder.isEnabled = show
        requireView().btnUpgrade3.isEnabled = !show
        requireView().btnUpgrade2.isEnabled = !show
        requireView().btnUpgrade1.isEnabled = !show

    }

    private fun upgrade(type: EventSettingHelper.StateChange) {
        // In review, or for any country other than VN or JP, the payment panel is skipped and the
        // plan event is posted directly.
        if(preferencesHelper.isInReview() || (preferencesHelper.countryPremium != "VN" && preferencesHelper.countryPremium != "JP")) {
            EventBus.getDefault().post(EventSettingHelper(type))
            return
        }
        state = type
        toggle(true)
        // Uses the displayed price text, so a sale shows the discounted price in the panel title.
        requireView().textTitleMethod.text = when (type) {
            EventSettingHelper.StateChange.UPGRADE_FOREVER -> {
                getString(R.string.price_premium_forever,requireView().textPrice1.text)
            }
            EventSettingHelper.StateChange.UPGRADE_1_YEAR -> {
                getString(R.string.price_premium_1year, requireView().textPrice2.text)
            }
            else -> {
                getString(R.string.price_premium_1month, requireView().textPrice3.text)
            }
        }
    }

    override fun onDestroy() {
        // Stops the countdown so no further ticks are delivered after the fragment is destroyed.
        timerSale?.cancel()
        super.onDestroy()
    }

    override fun onSettingsChange(onEvent: EventSettingHelper) {
        super.onSettingsChange(onEvent)
        // Only REMOVE_ADS is acted on here; every other state is left to the base class.
        when (onEvent.state) {
            EventSettingHelper.StateChange.REMOVE_ADS -> {
                activity?.onBackPressed()
            }
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled order leaves the screen open.
        if (requestCode == 109 && resultCode == RESULT_OK){
            activity?.onBackPressed()
        }
    }
}
