/*
 * Checks the signed protocol objects: invitations carried as QR content, guardian-left and nest
 * notices, the separation seal for one device, and contact-code previews. Each test signs with a
 * fresh guard identity. The untouched object must verify, while a changed field, a foreign key or
 * identity, or the wrong target must be refused. The seal test runs a real MlsSitzung on an
 * in-memory map store.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Regeln
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.MlsSpeicher
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signierte Einladungen und Hinweise: echt, wie unterschrieben; verändert, nicht mehr. */
@RunWith(RobolectricTestRunner::class)
class SignaturenTest {
    private val guard = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
    private val anderer = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())

    @Test
    fun einladungUeberQrPruefbarUndVeraendertNicht() {
        // The children are given as k2, k1 while the check below lists k1, k2, and it still
        // passes, so the order of the ids does not matter.
        val kinder = listOf(EingeladenesKind("k2", "Zoë"), EingeladenesKind("k1", "Ben"))
        val einladung = Einladungen.erzeuge(Regeln.neuerGuardiancode(), guard.kennung, "Anna", kinder, 1_000L, guard.geheimerSchluessel)
        // The invitation is turned into QR content and parsed back; the !! fails the test if
        // parsing yields null.
        val gelesen = Einladungen.lies(Einladungen.qrInhalt(einladung))!!
        assertTrue(Einladungen.pruefe(gelesen, guard.kennung, guard.oeffentlicherSchluessel, listOf("k1", "k2")))
        // Changing only the creator's display name breaks the check, so the name is covered by the
        // signature.
        assertFalse(Einladungen.pruefe(gelesen.copy(creatorDisplayName = "Mallory"), guard.kennung, guard.oeffentlicherSchluessel, listOf("k1", "k2")))
        // The same invitation fails when checked against another identity's public key.
        assertFalse(Einladungen.pruefe(gelesen, guard.kennung, anderer.oeffentlicherSchluessel, listOf("k1", "k2")))
    }

    @Test
    fun loeseUndNesthinweisNurEchtWieUnterschrieben() {
        // The signature is made over the operation, child, chat, actor id and name passed to
        // unterschreibe; the first constructor argument is not among them.
        val loesen = Nutzlast.GuardianLeft(
            "e", "op", "kind", "chat", guard.kennung, "Anna", guard.oeffentlicherSchluessel,
            Loesehinweis.unterschreibe("op", "kind", "chat", guard.kennung, "Anna", guard.geheimerSchluessel),
        )
        assertTrue(Loesehinweis.echt(loesen))
        assertFalse(Loesehinweis.echt(loesen.copy(actorDisplayName = "Bea")))
        // A key that doesn't belong to the claimed actor is refused even with its own valid signature.
        assertFalse(Loesehinweis.echt(loesen.copy(actorIdentityId = anderer.kennung)))

        val nest = Nutzlast.ChildLeftNestNotice(
            "op", "kind", "chat", guard.kennung, guard.oeffentlicherSchluessel,
            Nesthinweis.unterschreibe("op", "kind", "chat", guard.kennung, guard.geheimerSchluessel),
        )
        assertTrue(Nesthinweis.echt(nest))
        // Moving the notice to another chat breaks the signature.
        assertFalse(Nesthinweis.echt(nest.copy(chatId = "anderer")))
        // A guardian-left signature over the same ids doesn't pass as a nest notice.
        assertFalse(Nesthinweis.echt(nest.copy(signature = loesen.signature)))
    }

    @Test
    fun trennungssiegelOeffnetNurDasZielgeraet() {
        // An in-memory MlsSpeicher backs the target's MLS session, so no database is needed.
        val ablage = HashMap<String, ByteArray>()
        val ziel = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val mls = MlsSitzung.neu(ziel.kennung, ziel.geheimerSchluessel, ziel.oeffentlicherSchluessel, object : MlsSpeicher {
            override fun lies(schluessel: String) = ablage[schluessel]
            override fun schreibe(schluessel: String, wert: ByteArray) { ablage[schluessel] = wert }
            override fun loesche(schluessel: String) { ablage.remove(schluessel) }
        })
        // The seal is made for the target's single key package; oeffne is later given that same
        // package and the session that created it.
        val paket = mls.keypackagesErzeugen(1u).single()
        // The guard first signs the notice fields with the reason Streit; schliesse then seals
        // them for the device geraet.
        val angaben = Trennungssiegel.unterschreibe(
            Trennungssiegel.Angaben("op", "kontakt", guard.kennung, "Anna", reason = "Streit"),
            guard.oeffentlicherSchluessel, guard.geheimerSchluessel,
        )
        val siegel = Trennungssiegel.schliesse(angaben, "geraet", paket, guard.geheimerSchluessel)
        // Opening yields the reason and a hinweis whose key and signature hinweisEcht verifies
        // against the same ids and name.
        val offen = Trennungssiegel.oeffne(mls, siegel, paket, "geraet", "op", "kontakt", guard.kennung)!!
        assertEquals("Streit", offen.reason)
        assertTrue(Trennungssiegel.hinweisEcht("op", "kontakt", guard.kennung, "Anna", offen.hinweis!!.oeffentlicherSchluessel, offen.hinweis!!.signatur))
        // Another device id, or another claimed sender, makes oeffne return null rather than
        // throw.
        assertNull(Trennungssiegel.oeffne(mls, siegel, paket, "anderes", "op", "kontakt", guard.kennung))
        assertNull(Trennungssiegel.oeffne(mls, siegel, paket, "geraet", "op", "kontakt", anderer.kennung))
    }

    @Test
    fun kontaktcodeVorschauNurMitCodeUndErsteller() {
        val vorschau = Kontaktcodes.Vorschau("kind", guard.kennung, "Anna", "Ben", null, 5L)
        val a = Kontaktcodes.stelleAus(Kontaktcodes.neuerCode(), vorschau, guard.geheimerSchluessel)
        // The code is read back from content that carries the scheme prefix and is in lower case,
        // and it must hash to the issued codeHash.
        val code = Kontaktcodes.ausInhalt(Kontaktcodes.SCHEMA + a.code.lowercase())!!
        assertEquals(a.codeHash, Kontaktcodes.hash(code))
        // Local helper: reads the issued ciphertext, nonce and signature with a given code and
        // creator; all three calls below use the same issued values.
        fun lies(c: String, ersteller: String, pk: ByteArray) =
            Kontaktcodes.liesVorschau(c, "kind", ersteller, pk, a.ciphertext, a.nonce, a.signatur)
        assertEquals(vorschau, lies(code, guard.kennung, guard.oeffentlicherSchluessel))
        // A different code gives null, and so does a creator other than the one who signed.
        assertNull(lies(Kontaktcodes.neuerCode(), guard.kennung, guard.oeffentlicherSchluessel))
        assertNull(lies(code, anderer.kennung, anderer.oeffentlicherSchluessel))
    }
}
