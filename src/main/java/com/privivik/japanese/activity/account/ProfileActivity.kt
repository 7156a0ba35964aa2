/*
 * Shows and edits the logged-in account, always drawing the header from the saved preferences
 * rather than from server replies. onCreate copies the saved login into ProfileViewModel, attaches
 * the tabs and observers, then asks for the profile. Name and avatar changes go through the view
 * model, whose replies arrive as Account objects on LiveData; the observers save the new value
 * only on status 200 and then redraw through showAccount. Logout runs the same way: the request
 * goes through the view model, and only a 200 reply clears the saved session, posts a logout event
 * and finishes with RESULT_OK.
 */
package com.privivik.japanese.activity.account

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.bumptech.glide.Glide
import com.privivik.japanese.adapter.ProfileVPAdapter
import com.privivik.japanese.model.account.Account
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.isNetWork
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.activity_profile.*
import java.io.File

/**
 * Hosts the account tabs (information, activities, security) from ProfileVPAdapter. The tabs share
 * this activity's ProfileViewModel, which gets the logged-in account from the preferences here.
 * Above them: the avatar (tap: a new one from the gallery) and the user name (tap: edit it).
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
        // The view model works from these copies of the saved login, so they are filled before
        // loadProfile is called below.
        viewModel.userId = preferencesHelper.userId
        viewModel.token = preferencesHelper.minderToken
        viewModel.email = preferencesHelper.email
        viewModel.userName = preferencesHelper.userName
        viewModel.image = preferencesHelper.imageProfile
        viewPager.adapter = ProfileVPAdapter(this, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        // Registered before any request is sent, so a logout reply is never posted with no one
        // observing it.
        viewModel.statusLogout.observe(this, Observer { onLogoutResult(it) })
        viewModel.loadProfile()
        // Draws the saved name and avatar at once, without waiting for loadProfile's reply.
        showAccount()
        imageAvatar.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_AVATAR_REQUEST)
        }
        textUserName.setOnClickListener {
            // The dialog starts from the saved name; blank input is ignored and the rest is
            // trimmed before it is sent.
            val input = EditText(this).apply { setSingleLine(); setText(preferencesHelper.userName) }
            AlertDialog.Builder(this).setTitle(R.string.title_edit_user_name).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ -> if (input.text.isNotBlank()) viewModel.changeUserName(input.text.toString().trim()) }
                .show()
        }
        // A failed request posts an empty Account, so only status 200 changes what is saved.
        viewModel.account.observe(this, Observer {
            // A 200 reply with no username saves "", and showAccount then falls back to the email;
            // on failure nothing is saved, but the header is still redrawn.
            if (it.status == 200) preferencesHelper.userName = it.result?.username ?: "" else Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            showAccount()
        })
        viewModel.accountAvatar.observe(this, Observer {
            if (it.status == 200) preferencesHelper.imageProfile = it.result?.profile?.image ?: "" else Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            // Re-read from preferences, so after a failed upload the view model goes back to the
            // avatar that is still saved.
            viewModel.image = preferencesHelper.imageProfile
            showAccount()
        })
    }

    private fun showAccount() {
        // An empty or blank user name shows the email instead.
        textUserName.text = preferencesHelper.userName.ifBlank { preferencesHelper.email }
        // With no saved image, Glide is not called and the view keeps whatever the layout gives
        // it.
        if (preferencesHelper.imageProfile.isNotBlank()) {
            Glide.with(this).load(preferencesHelper.imageProfile).placeholder(R.drawable.ic_default_profile).into(imageAvatar)
        }
    }

    /** The picked image is copied to a file, which ProfileViewModel.changeAvatar compresses and uploads. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_AVATAR_REQUEST || resultCode != RESULT_OK || uri == null) return
        // One fixed name in the cache folder, so each pick overwrites the previous copy.
        val file = File(cacheDir, "avatar")
        // The return runs only when openInputStream gives null; a copied stream yields a byte
        // count, and the upload goes ahead.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        viewModel.changeAvatar(file)
    }

    /**
     * Asks the server to end the session; the stored login is cleared only once it answers 200.
     */
    fun logout() {
        // Offline, no request is made and the login stays as it is.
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
        // Every saved piece of the session is reset, including the sync timestamps, so the next
        // login starts from zero.
        preferencesHelper.email = ""
        preferencesHelper.userId = -1
        preferencesHelper.minderToken = ""
        preferencesHelper.imageProfile = ""
        preferencesHelper.userName = ""
        preferencesHelper.isActivateCode = false
        preferencesHelper.timestampCategory = 0
        preferencesHelper.timestampEntry = 0
        // Only a positive id is reset to -1; zero or a negative value is left alone.
        if (preferencesHelper.idLockScreen > 0) {
            preferencesHelper.idLockScreen = -1
        }
        if (preferencesHelper.idRemind > 0) {
            preferencesHelper.idRemind = -1
        }
        // Posted after the preferences are cleared, so anything reacting to the event reads a
        // logged-out state.
        EventBus.getDefault().post(EventLoginHelper(EventLoginHelper.StateChange.LOGOUT))
        // RESULT_OK tells the opening screen that the user logged out.
        setResult(RESULT_OK, null)
        finish()
    }

    companion object {
        private const val PICK_AVATAR_REQUEST = 825
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
