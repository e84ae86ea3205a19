/*
 * A Dialog that acts as its own show, cancel and dismiss listener. Each event goes first to the
 * listener a caller set, then to the Activity returned by DialogUtils.getActivityFromDialog, when
 * that Activity implements the same DialogInterface listener. The overridden setters keep caller
 * listeners in fields rather than replacing the dialog's registration, so callers can still attach
 * listeners without breaking the forwarding to the Activity.
 */
package com.quaravex.nitro

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnCancelListener
import android.content.DialogInterface.OnDismissListener
import android.content.DialogInterface.OnShowListener
import com.quaravex.nitro.tools.DialogUtils

open class LifecycleReportingDialog : Dialog, OnShowListener,
    OnCancelListener, OnDismissListener {

    /**
     * Caller-supplied listeners, each called ahead of the Activity.
     */
    private var externalOnShowListener: OnShowListener? = null
    private var externalOnCancelListener: OnCancelListener? = null
    private var externalOnDismissListener: OnDismissListener? = null

    constructor(context: Context) : super(context) {
        // Registered via super because this class's own setters only record external listeners.
        super.setOnShowListener(this)
        super.setOnCancelListener(this)
        super.setOnDismissListener(this)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        super.setOnShowListener(this)
        super.setOnCancelListener(this)
        super.setOnDismissListener(this)
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: OnCancelListener?
    ) : super(context, cancelable, null as OnCancelListener?) {
        super.setOnShowListener(this)
        super.setOnCancelListener(this)
        super.setOnDismissListener(this)
        externalOnCancelListener = cancelListener
    }

    override fun onCancel(dialog: DialogInterface) {
        if (externalOnCancelListener != null) {
            externalOnCancelListener!!.onCancel(dialog)
        }
        // The Activity is looked up on every event; when none is found, only the caller's listener
        // runs.
        val activity: Activity? = DialogUtils.getActivityFromDialog(this)
        if (activity != null && activity is OnCancelListener) {
            (activity as OnCancelListener).onCancel(dialog)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (externalOnDismissListener != null) {
            externalOnDismissListener!!.onDismiss(dialog)
        }
        val activity: Activity? = DialogUtils.getActivityFromDialog(this)
        if (activity != null && activity is OnDismissListener) {
            (activity as OnDismissListener).onDismiss(dialog)
        }
    }

    override fun onShow(dialog: DialogInterface) {
        if (externalOnShowListener != null) {
            externalOnShowListener!!.onShow(dialog)
        }
        val activity: Activity? = DialogUtils.getActivityFromDialog(this)
        if (activity != null && activity is OnShowListener) {
            (activity as OnShowListener).onShow(dialog)
        }
    }

    override fun setOnCancelListener(listener: OnCancelListener?) {
        // Setting the dialog itself is skipped, since it would make each handler call itself
        // again; setting null removes the caller's listener.
        if (listener != this) {
            externalOnCancelListener = listener
        }
    }

    override fun setOnDismissListener(listener: OnDismissListener?) {
        if (listener != this) {
            externalOnDismissListener = listener
        }
    }

    override fun setOnShowListener(listener: OnShowListener?) {
        if (listener != this) {
            externalOnShowListener = listener
        }
    }
}
