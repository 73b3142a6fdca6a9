package app.ytm

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run by the README's command and kept out of the tests: the stand-in servers,
 * then what Android does. Once Home has loaded it prints the screen's text and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Base() {
    @Test fun start() {
        launch()
        until { Repo.homeErr.isNotEmpty() || "Arabic hits" in screen() }
        println(screen())
        val v = act.get().window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/screen.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
