/*
 * Shows the user's profile in read-only text fields filled from the activity-shared
 * ProfileViewModel, and lets the user switch into an edit mode, change the values and submit them.
 * Profile data flows from viewModel.profile into the inputs. Edits flow from the inputs through
 * validate() to viewModel.updateProfile, and the editProfileResponse observer ends edit mode when
 * the status is 200. Edit mode is not stored in a field: inputName.isEnabled serves as the flag,
 * onClick reads it, and cancel() turns every input off again. Gender and birthday are chosen
 * through a popup menu and a date picker rather than typed.
 */
package com.privivik.japanese.fragment.account

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.ProfileViewModel
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.account.EditProfileResponse
import com.privivik.japanese.model.account.ProfileJSONObject
import com.privivik.japanese.utils.isNetWork
import java.util.Calendar

/**
 * Implements View.OnClickListener so that a single onClick handles the edit link and the save and
 * cancel buttons, dispatching on view id.
 */
class InfoFragment : BaseFragment(), View.OnClickListener {

    /**
     * Scoped to the host activity, so the profile and the edit response are shared with anything
     * else using the same ViewModel instance and outlive this fragment's view.
     */
    private val viewModel by activityViewModels<ProfileViewModel>()

    /**
     * Turns the picked date into a yyyy-MM-dd string in the birthday field, which save() later
     * sends unchanged.
     */
    private val mDateSetListener = object: DatePickerDialog.OnDateSetListener {
        override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
            var month = month
            var day = day
            var buildString = ""
            buildString += year
            buildString += "-"
            // DatePicker months are zero-based, so one is added. For example, year 1990, month 2
            // and day 5 become "1990-03-05".
            month++
            if (month < 10) {
                buildString = buildString + "0" + month
            } else {
                buildString += month
            }
            buildString += "-"
            // Day and month are zero-padded to two digits so the string always has the fixed
            // yyyy-MM-dd width.
            if (day < 10) {
                buildString += "0$day"
            } else {
                buildString += day
            }
            requireView().findViewById<TextInputEditText>(R.id.inputBirthday).setText(buildString)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textEdit).setOnClickListener(this)
        // Opens the gender popup on ACTION_UP. Returning false lets the field handle the touch
        // normally as well. Android only calls a touch listener on an enabled view, so the popup
        // appears only in edit mode.
        requireView().findViewById<TextInputEditText>(R.id.inputGender).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    showPopupSex()
                }
                return false
            }
        })
        // Same pattern as the gender field: the date picker opens only while the birthday field is
        // enabled.
        requireView().findViewById<TextInputEditText>(R.id.inputBirthday).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    showDialogDate()
                }
                return false
            }
        })
        requireView().findViewById<AppCompatButton>(R.id.btnSave).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener(this)
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. The fields are
        // filled only once a result with a non-null total arrives. Until then, for example while
        // loading or after an error, the progress bar stays visible and the edit link is not
        // shown.
        viewModel.profile.observe(viewLifecycleOwner, object: Observer<DataResource<ProfileJSONObject>> {
            override fun onChanged(it: DataResource<ProfileJSONObject>) {
                val total = it.data?.result?.total
                if (total != null) {
                    view.findViewById<TextView>(R.id.textEdit).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    // The null check on total above guarantees these non-null assertions hold.
                    val result = it.data!!.result!!
                    val total = result.total
                    view.findViewById<TextInputEditText>(R.id.inputName).setText(total!!.name ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputBirthday).setText(total.birthday ?: "")
                    // Sex code 2 maps to male. Any other value, including null, shows female.
                    // save() writes back 2 or 1 under the same mapping.
                    if (total.sex != null && total.sex!!.toInt() == 2) {
                        view.findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_male)
                    } else {
                        view.findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_female)
                    }
                    view.findViewById<TextInputEditText>(R.id.inputAddress).setText(total.address ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputPhone).setText(total.phone ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputEmail).setText(total.email ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputFace).setText(total.facebook ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputJob).setText(total.job ?: "")
                    view.findViewById<TextInputEditText>(R.id.inputIntro).setText(total.introduction ?: "")
                    // The image path is passed to the ViewModel rather than set on a view here; an
                    // empty string stands in for a missing image.
                    viewModel.setImage(total.image ?: "")
                }
            }

        })

        // Hides the progress bar that save() showed. On status 200, cancel(false) leaves the newly
        // saved text in the fields instead of restoring the cached profile. Any other status shows
        // the server message, or a generic message if the server sent none.
        viewModel.editProfileResponse.observe(viewLifecycleOwner, object: Observer<EditProfileResponse> {
            override fun onChanged(it: EditProfileResponse) {
                view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                if (it.status == 200) {
                    Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show()
                    cancel(false)
                } else {
                    Toast.makeText(context, it.message ?: getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * The picker always opens at today's date, not at the birthday already shown in the field.
     */
    private fun showDialogDate() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Uses the Holo light theme, and mDateSetListener receives the chosen date.
        val datePickerDialog = DatePickerDialog(requireContext(), AlertDialog.THEME_HOLO_LIGHT,
            mDateSetListener, year, month, day)
        datePickerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Dialog buttons are created only when the dialog is shown, so their backgrounds can be
        // changed only after show(). The safe calls cover buttons the dialog does not have.
        datePickerDialog.show()
        datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setBackgroundColor(Color.TRANSPARENT)
        datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setBackgroundColor(Color.TRANSPARENT)
        datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Anchored to the gender field. Each item writes the same string resource that save() compares
     * against to decide the sex code.
     */
    private fun showPopupSex() {
        val popupMenu = PopupMenu(context, requireView().findViewById<TextInputEditText>(R.id.inputGender))
        popupMenu.menuInflater.inflate(R.menu.popup_menu_gender, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_nam -> requireView().findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_male)
                    R.id.action_nu -> requireView().findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_female)
                    else -> {}
                }
                // Returns true so every click counts as handled, including ids that match neither
                // gender item.
                return true
            }
        })
        popupMenu.show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCancel -> cancel()
            R.id.btnSave -> save()
            // When inputName is disabled (view mode), this enables every input, focuses the name
            // field and shows the save and cancel buttons. When it is already enabled, tapping the
            // link again acts like cancel and reverts the edits.
            R.id.textEdit -> if (!requireView().findViewById<TextInputEditText>(R.id.inputName).isEnabled) {
                requireView().findViewById<TextInputEditText>(R.id.inputName).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputName).requestFocusFromTouch()
                requireView().findViewById<TextInputEditText>(R.id.inputAddress).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputPhone).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputEmail).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputFace).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputJob).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputIntro).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputBirthday).isEnabled = true
                requireView().findViewById<TextInputEditText>(R.id.inputGender).isEnabled = true
                requireView().findViewById<AppCompatButton>(R.id.btnCancel).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btnSave).visibility = View.VISIBLE
            } else {
                cancel()
            }
        }
    }

    /**
     * Reads every input and validates name, email and phone. Only when validation passes and the
     * network is available does it show the progress bar and call updateProfile. The progress bar
     * stays up until the editProfileResponse observer hides it.
     */
    private fun save() {
        val name = requireView().findViewById<TextInputEditText>(R.id.inputName).text.toString()
        val address = requireView().findViewById<TextInputEditText>(R.id.inputAddress).text.toString()
        val phone = requireView().findViewById<TextInputEditText>(R.id.inputPhone).text.toString()
        val email = requireView().findViewById<TextInputEditText>(R.id.inputEmail).text.toString()
        val facebook = requireView().findViewById<TextInputEditText>(R.id.inputFace).text.toString()
        val job = requireView().findViewById<TextInputEditText>(R.id.inputJob).text.toString()
        // Double quotes in the introduction are replaced with single quotes before sending.
        val introduction = requireView().findViewById<TextInputEditText>(R.id.inputIntro).text.toString()
                .replace("\"", "\'", false)
        val birthday = requireView().findViewById<TextInputEditText>(R.id.inputBirthday).text.toString()
        // The sex code comes from the displayed text: the male string gives 2, and any other text
        // gives 1.
        val sex = if (requireView().findViewById<TextInputEditText>(R.id.inputGender).text.toString() == getString(R.string.sex_male)) 2 else 1
        if (validate(name, email, phone)) {
            if (isNetWork(context)) {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                viewModel.updateProfile(name, address, phone, email, facebook, job, introduction, birthday, sex)
            } else {
                Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * The name is required. Email and phone are optional but are checked when not blank, and each
     * passing field has its error cleared. A failing field gets an inline error. The name field
     * takes focus when it fails; the phone field takes focus only if name and email both passed.
     */
    private fun validate(name: String, email: String, phone: String): Boolean {
        var result = true
        if (name.isBlank()) {
            requireView().findViewById<TextInputEditText>(R.id.inputName).error = getString(R.string.please_enter_name)
            requireView().findViewById<TextInputEditText>(R.id.inputName).requestFocusFromTouch()
            result = false
        } else {
            requireView().findViewById<TextInputEditText>(R.id.inputName).error = null
        }

        if (email.isBlank()) {
            requireView().findViewById<TextInputEditText>(R.id.inputEmail).error = null
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            requireView().findViewById<TextInputEditText>(R.id.inputEmail).error = getString(R.string.validate_email)
            result = false
        } else requireView().findViewById<TextInputEditText>(R.id.inputEmail).error = null

        if (phone.isBlank()) {
            requireView().findViewById<TextInputEditText>(R.id.inputPhone).error = null
        } else if (PhoneNumberUtils.isGlobalPhoneNumber(phone) && phone.length >= 10) {
            requireView().findViewById<TextInputEditText>(R.id.inputPhone).error = null
        } else {
            // A bad phone number returns false at once, whatever the earlier checks found.
            requireView().findViewById<TextInputEditText>(R.id.inputPhone).error = getString(R.string.invalid_phone)
            if (result) {
                requireView().findViewById<TextInputEditText>(R.id.inputPhone).requestFocusFromTouch()
            }
            return false
        }
        return result
    }

    /**
     * Leaves edit mode by disabling every input, clearing focus and hiding both buttons. With
     * reset true (the default, used by the cancel button and the edit link) the inputs are
     * refilled from the cached profile. With reset false, used after a successful save, the edited
     * text stays.
     */
    fun cancel(reset: Boolean = true) {
        requireView().findViewById<TextInputEditText>(R.id.inputName).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputAddress).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputPhone).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputEmail).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputFace).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputJob).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputIntro).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputBirthday).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputGender).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.inputName).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputAddress).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputPhone).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputEmail).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputFace).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputJob).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.inputIntro).clearFocus()
        requireView().findViewById<AppCompatButton>(R.id.btnCancel).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.btnSave).visibility = View.GONE
        if (reset) {
            // If no profile with a total has been loaded, nothing is restored and the edited text
            // remains in the fields.
            viewModel.profile.value?.data?.result?.total?.run {
                requireView().findViewById<TextInputEditText>(R.id.inputName).setText(name ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputBirthday).setText(birthday ?: "")
                // Uses the same mapping as the profile observer: code 2 shows male, and anything
                // else shows female.
                if (sex != null && sex == 2) {
                    requireView().findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_male)
                } else {
                    requireView().findViewById<TextInputEditText>(R.id.inputGender).setText(R.string.sex_female)
                }
                requireView().findViewById<TextInputEditText>(R.id.inputAddress).setText(address ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputPhone).setText(phone ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputEmail).setText(email ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputFace).setText(facebook ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputJob).setText(job ?: "")
                requireView().findViewById<TextInputEditText>(R.id.inputIntro).setText(introduction ?: "")
            }
        }
    }

}
