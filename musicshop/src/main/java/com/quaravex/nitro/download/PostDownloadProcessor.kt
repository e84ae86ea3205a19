/*
 * Contract for a step run on a finished download request.
 */
package com.quaravex.nitro.download

interface PostDownloadProcessor {
    fun process(downloadRequest: DownloadRequest)
}
