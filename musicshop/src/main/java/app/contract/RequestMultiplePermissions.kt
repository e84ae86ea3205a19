/*
 * Requests several runtime permissions in one go and reports, for each permission name, whether it
 * was granted. createIntent builds the request through the companion helper. getSynchronousResult
 * answers at once when nothing is asked or everything is already granted, so no activity is
 * launched. Otherwise parseResult reads the names and grant codes back from the returned intent.
 */
package app.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<out String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<out String>): Intent =
        createIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<out String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            return SynchronousResult(input.associateWith { true })
        }
        // Returning null means at least one permission is still missing, so the request intent has
        // to be launched and parseResult handles the answer.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or failed result gives an empty map, not a map of false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()

        val permissions =
            intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        return if (grantResults == null || permissions == null) {
            emptyMap()
        } else {
            // zip pairs names with results by index and stops at the shorter array, so ["A","B"]
            // with [GRANTED, DENIED] gives {A=true, B=false}; if a name repeats, toMap keeps the
            // last pairing.
            permissions.toList()
                .zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
        }
    }

    companion object {
        fun createIntent(input: Array<out String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
