/*
 * Adapts the extractor's Downloader to the shared OkHttp client: each extractor Request becomes an
 * OkHttp call and the reply becomes an extractor Response.
 */
package app.ytm

import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

class Dl : Downloader() {
    override fun execute(r: Request): Response {
        val body = r.dataToSend()?.toRequestBody()
        val b = okhttp3.Request.Builder().url(r.url()).method(r.httpMethod(), body)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0")
        // Removing first makes the request's headers, including any User-Agent, replace the
        // default rather than add to it.
        for ((k, v) in r.headers()) { b.removeHeader(k); v.forEach { b.addHeader(k, it) } }
        App.http.newCall(b.build()).execute().use {
            // A 429 reply is raised as ReCaptchaException instead of being returned as a normal
            // Response.
            if (it.code == 429) throw ReCaptchaException("rate limited", r.url())
            return Response(it.code, it.message, it.headers.toMultimap(), it.body?.string(), it.request.url.toString())
        }
    }
}
