/*
 * Turns article and subscription maps into download paths, display text and player launches for
 * purchased music. Paths flow getFilePath → buildFilePath → buildFileName, which decides between
 * an artist or "Various Artists" folder, an album folder and a track-numbered, sanitized file name
 * under the public Music directory. createDownloadRequest and isDownloaded both rely on that same
 * path, so changing the naming rules changes where files are saved and whether existing files are
 * found. Opening files goes openMp3InPlayer → openFileInPlayer, which resolves matching activities
 * and grants each one URI access to the whole folder before starting it. Request code 101 is used
 * for storage permission and 102 for the player picker.
 */
package music.files

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import app.articles.CollectionHelper
import app.articles.DownloadProcessor
import cache.CacheManager
import com.quaravex.nitro.ArticleHelper
import com.quaravex.nitro.Library
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.Subscription
import com.quaravex.nitro.api.APIManager
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.managers.LocalizationManager
import com.quaravex.nitro.tools.ActivityResultCallback
import com.quaravex.nitro.tools.ActivityResultHelper
import com.quaravex.nitro.tools.CurrencyCode
import com.quaravex.nitro.tools.NitroLogger
import com.quaravex.nitro.tools.NotificationHelper
import com.quaravex.nitro.tools.PermissionResultCallback
import com.quaravex.nitro.tools.PermissionResultHelper
import com.quaravex.nitro.tools.Utils
import com.quaravex.android.app.music.R
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import java.io.File

/**
 * The only state held here is the two lazily created values below; every other member works from
 * its arguments and the application singletons.
 */
object MusicDownloadHelper {
    // Players excluded from opening playlists
    private val playerPackages: List<String> by lazy {
        // Matched exactly against activityInfo.packageName in openFileInPlayer, only for the
        // playlist MIME type.
        listOf(
            "com.google.android.music",
            "com.samsung.android.app.soundpicker"
        )
    }

    /**
     * Created on first access and then shared by every caller of this object.
     */
    val cacheManager: CacheManager by lazy { CacheManager() }

    /**
     * Expects a base name of the form "<number> <title>", because the text before the first space
     * is parsed as an integer. For example, "dir/3 My Song!.mp3" gives base "3 My Song!" and
     * extension ".mp3", and the result is "03 My Song.mp3" after sanitizing and zero-padding.
     */
    fun formatZipEntryName(entry: String): String {
        val ext = getFileBaseName(entry)
        // Keeps the dot, so the extension can be appended directly to the rebuilt name.
        val renamed = entry.substring(entry.lastIndexOf("."))

        val idx = ext.indexOf(" ")
        val mp3TrackNumber = ext.substring(0, idx)
        // The title is capped at 123 characters after the track prefix is added, so the prefix
        // counts toward the limit.
        val mp3FileName = ext.substring(idx + 1).sanitizeFileName().prefixTrackNumber(mp3TrackNumber)
            .truncateTrimmed(123)

        val result = if (mp3FileName != null) mp3FileName + renamed else entry
        // The "before" value logged is the base name without its extension, not the full entry.
        NitroLogger.logDebugFormat("Formatted Zip file entry name: \nbefore %s \nafter: %s", ext, result)
        return result
    }

    /**
     * The divider is always appended, so a missing duration or subtitle still leaves the coloured
     * dot in the text.
     */
    fun buildSubtitleText(articleData: HashMap<String, Any?>): Spannable {
        val subtitle = SpannableStringBuilder()
        subtitle.append(formatDuration(articleData) ?: "")
        subtitle.append(createDotDivider())
        subtitle.append(articleData["subTitle"]?.toString() ?: "")

        return subtitle
    }

    /**
     * Returns null only when there is no "collectionInfo" map. A missing duration just leaves the
     * text starting with the first divider.
     */
    fun buildVolumeChapterText(articleData: HashMap<String, Any?>): Spannable? {
        val duration = formatDuration(articleData)

        @Suppress("UNCHECKED_CAST")
        val collectionInfo = articleData["collectionInfo"] as HashMap<String, Any?>? ?: return null
        val volumeNumber = collectionInfo["volumeNumber"]
        val volumeNumberString = LocalizationManager.getInstance()
            .getTranslatedStringById(R.string.volume, volumeNumber)

        val trackNumber = collectionInfo["trackNumber"]
        val trackNumberString = LocalizationManager.getInstance()
            .getTranslatedStringById(R.string.chapter, trackNumber)

        return SpannableStringBuilder(duration ?: "")
            .append(createDotDivider())
            .append(volumeNumberString)
            .append(createDotDivider())
            .append(trackNumberString)
    }

    /**
     * A new SpannableString is built on each call so that each appended divider carries its own
     * span instance.
     */
    private fun createDotDivider(): Spannable {
        val activity = NitroApplication.getInstance()
        val dotDivider = SpannableString(activity.getString(R.string.dotDivider)).apply {
            var color = ForegroundColorSpan(
                ContextCompat.getColor(
                    activity,
                    R.color.dotDivider_color
                )
            )
            // The colour span covers the whole divider string, from 0 to its length.
            setSpan(color, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return dotDivider
    }

    // Formats the "duration" value (in seconds) as minutes and zero-padded seconds
    private fun formatDuration(articleData: HashMap<String, Any?>): String? {
        // The value must be a numeric String. For example, "125" gives 2 minutes and 5 seconds,
        // which is shown as "05".
        val duration = Utils.getValueByPath(articleData, "duration") as String? ?: return null
        val totalSeconds = duration.toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val secondsText = if (seconds < 10) "0$seconds" else seconds.toString()
        return NitroApplication.getInstance().getString(R.string.music_duration_format, minutes, secondsText)
    }

    /**
     * Only the first entry of "prices" is shown. A null map, a missing list or an empty list gives
     * null.
     */
    fun getFirstPriceText(articleData: Map<String, Any?>?): String? {
        if (articleData == null) return null
        @Suppress("UNCHECKED_CAST")
        val prices = articleData["prices"] as List<Map<String, String>>? ?: return null
        if (prices.isEmpty()) return null
        return formatPrice(prices[0])
    }

    fun formatPrice(price: Map<String, String>?): String? {
        if (price == null) return null

        val priceText = StringBuilder()
        // Decimal points become commas, so "9.99" is shown as "9,99", followed by a space and the
        // currency symbol found for the currency code.
        priceText.append(price["amount"]?.replace(".", ","))
            .append(' ')
            .append(CurrencyCode.findByNameOrNull(price["currency"])?.symbol)

        return priceText.toString()
    }

    /**
     * Scans the "attributes" list of key/value maps and returns the value of the first entry whose
     * key is "durationUnit".
     */
    fun getDurationUnit(subscription: HashMap<String, Any?>): String? {
        val attributes = subscription["attributes"] as Iterable<HashMap<*, *>>? ?: return null
        val durationUnitData = attributes.firstOrNull {
            it["key"] == "durationUnit"
        }

        return durationUnitData?.get("value")?.toString()
    }

    fun getDurationText(subscription: HashMap<String, Any?>): String? {
        // The duration unit is used as a resource name, which is then localized.
        return Utils.localize(Utils.getStringByName(getDurationUnit(subscription)))
    }

    /**
     * The label shows a single credit when the settings report contingent credits for the
     * article's content type. Otherwise it falls back to the first price.
     */
    fun getContingentLabel(articleData: HashMap<String, Any?>): String? {
        val application = NitroApplication.getInstance()
        val appSettingsManager = application.settingsManager
        val creditsAmount = 1
        return if (appSettingsManager.hasContingentCreditsForContentType(articleData["contentType"] as String?)) {
            LocalizationManager.getInstance().getTranslatedStringById(
                R.string.numberOfCredits, creditsAmount
            )
        } else {
            getFirstPriceText(articleData)
        }
    }

    /**
     * A null file name returns false without touching any activity.
     */
    fun openMp3InPlayer(fileName: String?) = fileName?.openFileInPlayer(MIME_TYPE_MP3) ?: false

    /**
     * Returns true as soon as a player or the picker is started, not when a player is actually
     * chosen.
     */
    fun openPlayerChooser(): Boolean {
        val activity = NitroApplication.getCurrentActivity() ?: return false
        var result = false
        // The intent is used only to find activities that handle MP3 content. It carries no read
        // grant.
        val playerIntent = createProbeIntent()
        val resInfoList =
            activity.packageManager.queryIntentActivities(playerIntent, PackageManager.MATCH_DEFAULT_ONLY)

        when (resInfoList.size) {
            // No installed app handles MP3, so nothing is launched.
            0 -> result = false

            1 -> {
                // With exactly one handler, that app is opened through its launcher intent rather
                // than the view intent.
                val packageName = resInfoList.first().activityInfo.packageName
                if (packageName.isNullOrBlank()) return false
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return false
                activity.startActivity(launchIntent)
                result = true
            }

            else -> {
                // One explicit copy of the intent per resolved package, listed first in the
                // picker.
                val playerIntents = resInfoList.map { createProbeIntent().apply { setPackage(it.activityInfo.packageName) } }
                val playerChooserTitle = LocalizationManager.getInstance()
                    .getTranslatedStringById(R.string.playerChooserDialogTitle)

                val intent = Intent()
                with(intent) {
                    action = Intent.ACTION_PICK_ACTIVITY
                    putExtra(Intent.EXTRA_TITLE, playerChooserTitle)
                    putExtra(Intent.EXTRA_INTENT, playerIntent)
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, playerIntents.toTypedArray())
                }

                // The helper is set up with request code 102 before the picker starts, matching
                // the code passed to startActivityForResult.
                ActivityResultHelper(102, object : ActivityResultCallback {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        // The picker returns the chosen component. Its package is launched through
                        // its launcher intent, and cancelling the picker returns no data, so
                        // nothing happens.
                        val cName: ComponentName? = data?.component
                        val packageName = cName?.packageName
                        if (packageName != null) {
                            val activity = NitroApplication.getCurrentActivity() ?: return
                            val playerIntent = activity.packageManager.getLaunchIntentForPackage(packageName) ?: return
                            activity.startActivity(playerIntent)
                        }
                    }
                })

                activity.startActivityForResult(intent, 102)
                result = true
            }
        }
        return result
    }

    /**
     * The content URI only has to be well formed for resolving activities. The MP3 MIME type
     * decides which activities match.
     */
    private fun createProbeIntent(): Intent {
        val mockData = Uri.parse("content://fake.uri")
        return createViewIntent(mockData, MIME_TYPE_MP3, false)
    }

    private fun String.openFileInPlayer(mime: String): Boolean {
        val activity = NitroApplication.getCurrentActivity() ?: return false
        // The path is turned into a content URI under the authority "<package>.provider", which is
        // the same authority that grantFileToPlayer uses.
        val fileUri = Utils.getUriForFile(activity, "${activity.packageName}.provider", File(this))
        // A path with no parent folder cannot be shared and returns false.
        val musicFolder = File(this).parentFile ?: return false

        val intent = createViewIntent(fileUri, mime)
        val resInfoList =
            activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        return when (mime) {
            // Every activity that can play MP3 gets access to the folder before the intent starts,
            // so whichever one the system picks can read the file.
            MIME_TYPE_MP3 -> if (resInfoList.isNotEmpty()) {
                resInfoList.forEach {
                    grantFileToPlayer(intent, it, activity, musicFolder)
                }
                activity.startActivity(intent)
                true
            } else {
                false
            }

            MIME_TYPE_PLAIN -> {
                // Playlists leave out the listed packages. When no player remains the call returns
                // false, one player is opened directly, and several go through openPlaylistPlayer.
                val playerIntents = resInfoList.filterNot { it.activityInfo.packageName in playerPackages }
                when (playerIntents.size) {
                    0 -> false
                    1 -> openSingularPlayerReceiver(playerIntents.first(), intent, activity, musicFolder)
                    else -> openPlaylistPlayer(resInfoList, playerIntents, intent, activity, musicFolder)
                }
            }

            else -> false
        }
    }

    fun getMimeTypeFromUrl(url: String?): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)

        return if (extension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        } else {
            null
        }
    }

    /**
     * Takes the text between the last path separator and the last dot. For example, "a/b/01
     * Song.mp3" gives "01 Song". The path must contain a dot after its last separator.
     */
    fun getFileBaseName(path: String): String {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1, path.lastIndexOf("."))
    }

    /**
     * The suffix is matched without a dot, so any name ending in "mp3" or "m3u" gets the fixed
     * MIME type. Other names are looked up by their extension.
     */
    fun File.getMimeType(): String? {
        return if (name.endsWith("mp3")) {
            MIME_TYPE_MP3
        } else if (name.endsWith("m3u")) {
            MIME_TYPE_PLAIN
        } else {
            getMimeTypeFromUrl(Uri.fromFile(this).toString())
        }
    }

    /**
     * When readGrant is true, read and write URI grants are added as intent flags.
     * FLAG_ACTIVITY_NEW_TASK is always set.
     */
    private fun createViewIntent(fileUri: Uri, mime: String, readGrant: Boolean = true) =
        Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(fileUri, mime)

            if (readGrant) {
                flags = flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }

            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }

    fun getMusicDirectory(): File {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    }

    // Builds the relative path "artist/album/title.extension" for storing article data
    fun buildFileName(articleData: HashMap<String, Any?>?, isVariousArtists: Boolean): String? {
        if (articleData == null) return null

        val isCollection = isAlbumOrAudioBook(articleData)

        // Only collections read "entryCount". Otherwise the count is Int.MAX_VALUE, which also
        // makes a collection without a count be treated as multi-entry.
        @Suppress("UNCHECKED_CAST") val entryCount = if (isCollection && articleData.containsKey("entryCount")) {
            (articleData["entryCount"] as String).toInt()
        } else Int.MAX_VALUE

        return StringBuilder().apply {
            val artistTag = if (isVariousArtists) VA_TAG else articleData["artistName"] as String?
            val albumTag: String? = if (isCollection) {
                articleData["title"] as String?
            } else {
                (Utils.getValueByPath(articleData, "collectionInfo.name") as String?)
                    ?: articleData.getNumberedTitle()
            }
            val fileURL = articleData["fullDeliveryUrl"] as String?
            val titleTag: String? = if (isCollection && entryCount <= 1) {
                try {
                    val audioClips = CollectionHelper.getCollectionArticles(articleData, true)
                    val firstClip = audioClips?.firstOrNull()
                    if (firstClip != null) firstClip.getNumberedTitle().truncateTrimmed(123) else albumTag
                } catch (e: Exception) {
                    albumTag
                }
            } else if (isCollection) {
                albumTag
            } else {
                articleData.getNumberedTitle().truncateTrimmed(123)
            }

            // Without a delivery URL, multi-entry collections get ".zip" and everything else
            // ".mp3". With a URL, the text after its last dot is used.
            val extensionTag = if (fileURL.isNullOrEmpty()) {
                if (isCollection && entryCount > 1) FILE_EXTENSION_ZIP else FILE_EXTENSION_MP3
            } else {
                fileURL.split(".").last()
            }

            // Sanitizing removes "/" and other separators from tags, so each tag stays a single
            // path segment. For example, a single track "Hello" with track number "4" on album
            // "Best" by "AC/DC" gives "ACDC/Best/04 Hello.mp3".
            append(artistTag.sanitizeFileName().truncateTrimmed(123))
            append(File.separatorChar)
            append(albumTag.sanitizeFileName().truncateTrimmed(123))
            append(File.separatorChar)
            // The title is sanitized but not truncated again here, because every branch above has
            // already limited it.
            append(titleTag.sanitizeFileName())
            append(".")
            append(extensionTag)

        }.toString()
    }

    fun buildFilePath(articleData: HashMap<String, Any?>?, isVariousArtists: Boolean): String? {
        if (articleData == null) return null
        val filePath = getMusicDirectory().absolutePath + File.separatorChar + buildFileName(
            articleData, isVariousArtists
        )
        NitroLogger.logDebugFormat("Article absolute path is: %s", filePath)
        return filePath
    }

    /**
     * Prefixes the "title" with the zero-padded "collectionInfo.trackNumber" when one is present.
     */
    fun HashMap<String, Any?>.getNumberedTitle(): String? {
        val title = this["title"] as String?
        val position = Utils.getValueByPath(this, "collectionInfo.trackNumber") as String?
        return title.prefixTrackNumber(position)
    }

    fun isAlbumOrAudioBook(articleData: HashMap<String, Any?>?): Boolean {
        val contentType = articleData?.get("contentType") as String?
        return contentType == "ALBUM" || contentType == "AUDIO_BOOK"
    }

    /**
     * A null or blank track number leaves the text unchanged. Otherwise the number is parsed as an
     * Int, so "7" with "Intro" gives "07 Intro".
     */
    private fun String?.prefixTrackNumber(trackNumber: String?): String? {
        return when (trackNumber.isNullOrBlank()) {
            true -> this

            else -> String.format("%02d %s", trackNumber.toInt(), this)
        }
    }

    // Returns the part of a file name before the first space, or all its digits if there is no space
    fun extractTrackNumber(name: String): String {
        // For example, "12 Song" gives "12", "Track5b7" gives "57" and a name without digits or
        // spaces gives an empty string.
        val spaceIndex = name.indexOf(" ")
        if (spaceIndex < 0) {
            var digits = ""
            for (char in name) {
                if (char.isDigit()) {
                    digits += char
                }
            }
            return digits
        }
        return name.substring(0, spaceIndex).trim()
    }

    fun getFilePath(articleData: HashMap<String, Any?>?): String? {
        if (articleData == null) return null

        val articleType = articleData["contentType"] as String?
        val isCollection = articleType == "ALBUM" || articleType == "AUDIO_BOOK"

        // Collections compare their own "artistName" with "Various Artists". Single tracks use the
        // artist name from their collection info. An explicit "variousArtists" flag wins in both
        // cases.
        val IS_VA = if (isCollection) {
            Utils.toBoolean(articleData["variousArtists"]) || articleData["artistName"] == "Various Artists"
        } else {
            Utils.toBoolean(articleData["variousArtists"]) || CollectionHelper.getCollectionInfo(
                articleData, "artistName"
            ) == "Various Artists"
        }

        return buildFilePath(articleData, IS_VA)
    }

    fun createDownloadRequest(
        articleData: HashMap<String, Any?>?,
        callback: APIManager.ApiManagerCallback
    ): DownloadRequest {
        // The destination is the same path that isDownloaded checks later, and the file is marked
        // as saved to external storage.
        return DownloadRequest.Builder(articleData)
            .setNotificationId(NotificationHelper.DownloadKind.ARTICLE_DOWNLOAD)
            .setNotificationTitle(articleData?.get("title") as String?)
            .setFullDeliveryUrl(articleData?.get("fullDeliveryUrl") as String?)
            .setResultCallback(callback)
            .setPostDownloadProcessor(DownloadProcessor)
            .setDestinationFilePath(getFilePath(articleData))
            .setSavedExternal(true)
            .build()
    }

    fun checkStoragePermission(
        activity: Activity = NitroApplication.getCurrentActivity(),
        permissionResultCallback: PermissionResultCallback
    ) {
        // When the permission is already held, the callback fires immediately with request code
        // 101 and nothing is shown.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionResultCallback.onPermissionGranted(101)
        } else {
            requestStoragePermission(activity, permissionResultCallback)
        }
    }

    fun requestStoragePermission(activity: Activity, callback: PermissionResultCallback?) {
        // Created before the request, with the same request code 101 that the request uses.
        PermissionResultHelper(callback, 101)
        EasyPermissions.requestPermissions(
            PermissionRequest.Builder(activity, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setRationale(
                    LocalizationManager.getInstance()
                        .getTranslatedStringById(R.string.externalStorageSettingsRequest_message)
                )
                .build()
        )
    }

    // Passes all files of the folder except playlists to the media scanner
    fun scanMediaFiles(folder: File?, listener: MediaScannerConnection.OnScanCompletedListener?) {
        if (folder == null) return

        // The two lists are filled in the same order, so each path lines up with its MIME type. A
        // folder that can't be listed gives empty arrays, and subfolders are not entered.
        val paths = ArrayList<String>()
        val mimeTypes = ArrayList<String?>()
        folder.listFiles()?.filterNot { "m3u".equals(it.extension, ignoreCase = true) }?.forEach {
            paths.add(it.absolutePath)
            mimeTypes.add(it.getMimeType())
        }

        MediaScannerConnection.scanFile(
            NitroApplication.getInstance(),
            paths.toTypedArray(),
            mimeTypes.toTypedArray(),
            listener
        )
    }

    private fun openSingularPlayerReceiver(
        chosenApp: ResolveInfo, playIntent: Intent, activity: Activity, parentFolder: File
    ): Boolean {
        var result = false
        // The grant covers the whole folder, so a playlist can reach the tracks it lists.
        grantFileToPlayer(playIntent, chosenApp, activity, parentFolder)
        playIntent.setPackage(chosenApp.activityInfo.packageName)
        // The intent is made explicit, so it goes straight to that activity without a chooser.
        playIntent.setClassName(chosenApp.activityInfo.packageName, chosenApp.activityInfo.name)

        activity.startActivity(playIntent)
        result = true
        return result
    }

    private fun openPlaylistPlayer(
        resInfoList: List<ResolveInfo>,
        playerIntents: List<ResolveInfo>,
        playIntent: Intent,
        activity: Activity,
        parentFolder: File
    ): Boolean {
        // Because playerIntents is filtered from resInfoList, equal sizes mean no excluded package
        // handles the playlist, so the implicit intent is started as is.
        if (resInfoList.size <= playerIntents.size) {
            resInfoList.forEach {
                grantFileToPlayer(playIntent, it, activity, parentFolder)
            }
            activity.startActivity(playIntent)
        } else {
            val chooserIntents: ArrayList<Intent> = ArrayList()
            playerIntents.forEach {
                // Each copy is made before any grant. Both the copy and the original then receive
                // their own ClipData and grants for this player.
                val playerIntent = Intent(playIntent)
                playerIntent.setPackage(it.activityInfo.packageName)
                playerIntent.setClassName(it.activityInfo.packageName, it.activityInfo.name)
                chooserIntents.add(playerIntent)

                grantFileToPlayer(playerIntent, it, activity, parentFolder)
                grantFileToPlayer(playIntent, it, activity, parentFolder)
            }

            val playerChooserTitle = LocalizationManager.getInstance()
                .getTranslatedStringById(R.string.playerChooserDialogTitle)
            // The chooser wraps the implicit intent and lists the explicit per-player intents
            // first.
            val playerChooser = Intent.createChooser(playIntent, playerChooserTitle)
            playerChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooserIntents.toTypedArray())
            activity.startActivity(playerChooser)
        }
        return true
    }

    private fun grantFileToPlayer(
        playIntent: Intent, packageInfo: ResolveInfo, activity: Activity, parentFolder: File
    ) {
        val playerPackageName = packageInfo.activityInfo.packageName
        val authorityName = "${activity.packageName}.provider"

        // Read and write access is granted to the player for the folder URI and for every file
        // directly inside it.
        val parentURI = Utils.getUriForFile(activity, authorityName, parentFolder)
        val clipData = ClipData.newRawUri(null, parentURI)

        parentFolder.listFiles()?.forEach {
            val fileURI = Utils.getUriForFile(activity, authorityName, it)
            activity.grantUriPermission(playerPackageName, fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            clipData.addItem(ClipData.Item(fileURI))
        }

        activity.grantUriPermission(playerPackageName, parentURI, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        clipData.addItem(ClipData.Item(parentURI))

        // Setting ClipData lets the grant flags on the intent also apply to every file URI listed,
        // not just the intent's data URI.
        playIntent.clipData = clipData
    }

    /**
     * Null stays null. The last replacement removes every character other than ASCII letters,
     * digits, spaces, tabs, underscores and parentheses, including dots and slashes.
     */
    fun String?.sanitizeFileName(): String? {
        if (this == null) return this

        return this.replace("\ufffd", "ae").replace("\ufffd", "AE").replace("\ufffd", "oe").replace("\ufffd", "OE")
            .replace("\ufffd", "ue").replace("\ufffd", "UE").replace("\ufffd", "ss")
            .replace("[^a-z A-Z 0-9 \t _ ( )]+".toRegex(), "")
    }

    fun String?.truncateTrimmed(maxLength: Int): String? {
        if (this == null) return null

        val truncated = if (length > maxLength) substring(0, maxLength) else this
        // Cuts to maxLength first and then trims leading and trailing characters up to ' ', so the
        // result may be shorter than maxLength.
        return truncated.trim { it <= ' ' }
    }

    /**
     * Returns the first subscription, in iteration order, whose contingent amount is strictly
     * greater than minimum. For example, with a minimum of 0 it needs at least 1. Returns null
     * when none qualifies.
     */
    fun findSubscriptionWithContingents(subscriptions: Iterable<HashMap<String, Any?>>, minimum: Int): HashMap<String, Any?>? {
        for (subscription in subscriptions) {
            val contingents: Int = Subscription.getContingentsAmount(
                subscription as HashMap<String, Any>,
                NitroApplication.getInstance().applicationManager.appContingentContentTypes
            )

            if (contingents > minimum) {
                return subscription;
            }
        }

        return null;
    }

    fun buildUpgradeMessage(subscription: HashMap<String, Any?>): String {
        val id = subscription["id"].toString()
        // The single subscription is wrapped in a map keyed by its id, so its amount is counted
        // against the app's contingent content types.
        val contingentsFeatures: Map<String, HashMap<String, Any>> =
            mapOf(id to subscription as HashMap<String, Any>)
        val contingentsForUser = NitroApplication.getInstance().applicationManager.appContingentContentTypes
        val amount = Subscription.getContingentsAmount(contingentsFeatures, contingentsForUser)

        @Suppress("UNCHECKED_CAST")
        val subscriptionPrice = subscription["subscriptionTypePrice"] as HashMap<String, String>
        val price = formatPrice(subscriptionPrice)

        val duration = getDurationText(subscription)

        return LocalizationManager.getInstance().getTranslatedStringById(
            R.string.subscriptionUpgradeMessage,
            amount,
            price,
            duration
        )
    }

    internal const val MIME_TYPE_MP3 = "audio/mp3"
    internal const val MIME_TYPE_PLAIN = "audio/x-mpegurl"

    internal const val FILE_EXTENSION_MP3 = "mp3"
    internal const val FILE_EXTENSION_ZIP = "zip"

    /**
     * Used as the artist folder name for various-artists downloads.
     */
    internal const val VA_TAG = "Various Artists"

    fun hasPrices(articleData: HashMap<String, Any?>?): Boolean {
            // Returns true only for a non-empty "prices" list.
            return !(articleData?.get("prices") as List<*>?).isNullOrEmpty()
        }

    fun isDownloaded(articleData: HashMap<String, Any?>?): Boolean {
            if (articleData == null) return false

            // A collection counts as downloaded when its folder exists and holds exactly
            // "entryCount" files ending in "mp3". Missing or extra tracks both give false.
            return if (isAlbumOrAudioBook(articleData)) {
                val songCount = articleData["entryCount"]?.toString()?.toInt() ?: return false
                val songDir = File(getFilePath(articleData) ?: "").parentFile ?: return false
                return songDir.exists() && songDir.isDirectory
                        && songDir.list()?.filter { it.endsWith(FILE_EXTENSION_MP3) }?.size == songCount
            } else {
                // A single track is looked for both at its normal path and under the Various
                // Artists folder.
                File(getFilePath(articleData) ?: "").exists() || File(buildFilePath(articleData, true) ?: "").exists()
            }
        }

    fun prepareArticleData(
        item: HashMap<String, Any?>?
    ): HashMap<String, Any?>? {
        if(item == null) return null
        // Maps without a nested "article" map, and maps that carry "walletArticleId", are returned
        // unchanged. Other maps are normalized in place and returned as the same instance.
        if(item["article"] as HashMap<*, *>? == null) return item
        if (item.containsKey("walletArticleId")) return item
        ArticleHelper.normalizeArticle(item)
        return item
    }

    fun getArticleState(item: HashMap<String, Any?>?): Int {
        // An "articleState" value that can be read as an integer takes precedence. Otherwise the
        // state manager works out the state.
        val articleState: Int? = item?.get("articleState")?.toString()?.toIntOrNull()
        return articleState ?: Library.getStateManager().getArticleState(item)
    }
}
