/*
 * A constraint layout that pairs a title, a start image, an end image and an edit text, and looks
 * each child up by id on every call instead of caching it. setData fills the field from a data
 * map, and initField does the same from typed arguments, so either can prepare the view. The
 * remaining methods read or change the edit text's text, alignment, keyboard options,
 * editor-action listener and enabled state. For validation, enableReactiveValidation stores a
 * predicate and a message, and validate later applies them to the current text; until a predicate
 * is stored, validate always returns true.
 */
package com.quaravex.nitro.templates

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.quaravex.nitro.R
import com.quaravex.nitro.tools.localize
import com.quaravex.nitro.tools.setDynamicViewContent

class RenderableTextInputField : RenderableConstraintLayout {


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet): this(context, attrs,0)


    /**
     * While this stays null, validate skips checking and reports the field as valid.
     */
    private var validationFunction: ((String) -> Boolean)? = null
    /**
     * Kept already localized, so validate can assign it straight to the edit text's error.
     */
    private var errorMessage: String? = null



    /**
     * Section contents are applied first, then the title and both images under their fixed keys,
     * and the edit text last.
     */
    override fun setData(data: HashMap<String, Any>) {
        DynamicViewContainerHelper.applySectionContents(this, data)

        data.setDynamicViewContent(TITLE_TEXT_VIEW,findViewById<DynamicTextView>(R.id.textInputTitle))
        data.setDynamicViewContent(START_IMAGE_VIEW,findViewById<DynamicImageView>(R.id.textInputStartIv))
        data.setDynamicViewContent(END_IMAGE_VIEW,findViewById<DynamicImageView>(R.id.textInputEndIv))

        initEditTExt(data)
    }


    /**
     * Only inputType, hint and maxLength are copied, and only when present, so absent keys never
     * reach the edit text's setContent; the text is set separately after it.
     */
    private fun initEditTExt(data: HashMap<String, Any>){
        val editTextData = HashMap<String, Any>()

        data["inputType"]?.let {
            editTextData["inputType"] = it
        }
        data["hint"]?.let {
            editTextData["hint"] = it
        }
        data["maxLength"]?.let {
            editTextData["maxLength"] = it
        }
        findViewById<DynamicEditText>(R.id.textInputEditText)
            .setContent(editTextData)
        // The text value is localized before being shown, unlike in initField, which sets its text
        // argument as given.
        data[TEXT]?.let {
            findViewById<DynamicEditText>(R.id.textInputEditText).setText(it.localize())
        }
    }


    fun enableReactiveValidation(
        errorMessage: String,
        isValid: (String) -> Boolean
    ) {
        this.validationFunction = isValid
        this.errorMessage = errorMessage.localize()
    }

    /**
     * With the predicate { it.length >= 3 }, the text "ab" returns false and shows the stored
     * message, while "abc" returns true and clears the error by setting it to null.
     */
    fun validate(): Boolean {
        val isValid = this.validationFunction?.invoke(getTextValue()) ?: true

        findViewById<DynamicEditText>(R.id.textInputEditText).error =
            if (isValid) null else this.errorMessage

        return isValid
    }

    fun getTextValue():String{
        return findViewById<DynamicEditText>(R.id.textInputEditText)
            .text.toString()
    }

    /**
     * A null argument leaves that part of the field unchanged, so a caller can set only what it
     * needs and chain further calls on the returned field.
     */
    fun initField(title: String? = null,
                  hint: String? = null,
                  inputType: Int? = null,
                  maxLength: Int? = null,
                  text: String? = null,
                  startImage: String? = null,
                  endImage: String? = null):RenderableTextInputField{
        //set to visible when initializing
        this.visibility = View.VISIBLE

        title?.let {
            findViewById<DynamicTextView>(R.id.textInputTitle).setContent(it)
        }
        hint?.let {
            findViewById<DynamicEditText>(R.id.textInputEditText).hint = it.localize()
        }
        inputType?.let {
            findViewById<DynamicEditText>(R.id.textInputEditText).inputType = it
        }
        text?.let{
            findViewById<DynamicEditText>(R.id.textInputEditText).setText(it)
        }
        startImage?.let {
            findViewById<DynamicImageView>(R.id.textInputStartIv).setContent(it)
        }
        endImage?.let {
            findViewById<DynamicImageView>(R.id.textInputEndIv).setContent(it)
        }
        // This replaces every existing input filter with a single length filter; maxLength 10
        // limits input to 10 characters.
        maxLength?.let {
            findViewById<DynamicEditText>(R.id.textInputEditText)
                .filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it))
        }
        return this
    }

    fun setTextValue(value: String) {
        findViewById<DynamicEditText>(R.id.textInputEditText)
            .setText(value)
    }

    fun setFieldTextAlignment(value:Int){
        findViewById<DynamicEditText>(R.id.textInputEditText).textAlignment = value
    }

    fun setIMEOptions(value: Int) {
        // The two no-fullscreen flags are always ORed into whatever action value the caller
        // passes.
        findViewById<DynamicEditText>(R.id.textInputEditText).imeOptions =
            value or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }


    /**
     * The callback's return value becomes the listener's result, so returning true marks the
     * editor action as handled.
     */
    fun setKeyboardActionListener(callback: (View, Int, KeyEvent?)-> Boolean) {
        findViewById<DynamicEditText>(R.id.textInputEditText)
            ?.setOnEditorActionListener { view, actionId, event ->
                callback(view, actionId, event)
            }
    }

    fun isEditable(status: Boolean) {
        findViewById<DynamicEditText>(R.id.textInputEditText)
            .isEnabled = status
    }



    /**
     * Keys read from the map given to setData.
     */
    private companion object {
        const val TITLE_TEXT_VIEW = "titleTextView"
        const val START_IMAGE_VIEW = "startImageView"
        const val END_IMAGE_VIEW ="endImageView"
        const val TEXT = "text"
    }

}
