package de.garvadex.child

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Jobs der Kind-App, von MainActivity aus bedient wie vom Kind, gegen stubs/server und einen GuardKern. */
@RunWith(RobolectricTestRunner::class)
class OberflaechenJobsTest : KindOberflaeche() {
    @Test
    fun c1KoppelnMitCodeUndPin() {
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
    fun c2ProfilWaehlenUndMitPinAnmelden() {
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
    fun c3TabsUndZaehler() {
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
    fun c4ChatLesenUndSchreiben() {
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
        // The guardian's receipt arrives with the next fetch.
        tippe("Zurück")
        tab("Chats")
        tippe("Mama")
        warteAuf("zugestellt")
    }

    @Test
    fun c5GruppeLesenUndSchreiben() {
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
    fun c6ChatUndGruppeLoeschen() {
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
    fun c10AbmeldenUndProfilEntfernen() {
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
