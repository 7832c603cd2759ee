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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Bedient MainActivity wie das Kind, gegen stubs/server und einen GuardKern als Guardian. */
abstract class Oberflaechenjobs {
    protected val server = Server.starte().also { System.setProperty("garvadex.api", it.basisUrl) }
    protected val guard = GuardKern.oeffne(RuntimeEnvironment.getApplication(), server.basisUrl).apply { kennungAnlegen("Mama") }
    protected var steuerung = Robolectric.buildActivity(MainActivity::class.java).setup()
    protected val a: MainActivity get() = steuerung.get()

    @After
    fun stop() {
        try {
            if (!a.isDestroyed) steuerung.destroy()
            // Closed as on signing out: a fetch still on its way (it notifies through the kern) ends first.
            a.sitzung?.let { a.schliesse(it) }
            a.kern.close()
        } finally {
            // Also after a test that failed before the kern was open.
            guard.close()
            server.stop()
            System.clearProperty("garvadex.api")
        }
    }

    protected fun <T> Handlung<T>.wert(): T = (this as? Handlung.Erledigt ?: throw AssertionError(toString())).wert
    protected fun alle(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { alle(v.getChildAt(it)) } else emptyList()
    protected fun texte() = alle(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }.map { it.text.toString() }
    protected fun sieht(text: String) = texte().any { it.contains(text) }

    /** Lässt den Hauptthread laufen, bis [bis] gilt (Hintergrundarbeit eingeschlossen; längstens 30 s, für langsame CI). */
    protected fun warte(bis: () -> Boolean) {
        val ende = System.currentTimeMillis() + 30_000
        while (!bis() && System.currentTimeMillis() < ende) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        assertTrue("nicht erreicht: ${texte()}", bis())
    }
    protected fun warteAuf(text: String) = warte { sieht(text) }

    /** Tippt auf die sichtbare Beschriftung (oder Beschreibung) [text], genauer: auf das, was an ihr antippbar ist. */
    protected fun tippe(text: String) {
        alle(a.window.decorView).filter { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription == text) }
            .firstNotNullOfOrNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            ?.performClick() ?: throw AssertionError("kein $text in ${texte()}")
    }

    /** Öffnet einen Tab und wartet, bis er nach dem Abholen neu gezeigt ist. */
    protected fun tab(name: String) {
        tippe(name)
        val vorher = a.aktuelleAnsicht
        warte { a.aktuelleAnsicht !== vorher }
    }
    protected fun schreibe(text: String) = alle(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }.setText(text)
    protected fun pin(vararg stellen: Int) = stellen.forEach { tippe("$it") }

    /** Der Guardian legt ein Kind an; das Kind koppelt es vom Kopplungsbildschirm aus bis in die Chats. */
    protected fun koppeln(name: String, vorDerPin: () -> Unit = {}): Child {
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

/** Die Jobs der Kind-App, von MainActivity aus bedient wie vom Kind. */
@RunWith(RobolectricTestRunner::class)
class OberflaechenJobsTest : Oberflaechenjobs() {

    @Test
    fun koppelnMitCodeUndPin() {
        warteAuf("Gerät koppeln")
        schreibe("ABCD2345")
        tippe("Einlösen")
        warteAuf("Dieser Code gilt nicht mehr.")
        koppeln("Mia") {
            // Two different entries are refused; the PIN is asked for again.
            pin(1, 2, 3, 4, 4, 3, 2, 1)
            assertTrue(sieht("stimmen nicht überein"))
        }
    }

    @Test
    fun profilWaehlenUndMitPinAnmelden() {
        koppeln("Mia")
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Gib deine PIN ein.")
        tippe("Weiteres Kind koppeln")
        koppeln("Ben")
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Wer bist du?")
        tippe("Mia")
        pin(9, 9, 9, 9)
        warteAuf("Die PIN stimmt nicht.")
        pin(1, 2, 3, 4)
        warte { sieht("Mama") }
        tippe("Einstellungen")
        warteAuf("Angemeldet als Mia")
    }

    @Test
    fun tabsUndZaehler() {
        val kind = koppeln("Mia")
        guard.nachrichtSenden(kind.chatId, "Hallo Mia").wert()
        tab("Chats")
        // The list shows the new message with its mark, the Chats tab the counter.
        warte { sieht("Hallo Mia") && sieht("1 neu") && "1" in texte() }
        tippe("Kontakte")
        warte { sieht("Kontakte") && sieht("Mama") && sieht("Guardian") }
        tippe("Einstellungen")
        warte { sieht("Angemeldet als Mia") && "1" in texte() }
    }

    @Test
    fun chatLesenUndSchreiben() {
        val kind = koppeln("Mia")
        guard.nachrichtSenden(kind.chatId, "Hallo Mia").wert()
        tab("Chats")
        tippe("Mama")
        warteAuf("Hallo Mia")
        // Showing the chat marks it read: the counter goes away.
        warte { "1" !in texte() }
        schreibe("Hallo Mama")
        tippe("Senden")
        warte { sieht("Hallo Mama") && "gesendet" in texte() }
        guard.durchlauf()
        assertEquals(listOf("Hallo Mia", "Hallo Mama"), guard.chat(kind.chatId)!!.nachrichten.map { it.text })
        // The open chat fetches in step: the guardian's receipt and his next message show.
        guard.nachrichtSenden(kind.chatId, "Schön!").wert()
        warte { sieht("zugestellt") && sieht("Schön!") }
    }

    @Test
    fun gruppeLesenUndSchreiben() {
        val kind = koppeln("Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        guard.nachrichtSenden(gruppe.id, "Wer kommt mit?").wert()
        tab("Chats")
        tippe("Klasse")
        warte { sieht("Wer kommt mit?") && sieht("Mama") }
        schreibe("Ich!")
        tippe("Senden")
        warteAuf("Ich!")
        guard.durchlauf()
        assertEquals(listOf("Wer kommt mit?", "Ich!"), guard.chat(gruppe.id)!!.nachrichten.map { it.text })
    }

    @Test
    fun chatUndGruppeLoeschen() {
        val kind = koppeln("Mia")
        guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        tab("Chats")
        warteAuf("Klasse")
        guard.vonKindLoesen(kind.id, alsLetzter = true).wert()
        guard.durchlauf()
        tab("Chats")
        assertTrue(sieht("Nicht mehr dein Guardian") && sieht("Gruppe beendet"))
        tippe("Mama")
        tippe("Löschen")
        tippe("Löschen")
        warte { sieht("Klasse") && !sieht("Mama") }
        tippe("Klasse")
        tippe("Löschen")
        tippe("Gruppe löschen")
        warte { sieht("Chats") && !sieht("Klasse") }
    }

    @Test
    fun abmeldenUndProfilEntfernen() {
        val kind = koppeln("Mia")
        guard.vonKindLoesen(kind.id, alsLetzter = true).wert()
        guard.durchlauf()
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Gib deine PIN ein.")
        pin(1, 2, 3, 4)
        warte { sieht("Chats") && sieht("Mama") }
        // Showing the settings fetches: the profile has left the nest and can be removed.
        tab("Einstellungen")
        assertTrue(sieht("Du hast das Nest verlassen"))
        tippe("Profil entfernen")
        tippe("Profil entfernen")
        warteAuf("Gerät koppeln")
    }
}
