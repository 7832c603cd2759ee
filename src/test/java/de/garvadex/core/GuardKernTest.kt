package de.garvadex.core

import android.content.Context
import android.content.ContextWrapper
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Base64Text
import de.garvadex.server.Server
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ein eigenes App-Verzeichnis (Datenbank, Tresor, Medien) für einen weiteren Guardian im selben Test. */
private class Umgebung(private val dir: File) : ContextWrapper(RuntimeEnvironment.getApplication()) {
    override fun getApplicationContext(): Context = this
    override fun getNoBackupFilesDir(): File = File(dir, "nobackup").apply { mkdirs() }
    override fun getDatabasePath(name: String): File = File(dir, name)
}

internal fun <T> Handlung<T>.wert(): T = (this as? Handlung.Erledigt ?: throw AssertionError(toString())).wert

@RunWith(RobolectricTestRunner::class)
class GuardKernTest {
    private val server = Server.starte()
    private val kerne = mutableListOf<GuardKern>()

    @After
    fun stop() {
        kerne.forEach { it.close() }
        server.stop()
    }

    private fun kern(): GuardKern =
        GuardKern.oeffne(Umgebung(Files.createTempDirectory("guard").toFile()), server.basisUrl).also { kerne += it }

    private fun bereit(name: String): GuardKern = kern().apply { kennungAnlegen(name).wert(); wiederherstellungscodeBestaetigen() }

    @Test
    fun g1Kennung() {
        val kern = kern()
        assertEquals(GuardZustand.KeineKennung, kern.zustand())
        assertTrue(kern.kennungAnlegen(" ") is Handlung.Abgelehnt)
        val self = kern.kennungAnlegen("Anna").wert()
        // The device is registered under the identity and has key packages to be admitted with.
        assertEquals(self.identityId, server.bestand.geraete.getValue(self.deviceId).identitaet)
        assertTrue(server.bestand.geraete.getValue(self.deviceId).keyPackages.isNotEmpty())
        assertEquals(GuardZustand.WiederherstellungscodeOffen(kern.wiederherstellungscode()), kern.zustand())
        kern.wiederherstellungscodeBestaetigen()
        assertTrue(kern.zustand() is GuardZustand.Bereit)
        assertEquals("Anna B.", kern.anzeigenameAendern("Anna B.").wert().displayName)
        assertEquals("Anna B.", (kern.zustand() as GuardZustand.Bereit).self.displayName)
    }

    @Test
    fun g2KinderUndRegeln() {
        val kern = bereit("Anna")
        val kind = kern.kindAnlegen("Mia").wert()
        assertEquals(listOf(kind.id), kern.kinder().map { it.id })
        assertEquals("Mila", kern.kindUmbenennen(kind.id, "Mila").wert().name)
        val vorher = kern.kind(kind.id)!!.rules.readAlong
        val aenderung = Regelaenderung(Einstellungsfeld.READ_ALONG, (!vorher).toString())
        assertEquals(!vorher, kern.freigabestufeAendern(kind.id, aenderung).wert().rules.readAlong)
        assertEquals(!vorher, kern.kinder().single().rules.readAlong)
        // While the server holds the change back, it is pending; afterwards it is not.
        val lauf = synchronized(server.bestand) {
            val lauf = thread { kern.freigabestufeAendern(kind.id, Regelaenderung(Einstellungsfeld.READ_ALONG, vorher.toString())) }
            while (kern.ausstehendeAenderungen(kind.id).isEmpty()) Thread.sleep(5)
            assertEquals(listOf(Einstellungsfeld.READ_ALONG), kern.ausstehendeAenderungen(kind.id).map { it.feld })
            lauf
        }
        lauf.join()
        assertTrue(kern.ausstehendeAenderungen(kind.id).isEmpty())
        assertEquals(vorher, kern.kinder().single().rules.readAlong)
    }

    /** Ein Kindgerät löst den Kopplungscode mit einem eigenen Schlüsselpaket ein; sein Postfach. */
    private fun geraetLoestEin(code: String): Postfach {
        val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val geraet = Hex.neueKennzeichnung()
        val db = Datenbank.oeffne(RuntimeEnvironment.getApplication(), "$geraet.db", ByteArray(0), GuardSchema.SQL)
        val mls = MlsSitzung.neu(s.kennung, s.geheimerSchluessel, s.oeffentlicherSchluessel, MlsSpeicherDb(db))
        val api = ApiClient(server.basisUrl, s.kennung, geraet, s.geheimerSchluessel)
        val rumpf = JSONObject().put("signingPublicKey", Base64Text.kodiere(s.oeffentlicherSchluessel)).put("device",
            JSONObject().put("id", geraet).put("keyPackages", JSONArray().put(Base64Text.kodiere(mls.keypackagesErzeugen(1u).single()))))
        assertTrue(api.post("/pairing-codes/$code/redeem", rumpf) is ApiErgebnis.Erfolg)
        return Postfach(api, mls, geraet, db)
    }

    @Test
    fun g3Kopplungscode() {
        val kern = bereit("Anna")
        val kind = kern.kindAnlegen("Mia").wert()
        val code = kern.kopplungscodeErzeugen(kind.id).wert().code
        assertEquals(false, kern.kopplungPruefen(kind.id, code).wert())

        val geraet = geraetLoestEin(code)
        assertEquals(true, kern.kopplungPruefen(kind.id, code).wert())
        assertEquals(listOf(geraet.deviceId), kern.kind(kind.id)!!.profiles.map { it.deviceId })
        // The device has been admitted to the supervision group.
        val beigetreten = mutableListOf<String>()
        geraet.abholen(onWillkommen = { beigetreten += it }) {}
        assertEquals(listOf(kind.supervisionGroupId), beigetreten)

        val zweiter = kern.kopplungscodeErzeugen(kind.id).wert().code
        kern.kopplungscodeBeenden(kind.id, zweiter)
        assertTrue(kern.kopplungPruefen(kind.id, zweiter) is Handlung.Abgelehnt)
    }

    @Test
    fun g7ChatsZweierGuardians() {
        val anna = bereit("Anna")
        val kind = anna.kindAnlegen("Mia").wert()
        val code = anna.kopplungscodeErzeugen(kind.id).wert().code
        geraetLoestEin(code)
        assertEquals(true, anna.kopplungPruefen(kind.id, code).wert())

        // G4 as far as needed: Ben redeems Anna's invitation, Anna prepares his admission.
        val einladung = anna.guardianEinladen(listOf(kind.id)).wert()
        val ben = bereit("Ben")
        ben.einladungAnnehmen(ben.einladungPruefen(einladung.code).wert(), einladung).wert()
        anna.durchlauf()
        assertEquals(EinloesePhase.Abgeschlossen, ben.einloesungFortsetzen().wert().phase)
        ben.einloesungAbschliessen()
        anna.durchlauf()

        val annasChat = anna.eigeneChats().single()
        assertEquals("Sent", anna.nachrichtSenden(annasChat.chatId, "Hallo Mia").wert().state.name)
        ben.durchlauf()
        // Ben reads Anna's chat mirrored, and writes in his own.
        assertEquals(listOf("Hallo Mia"), ben.chat(annasChat.chatId)!!.nachrichten.map { it.text })
        val bensChat = ben.eigeneChats().single()
        val hallo = ben.nachrichtSenden(bensChat.chatId, "Hallo").wert()
        assertEquals("Sent", hallo.state.name)
        // A message left waiting (say, sent offline) goes out with the next sendeWartende.
        ben.ablage.setzeNachricht(hallo.copy(id = Hex.neueKennzeichnung(), text = "Noch da?", sentAt = hallo.sentAt + 1, state = MessageState.Pending))
        ben.sendeWartende()
        assertTrue(ben.ablage.wartende().isEmpty())
        assertEquals(ApiErgebnis.Erfolg(2), anna.abholen())
        assertEquals(listOf("Hallo", "Noch da?"), anna.chat(bensChat.chatId)!!.nachrichten.map { it.text })
    }
}
