/*
 * A form view that takes an email address and a terms checkbox, checks both on each tap of the
 * submit button, and sends a newsletter signup through APIManager when both pass. The host sets
 * the message properties and calls setButtonClickUrl to install the tap handler. While the request
 * is out, a spinner shows and the button is blank and disabled. The result callback shows a
 * success or error dialog, then hides the spinner and restores the button. Every child view is
 * looked up by id on each use, so the inflated layout must contain btnSubmit, cbTerms,
 * tvErrorCheckbox, etLayout and pbLoader.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.NitroDialogBuilder
import com.quaravex.nitro.R
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.Utils
import retrofit2.Call

class RenderableEditTextMaterial : RenderableConstraintLayout {
    /**
     * Writing this property also sets the button label at once, through Utils.getLocalizedString,
     * so btnSubmit must already be in the view tree when it is assigned.
     */
    var buttonSubmitText: String? = null
        set(text) {
            field = text
            findViewById<DynamicButton>(R.id.btnSubmit).apply {
                setText(Utils.getLocalizedString(text))
            }
        }
    /**
     * This and the next four properties are only read inside the tap handler and its callback, so
     * changes made after setButtonClickUrl still apply to the next tap.
     */
    var emailSourceDescription: String? = null
    var emailValidationErrorMessage: String? = null
    var termsValidationErrorMessage: String? = null
    /**
     * The localized value is used as a String.format pattern with the entered email as its only
     * argument, so a "%s" in it receives the address.
     */
    var dialogMessage: String? = null
    var errorMessage: String? = null

    /**
     * Each call installs a new listener on btnSubmit, which replaces any earlier one.
     */
    fun setButtonClickUrl(buttonClickUrl: String) {

        findViewById<DynamicButton>(R.id.btnSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Both checks run on every tap, so the checkbox error and the email error can show
                // together. Each one is also cleared once its input becomes valid.
                val cb = findViewById<DynamicCheckBox>(R.id.cbTerms)
                if (!cb.isChecked) {

                    findViewById<TextView>(R.id.tvErrorCheckbox).apply {
                        text = Utils.getLocalizedString(termsValidationErrorMessage)
                        visibility = View.VISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.tvErrorCheckbox).apply {
                        visibility = View.GONE
                    }
                }

                val textInputLayout = findViewById<TextInputLayout>(R.id.etLayout)

                if (!Utils.isValidEmail(textInputLayout.editText?.text.toString())) {

                    textInputLayout.error = Utils.getLocalizedString(emailValidationErrorMessage)
                } else {
                    textInputLayout.error = null

                }

                // The request goes out only when both checks pass. Both are read again from the
                // views here rather than reused from the steps above.
                if (findViewById<DynamicCheckBox>(R.id.cbTerms).isChecked
                    && Utils.isValidEmail(textInputLayout.editText?.text.toString())
                ) {

                    findViewById<ProgressBar>(R.id.pbLoader).apply {
                        visibility = View.VISIBLE
                    }


                    // The label is blanked and the button disabled while the spinner shows. The
                    // label shown before the tap is restored after the result.
                    val submitLabel = findViewById<DynamicButton>(R.id.btnSubmit).text
                    findViewById<DynamicButton>(R.id.btnSubmit).apply {
                        text = ""
                        isEnabled = false
                    }

                    // Only "address" comes from the user. The other top-level entries are fixed,
                    // and "extraParams" nests a map whose sourceDescription is sent as given, even
                    // when null.
                    val params =
                        hashMapOf(
                            "address" to textInputLayout.editText?.text.toString(),
                            "msisdn" to "",
                            "name" to "John Do",
                            "newsFlag" to "da",
                            "sendEmailFlag" to "da",
                            "consent" to "yes",
                            "extraParams" to hashMapOf("sourceDescription" to emailSourceDescription)
                        )

                    // The call is passed the callback, the parameter map and the target URL, which
                    // is read from the client config key "newsletterUrl" at tap time.
                    APIManager.getInstance().performCall(
                        "gatewayGames",
                        "sendNewsletter",
                        object : APIManager.ApiManagerCallback {
                            override fun onResult(
                                request: Call<*>?,
                                requestParams: HashMap<String, String>?,
                                result: Any?,
                                userObject: Any?,
                                resultCode: Int
                            ) {
                                // The status code is logged for every result before the branch
                                // below.
                                NitroLogger.logWarning("Call result $resultCode")

                                // 2xx status codes count as success
                                if (resultCode / 100 == 2) {
                                    // On success the email is read from the field again when the
                                    // result arrives, so the dialog shows whatever the field holds
                                    // at that moment.
                                    NitroDialogBuilder(getContext())
                                        .setTitle("")
                                        .setTitleSize(
                                            NitroApplication.getInstance().getResources()
                                                .getInteger(R.integer.dialog_title_text_size)
                                                .toString()
                                        )
                                        .setMessage(
                                            String.format(
                                                Utils.getLocalizedString(
                                                    dialogMessage
                                                ),
                                                findViewById<TextInputLayout>(R.id.etLayout).editText?.text.toString()
                                            )
                                        )
                                        .setButton(
                                            LocalizationManager.getInstance()
                                                .getTranslatedStringById(R.string.dialog_close),
                                            DialogInterface.BUTTON_POSITIVE
                                        )
                                        .setDelegate(object : NitroDialog.NitroDialogDelegate {
                                            override fun onClick(
                                                dialog: NitroDialog,
                                                which: Int,
                                                data: Any?,
                                                callback: Library.ClickCallback?
                                            ) {
                                                // Only the positive button is handled. Any other
                                                // value of which does nothing.
                                                when (which) {
                                                    DialogInterface.BUTTON_POSITIVE -> {
                                                        // The dialog is dismissed first. Then the activity
                                                        // returned by NitroApplication.getCurrentActivity is
                                                        // finished, which leaves the form.
                                                        dialog.dismiss()
                                                        NitroApplication.getCurrentActivity()
                                                            .finish()
                                                    }
                                                    else -> {
                                                    }


                                                }
                                            }
                                        })
                                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                        .show()

                                } else { // ShowDialog
                                    // Any code whose hundreds digit is not 2 ends here. For
                                    // example, 301 / 100 = 3 and 500 / 100 = 5, while 204 / 100 =
                                    // 2 goes to the success branch.
                                    NitroDialogBuilder(getContext())
                                        .setTitle("")
                                        .setTitleSize(
                                            NitroApplication.getInstance().getResources()
                                                .getInteger(R.integer.dialog_title_text_size)
                                                .toString()
                                        )
                                        .setMessage(Utils.getLocalizedString(errorMessage))
                                        .setButton(
                                            LocalizationManager.getInstance()
                                                .getTranslatedStringById(R.string.dialog_close),
                                            DialogInterface.BUTTON_POSITIVE
                                        )
                                        .setDelegate(object : NitroDialog.NitroDialogDelegate {
                                            override fun onClick(
                                                dialog: NitroDialog,
                                                which: Int,
                                                data: Any?,
                                                callback: Library.ClickCallback?
                                            ) {
                                                when (which) {
                                                    DialogInterface.BUTTON_POSITIVE -> {
                                                        // Only the dialog closes here, so the form stays
                                                        // open with the entered values for another attempt.
                                                        dialog.dismiss()
                                                    }
                                                    else -> {
                                                    }
                                                }
                                            }
                                        })
                                        .setButtonOrientation(NitroDialog.ButtonOrientation.HORIZONTAL)
                                        .show()
                                }
                                // This restore step runs after either dialog is shown. If onResult
                                // is never invoked, the spinner stays visible and the button stays
                                // blank and disabled.
                                findViewById<ProgressBar>(R.id.pbLoader).apply {
                                    visibility = View.GONE
                                }
                                findViewById<DynamicButton>(R.id.btnSubmit).apply {
                                    // submitLabel was captured before the label was blanked, so
                                    // the text from before the tap comes back.
                                    text = submitLabel
                                    isEnabled = true
                                }


                            }
                        },
                        params,
                        SettingsManager.getInstance().getValueFromClientConfig("newsletterUrl")
                    )
                }
            }
        })
    }

    /**
     * Here the value is translated by resource name through LocalizationManager, while the message
     * properties go through Utils.getLocalizedString.
     */
    fun setCheckboxText(checkBoxText: String) {
        findViewById<DynamicCheckBox>(R.id.cbTerms).setContent(
            LocalizationManager.getInstance().getTranslatedStringByName(checkBoxText)

        )
    }

    /**
     * This and buttonSubmitText both write the button label, so whichever runs last decides what
     * shows.
     */
    fun setButtonText(buttonText: String) {
        findViewById<DynamicButton>(R.id.btnSubmit).setText(
            LocalizationManager.getInstance().getTranslatedStringByName(buttonText)

        )
    }

    /**
     * The hint is applied exactly as passed, with no translation step.
     */
    fun setHint(hint: String) {
        findViewById<TextInputLayout>(R.id.etLayout).setHint(hint)
    }

    /**
     * This is empty and is called from each constructor.
     */
    fun _init() {
    }

    /**
     * This constructor delegates to the three-argument one, whose body already calls _init, so on
     * this path _init runs twice.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    ) {
        _init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        _init()
    }

    /**
     * Only this constructor calls super directly without attributes, so no XML attributes or style
     * apply.
     */
    constructor(context: Context) : super(context) {
        _init()
    }
}
