package de.garvadex.child

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Child
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Grundlage der Jobtests der Kind-App: MainActivity, bedient wie vom Kind, gegen stubs/server und einen GuardKern. */
abstract class KindOberflaeche {
    val server = Server.starte().also { System.setProperty("garvadex.api", it.basisUrl) }
    val guard = GuardKern.oeffne(RuntimeEnvironment.getApplication(), server.basisUrl).apply { kennungAnlegen("Mama") }
    val steuerung = Robolectric.buildActivity(MainActivity::class.java).setup()
    val a = steuerung.get()

    @After
    fun stop() {
        if (!a.isDestroyed) steuerung.destroy()
        // Closed as on signing out: a fetch still on its way (it notifies through the kern) ends first.
        a.sitzung?.let { a.schliesse(it) }
        a.kern.close()
        guard.close()
        server.stop()
    }

    internal fun <T> Handlung<T>.wert(): T = (this as? Handlung.Erledigt ?: throw AssertionError(toString())).wert
    internal fun alle(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()
    internal fun texte() = alle(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }.map { it.text.toString() }
    internal fun sieht(text: String) = texte().any { it.contains(text) }

    /** Lässt den Hauptthread laufen, bis [bis] gilt (Hintergrundarbeit eingeschlossen). */
    internal fun warte(bis: () -> Boolean) {
        val ende = System.currentTimeMillis() + 10_000
        while (!bis() && System.currentTimeMillis() < ende) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue("nicht erreicht: ${texte()}", bis())
    }
    internal fun warteAuf(text: String) = warte { sieht(text) }

    /** Tippt auf die sichtbare Beschriftung [text], genauer: auf das, was an ihr antippbar ist. */
    internal fun tippe(text: String) {
        alle(a.window.decorView).filter { it is TextView && it.isShown && it.text.toString() == text }
            .firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            ?.performClick() ?: throw AssertionError("kein $text in ${texte()}")
    }

    /** Öffnet einen Tab und wartet, bis er nach dem Abholen neu gezeigt ist. */
    internal fun tab(name: String) {
        tippe(name)
        val vorher = a.aktuelleAnsicht
        warte { a.aktuelleAnsicht !== vorher }
    }
    internal fun schreibe(text: String) = alle(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText(text)
    internal fun pin(vararg stellen: Int) = stellen.forEach { tippe("$it") }

    /** Der Guardian legt ein Kind an; das Kind koppelt es vom Kopplungsbildschirm aus bis in die Chats. */
    internal fun koppeln(name: String, vorDerPin: () -> Unit = {}): Child {
        val kind = guard.kindAnlegen(name).wert()
        val code = guard.kopplungscodeErzeugen(kind.id).wert().code
        warteAuf("Gerät koppeln")
        schreibe(code)
        tippe("Einlösen")
        warteAuf("Deine PIN")
        tippe("Ziffern")
        vorDerPin()
        pin(1, 2, 3, 4, 1, 2, 3, 4)
        warteAuf("Noch nicht fertig")
        guard.kopplungPruefen(kind.id, code).wert()
        tippe("Erneut prüfen")
        warte { sieht("Chats") && sieht("Mama") }
        return kind
    }
}
