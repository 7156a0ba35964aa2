package com.privivik.japanese.activity.account

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.ProfileVPAdapter
import com.privivik.japanese.model.account.Account
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.isNetWork
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.activity_profile.*

/**
 * Hosts the account tabs (information, activities, security) from ProfileVPAdapter. The tabs share
 * this activity's ProfileViewModel, which gets the logged-in account from the preferences here.
 */
class ProfileActivity : BaseActivity() {

    private val viewModel: ProfileViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        viewModel.userId = preferencesHelper.userId
        viewModel.token = preferencesHelper.minderToken
        viewModel.email = preferencesHelper.email
        viewModel.userName = preferencesHelper.userName
        viewModel.image = preferencesHelper.imageProfile
        viewPager.adapter = ProfileVPAdapter(this, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        viewModel.statusLogout.observe(this, Observer { onLogoutResult(it) })
        viewModel.loadProfile()
    }

    /**
     * Asks the server to end the session; the stored login is cleared only once it answers 200.
     */
    fun logout() {
        if (!isNetWork(this)) {
            Toast.makeText(this, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
            return
        }
        viewModel.logout()
    }

    private fun onLogoutResult(account: Account?) {
        // A failed request posts an empty Account, so anything but status 200 keeps the login.
        if (account?.status != 200) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        preferencesHelper.email = ""
        preferencesHelper.userId = -1
        preferencesHelper.minderToken = ""
        preferencesHelper.imageProfile = ""
        preferencesHelper.userName = ""
        preferencesHelper.isActivateCode = false
        preferencesHelper.timestampCategory = 0
        preferencesHelper.timestampEntry = 0
        if (preferencesHelper.idLockScreen > 0) {
            preferencesHelper.idLockScreen = -1
        }
        if (preferencesHelper.idRemind > 0) {
            preferencesHelper.idRemind = -1
        }
        EventBus.getDefault().post(EventLoginHelper(EventLoginHelper.StateChange.LOGOUT))
        setResult(RESULT_OK, null)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
