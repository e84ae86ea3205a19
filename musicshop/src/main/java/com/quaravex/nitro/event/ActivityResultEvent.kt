package com.quaravex.nitro.event

import android.content.Intent

/**
 * Carries an activity result over EventBus to the ActivityResultHelper waiting for its request code.
 */
data class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)
