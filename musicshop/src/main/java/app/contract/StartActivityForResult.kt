package app.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * An [ActivityResultContract] that passes the given [Intent] through and returns an
 * [ActivityResult] with the result code and the [Intent] data when coming back.
 */
public class StartActivityForResult :
    ActivityResultContract<Intent, ActivityResult>() {

    /**
     * The result code is passed through unchecked, so callers must test it themselves.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    /**
     * The caller's intent is launched unchanged.
     */
    public override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    public companion object {
    }
}
