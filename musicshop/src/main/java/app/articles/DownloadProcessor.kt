package app.articles

import android.media.MediaScannerConnection
import com.quaravex.nitro.ArticleState
import com.quaravex.nitro.Library
import com.quaravex.nitro.download.DownloadRequest
import com.quaravex.nitro.download.PostDownloadProcessor
import com.quaravex.nitro.tools.FileUtils
import com.quaravex.nitro.tools.NitroLogger
import music.files.MusicDownloadHelper
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object DownloadProcessor : PostDownloadProcessor {

    override fun process(downloadRequest: DownloadRequest) {
        val fileExtension = downloadRequest.destinationFilePath.split(".")
        val parenZipPath = File(downloadRequest.destinationFilePath)
        // Only the text after the last dot is compared; a path without a dot is never treated as a
        // zip.
        if (fileExtension.last() == DownloadRequest.FileExtension.ZIP.toString()) {
            extractZip(downloadRequest)
        }
        // The parent directory is scanned whether or not extraction ran or succeeded.
        MusicDownloadHelper.scanMediaFiles(parenZipPath.parentFile,
            MediaScannerConnection.OnScanCompletedListener { path, uri ->
                NitroLogger.logDebug("file $path was scanned successfully: $uri")
            }
        )
    }

    /**
     * Extracts the files of the downloaded zip next to the destination file, then deletes the zip's folder below Music
     */
    private fun extractZip(downloadRequest: DownloadRequest) {
        try {
            // fetchMissing lets the expected track names come from DataManager when the article
            // carries no entries.
            val audios = CollectionHelper.getCollectionArticles(downloadRequest.articleData, fetchMissing = true)

            // build zip entries expected names and map them to [<simpleName,calculatedName>]
            val articleMap = audios
                ?.map { buildFileName(it).let { name -> name.replace(" ", "") to name } }
                ?.toMap()

            var path = FileUtils.resolveDownloadFile(downloadRequest).absolutePath
            ZipFile(path).use { zip ->
                zip.entries().iterator().asSequence().forEach { zipEntry ->
                    if(!zipEntry.isDirectory){
                        zip.getInputStream(zipEntry).use { input ->
                            // get calculated name or entry name (modified to file name)
                            val fileName = resolveEntryName(articleMap, zipEntry)

                            // build file path inside the parent dir of the destination file
                            val targetDir = File(downloadRequest.destinationFilePath).parentFile
                            val outFile = File(targetDir, fileName)
                            // Canonical paths catch entries such as "../x" that escape targetDir;
                            // the IOException is caught below, and files extracted before it stay
                            // on disk.
                            if (!outFile.isInside(targetDir)) {
                                throw IOException("Zip entry ${zipEntry.name} resolves outside of the target directory")
                            }
                            FileUtils.createFileAndParents(outFile.absolutePath)

                            outFile.outputStream().use { output -> input.copyTo(output) }
                        }
                    }
                }
            }

            // delete the downloaded zip's folder below Music
            path.toMusicFolder().deleteRecursively()

        } catch (e: IOException) {
            // Only IOException marks the download failed; other exceptions propagate to the
            // caller.
            e.printStackTrace()

            // mark the download as failed
            Library.getStateManager().failOperation(downloadRequest.articleData, ArticleState.DOWNLOADING)
        }
    }

    private fun File.isInside(dir: File?): Boolean {
        val basePath = (dir ?: File("")).canonicalPath
        // The trailing separator keeps "/a/Music2" from counting as inside "/a/Music". A null dir
        // resolves against the working directory.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return canonicalPath.startsWith(prefix)
    }

    private fun File.deleteRecursively() {
        // Children go first because a non-empty directory cannot be deleted; failed deletes are
        // ignored.
        if (isDirectory && listFiles()?.isNotEmpty() == true) {
            listFiles()!!.forEach { it.deleteRecursively() }
        }
        delete()
    }

    private fun resolveEntryName(
        articleMap: Map<String, String>?,
        zipEntry: ZipEntry
    ): String {

        // Lookup order: space-free exact match, then same leading number with equal hash, else the
        // formatted entry name.
        var name = MusicDownloadHelper.formatZipEntryName(zipEntry.name)

        // look the name up by its form without spaces first
        name = articleMap?.get(name.replace(" ", "")) ?: run {

            // otherwise compare hashes of the expected names
            val entryNumber = MusicDownloadHelper.extractTrackNumber(name)
            val entryMD5 = MusicDownloadHelper.cacheManager.getHash(name)

            // find the one with the same leading number and the same hash
            articleMap?.values
                ?.filter { it.startsWith(entryNumber) }
                ?.find { MusicDownloadHelper.cacheManager.getHash(it) == entryMD5 }
        } ?: name
        return name
    }

    private fun String.toMusicFolder(): File {
        // Keeps everything up to the segment after "Music": "/sdcard/Music/Artist/Album/a.zip"
        // gives "/sdcard/Music/Artist". The path must contain a "Music" segment.
        val segments = this.split("/")
        return File(segments
            .subList(0, segments.indexOf("Music")+2)
            .joinToString("/")
        )
    }

    private fun buildFileName(articleData: HashMap<String, Any?>) =
        with(MusicDownloadHelper) { articleData.getNumberedTitle().sanitizeFileName() } + ".mp3"
}
