/*
 * Runs the app in Robolectric, accepts the terms, then saves a picture of the screen that follows
 * and prints every text on it. The order matters: the shared folder must exist before the app
 * starts, and the main looper and Compose are both idled before drawing so that the accepted state
 * is what gets drawn.
 */
package org.dortanix.fileserver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

// The start (mvn -Pstart test): Robolectric hosts the app as a device would. The host's part:
// nativeLibraryDir is stubs/, the user's storage holds a fileserverdir folder. The app starts,
// its CGU screen is accepted, then the main menu is written to target/start.png and its texts
// are printed.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @get:Rule val compose = HostComposeRule()

    @Test
    fun start() {
        AppHost.sharedDir()
        val activity = AppHost.start().get()
        compose.acceptCgu()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()

        val view = activity.window.decorView
        // NATIVE graphics mode makes draw produce real pixels. At xxhdpi (3 px per dp), the 411 by
        // 891 dp screen is 1233 by 2673 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Screen written to ${png.absolutePath}")
        println("Texts shown:")
        texts.forEach { println("  $it") }
    }
}
