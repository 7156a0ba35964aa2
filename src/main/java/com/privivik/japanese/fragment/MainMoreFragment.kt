package com.privivik.japanese.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.privivik.japanese.R
import com.privivik.japanese.activity.OrderActivity
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.activity.account.ProfileActivity
import com.privivik.japanese.utils.account.PremiumHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_main_more.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The main screen's "More" page (pager position 4). It holds the account entry (LoginActivity
 * without a saved token, ProfileActivity with one), the premium order placed by bank transfer or
 * cash on delivery (its record and its payment guide, once OrderActivity has saved one), and the
 * diamond panel: a rewarded video watched on this page adds diamonds (MainActivity.onRewarded),
 * which buy premium days.
 */
class MainMoreFragment : BaseFragment() {
    private val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textAccount.setOnClickListener {
            val isLogin = preferencesHelper.minderToken.isNotBlank()
            startActivity(Intent(context, if (isLogin) ProfileActivity::class.java else LoginActivity::class.java))
        }
        textOrder.setOnClickListener {
            loadOrder { OrderInfoFragment.newInstance(it.name ?: "", it.phone ?: "", it.email ?: "", it.address ?: "",
                it.method ?: "", "${it.price}VND", it.time ?: "", it.code ?: "").show(childFragmentManager, "order") }
        }
        textOrderGuide.setOnClickListener {
            loadOrder {
                val type = when (it.items) {
                    "1 năm" -> EventSettingHelper.StateChange.UPGRADE_1_YEAR
                    "1 tháng" -> EventSettingHelper.StateChange.UPGRADE_1_MONTH
                    else -> EventSettingHelper.StateChange.UPGRADE_FOREVER
                }
                startActivity(Intent(context, OrderActivity::class.java).putExtra("TYPE", type.ordinal)
                    .putExtra("EMAIL", it.email).putExtra("NAME", it.name ?: "").putExtra("PHONE", it.phone ?: "")
                    .putExtra("ADDRESS", it.address ?: "").putExtra("METHOD", it.method ?: "").putExtra("PRICE", "${it.price}VND"))
            }
        }
        // Added into a container, the dialog fragment shows its view inline instead of as a sheet.
        // After a recreation the child fragment manager restores it by itself.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.container_reward, RewardBSDF())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        textAccount.text = if (preferencesHelper.minderToken.isBlank()) getString(R.string.action_login)
        else preferencesHelper.userName.ifBlank { preferencesHelper.email }
        val hasOrder = preferencesHelper.orderId > 0
        textOrder.visibility = if (hasOrder) View.VISIBLE else View.GONE
        textOrderGuide.visibility = textOrder.visibility
    }

    /** The order record that the server keeps under the saved order id and e-mail. */
    private fun loadOrder(show: (PremiumHelper.PremiumStatus.Result) -> Unit) {
        val data = JSONObject().put("id", preferencesHelper.orderId).put("email", preferencesHelper.orderEmail).toString()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
        disposable.add(PremiumHelper.privivikApi.getOrder(body).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                val order = it.result
                if (it.status == 200 && order != null && isAdded) show(order)
                else Toast.makeText(context, it.message ?: getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
            }, {
                Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
            }))
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }
}
