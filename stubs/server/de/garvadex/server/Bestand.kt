// Stand-in for the Garvadex backend server, which can't be had: its in-memory state and the
// delivery rules shared by all endpoints (epochs, sequences, routing to device mailboxes).
package de.garvadex.server

import de.garvadex.core.Hex
import java.security.SecureRandom
import org.json.JSONObject

class Identitaet(val id: String, val schluessel: ByteArray, val kindId: String? = null)

class Geraet(val id: String, val identitaet: String, var pushToken: String?) {
    val keyPackages = ArrayDeque<String>()

    /** Zugestellte, noch nicht quittierte Nachrichten, nach Cursor geordnet. */
    val eingang = mutableListOf<JSONObject>()
}

class Gruppe(val id: String, val kindId: String? = null) {
    var epoche = 0L
    var sequenz = 0L
    val geraete = linkedSetOf<String>()
}

class Kind(val id: String, val aufsicht: String, var feed: String?) {
    var stateRevision = 0L

    /** Je Guardian: guardianIdentityId, chatId, guardianshipId. */
    val guardianships = mutableListOf<JSONObject>()
    val profilGeraete = mutableListOf<String>()

    fun guardians(): List<String> = guardianships.map { it.getString("guardianIdentityId") }
}

/** Der ganze Zustand des Servers; jeder Zugriff läuft unter dessen Sperre. */
class Bestand {
    val identitaeten = mutableMapOf<String, Identitaet>()
    val geraete = mutableMapOf<String, Geraet>()
    val gruppen = mutableMapOf<String, Gruppe>()
    val kinder = mutableMapOf<String, Kind>()
    val chatgruppen = mutableMapOf<String, Chatgruppe>()
    val plaene = mutableMapOf<String, Plan>()

    /** Kinderkontakte: contactId → contactId, childIds, chatId, groupId, state, createdAt, separatedAt. */
    val kontakte = mutableMapOf<String, JSONObject>()

    /** Angenommene Einreichungen bis zu ihrer Quittung (Idempotenz). */
    val einreichungen = mutableMapOf<String, JSONObject>()

    /** Hochgeladene Mediendateien (verschlüsselt): mediaId → Bytes. */
    val medien = mutableMapOf<String, ByteArray>()

    /** Offene Geräteaufnahmen in Chat-Gruppen: admissionId → (Gruppe, Gerät). */
    val aufnahmen = mutableMapOf<String, Pair<String, String>>()
    private var cursor = 0L
    private val zufall = SecureRandom()

    fun neueId(): String = Hex.neueKennzeichnung()

    fun neuerCode(laenge: Int): String = (1..laenge).map { ZEICHEN[zufall.nextInt(ZEICHEN.length)] }.joinToString("")

    fun geraeteVon(identitaet: String): List<String> = geraete.values.filter { it.identitaet == identitaet }.map { it.id }

    fun gruppe(id: String): Gruppe = gruppen[id] ?: throw nichtGefunden("Diese Gruppe gibt es nicht.")

    fun kind(id: String): Kind = kinder[id] ?: throw nichtGefunden("Dieses Kind gibt es nicht.")

    /** Das Kind, dessen Guardian [kennung] ist; sonst 403. */
    fun kindVon(id: String, kennung: String): Kind =
        kind(id).takeIf { kennung in it.guardians() } ?: throw verboten("Sie sind kein Guardian dieses Kindes.")

    /** Das Kind, dessen Profil (Gerät der Kind-App) [kennung] ist. */
    fun kindDesProfils(kennung: String): Kind? =
        kinder.values.firstOrNull { k -> k.profilGeraete.any { geraete[it]?.identitaet == kennung } }

    fun legeGruppeAn(id: String, geraet: String, kindId: String? = null): Gruppe {
        if (id in gruppen) throw konflikt("GroupExists", "Diese Gruppe gibt es schon.")
        return Gruppe(id, kindId).also { it.geraete += geraet; gruppen[id] = it }
    }

    /** Nimmt ein Schlüsselpaket des Geräts aus dem Vorrat. */
    fun reserviere(geraet: String): String =
        geraete[geraet]?.keyPackages?.removeFirstOrNull()
            ?: throw konflikt("NoKeyPackage", "Für dieses Gerät liegt kein Schlüsselpaket bereit.")

    /**
     * Nimmt eine Einreichung in [gruppe] an und stellt ihre Teile zu. Commits verlangen die
     * aktuelle Epoche und zählen sie hoch; alle Teile teilen eine neue Sequenz. Commits gehen an
     * die bisherigen Mitglieder, Welcomes und adressierte Teile an ihre Empfänger, andere Teile
     * an alle Mitglieder samt den neu aufgenommenen; nie an das sendende Gerät.
     */
    fun einreichen(
        gruppe: Gruppe,
        absender: String,
        erwarteteEpoche: Long?,
        items: List<JSONObject>,
        aufgenommen: Collection<String> = emptyList(),
        erwarteteStandsRevision: Long? = null,
    ): JSONObject {
        if (absender !in gruppe.geraete) throw verboten("Dieses Gerät gehört nicht zur Gruppe.", "NotMember")
        if (erwarteteEpoche != null && erwarteteEpoche != gruppe.epoche) {
            throw konflikt("StaleEpoch", "Die Gruppe hat sich inzwischen geändert.")
        }
        val kind = gruppe.kindId?.let { kinder[it] }?.takeIf { it.aufsicht == gruppe.id }
        if (erwarteteStandsRevision != null && kind != null && erwarteteStandsRevision != kind.stateRevision) {
            throw konflikt("StaleStateRevision", "Der Stand des Kindes hat sich inzwischen geändert.")
        }
        if (erwarteteStandsRevision != null && kind != null) kind.stateRevision++
        val neu = aufgenommen.toSet() + items.filter { it.getString("kind") == "Welcome" }.flatMap { it.texte("recipientDeviceIds") }
        val bisher = gruppe.geraete.toSet()
        val alteEpoche = gruppe.epoche
        if (items.any { it.getString("kind") == "Commit" }) gruppe.epoche++
        gruppe.geraete += neu
        val sequenz = ++gruppe.sequenz
        val jetzt = System.currentTimeMillis()
        items.forEachIndexed { index, item ->
            val art = item.getString("kind")
            val ziele = if (item.has("recipientDeviceIds")) item.texte("recipientDeviceIds")
            else if (art == "Commit") bisher - neu else gruppe.geraete.toList()
            val nachricht = json(
                "groupId" to gruppe.id, "sequence" to sequenz, "itemIndex" to index, "kind" to art,
                "payload" to item.getString("payload"), "epoch" to if (art == "Commit") alteEpoche else gruppe.epoche,
                "acceptedAt" to zeit(jetzt), "stateRevision" to kind?.stateRevision,
                "purpose" to item.textOderNull("purpose"), "senderDeviceId" to absender,
            )
            for (ziel in ziele.toSet() - absender) {
                geraete[ziel]?.eingang?.add(JSONObject(nachricht.toString()).put("cursor", ++cursor))
            }
        }
        return json("sequence" to sequenz, "acceptedAt" to zeit(jetzt), "stateRevision" to kind?.stateRevision)
    }

    /** Nimmt die Geräte der Kennungen [kennungen] aus der Gruppe. */
    fun entferne(gruppe: Gruppe, kennungen: Collection<String>) {
        gruppe.geraete.removeAll { geraete[it]?.identitaet in kennungen }
    }

    private companion object {
        const val ZEICHEN = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
