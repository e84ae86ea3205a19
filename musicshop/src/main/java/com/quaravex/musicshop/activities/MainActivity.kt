/*
 * Drives the home screen. onCreate runs the popup checks at once, then loads the home structure
 * only after the user manager finishes fetching subscriptions. The render callback marks the home
 * as loaded and shows any popupKey passed in the intent's data extra. Signed-out users may get a
 * promo popup and signed-in subscribers a terms check. Any user gets a GDPR popup until consent is
 * recorded.
 */
package com.quaravex.musicshop.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.purchase.AppSettingsManager
import app.purchase.PurchaseManager
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.NitroDialog
import com.quaravex.nitro.R
import com.quaravex.nitro.interfaces.Renderable
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.nitro.tools.Utils
import java.util.HashMap

/**
 * General application activity.
 */
class MainActivity : RenderableActivity() {
    private var homeLoaded: Boolean = false

    override fun getScreenTitle(): String = getString(com.quaravex.android.app.music.R.string.app_name)

    override fun hasTutorialOverlay(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.quaravex.android.app.music.R.layout.activity_main)
        initDynamicRenderer()
        showProgressIndicator()
        checkPopups()
        NitroApplication.getInstance().userManager.fetchSubscriptions(fun () {
            loadHome()
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent updates getIntent on this instance. The screen is then rebuilt by finishing
        // and starting a fresh instance with the same intent.
        setIntent(intent)
        finish()
        startActivity(intent)

    }

    /**
     * Load home page.
     */
    private fun loadHome() {
        val structureKey = "structureref"
        val structureValue = getString(R.string.structure_home_id)
        val urlString = Utils.buildStructureUrl(structureKey, structureValue)
        val crash = false
        val callback = Renderable.RenderCallback {
            homeLoaded = true
            handleIntentExtras()
        }
        refreshWithURL(urlString, crash, callback)
    }

    private fun handleIntentExtras() {
        val extras = intent.extras ?: return

        // A missing extras bundle or data entry returns quietly. A data value of another type
        // makes the cast throw.
        val data = extras.get("data") as HashMap<Any, Any>? ?: return

        val popupKey = data["popupKey"] as String?
        if (!TextUtils.isEmpty(popupKey)) {
            val application = NitroApplication.getInstance()
            application.userManager.showPopup(this, popupKey)
        }
    }

    private fun showGdprPopup() {
        PurchaseManager.showPopup(this@MainActivity, "gdprPopup", false, NitroDialog.ButtonOrientation.HORIZONTAL, null, object : UserManager.PopupClickCallback {
            override fun onNegativeButtonClick(dialog: NitroDialog?) {
                // Declining closes the home activity. Consent stays unrecorded, so checkPopups
                // shows the popup again the next time this screen is created.
                this@MainActivity.finish()
            }

            override fun onPositiveButtonClick(dialog: NitroDialog) {
                // Accepting stores the flag that checkPopups reads, which keeps the GDPR popup
                // from appearing again.
                NitroApplication.getInstance().settingsManager.gdprPopupWasShown.set(true)
            }
        })
    }

    /**
     * Check if it is necessary to show any kind of popup.
     */
    private fun checkPopups() {
        val appSettingsManager = AppSettingsManager

        // Each flag counts as true only when the stored value is exactly true; null is treated as
        // false.
        val signedIn = appSettingsManager.signedIn.get() as Boolean? == true
        val subscribed = appSettingsManager.subscribed.get() as Boolean? == true
        val gdprPopupWasShown = appSettingsManager.gdprPopupWasShown.get() as Boolean? == true
        if (!signedIn) {
            // The showPromoPopup client config value is requested with "true" as the second
            // argument. Utils.toBoolean of that text decides whether the promo popup appears.
            val showPopupString = NitroApplication.getInstance().settingsManager.getValueFromClientConfig("showPromoPopup", "true")
            if (Utils.toBoolean(showPopupString))
                showPromoPopup()
        } else if (subscribed) {
            val userManager = PurchaseManager
            // Users who cancelled a subscription skip the terms check; the GDPR check below
            // still runs.
            if (!userManager.hasCanceledSubscription())
                userManager.checkTermsAndConditionsVersion()

        }

        // GDPR
        if (!gdprPopupWasShown && resources.getBoolean(com.quaravex.android.app.music.R.bool.need_to_show_gdpr_popup)) {
            // Runs whatever the sign-in state, but only while consent is unrecorded and the
            // need_to_show_gdpr_popup resource is true.
            showGdprPopup()
        }
    }

    /**
     * Show popup to promote the app to non-signed in users.
     */
    private fun showPromoPopup() {
        PurchaseManager.showPopup(this, "promoPopup", true, null, null)
    }
}
