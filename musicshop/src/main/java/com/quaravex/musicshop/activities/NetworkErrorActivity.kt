/*
 * Full-screen error page. onCreate fills the message and button labels with translated strings and
 * publishes an Error view event carrying the errorMessage extra, or "Unknown Error" when that
 * extra is absent. Exit just closes the page, while try again starts SplashActivity and closes
 * this one. The companion builds the launching intent and packs an optional code and a result into
 * the message.
 */
package com.quaravex.musicshop.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quaravex.nitro.analytics.publish
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.templates.RenderableActivity
import com.quaravex.android.app.music.R
import re.EventType
import re.buildEvent

/**
 * Activity shown when a network error occurs.
 */
class NetworkErrorActivity : RenderableActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_error)

        val errorLabel = findViewById<TextView>(R.id.networkError_errorLabel)
        val exitButton = findViewById<Button>(R.id.networkErrorActivity_exitButton)
        val tryAgainButton = findViewById<Button>(R.id.networkErrorActivity_tryAgainButton)


        errorLabel.text = LocalizationManager.getInstance().getTranslatedStringById(R.string.networkErrorActivity_message)
        exitButton.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.networkErrorActivity_exitButton)
        tryAgainButton.text = LocalizationManager.getInstance().getTranslatedStringById(com.quaravex.nitro.R.string.networkErrorActivity_tryAgainButton)

        buildEvent(EventType.View, null, "Error", intent.getStringExtra("errorMessage") ?: "Unknown Error").publish()

    }

    /**
     * On click listener of exit button.
     */
    fun onExitClick(view: View) {
        finish()
    }

    /**
     * On click listener of try again button.
     */
    fun onTryAgainClick(view: View) {
        startActivity(SplashActivity.createIntent(this))
        finish()
    }

    override fun isLauncherActivity(): Boolean = true

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning false keeps the options menu from being shown.
        return false
    }

    companion object IntentFactory {

        private fun buildMessage(code: Int?, result: Any?): String {
            // A Throwable contributes its message. Any other result, or a Throwable with a null
            // message, falls back to toString, which gives "null" for a null result. For example,
            // code 503 with a Throwable whose message is "timeout" yields "503|timeout", and a
            // null code yields "null|timeout".
            val message = (result as? Throwable)?.message ?: result.toString()
            return "$code|$message"
        }

        fun createIntent(context: Context, code: Int?, result: Any?): Intent {
            return Intent(context, NetworkErrorActivity::class.java).apply {
                putExtra("errorMessage", buildMessage(code, result))
                // NEW_TASK combined with CLEAR_TASK removes the task's existing activities,
                // leaving this page at the root of the task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

    }
}
