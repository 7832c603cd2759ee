package de.garvadex.core

import de.garvadex.core.daten.Child
import de.garvadex.core.daten.PinKind
import de.garvadex.core.daten.Regeln
import de.garvadex.server.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

internal fun code(guard: GuardKern, kind: Child) = guard.kopplungscodeErzeugen(kind.id).wert().code

/** Der Guardian legt ein Kind an, das Gerät koppelt es und öffnet die Sitzung. */
internal fun koppeln(guard: GuardKern, kern: KindKern, name: String): Pair<Child, KindSitzung> {
    val kind = guard.kindAnlegen(name).wert()
    val code = code(guard, kind)
    kern.codeEinloesen(code).wert()
    kern.pinFestlegen(listOf(1, 2, 3, 4), PinKind.Ziffern).wert()
    guard.kopplungPruefen(kind.id, code).wert()
    return kind to kern.beitrittPruefen().wert()!!
}

/** Regeln des Kindkerns, die die Oberfläche nicht zeigt: QR-Kopplung und Abbruch, nichts löschen im Nest. */
@RunWith(RobolectricTestRunner::class)
class KindKernTest {
    private val server = Server.starte()
    private val context = RuntimeEnvironment.getApplication()
    private val guard = GuardKern.oeffne(context, server.basisUrl).apply {
        kennungAnlegen("Mama").wert()
    }
    private val kern = KindKern.oeffne(context, server.basisUrl, InstalledApp(1, "1.0"))

    @After
    fun stop() {
        kern.close()
        guard.close()
        server.stop()
    }

    @Test
    fun koppelnMitCodeUndQr() {
        assertEquals(KindZustand.KeinProfil, kern.zustand())
        val kind = guard.kindAnlegen("Mia").wert()
        val code = code(guard, kind)
        assertTrue(kern.qrEinloesen("garvadex://pairing/ABC") is Handlung.Abgelehnt)
        kern.qrEinloesen(Regeln.KOPPLUNG_SCHEMA + code).wert()
        assertTrue(kern.zustand() is KindZustand.KopplungOffen)
        kern.pinFestlegen(listOf(1, 2, 3, 4), PinKind.Ziffern).wert()
        // Before the guardian admits the device, nothing of its state has arrived.
        assertNull(kern.beitrittPruefen().wert())
        guard.kopplungPruefen(kind.id, code).wert()
        val sitzung = kern.beitrittPruefen().wert()!!
        assertEquals(sitzung.profil.identityId, (kern.zustand() as KindZustand.EinProfil).profil.identityId)

        // A second pairing that is broken off leaves the existing profile alone.
        kern.codeEinloesen(code(guard, guard.kindAnlegen("Ben").wert())).wert()
        kern.kopplungAbbrechen()
        assertTrue(kern.zustand() is KindZustand.EinProfil)
        sitzung.close()
    }

    @Test
    fun imNestWirdNichtsVomGeraetGeloescht() {
        val (kind, sitzung) = koppeln(guard, kern, "Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        sitzung.abholen()
        // Deleting and removing are for a child that has left the nest.
        assertTrue(sitzung.chatVomGeraetLoeschen(kind.chatId) is Handlung.Abgelehnt)
        assertTrue(sitzung.gruppeVomGeraetLoeschen(gruppe.id) is Handlung.Abgelehnt)
        assertTrue(kern.profilEntfernen(sitzung) is Handlung.Abgelehnt)
        sitzung.close()
    }
}
