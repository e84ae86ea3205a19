/*
 * Plugs this app's own collaborators into the NitroApplication framework, which calls these
 * overrides to get the flavor delegate, analytics manager, settings, user and application
 * managers, main and home activity classes, locale, template definitions and identity strings. The
 * flavor delegate and analytics manager are built once for each application instance, while the
 * three managers are shared singleton objects. onCreate runs the startup in a fixed order:
 * optional custom-font setup, then Library and application-manager initialization, then an
 * article-state refresh that depends on storage permission.
 */
package com.quaravex.musicshop

import android.Manifest
import android.app.Activity
import android.content.Context
import app.purchase.AppSettingsManager
import app.purchase.ArticlePurchaseManager
import app.purchase.MusicShopFlavorDelegation
import app.purchase.PurchaseManager
import com.google.gson.JsonObject
import com.quaravex.musicshop.activities.MainActivity
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.analytics.AnalyticPublicationsProvider
import com.quaravex.nitro.analytics.AnalyticsManager
import com.quaravex.nitro.analytics.NitroAnalyticsManager
import com.quaravex.nitro.analytics.NitroPublicationsProvider
import com.quaravex.nitro.analytics.SuperPropertiesComposer
import com.quaravex.nitro.interfaces.FlavorDelegation
import com.quaravex.nitro.managers.ApplicationManager
import com.quaravex.nitro.managers.SettingsManager
import com.quaravex.nitro.managers.UserManager
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import java.util.Locale
import pub.devrel.easypermissions.EasyPermissions

class MainApplication : NitroApplication() {

    private val flavorDelegation = MusicShopFlavorDelegation()

    override fun getFlavorDelegate(): FlavorDelegation? = flavorDelegation

    /**
     * Built when the application object is constructed, from this application and a
     * SuperPropertiesComposer over it. The third argument is a lambda that always returns false,
     * and every getAnalyticsManager call hands out this same instance.
     */
    private val analyticsManager = NitroAnalyticsManager(this@MainApplication, SuperPropertiesComposer(this@MainApplication), { false })

    override fun getAnalyticsManager(): AnalyticsManager? = analyticsManager

    override fun getSettingsManager(): SettingsManager? = AppSettingsManager

    override fun getUserManager(): UserManager? = PurchaseManager

    override fun getMainActivityClass(): Class<*> = MainActivity::class.java

    override fun getLocalizationProjectKey(): String = applicationContext.getString(R.string.localization_project_key)

    /**
     * Caches the locale in the inherited mLocale. The first call builds it from the default_locale
     * string of the given context, and later calls return that cached value whatever context they
     * pass.
     */
    override fun getLocale(context: Context): Locale {
        if (mLocale == null) {
            mLocale = Locale(context.getString(R.string.default_locale))
        }
        return mLocale
    }

    override fun addCustomTemplatesDefinition(templateDefinitions: JsonObject): JsonObject {
        // Merges the framework's definitions with those loaded from the
        // AppTemplateDefinitions.json asset. The cast throws if the loaded value is not a
        // JsonObject.
        return Utils.mergeJsonObjects(templateDefinitions, Utils.loadAssetOrParse("AppTemplateDefinitions.json", true) as JsonObject)
    }

    override fun getPublicationsProvider(): AnalyticPublicationsProvider {
        // A new provider is created on every call rather than cached.
        return NitroPublicationsProvider()
    }

    override fun getHomeActivityClass(): Class<out Activity> {
        return MainActivity::class.java
    }

    /**
     * Returns nitro project version name.
     *
     * @return the nitro project version name
     */
    override fun getVersionName(): String = "17.0.37"

    /**
     * Returns the nitro project version code.
     *
     * @return the nitro project version code
     */
    override fun getVersionCode(): String = 1700032305.toString()

    /**
     * Identifier key of application.
     *
     * @return the string application id
     */
    override fun getApplicationId(): String {
        return "com.vodafone.android.app.music"
    }

    /**
     * Environment identifier for application.
     *
     * @return the string flavor environment
     */
    override fun getFlavorEnvironment(): String {
        return "live"
    }

    override fun getApplicationManager(): ApplicationManager {
        return ArticlePurchaseManager
    }

    override fun onCreate() {
        super.onCreate()
        // ViewPump is installed only when the framework's enableCustomFont flag is true. The
        // interceptor then applies the CUSTOM_FONT path as the default font, read through the
        // framework's fontPath attribute.
        if (applicationContext.resources.getBoolean(com.quaravex.nitro.R.bool.enableCustomFont)) {
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(CalligraphyInterceptor(
                            CalligraphyConfig.Builder()
                                    .setDefaultFontPath(applicationContext.getString(R.string.CUSTOM_FONT))
                                    .setFontAttrId(com.quaravex.nitro.R.attr.fontPath)
                                    .build()))
                    .build())
        }

        // Library is initialized before the application manager, and before its state manager is
        // fetched below.
        Library.initWithApplication(this)
        getApplicationManager().initWithApplication(this)

        // Article state is refreshed at startup only when write-storage permission has already
        // been granted; no permission is requested here.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Library.getStateManager().actualizeArticleState(this)
        }

    }
}
