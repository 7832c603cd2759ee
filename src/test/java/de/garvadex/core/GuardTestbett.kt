package de.garvadex.core

import android.content.Context
import android.content.ContextWrapper
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.EinloesePhase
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
import de.garvadex.server.json
import de.garvadex.server.plane
import de.garvadex.server.zeit
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Ein eigenes App-Verzeichnis (Datenbank, Tresor, Medien) für einen weiteren Guardian im selben Test. */
internal class Umgebung(private val dir: File) : ContextWrapper(RuntimeEnvironment.getApplication()) {
    override fun getApplicationContext(): Context = this
    override fun getNoBackupFilesDir(): File = File(dir, "nobackup").apply { mkdirs() }
    override fun getDatabasePath(name: String): File = File(dir, name)
}

internal fun <T> Handlung<T>.wert(): T = (this as? Handlung.Erledigt ?: throw AssertionError(toString())).wert

/** Server-Ersatz und Guardians (je ein GuardKern mit eigenem App-Verzeichnis) für einen Test. */
internal class GuardTestbett {
    val server = Server.starte()
    private val kerne = mutableListOf<GuardKern>()
    private val verzeichnisse = mutableListOf<File>()

    fun stop() {
        kerne.forEach { it.close() }
        server.stop()
        verzeichnisse.forEach { it.deleteRecursively() }
    }

    fun kern(): GuardKern {
        val dir = Files.createTempDirectory("guard").toFile().also { verzeichnisse += it }
        return GuardKern.oeffne(Umgebung(dir), server.basisUrl).also { kerne += it }
    }

    fun bereit(name: String): GuardKern = kern().apply { kennungAnlegen(name).wert(); wiederherstellungscodeBestaetigen() }

    /**
     * Ruft [aufruf] in einem eigenen Faden, während der Server-Ersatz angehalten ist; sobald [bis]
     * gilt (längstens 30 s), läuft [waehrenddessen], dann geht der Server weiter und [aufruf] zu Ende.
     */
    fun beiAngehaltenemServer(aufruf: () -> Unit, bis: () -> Boolean, waehrenddessen: () -> Unit = {}) {
        var fehler: Throwable? = null
        val lauf = synchronized(server.bestand) {
            val lauf = thread { try { aufruf() } catch (t: Throwable) { fehler = t } }
            val ende = System.currentTimeMillis() + 30_000
            while (!bis() && System.currentTimeMillis() < ende) Thread.sleep(5)
            assertTrue("nicht erreicht", bis())
            waehrenddessen()
            lauf
        }
        lauf.join(60_000)
        fehler?.let { throw it }
    }

    /** Ein Kindgerät löst den Kopplungscode mit eigenen Schlüsselpaketen ein; sein Postfach. */
    fun geraetLoestEin(code: String): Postfach {
        val s = garvadexKennungAusGeheimnis(garvadexGeheimnisErzeugen())
        val geraet = Hex.neueKennzeichnung()
        val db = Datenbank.oeffne(RuntimeEnvironment.getApplication(), "$geraet.db", ByteArray(0), GuardSchema.SQL)
        val mls = MlsSitzung.neu(s.kennung, s.geheimerSchluessel, s.oeffentlicherSchluessel, MlsSpeicherDb(db))
        val api = ApiClient(server.basisUrl, s.kennung, geraet, s.geheimerSchluessel)
        val pakete = JSONArray(mls.keypackagesErzeugen(4u).map { Base64Text.kodiere(it) })
        val rumpf = JSONObject().put("signingPublicKey", Base64Text.kodiere(s.oeffentlicherSchluessel))
            .put("device", JSONObject().put("id", geraet).put("keyPackages", pakete))
        assertTrue(api.post("/pairing-codes/$code/redeem", rumpf) is ApiErgebnis.Erfolg)
        return Postfach(api, mls, geraet, db)
    }

    /**
     * Der Guardian [kern] tritt der Gruppe bei, wie nach dem Einlösen ihres Beitrittscodes in einer
     * anderen App: Mitglied beim Server, und ein Gruppen-Guardian bekommt den Plan, seine Geräte
     * aufzunehmen.
     */
    fun trittBei(gruppeId: String, kern: GuardKern) = synchronized(server.bestand) {
        val kennung = kern.self().identityId
        val chat = server.bestand.chatgruppen.getValue(gruppeId)
        chat.mitglieder += json("memberKind" to "Guardian", "memberId" to kennung, "joinedAt" to zeit(System.currentTimeMillis()))
        server.bestand.plane("/join-plans", gruppeId, chat.gruppenGuardians.first(), json("operationId" to Hex.neueKennzeichnung()),
            server.bestand.geraeteVon(kennung))
    }

    /** Der Guardian legt ein Kind an und koppelt ihm ein Gerät. */
    fun gekoppeltesKind(kern: GuardKern, name: String): Pair<Child, Postfach> {
        val kind = kern.kindAnlegen(name).wert()
        val code = kern.kopplungscodeErzeugen(kind.id).wert().code
        val geraet = geraetLoestEin(code)
        kern.kopplungPruefen(kind.id, code).wert()
        return kern.kind(kind.id)!! to geraet
    }

    /** [einladender] lädt einen neuen Guardian zu [kind] ein, der die Einladung einlöst. */
    fun mitGuardian(einladender: GuardKern, kind: Child, name: String): GuardKern {
        val einladung = einladender.guardianEinladen(listOf(kind.id)).wert()
        val neu = bereit(name)
        neu.einladungAnnehmen(neu.einladungPruefen(einladung.code).wert(), einladung).wert()
        einladender.durchlauf()
        assertEquals(EinloesePhase.Abgeschlossen, neu.einloesungFortsetzen().wert().phase)
        neu.einloesungAbschliessen()
        einladender.durchlauf()
        return neu
    }
}
