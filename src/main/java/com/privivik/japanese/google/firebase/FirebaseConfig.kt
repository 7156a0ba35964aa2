/*
 * Fetches Firebase Remote Config, parses two JSON values from it and writes ad, promotion,
 * pricing, sale and survey settings into PreferencesHelper. The object's init applies the fetch
 * settings and XML defaults before fetchNewConfig runs fetchAndActivate. When the fetch completes,
 * it reads nativeFull, replaces saleForUser and then hands the parsed AdsInfo to setConfig.
 * saleForUser must be parsed before setConfig runs, because the per-user sale logic reads it.
 * setConfig reaches the context through a WeakReference and returns early whenever that context
 * has been cleared, leaving any preferences already written in place.
 */
package com.privivik.japanese.google.firebase

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.R
import com.privivik.japanese.model.json.AdsInfo
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.isPeriod
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FirebaseConfig {
    /**
     * Holds the long read from the use_full_native_ads key; it stays 0 until the first fetch
     * completes.
     */
    var nativeFull: Long = 0
    private var remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
    private var configSettings: FirebaseRemoteConfigSettings =
            remoteConfigSettings {
                // Within 3600 seconds (one hour) of the last successful fetch, fetchAndActivate
                // reuses cached values instead of fetching again.
                minimumFetchIntervalInSeconds = 3600
                isDeveloperModeEnabled = false
            }

    var saleForUser = SaleForUser()

    /**
     * Runs once, on first access to the object, so these settings and defaults are in place before
     * fetchNewConfig fetches.
     */
    init {
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * Holding the context weakly means the completion callback does not keep it alive; setConfig
     * then checks whether it is still available.
     */
    fun fetchNewConfig(context: WeakReference<Context>) {
        remoteConfig.fetchAndActivate().addOnCompleteListener {
            // A completion listener also fires for a failed fetch, so the values read below may be
            // the previously active values or the XML defaults.
            if (it.isComplete) {
                nativeFull = remoteConfig.getLong("use_full_native_ads")
                try {
                    // A malformed sale_for_user value is logged and the previous saleForUser is
                    // kept; parsing of the ads config still goes ahead.
                    saleForUser = Gson().fromJson(remoteConfig.getString("sale_for_user"), SaleForUser::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
                try {
                    val adsInfo = Gson().fromJson(
                        remoteConfig.getString("config_android_japanese"),
                        AdsInfo::class.java
                    )
                    // setConfig reads saleForUser, so this call must stay after the assignment
                    // above.
                    setConfig(context, adsInfo)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Writes every setting in a fixed order, with fallback defaults for missing fields. The sale
     * part decides between a global sale window and per-user sales, and the survey part depends on
     * country and install age.
     */
    private fun setConfig(context: WeakReference<Context>, adsInfo: AdsInfo) {
        // Returns before touching preferences when the context is gone; the same check is repeated
        // before later context uses.
        if (context.get() == null) return
        val preferencesHelper = PreferencesHelper(context.get()!!)
        // The fallback pattern captures the src value of an img tag that has numeric height and
        // width and a style attribute, as group 1.
        preferencesHelper.regexLinkImage = adsInfo.regexLinkImage ?: "<img height=\"\\d+\" width=\"\\d+\" style=\".+?\" src=\"(.+?)\">"
        adsInfo.adsProb?.let {
            preferencesHelper.probBanner = it.banner
            preferencesHelper.probBannerNative = it.native
            preferencesHelper.probInter = it.interstitial
            preferencesHelper.intervalAdsInter = it.intervalAdsInter
            preferencesHelper.probFirstInter = it.firstInters
            preferencesHelper.adpress = it.adpress
        }
        adsInfo.adsid?.android?.let {
            preferencesHelper.idBanner = it.banner
                ?: "YOUR_BANNER_AD_UNIT_ID"
            preferencesHelper.idInter = it.interstitial
                ?: "YOUR_INTERSTITIAL_AD_UNIT_ID"
            preferencesHelper.nativeMedium = it.nativeMedium
                ?: "YOUR_NATIVE_MEDIUM_AD_UNIT_ID"
            preferencesHelper.idUnity = it.rewarded
                ?: "YOUR_REWARDED_AD_UNIT_ID"
            preferencesHelper.inlineSearch = it.inlineSearch
                ?: "YOUR_INLINE_SEARCH_AD_UNIT_ID"
            preferencesHelper.nativeSmall = it.nativeSmall
                ?: "YOUR_NATIVE_SMALL_AD_UNIT_ID"
        }
        if (context.get() == null) return
        run {
            // The ads entry is cleared when it is missing, when its package is blank or when that
            // package is already installed on the device. Otherwise its name, title, package and
            // icon are stored.
            if (adsInfo.ads == null || adsInfo.ads._package.isNullOrBlank() || isPackageInstalled(
                    adsInfo.ads._package,
                    context.get()!!.packageManager
                )
            ) {
                preferencesHelper.adsAppName = ""
                preferencesHelper.adsAppTitle = ""
                preferencesHelper.adsAppPackage = ""
                preferencesHelper.adsAppIcon = ""
            } else {
                preferencesHelper.adsAppName = adsInfo.ads.name ?: ""
                preferencesHelper.adsAppTitle = adsInfo.ads.title ?: ""
                preferencesHelper.adsAppPackage = adsInfo.ads._package
                preferencesHelper.adsAppIcon = adsInfo.ads.icon ?: ""
            }
        }
        // Selects which saleForUser image is stored at the end: 1 picks linkImageSale1 and 2 picks
        // linkImageSale2.
        var linkImageSale = 1
        // Read once and reused for the sale image, the survey image and the survey link; VN and JP
        // select the Vi variants.
        val countryUser: String = preferencesHelper.countryPremium
        adsInfo.iap?.let { iap ->
            if (iap.message?.isNotBlank() == true) {
                preferencesHelper.descUpgradePremium = iap.message!!
            }
            iap.config?.let { config ->
                preferencesHelper.orderCoupleFamily =
                    config.isOrderCoupleFamily ?: false
                // Fallback prices are used when the config omits a field, for example 499000 for
                // pricePersonal1.
                preferencesHelper.pricePersonal1 = config.pricePersonal1 ?: 499000
                preferencesHelper.pricePersonal2 = config.pricePersonal2 ?: 199000
                preferencesHelper.pricePersonal3 = config.pricePersonal3 ?: 49000
                val currentTime = System.currentTimeMillis()
                // When isPeriod returns true for the current time and the configured start and end
                // strings, the config's own sale window and percents are used. Otherwise the
                // per-user sale logic below runs.
                if (isPeriod(
                        currentTime,
                        config.saleTimeStart ?: "",
                        config.saleTimeEnd ?: ""
                    )
                ) {
                    //set sale
                    preferencesHelper.saleForUser = false
                    preferencesHelper.saleTimeStart = config.saleTimeStart ?: ""
                    preferencesHelper.saleTimeEnd = config.saleTimeEnd ?: ""
                    preferencesHelper.percentPersonal1 = config.percentPersonal1
                    preferencesHelper.percentPersonal2 = config.percentPersonal2
                    preferencesHelper.percentPersonal3 = config.percentPersonal3
                    preferencesHelper.percentCouple1 = config.percentCouple1
                    preferencesHelper.percentCouple2 = config.percentCouple2
                    preferencesHelper.percentCouple3 = config.percentCouple3
                    preferencesHelper.percentFamily1 = config.percentFamily1
                    preferencesHelper.percentFamily2 = config.percentFamily2
                    preferencesHelper.percentFamily3 = config.percentFamily3
                    // VN or JP users get linkImageSaleVi and everyone else gets linkImageSaleEn; a
                    // null link becomes an empty string.
                    preferencesHelper.linkImageSale =
                        (if (countryUser == "VN" || countryUser == "JP") config.linkImageSaleVi else config.linkImageSaleEn)
                            ?: ""
                } else {
                    //set sale for user
                    if (preferencesHelper.isPremium) {
                        // Setting both to -1 resets the tracking, so a later check records a new
                        // first time for any sale day of 0 or more.
                        preferencesHelper.timeFirstSaleForUser = -1
                        preferencesHelper.daySaleForUser = -1
                        preferencesHelper.saleForUser = false
                        preferencesHelper.saleTimeStart = ""
                        preferencesHelper.saleTimeEnd = ""
                    } else {
                        // These values collect the result across the lifetime and 1-year checks.
                        // timeSaleForUser holds hours, not milliseconds.
                        var saleForUserActive = false
                        var timeSaleForUser: Long = 0
                        val sale1 = saleForUser.lifetime
                        // The lifetime sale tries sale1 first and consults sale2 only when sale1
                        // returns -1. Its percent goes to percentPersonal1 unless both return -1.
                        if (sale1?.enable != null && sale1.enable) {
                            val sale11 = sale1.sale1
                            val sale12 = sale1.sale2
                            val result1 = checkAndSetValidSale(sale11, preferencesHelper)
                            if (result1 != -1) {
                                if (result1 == 1) {
                                    saleForUserActive = true
                                    // A sale time of 7,200,000 ms divides by 3,600,000 to give 2
                                    // hours.
                                    timeSaleForUser = sale11.time / (1000 * 60 * 60)
                                }
                                // Stored for a result of 0 as well as 1, so a finished sale still
                                // sets its percent.
                                preferencesHelper.percentPersonal1 = sale11.percent
                                linkImageSale = 1
                            } else {
                                val result2 = checkAndSetValidSale(sale12, preferencesHelper)
                                if (result2 != -1) {
                                    if (result2 == 1) {
                                        saleForUserActive = true
                                        if (timeSaleForUser < sale12.time) {
                                            timeSaleForUser = sale12.time / (1000 * 60 * 60)
                                        }
                                        // Image 2 is chosen only when sale2 is currently active.
                                        linkImageSale = 2
                                    }
                                    preferencesHelper.percentPersonal1 = sale12.percent
                                } else {
                                    preferencesHelper.percentPersonal1 =
                                        0
                                }
                            }
                        } else {
                            preferencesHelper.percentPersonal1 =
                                0
                        }
                        // The 1-year sale follows the same pattern but writes percentPersonal2.
                        // timeSaleForUser keeps the larger hour count of the two plans.
                        val sale2 = saleForUser._1year
                        if (sale2?.enable != null && sale2.enable) {
                            val sale11 = sale2.sale1
                            val sale12 = sale2.sale2
                            val result1 = checkAndSetValidSale(sale11, preferencesHelper)
                            if (result1 != -1) {
                                if (result1 == 1) {
                                    saleForUserActive = true
                                    if (timeSaleForUser < sale11.time / (1000 * 60 * 60)) {
                                        timeSaleForUser = sale11.time / (1000 * 60 * 60)
                                    }
                                }
                                preferencesHelper.percentPersonal2 = sale11.percent
                            } else {
                                val result2 = checkAndSetValidSale(sale12, preferencesHelper)
                                if (result2 != -1) {
                                    if (result2 == 1) {
                                        saleForUserActive = true
                                        if (timeSaleForUser < sale12.time / (1000 * 60 * 60)) {
                                            timeSaleForUser = sale12.time / (1000 * 60 * 60)
                                        }
                                        linkImageSale = 2
                                    }
                                    preferencesHelper.percentPersonal2 = sale12.percent
                                } else {
                                    preferencesHelper.percentPersonal2 = 0
                                }
                            }
                        } else {
                            preferencesHelper.percentPersonal2 =
                                0
                        }
                        // The flag is true if either plan returned 1 from checkAndSetValidSale.
                        preferencesHelper.saleForUser = saleForUserActive
                        val messageForUser: String
                        if (saleForUserActive) {
                            // Overrides the orderCoupleFamily value written from the config above.
                            preferencesHelper.orderCoupleFamily = false
                            if (context.get() != null) {
                                // The message receives the hour count and the larger of the two
                                // percents. For example, percents of 30 and 50 give "50%".
                                messageForUser = context.get()!!.getString(
                                    R.string.message_sale_for_user,
                                    timeSaleForUser,
                                    maxOf(preferencesHelper.percentPersonal2, preferencesHelper.percentPersonal1).toString() + "%"
                                )
                                preferencesHelper.descUpgradePremium = messageForUser
                            }
                        } else {
                            // With no active per-user sale, the window strings written by
                            // checkAndSetValidSale are blanked.
                            preferencesHelper.saleTimeStart = ""
                            preferencesHelper.saleTimeEnd = ""
                        }
                        preferencesHelper.linkImageSale =
                            if (linkImageSale == 1) saleForUser.linkImageSale1 else saleForUser.linkImageSale2
                    }
                }
                // Couple and family prices are written on both branches, after the sale handling.
                preferencesHelper.priceCouple1 = config.priceCouple1 ?: 549000
                preferencesHelper.priceCouple2 = config.priceCouple2 ?: 349000
                preferencesHelper.priceCouple3 = config.priceCouple3 ?: 29000
                preferencesHelper.priceFamily1 = config.priceFamily1 ?: 899000
                preferencesHelper.priceFamily2 = config.priceFamily2 ?: 499000
                preferencesHelper.priceFamily3 = config.priceFamily3 ?: 49000
            }
        }
        // These three fields are copied from AdsInfo whatever its iap section contains.
        preferencesHelper.inReview = adsInfo.isInReview
        preferencesHelper.isSurvey = adsInfo.isSurvey
        preferencesHelper.limitImage = adsInfo.limitImage
        // Returning here skips the survey fields, but everything above has already been stored.
        if (context.get() == null) return
        preferencesHelper.linkImageSurvey =
            (if (countryUser == "VN" || countryUser == "JP") adsInfo.linkImageSurveyVi else adsInfo.linkImageSurveyEn)
                ?: ""
        val packageInfo =
            context.get()!!.packageManager.getPackageInfo(context.get()!!.packageName, 0)
        val firstInstall = packageInfo.firstInstallTime
        // Elapsed milliseconds since first install, compared below with 7 days (604,800,000 ms).
        val time = System.currentTimeMillis() - firstInstall
        // Users installed within the last 7 days get the new-user survey if one is set
        val survey: String? = if (countryUser == "VN" || countryUser == "JP") {
            // The Int product 604800 is widened by multiplying with a Long, which gives
            // 604,800,000.
            if (time < 7 * 24 * 60 * 60 * 1000.toLong()) {
                if (!adsInfo.linkSurveyNewUserVi.isNullOrBlank()) {
                    adsInfo.linkSurveyNewUserVi
                } else {
                    adsInfo.linkSurveyVi
                }
            } else {
                adsInfo.linkSurveyVi
            }
        } else {
            if (time < 7 * 24 * 60 * 60 * 1000.toLong()) {
                if (!adsInfo.linkSurveyNewUserEn.isNullOrBlank()) {
                    adsInfo.linkSurveyNewUserEn
                } else {
                    adsInfo.linkSurveyEn
                }
            } else {
                adsInfo.linkSurveyEn
            }
        }
        // A null survey link is stored as an empty string.
        preferencesHelper.linkSurvey = survey ?: ""
        // When surveys are disabled, isShowSurvey is set to true if it is not already.
        if (!preferencesHelper.isSurvey && !preferencesHelper.isShowSurvey) {
            preferencesHelper.isShowSurvey = true
        }
    }

    /**
     * -1: sale no enable
     * 0: sale has finished
     * 1: sale is valid
     */
    private fun checkAndSetValidSale(sale: SaleForUser.Sale, preferencesHelper: PreferencesHelper): Int {
        // Produces strings such as 2024-01-05 13:00:00 in the device's default locale for
        // saleTimeStart and saleTimeEnd.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val time = System.currentTimeMillis()
        // A sale is tied to one day-long window that starts sale.day days after
        // timeCancelPurchase. With day 2, the window runs from timeCancelPurchase + 172,800,000 to
        // timeCancelPurchase + 259,200,000 ms. The L suffix keeps the products in Long.
        if (time >= sale.day * (24 * 60 * 60 * 1000L) + preferencesHelper.timeCancelPurchase && time < (sale.day + 1) * (24 * 60 * 60 * 1000L) + preferencesHelper.timeCancelPurchase) {
            //is valid
            if (preferencesHelper.daySaleForUser < sale.day) {
                // Records the first time this sale day was seen. A later call for the same or an
                // earlier day keeps the stored time, so the sale length counts from the first hit.
                preferencesHelper.timeFirstSaleForUser = time
                preferencesHelper.daySaleForUser = sale.day
            }
            // Valid only during sale.time milliseconds after that first hit. Past that point
            // within the same day window, the method falls through to -1, not 0.
            if (time >= preferencesHelper.timeFirstSaleForUser && time < (preferencesHelper.timeFirstSaleForUser + sale.time)) {
                preferencesHelper.saleTimeStart =
                    timeFormat.format(Date(preferencesHelper.timeFirstSaleForUser))
                preferencesHelper.saleTimeEnd =
                    timeFormat.format(Date(preferencesHelper.timeFirstSaleForUser + sale.time))
                // Returning 1 also stores the formatted start and end of this user's sale window.
                return 1
            }
        } else {
            //is invalid
            if (preferencesHelper.timeFirstSaleForUser >= sale.day * (24 * 60 * 60 * 1000L) + preferencesHelper.timeCancelPurchase && preferencesHelper.timeFirstSaleForUser < (sale.day + 1) * (24 * 60 * 60 * 1000L) + preferencesHelper.timeCancelPurchase) {
                //sale of this day is finished
                return 0
            }
        }
        // Reached when the day window has not started, has passed without a recorded first time
        // inside it, or the sale duration has run out.
        return -1
    }


    /**
     * Returns true when getPackageInfo finds the package. A NameNotFoundException means the
     * package is not installed, so the method returns false.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

}
