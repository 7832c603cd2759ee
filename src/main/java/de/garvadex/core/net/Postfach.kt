package de.garvadex.core.net

import android.content.ContentValues
import de.garvadex.core.Hex
import de.garvadex.core.db.Datenbank
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.protokoll.Base64Text
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Zweck
import de.garvadex.core.zeitpunktAus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Das Postfach eines Geräts: verschlüsselt und reicht Nachrichten in Gruppen ein, holt
 * Zugestelltes ab (Welcomes, Commits, Anwendungsnachrichten) und hält den Vorrat an KeyPackages
 * beim Server. Abholstand und schon Verarbeitetes liegen in [db].
 */
class Postfach(
    private val api: ApiClient,
    private val mls: MlsSitzung,
    /** Das eigene Gerät, an dessen Eingang der Server zustellt. */
    val deviceId: String,
    private val db: Datenbank,
) {
    /** Ob die MLS-Sitzung die Gruppe kennt. */
    fun kenntGruppe(gruppenId: String): Boolean = mls.gruppeBesteht(Hex.zuBytes(gruppenId))

    /** Die lokale MLS-Epoche der Gruppe. */
    fun epoche(gruppenId: String): Long = mls.epoche(Hex.zuBytes(gruppenId)).toLong()

    /**
     * Verschlüsselt [nutzlast] für die Gruppe und reicht sie unter [einreichung] ein. Wer eine
     * eigene Einreichungs-ID mitgibt, bestätigt sie selbst ([einreichungBestaetigen]), sobald die
     * Wirkung gespeichert ist. Status 0: schon lokal abgelehnt (Gruppe unbekannt, nicht
     * verschlüsselbar, zu groß).
     */
    fun sende(
        groupId: String,
        nutzlast: Nutzlast,
        einreichung: String? = null,
        expectedStateRevision: Long? = null,
        zweck: Zweck? = null,
        medienIds: List<String> = emptyList(),
    ): ApiErgebnis<Annahme> {
        val gruppe = Hex.zuBytes(groupId)
        if (!mls.gruppeBesteht(gruppe)) return ApiErgebnis.Abgelehnt(0, null, "Diese Gruppe ist auf dem Gerät unbekannt.")
        val chiffrat = try {
            mls.verschluesseln(gruppe, Nutzlasten.kodiere(nutzlast))
        } catch (e: MlsFehler) {
            return ApiErgebnis.Abgelehnt(0, null, "Die Nachricht ließ sich nicht verschlüsseln.")
        }
        if (chiffrat.size > ApiClient.MAX_MESSAGE_BLOB_BYTES) return ApiErgebnis.Abgelehnt(0, null, "Die Nachricht ist zu groß.")
        val rumpf = JSONObject()
            .put("groupId", groupId)
            .put("expectedEpoch", mls.epoche(gruppe).toLong())
            .put("items", JSONArray().put(teil("Application", chiffrat, null, zweck)))
        expectedStateRevision?.let { rumpf.put("expectedStateRevision", it) }
        if (medienIds.isNotEmpty()) rumpf.put("mediaIds", JSONArray(medienIds))
        val id = einreichung ?: Hex.neueKennzeichnung()
        val ergebnis = reicheEin(id, rumpf)
        // Nobody else knows a generated id, so it is confirmed here.
        if (einreichung == null && ergebnis is ApiErgebnis.Erfolg) einreichungBestaetigen(id)
        return ergebnis
    }

    /**
     * Reicht mehrere Teile (Commit, Welcomes, adressierte Anwendungsdaten) als eine Einreichung
     * unter [idempotencyKey] ein. [admittedDeviceIds] werden mit ihr Mitglied der Gruppe;
     * [admissionId] schließt eine offene Geräteaufnahme.
     */
    fun einreichen(
        gruppe: String,
        expectedEpoch: Long,
        einreichungen: List<Einreichung>,
        admittedDeviceIds: List<String>,
        admissionId: String? = null,
        idempotencyKey: String,
    ): ApiErgebnis<Annahme> {
        val rumpf = JSONObject()
            .put("groupId", gruppe)
            .put("expectedEpoch", expectedEpoch)
            .put("items", JSONArray(einreichungen.map { teil(it.art, it.payload, it.empfaenger, null) }))
            .put("admittedDeviceIds", JSONArray(admittedDeviceIds))
        admissionId?.let { rumpf.put("admissionId", it) }
        return reicheEin(idempotencyKey, rumpf)
    }

    /** Fragt nach einer Einreichung: `Erfolg(null)`, wenn der Server sie nie angenommen hat. */
    fun einreichungGeklaert(einreichung: String): ApiErgebnis<Annahme?> =
        when (val antwort = api.get("/submissions/$einreichung")) {
            is ApiErgebnis.Erfolg -> ApiErgebnis.Erfolg(annahme(antwort.wert))
            is ApiErgebnis.Abgelehnt -> if (antwort.status == 404) ApiErgebnis.Erfolg(null) else antwort
            ApiErgebnis.NichtErreichbar -> ApiErgebnis.NichtErreichbar
        }

    /** Der Server darf die Einreichung vergessen; ihre Wirkung ist hier gespeichert. */
    fun einreichungBestaetigen(einreichung: String): ApiErgebnis<JSONObject> =
        api.post("/submissions/$einreichung/ack", null)

    /**
     * Holt alles Zugestellte ab und verarbeitet es der Reihe nach: ein Welcome tritt der Gruppe
     * bei ([onWillkommen]), ein Commit wird übernommen, eine Anwendungsnachricht entschlüsselt und
     * an [onEmpfang] gegeben. Verlangt diese erst einen Abgleich ([NachAbgleichErneut]), läuft
     * [onNachher] und dieselbe Nachricht kommt noch einmal. [Abgebrochen] beendet die Abholung;
     * die laufende Nachricht bleibt offen. Gruppen, für die [istVerlassen] gilt, werden
     * übergangen. Liefert die Zahl der verarbeiteten Teile.
     */
    fun abholen(
        istVerlassen: (String) -> Boolean = { false },
        onWillkommen: (String) -> Unit = {},
        onNachher: () -> Unit = {},
        onEmpfang: (Empfang) -> Unit,
    ): ApiErgebnis<Int> {
        var verarbeitet = 0
        while (true) {
            val seite = when (val antwort = api.get("/messages?after=${abholstand()}&limit=$SEITE")) {
                is ApiErgebnis.Erfolg -> antwort.wert.optJSONArray("messages") ?: JSONArray()
                is ApiErgebnis.Abgelehnt -> return antwort
                ApiErgebnis.NichtErreichbar -> return ApiErgebnis.NichtErreichbar
            }
            for (i in 0 until seite.length()) {
                val teil = seite.getJSONObject(i)
                val gruppe = teil.getString("groupId")
                val sequence = teil.getLong("sequence")
                val index = teil.getInt("itemIndex")
                if (!gesehen(gruppe, sequence, index) && !istVerlassen(gruppe)) {
                    try {
                        verarbeite(teil, gruppe, sequence, index, onWillkommen, onNachher, onEmpfang)
                    } catch (e: Abgebrochen) {
                        quittiere()
                        return ApiErgebnis.Erfolg(verarbeitet)
                    }
                    verarbeitet++
                }
                merke(gruppe, sequence, index, teil.getLong("cursor"))
            }
            if (seite.length() > 0) quittiere()
            if (seite.length() < SEITE) return ApiErgebnis.Erfolg(verarbeitet)
        }
    }

    /** Lädt einen ersten Vorrat an KeyPackages hoch. */
    fun fuelleKeyPackages(): ApiErgebnis<JSONObject> = ladeKeyPackagesHoch(VORRAT)

    /** Füllt den Vorrat beim Server auf, wenn er knapp wird. */
    fun fuelleKeyPackagesBeiBedarf() {
        val vorhanden = (api.get("/key-packages/count") as? ApiErgebnis.Erfolg)?.wert?.optInt("available") ?: return
        if (vorhanden < MINDESTVORRAT) ladeKeyPackagesHoch(VORRAT - vorhanden)
    }

    /** Meldet die Weckruf-Adresse des Push-Dienstes; `null` = keine. */
    fun setzeWeckrufAdresse(token: String?): ApiErgebnis<JSONObject> =
        api.put("/push-token", JSONObject().put("pushToken", token ?: JSONObject.NULL))

    private fun verarbeite(
        teil: JSONObject,
        gruppe: String,
        sequence: Long,
        index: Int,
        onWillkommen: (String) -> Unit,
        onNachher: () -> Unit,
        onEmpfang: (Empfang) -> Unit,
    ) {
        val payload = Base64Text.lies(teil.getString("payload"))
        // An item MLS cannot read (not meant for this device's key packages, a group already
        // forgotten, a stale epoch) can never be read later either: it is passed over.
        when (teil.getString("kind")) {
            "Welcome" -> {
                val beigetreten = try { mls.willkommenVerarbeiten(payload) } catch (e: MlsFehler) { return }
                onWillkommen(Hex.ausBytes(beigetreten))
            }
            "Commit" -> try { mls.verarbeiten(Hex.zuBytes(gruppe), payload) } catch (e: MlsFehler) { return }
            "Application" -> {
                val gelesen = try { mls.verarbeiten(Hex.zuBytes(gruppe), payload) } catch (e: MlsFehler) { return }
                val nutzlast = gelesen.klartext?.let { Nutzlasten.lies(it) } ?: return
                val empfang = Empfang(
                    gruppe = gruppe,
                    absenderKennung = gelesen.absenderKennung,
                    nutzlast = nutzlast,
                    sequence = sequence,
                    itemIndex = index,
                    angenommenAt = zeitpunktAus(teil.optString("acceptedAt")),
                    standsRevision = teil.optLong("stateRevision", 0L),
                    zweck = Zweck.entries.firstOrNull { it.name == teil.optString("purpose") },
                )
                try {
                    onEmpfang(empfang)
                } catch (e: NachAbgleichErneut) {
                    onNachher()
                    onEmpfang(empfang)
                }
            }
        }
    }

    private fun reicheEin(id: String, rumpf: JSONObject): ApiErgebnis<Annahme> =
        when (val antwort = api.put("/submissions/$id", rumpf)) {
            is ApiErgebnis.Erfolg -> ApiErgebnis.Erfolg(annahme(antwort.wert))
            is ApiErgebnis.Abgelehnt -> antwort
            ApiErgebnis.NichtErreichbar -> ApiErgebnis.NichtErreichbar
        }

    private fun teil(art: String, payload: ByteArray, empfaenger: String?, zweck: Zweck?) = JSONObject().apply {
        put("kind", art)
        put("payload", Base64Text.kodiere(payload))
        empfaenger?.let { put("recipientDeviceIds", JSONArray().put(it)) }
        zweck?.let { put("purpose", it.name) }
    }

    private fun annahme(json: JSONObject) = Annahme(
        sequence = json.getLong("sequence"),
        angenommenAt = zeitpunktAus(json.optString("acceptedAt")),
        stateRevision = json.optLong("stateRevision", 0L),
    )

    private fun ladeKeyPackagesHoch(anzahl: Int): ApiErgebnis<JSONObject> {
        val pakete = mls.keypackagesErzeugen(anzahl.toUInt()).map { Base64Text.kodiere(it) }
        return api.post("/key-packages", JSONObject().put("keyPackages", JSONArray(pakete)))
    }

    // ---- Abholstand (mailbox_cursor) und schon Verarbeitetes (mailbox_seen) ----

    private fun abholstand(): Long =
        db.liesEines("SELECT cursor FROM mailbox_cursor WHERE id = 1", emptyArray()) { it.getLong(0) } ?: 0L

    private fun gesehen(gruppe: String, sequence: Long, index: Int): Boolean =
        db.liesEines(
            "SELECT 1 FROM mailbox_seen WHERE group_id = ? AND sequence = ? AND item_index = ?",
            arrayOf(gruppe, sequence.toString(), index.toString()),
        ) { true } ?: false

    private fun merke(gruppe: String, sequence: Long, index: Int, cursor: Long) = db.imBlock {
        db.ergaenze("mailbox_seen", ContentValues().apply {
            put("group_id", gruppe); put("sequence", sequence); put("item_index", index)
        })
        db.schreibe("mailbox_cursor", ContentValues().apply { put("id", 1); put("cursor", cursor) })
    }

    /** Quittiert beim Server alles bis zum Abholstand; ein Fehlschlag holt nur doppelt ab. */
    private fun quittiere() {
        val bis = abholstand()
        if (bis > 0) api.post("/messages/ack", JSONObject().put("upTo", bis))
    }

    private companion object {
        const val SEITE = 100
        const val VORRAT = 10
        const val MINDESTVORRAT = 5
    }
}
