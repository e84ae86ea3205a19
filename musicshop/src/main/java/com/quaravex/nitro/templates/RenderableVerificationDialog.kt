/*
 * Binds a verification dialog's views to a data map and wires its buttons to a shared click
 * handler. setData pushes map entries into the title, info, action, description, status and button
 * views, then sets the input hint and input type before attaching listeners. Every listener
 * captures the same map and changes it in place. The action button writes the info text under
 * phoneNumber and the positive button writes the entered pin under pin, then each passes the map
 * to Library.handleClick. The positive click goes through only when the pin passes validation, and
 * the negative click also posts a dismiss event keyed by the map's dismiss key.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.quaravex.nitro.Library
import com.quaravex.nitro.R
import com.quaravex.nitro.event.DialogListButtonClickedEvent
import com.quaravex.nitro.tools.PhoneUtils
import com.quaravex.nitro.tools.Utils
import com.quaravex.nitro.tools.setDynamicViewContent

internal class RenderableVerificationDialog : RenderableConstraintLayout {
    /**
     * Keys looked up in the map given to setData; the click listeners also write back under
     * phoneNumber and pin.
     */
    companion object {
        const val POSITIVE_BTN_TEXT = "positiveButtonText"
        const val POSITIVE_BTN_CLICK = "positiveButtonClick"
        const val NEGATIVE_BTN_TEXT = "negativeButtonText"
        const val NEGATIVE_BTN_CLICK = "negativeButtonClick"
        const val DESCRIPTION = "description"
        const val PHONE_NUMBER = "phoneNumber"
        const val PIN = "pin"
        const val INFO = "phoneNumber"
        const val STATUS_TEXT = "statusText"
        const val TEXT_INPUT_HINT = "textInputHint"
        const val INPUT_TYPE = "inputType"
        const val ACTION = "action"
        const val PROGRESS_SPEED = "progressSpeed"
        const val ACTION_BTN_CLICK = "actionButtonClick"
        const val SECONDARY_TITLE = "secondaryTitle"
        const val SECONDARY_DESCRIPTION = "secondaryDescription"
        const val INPUT_DESCRIPTION = "inputDescription"
        const val DISMISS_POPUP_KEY: String = "dismissPopupKey"
        const val VALIDATION_ERROR_MESSAGE = "validationErrorMessage"
    }

    @Override
    override fun setData(data: HashMap<String, Any?>?) {
        super.setData(data)

        // Requires a non-null map holding a String under dismissPopupKey, otherwise this cast
        // throws before any view is bound; the key is kept for the negative button's dismiss
        // event.
        val dismissKey = data?.get(DISMISS_POPUP_KEY) as String

        val title = findViewById<DynamicTextView>(R.id.text_view_title)
        data.setDynamicViewContent("title", title)

        val info = findViewById<DynamicTextView>(R.id.info)
        data.setDynamicViewContent("phoneNumber", info)

        val actionButton = findViewById<DynamicButton>(R.id.action)
        data.setDynamicViewContent("action", actionButton)

        val inputDescription = findViewById<DynamicTextView>(R.id.input_description)
        data.setDynamicViewContent("inputDescription", inputDescription)

        val statusText = findViewById<DynamicTextView>(R.id.statusTextView)
        data.setDynamicViewContent("statusText", statusText)

        val description = findViewById<DynamicTextView>(R.id.description)
        data.setDynamicViewContent("description", description)

        val negativeButton = findViewById<DynamicButton>(R.id.button_negative)
        data.setDynamicViewContent("negativeButtonText", negativeButton)

        val positiveButton = findViewById<DynamicButton>(R.id.button_positive)
        data.setDynamicViewContent("positiveButtonText", positiveButton)

        val input = findViewById<TextInputLayout>(R.id.input)

        input.hint = data["textInputHint"] as String
        // Falls back to a numeric keyboard when inputType is missing or not an Int, so a Long
        // value of 2 also yields TYPE_CLASS_NUMBER.
        input.editText?.inputType = data[INPUT_TYPE] as? Int ?: InputType.TYPE_CLASS_NUMBER

        actionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Reads the info view again at click time, so the map holds the current trimmed
                // text rather than the value bound in setData.
                data["phoneNumber"] = findViewById<DynamicTextView>(R.id.info).text.trim()
                Library.handleClick(context, it, ACTION_BTN_CLICK, data)
            }
        })

        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                data["pin"] = input.editText?.text?.trim().toString()
                // An invalid pin is not forwarded; the map's error text is shown instead and stays
                // until the field is edited.
                if (PhoneUtils.isValidPin(data["pin"].toString())) {
                    Library.handleClick(context, it, POSITIVE_BTN_CLICK, data)
                } else {
                    input.error = data[VALIDATION_ERROR_MESSAGE] as String
                }
            }
        })

        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                Library.handleClick(context, it, NEGATIVE_BTN_CLICK, data)
                // Only this listener posts a dismiss event; neither the positive nor the action
                // listener does.
                Utils.postDismissEventWithButton(dismissKey, DialogListButtonClickedEvent.ButtonType.NEGATIVE)
            }
        })
        input.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Clears any validation error on each edit.
                findViewById<TextInputLayout>(R.id.input).error = null
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    )
}
