/*
 * Runs a premium-order screen. onCreate reads the plan type from the intent, works out the package
 * prices (discounted or not) and the title, and loads a bank-transfer info page into the WebView.
 * If the intent already carries an EMAIL, the form is skipped and showGuide fills the page through
 * JavaScript once it loads. Otherwise initUi wires the form, whose order button validates input,
 * posts a JSON order through PremiumHelper.privivikApi on an io thread and handles the reply on
 * the main thread. A 200 reply goes to alertOrderSuccess, which fills the same page, saves the
 * order email and id, and sets isSuccess so that leaving returns RESULT_OK.
 */
package com.privivik.japanese.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.util.Patterns
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.privivik.japanese.R
import com.privivik.japanese.utils.collapse
import com.privivik.japanese.utils.expand
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.isPeriod
import com.privivik.japanese.utils.removeAccent
import com.privivik.japanese.utils.account.PremiumHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.view.iosdialog.IOSDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_order.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

class OrderActivity : BaseActivity() {
    /**
     * Holds the order request subscription so onDestroy can cancel it.
     */
    internal val mDisposable = CompositeDisposable()
    /**
     * Ordinal of EventSettingHelper.StateChange. onCreate overwrites it from the TYPE extra, and
     * every label and price branch compares it against UPGRADE_1_YEAR and UPGRADE_1_MONTH,
     * treating anything else as forever.
     */
    internal var type: Int = EventSettingHelper.StateChange.UPGRADE_FOREVER.ordinal
    /**
     * Defaults used until onCreate replaces them. For the 1-month type only pricePersonal is
     * replaced.
     */
    internal var pricePersonal = 499000
    internal var priceCouple = 899000
    internal var priceFamily = 1199000
    /**
     * Created on first use, so the dismiss in onDestroy builds the dialog even if no order was
     * ever sent. Because it is not cancellable, the user cannot close it while a request runs.
     */
    private val progressDialog by lazy {
        IOSDialog.Builder(this).setSpinnerColorRes(android.R.color.white)
            .setMessageColorRes(android.R.color.white).setMessage(R.string.please_wait_a_moment_).setCancelable(false)
            .setMessageContentGravity(Gravity.END).build()
    }
    /**
     * Set only by alertOrderSuccess. onBackPressed reads it to decide whether to report RESULT_OK.
     */
    private var isSuccess = false
    /**
     * Sent as the device field of each order body.
     */
    val device = "Device name: ${Build.MODEL} Android ver: ${Build.VERSION.RELEASE} App ver: 3"

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        setSupportActionBar(toolBar)
        type = intent.getIntExtra("TYPE", EventSettingHelper.StateChange.UPGRADE_FOREVER.ordinal)
        // The package radio group appears only when couple/family ordering is on, the per-user
        // sale flag is off and the plan is not monthly. The title below checks this visibility to
        // decide whether to append a single price.
        if (preferencesHelper.isOrderCoupleFamily && !preferencesHelper.isSaleForUser &&
            type != EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal
        ) {
            titleChoosePackage.visibility = View.VISIBLE
            rgPackage.visibility = View.VISIBLE
        }
        // Cash on delivery is hidden for the JP premium country and for monthly plans, so it
        // cannot be picked there.
        if (preferencesHelper.countryPremium == "JP" ||
            type == EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal
        ) {
            rbCOD.visibility = View.GONE
        }
        var title = when (type) {
            EventSettingHelper.StateChange.UPGRADE_FOREVER.ordinal -> {
                val v1 = preferencesHelper.pricePersonal1
                val v2 = preferencesHelper.priceCouple1
                val v3 = preferencesHelper.priceFamily1
                // Discounts apply only when isPeriod returns true for the current time and the
                // stored sale start and end. Percent settings are whole numbers turned into
                // fractions, so 20 becomes 0.2.
                if (isPeriod(
                        System.currentTimeMillis(), preferencesHelper.saleTimeStart,
                        preferencesHelper.saleTimeEnd
                    )
                ) {
                    val p1 = getPrice(v1, preferencesHelper.percentPersonal1 / 100f)
                    val p2 = getPrice(v2, preferencesHelper.percentCouple1 / 100f)
                    val p3 = getPrice(v3, preferencesHelper.percentFamily1 / 100f)
                    pricePersonal = p1
                    priceCouple = p2
                    priceFamily = p3
                    // When the discount changed the price, the label shows the new price, then the
                    // old one struck through. For example, p1 399000 and v1 499000 give 399000VND
                    // - 499000VND. The span starts six characters past the index of VND - (right
                    // after it, at the 4 of 499000) and ends one character before the string's
                    // end.
                    if (p1 != v1) {
                        val radioTxt1 =
                            SpannableString(getString(R.string.text_order_personal, "${p1}VND - ${v1}VND"))
                        val style1 = StrikethroughSpan()
                        radioTxt1.setSpan(
                            style1,
                            radioTxt1.indexOf("VND - ") + 6,
                            radioTxt1.length - 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbPersonal.text = radioTxt1
                    } else {
                        rbPersonal.text = getString(R.string.text_order_personal, "${v1}VND")
                    }
                    if (p2 != v2) {
                        val radioTxt2 = SpannableString(getString(R.string.text_order_couple, "${p2}VND - ${v2}VND"))
                        val style2 = StrikethroughSpan()
                        radioTxt2.setSpan(
                            style2,
                            radioTxt2.indexOf("VND - ") + 6,
                            radioTxt2.length - 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbCouple.text = radioTxt2
                    } else {
                        rbCouple.text = getString(R.string.text_order_couple, "${v2}VND")
                    }
                    if (p3 != v3) {
                        val radioTxt3 = SpannableString(getString(R.string.text_order_family, "${p3}VND - ${v3}VND"))
                        val style3 = StrikethroughSpan()
                        radioTxt3.setSpan(
                            style3,
                            radioTxt3.indexOf("VND - ") + 6,
                            radioTxt3.length - 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbFamily.text = radioTxt3
                    } else {
                        rbFamily.text = getString(R.string.text_order_family, "${v3}VND")
                    }
                } else {
                    // Outside the sale window the stored prices are used unchanged.
                    pricePersonal = v1
                    priceCouple = v2
                    priceFamily = v3
                    rbPersonal.text = getString(R.string.text_order_personal, "${v1}VND")
                    rbCouple.text = getString(R.string.text_order_couple, "${v2}VND")
                    rbFamily.text = getString(R.string.text_order_family, "${v3}VND")
                }
                // With packages shown the price depends on the choice, so the title carries none.
                // Otherwise the title names the personal price.
                if (titleChoosePackage.visibility == View.VISIBLE) {
                    "Privivik Premium Forever"
                } else {
                    "Privivik Premium Forever(${pricePersonal}VND)"
                }
            }
            // Same pricing and labelling as the forever branch, but with the second set of stored
            // prices and percents.
            EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> {
                val v1 = preferencesHelper.pricePersonal2
                val v2 = preferencesHelper.priceCouple2
                val v3 = preferencesHelper.priceFamily2
                if (isPeriod(
                        System.currentTimeMillis(), preferencesHelper.saleTimeStart,
                        preferencesHelper.saleTimeEnd
                    )
                ) {
                    val p1 = getPrice(v1, preferencesHelper.percentPersonal2 / 100f)
                    val p2 = getPrice(v2, preferencesHelper.percentCouple2 / 100f)
                    val p3 = getPrice(v3, preferencesHelper.percentFamily2 / 100f)
                    pricePersonal = p1
                    priceCouple = p2
                    priceFamily = p3
                    if (p1 != v1) {
                        val radioTxt1 =
                            SpannableString(getString(R.string.text_order_personal, "${p1}VND - ${v1}VND"))
                        val style1 = StrikethroughSpan()
                        radioTxt1.setSpan(
                            style1, radioTxt1.indexOf("VND - ") + 6,
                            radioTxt1.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbPersonal.text = radioTxt1
                    } else {
                        rbPersonal.text = getString(R.string.text_order_personal, "${v1}VND")
                    }
                    if (p2 != v2) {
                        val radioTxt2 = SpannableString(getString(R.string.text_order_couple, "${p2}VND - ${v2}VND"))
                        val style2 = StrikethroughSpan()
                        radioTxt2.setSpan(
                            style2, radioTxt2.indexOf("VND - ") + 6,
                            radioTxt2.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbCouple.text = radioTxt2
                    } else {
                        rbCouple.text = getString(R.string.text_order_couple, "${v2}VND")
                    }
                    if (p3 != v3) {
                        val radioTxt3 = SpannableString(getString(R.string.text_order_family, "${p3}VND - ${v3}VND"))
                        val style3 = StrikethroughSpan()
                        radioTxt3.setSpan(
                            style3, radioTxt3.indexOf("VND - ") + 6,
                            radioTxt3.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        rbFamily.text = radioTxt3
                    } else {
                        rbFamily.text = getString(R.string.text_order_family, "${v3}VND")
                    }
                } else {
                    pricePersonal = v1
                    priceCouple = v2
                    priceFamily = v3
                    rbPersonal.text = getString(R.string.text_order_personal, "${v1}VND")
                    rbCouple.text = getString(R.string.text_order_couple, "${v2}VND")
                    rbFamily.text = getString(R.string.text_order_family, "${v3}VND")
                }
                if (titleChoosePackage.visibility == View.VISIBLE) {
                    "Privivik Premium 1 year"
                } else {
                    "Privivik Premium 1 year(${pricePersonal}VND)"
                }
            }
            else -> {
                // Monthly plans never show the package choice (see the visibility check above), so
                // only the personal price is set and no discount is applied.
                pricePersonal = preferencesHelper.pricePersonal3
                if (titleChoosePackage.visibility == View.VISIBLE) {
                    "Privivik Premium 1 month"
                } else {
                    "Privivik Premium 1 month(${pricePersonal}VND)"
                }
            }
        }
        setTitle(title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // A non-blank EMAIL extra skips the form and goes straight to the filled-in guide, using
        // the other order extras. PRICE falls back to an empty string.
        val email = intent.getStringExtra("EMAIL")
        // The page is loaded on both paths. showGuide and alertOrderSuccess call its setInfo and
        // setInfoHideGuide functions, which needs JavaScript enabled.
        webView.loadUrl("file:///android_asset/html/bank_transfer_info.html")
        webView.settings.javaScriptEnabled = true
        if (email.isNullOrBlank()) {
            initUi()
        } else {
            val price = intent.getStringExtra("PRICE") ?: ""
            showGuide(
                price,
                intent.getStringExtra("NAME"),
                intent.getStringExtra("PHONE"),
                email,
                intent.getStringExtra("ADDRESS"),
                intent.getStringExtra("METHOD")
            )
        }
        trackScreen("order premium", "OrderActivity")
    }

    // Applies the discount and rounds prices above 1000 to the nearest thousand.
    private fun getPrice(raw: Int, percent: Float): Int {
        // percent is a fraction, so raw 1700 with 0.1 gives 1530.
        val value = raw - (raw * percent)
        // Values above 1000 round to the nearest thousand, with halves going up. 1530 has
        // remainder 530, so it becomes 1530 - 530 + 1000 = 2000, while 1350 becomes 1000. Values
        // of 1000 or less are only rounded to a whole number.
        return if (value > 1000) {
            val test = value % 1000
            if (test < 500) {
                (value - test).roundToInt()
            } else {
                (value - test + 1000).roundToInt()
            }
        } else {
            value.roundToInt()
        }
    }

    // Quotes a value as a string literal usable in both JSON and JavaScript.
    private fun quoteString(value: String?): String = JSONObject.quote(value.toString())

    /**
     * Shows the guide page instead of the form. The JavaScript call waits for onPageFinished so
     * that the page's functions exist before they are called.
     */
    private fun showGuide(price: String, name: String, phone: String, email: String, address: String, method: String) {
        layoutInput.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Inside this initializer, type still refers to the activity field, because the
                // local is not in scope yet. The local holds the Vietnamese period label (1 year,
                // 1 month or forever).
                val type = when (type) {
                    EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> "1 năm"
                    EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> "1 tháng"
                    else -> "vĩnh viễn"
                }
                val nd = "¥...($price)"
                // Only the banking method passes the transfer content and the note to setInfo. The
                // note is the name without accents plus the phone. Any other method calls
                // setInfoHideGuide with six arguments.
                if (method == "banking") {
                    val note = "privivik ${name.removeAccent()} $phone"
                    webView.loadUrl(
                        "javascript:setInfo(${quoteString(name)},${quoteString(phone)},${quoteString(email)}," +
                                "${quoteString(address)},${quoteString(type)},${quoteString(price)},${quoteString(nd)},${quoteString(note)})"
                    )
                } else {
                    webView.loadUrl(
                        "javascript:setInfoHideGuide(${quoteString(name)},${quoteString(phone)},${quoteString(email)}," +
                                "${quoteString(address)},${quoteString(type)},${quoteString(price)})"
                    )
                }
            }
        }
    }

    /**
     * Checks every field rather than stopping at the first error, so all invalid inputs show their
     * errors at once. With isAutoFocus, focus goes to the first failing field among name, phone
     * and address. An invalid email sets its error but never takes focus. The address is checked
     * only while the cash-on-delivery section is expanded.
     */
    internal fun validate(name: String, email: String, phone: String, address: String, isAutoFocus: Boolean = false): Boolean {
        var result = true
        if (name.isBlank()) {
            inputName.error = getString(R.string.please_enter_name)
            if (isAutoFocus) inputName.requestFocusFromTouch()
            result = false
        } else {
            inputName.error = null
        }
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.error = getString(R.string.validate_email)
            result = false
        } else {
            inputEmail.error = null
        }
        // A phone must be non-blank, pass isGlobalPhoneNumber and have at least 10 characters.
        if (phone.isBlank() || !PhoneNumberUtils.isGlobalPhoneNumber(phone) || phone.length < 10) {
            inputPhone.error = getString(R.string.invalid_phone)
            if (result && isAutoFocus) inputPhone.requestFocusFromTouch()
            result = false
        } else {
            inputPhone.error = null
        }
        if (expandableLayout.visibility == View.VISIBLE) {
            if (address.isBlank()) {
                inputAddress.error = getString(R.string.please_enter_address)
                if (result && isAutoFocus) inputAddress.requestFocusFromTouch()
                result = false
            } else {
                inputAddress.error = null
            }
        }
        return result
    }

    private fun initUi() {
        // Choosing bank transfer collapses the address section, and any other choice expands it.
        // That visibility later decides both the cod/banking method and whether the address is
        // validated.
        rgType.setOnCheckedChangeListener { _, i ->
            if (i == R.id.rbBank) {
                collapse(expandableLayout)
            } else {
                expand(expandableLayout)
            }
        }
        btnOrder.setOnClickListener {
            // The network check comes first, so with no connection the fields are not validated at
            // all.
            if (isNetWork(this)) {
                val name = inputName.text.toString()
                val phone = inputPhone.text.toString()
                val email = inputEmail.text.toString()
                val address = inputAddress.text.toString()
                if (validate(name, email, phone, address, true)) {
                    progressDialog.show()
                    // Family takes precedence over couple, and personal is the fallback when
                    // neither is checked.
                    val price = if (rbFamily.isChecked) priceFamily else if (rbCouple.isChecked) priceCouple else pricePersonal
                    val careDiary = if (rbFamily.isChecked) {
                        when (type) {
                            EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> {
                                "Family (3 mã 1 năm)"
                            }
                            EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> {
                                "Family (3 mã 1 tháng)"
                            }
                            else -> {
                                "Family (3 mã vĩnh viễn)"
                            }
                        }
                    } else if (rbCouple.isChecked) {
                        when (type) {
                            EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> {
                                "Couple (2 mã 1 năm)"
                            }
                            EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> {
                                "Couple (2 mã 1 tháng)"
                            }
                            else -> {
                                "Couple (2 mã vĩnh viễn)"
                            }
                        }
                    } else {
                        when (type) {
                            EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> {
                                "Personal (1 mã 1 năm)"
                            }
                            EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> {
                                "Personal (1 mã 1 tháng)"
                            }
                            else -> {
                                "Personal (1 mã vĩnh viễn)"
                            }
                        }
                    }
                    // items carries only the period label. The package and its code count go in
                    // care_dairy, for example Couple (2 mã 1 năm) for a couple on a 1-year plan.
                    val nd = when (type) {
                        EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> "1 năm"
                        EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> "1 tháng"
                        else -> "vĩnh viễn"
                    }
                    // The JSON is built by hand. User strings go through quoteString, so quotes
                    // and backslashes are escaped, and a null becomes the text null. method is one
                    // of two fixed words and price is an Int, so both are inserted bare.
                    val body = RequestBody.create(
                        MediaType.parse("application/json"),
                        """{"method": "${if (expandableLayout.visibility == View.VISIBLE) "cod" else "banking"}","name": ${quoteString(name)},"email": ${quoteString(email)},"phone": ${quoteString(phone)},"address": ${quoteString(address)},"items": ${quoteString(nd)},"price": $price,"care_dairy": ${quoteString(careDiary)},"device": ${quoteString(device)}}"""
                    )
                    // The request runs on an io thread and its result on the main thread, where
                    // the dialog is dismissed in both the reply and the error path. Any status
                    // other than 200 shows the server message, or a generic one if that is null.
                    mDisposable.add(
                        PremiumHelper.privivikApi.orderPremium(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ t ->
                                progressDialog.dismiss()
                                when (t.status) {
                                    200 -> {
                                        alertOrderSuccess(t.result, name, phone, email, address)
                                    }
                                    else -> {
                                        Toast.makeText(this, t.message ?: getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }, { e ->
                                progressDialog.dismiss()
                                Toast.makeText(this, e.message ?: getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                            })
                    )
                }
            } else Toast.makeText(this, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marks the order as successful and fills the guide page, preferring fields returned by the
     * server over what the user typed. The method follows expandableLayout: expanded (cash on
     * delivery) calls setInfoHideGuide, and collapsed calls setInfo with the transfer note. The
     * note itself is always built from the typed name and phone.
     */
    internal fun alertOrderSuccess(result: PremiumHelper.PremiumStatus.Result?, name: String, phone: String, email: String, address: String) {
        isSuccess = true
        val type = when (type) {
            EventSettingHelper.StateChange.UPGRADE_1_YEAR.ordinal -> "1 năm"
            EventSettingHelper.StateChange.UPGRADE_1_MONTH.ordinal -> "1 tháng"
            else -> "vĩnh viễn"
        }
        // The price is rebuilt from the selected radio button and the prices set in onCreate, not
        // taken from the server result.
        val price = if (rbFamily.isChecked) "${priceFamily}VND" else if (rbCouple.isChecked) "${priceCouple}VND" else "${pricePersonal}VND"
        val nd = "¥...($price)"
        if (expandableLayout.visibility == View.VISIBLE) {
            webView.loadUrl(
                "javascript:setInfoHideGuide(${quoteString(result?.name ?: name)},${quoteString(result?.phone ?: phone)},${quoteString(result?.email
                    ?: email)}," +
                        "${quoteString(result?.address
                            ?: address)},${quoteString(type)},${quoteString(price)})"
            )
        } else {
            val note = "privivik ${name.removeAccent()} $phone"
            webView.loadUrl(
                "javascript:setInfo(${quoteString(result?.name ?: name)},${quoteString(result?.phone ?: phone)},${quoteString(result?.email
                    ?: email)}," +
                        "${quoteString(result?.address
                            ?: address)},${quoteString(type)},${quoteString(price)},${quoteString(nd)},${quoteString(note)})"
            )
        }
        preferencesHelper.orderEmail = email
        // A missing result stores -1 as the order id.
        preferencesHelper.orderId = result?.id ?: -1
        layoutInput.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Disposing cancels a pending order request, so its callbacks do not run against the destroyed
     * screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposable.dispose()
        progressDialog.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so it also reports RESULT_OK after
            // a successful order.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * After a successful order the activity finishes with RESULT_OK and no data. Otherwise the
     * default back handling applies.
     */
    override fun onBackPressed() {
        if (isSuccess) {
            setResult(Activity.RESULT_OK, null)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
