// Stand-in for NewPipe Extractor's downloader package: what Dl extends and builds.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(r: Request): Response
}

class Request(private val method: String, private val url: String,
              private val headers: Map<String, List<String>>, private val data: ByteArray?) {
    fun httpMethod() = method
    fun url() = url
    fun headers() = headers
    fun dataToSend() = data
}

/**
 * Unlike NewPipe's Response, this stub drops the message, headers and latestUrl unread.
 */
class Response(private val code: Int, message: String, headers: Map<String, List<String>>,
               private val body: String?, latestUrl: String) {
    fun responseCode() = code
    fun responseBody() = body ?: ""
}
