/*
 * Sets up process-wide state at startup. It registers Dl as the extractor's downloader with US
 * English settings and builds the one ExoPlayer that fetches media through the shared OkHttp
 * client. It then hands control to Ctl. The companion gives other classes static access to the
 * context, player and client; ctx and player exist only once onCreate has run.
 */
package app.ytm

import android.app.Application
import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = this
        NewPipe.init(Dl(), Localization("en", "US"), ContentCountry("US"))
        // Network media uses the shared http client with a fixed user-agent, while
        // DefaultDataSource still opens the file URIs that Ctl passes for local copies.
        val df = DefaultDataSource.Factory(this,
            OkHttpDataSource.Factory(http).setUserAgent("com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip"))
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(df))
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Must follow the player assignment, because Ctl.init adds its listener to that player.
        Ctl.init()
    }

    companion object {
        lateinit var ctx: Context
        lateinit var player: ExoPlayer
        val http: OkHttpClient = OkHttpClient.Builder().build()
    }
}
