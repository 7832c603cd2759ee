package de.garvadex.child

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.garvadex.server.Server
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Startbefehl, kein Test (README): startet stubs/server, richtet die Adresse der App darauf und
 * startet MainActivity unter Robolectric; gibt die Texte auf dem Bildschirm aus und schreibt ein
 * Bildschirmfoto nach target/bildschirm.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun starte() {
        val server = Server.starte()
        System.setProperty("garvadex.api", server.basisUrl)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The kern opens in the background; wait for the first screen.
            val ende = System.currentTimeMillis() + 10_000
            while (activity.aktuelleAnsicht == null && System.currentTimeMillis() < ende) {
                Thread.sleep(20)
                ShadowLooper.idleMainLooper()
            }
            val wurzel = activity.window.decorView
            texte(wurzel).forEach { println(it) }
            val bild = Bitmap.createBitmap(wurzel.width, wurzel.height, Bitmap.Config.ARGB_8888)
            wurzel.draw(Canvas(bild))
            val datei = File("target/bildschirm.png")
            datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Bildschirmfoto: ${datei.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun texte(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.ifBlank { null } ?: v.hint?.let { "[$it]" })
        v is ViewGroup -> (0 until v.childCount).flatMap { texte(v.getChildAt(it)) }
        else -> emptyList()
    }
}
