package de.garvadex.core.mls

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Postfach rests on this: only members read a group's messages, and the sender is the proven one. */
class MlsGruppeTest {
    private val kennungen = List(3) { garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen()) }

    private fun sitzung(k: Kennungsschluessel): MlsSitzung {
        val ablage = HashMap<String, ByteArray>()
        return MlsSitzung.neu(k.kennung, k.geheimerSchluessel, k.oeffentlicherSchluessel, object : MlsSpeicher {
            override fun lies(schluessel: String) = ablage[schluessel]
            override fun schreibe(schluessel: String, wert: ByteArray) { ablage[schluessel] = wert }
            override fun loesche(schluessel: String) { ablage.remove(schluessel) }
        })
    }

    @Test
    fun mitgliederLesenUndEntfernteNichtMehr() {
        val (a, b, c) = kennungen.map { sitzung(it) }
        val gruppe = byteArrayOf(1, 2, 3)
        a.gruppeAnlegen(gruppe)
        val zuB = a.mitgliedAufnehmen(gruppe, b.keypackagesErzeugen(1u).single())
        assertArrayEquals(gruppe, b.willkommenVerarbeiten(zuB.welcome))
        // C holds no key package of this welcome and can't join through it.
        c.keypackagesErzeugen(1u)
        assertTrue(runCatching { c.willkommenVerarbeiten(zuB.welcome) }.isFailure)

        val empfang = b.verarbeiten(gruppe, a.verschluesseln(gruppe, "hallo".toByteArray()))
        assertEquals(kennungen[0].kennung, empfang.absenderKennung)
        assertEquals("hallo", String(empfang.klartext!!))

        // A prepared admission (as when pairing): B follows the commit, C joins and reads the initial data.
        val zuC = a.aufnahmeVorbereiten(gruppe, c.keypackagesErzeugen(1u), "start".toByteArray())
        a.aufnahmeUebernehmen(zuC.zustand)
        assertEquals(2uL, b.verarbeiten(gruppe, zuC.commit).epoche)
        c.willkommenVerarbeiten(zuC.welcomes.single())
        assertEquals("start", String(c.verarbeiten(gruppe, zuC.initialdaten).klartext!!))
        assertEquals("b", String(c.verarbeiten(gruppe, b.verschluesseln(gruppe, "b".toByteArray())).klartext!!))

        // A prepared removal leaves the group as it is until taken over; then B's commit drops the group for B.
        val entfernung = a.entfernenVorbereiten(gruppe, listOf(kennungen[1].kennung))
        assertEquals(2uL, a.epoche(gruppe))
        a.aufnahmeUebernehmen(entfernung.zustand)
        assertEquals(3uL, a.epoche(gruppe))
        c.verarbeiten(gruppe, entfernung.commit)
        b.verarbeiten(gruppe, entfernung.commit)
        assertFalse(b.gruppeBesteht(gruppe))
        assertEquals("c", String(a.verarbeiten(gruppe, c.verschluesseln(gruppe, "c".toByteArray())).klartext!!))
    }
}
