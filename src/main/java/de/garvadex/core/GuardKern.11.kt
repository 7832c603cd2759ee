package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GruppenEntwurf
import de.garvadex.core.daten.LokalesLoesen
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class GuardKern(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
) : AutoCloseable {
    private val offen = AtomicBoolean(true)

    private fun loesenSenden(operationId: String): Handlung<Unit> {
        // At most three attempts. Only a StaleEpoch rejection starts another round, and each round
        // reloads the stored request, so the rebuilt one is sent.
        repeat(3) {
            val lokal = ablage.loesen(operationId) ?: return Handlung.Erledigt(Unit)
            when (val ergebnis = api.put("/guardianship-endings/$operationId", JSONObject(lokal.request))) {
                is ApiErgebnis.Erfolg -> {
                    // The state is stored as Sent before local cleanup starts, so a run that dies
                    // afterwards can still tell the request was accepted.
                    ablage.setzeLoesen(lokal.copy(state = "Sent"))
                    return loesenAbschliessen(lokal, ergebnis.wert)
                }
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> when {
                    // Die Epoche hat sich geändert: Anfrage neu bauen und erneut senden.
                    ergebnis.status == 409 && ergebnis.code == "StaleEpoch" -> {
                        abholen()
                        val neu = ablage.kind(lokal.childId)?.let { kind ->
                            loesenAnfrage(kind, operationId, lokal.alsLetzter)
                        }
                            ?: run {
                                ablage.verwirfLoesen(operationId)
                                return Handlung.Abgelehnt(
                                    "In einer Gruppe dieses Kindes wird gerade jemand aufgenommen. Bitte gleich erneut versuchen.",
                                )
                            }
                        // Neue Anfrage ablegen, bevor sie erneut gesendet wird.
                        ablage.setzeLoesen(lokal.copy(request = neu.toString()))
                    }
                    ergebnis.status == 409 && ergebnis.code == "LastGuardian" -> {
                        ablage.verwirfLoesen(operationId)
                        kinderAktualisieren()
                        return Handlung.Abgelehnt("Sie sind inzwischen der einzige Guardian dieses Kindes.")
                    }
                    ergebnis.status == 409 && ergebnis.code == "NotLastGuardian" -> {
                        ablage.verwirfLoesen(operationId)
                        kinderAktualisieren()
                        return Handlung.Abgelehnt("Dieses Kind hat inzwischen einen weiteren Guardian.")
                    }
                    else -> {
                        ablage.verwirfLoesen(operationId)
                        return Handlung.Abgelehnt(ergebnis.meldung)
                    }
                }
            }
        }
        // Reached only after three StaleEpoch rejections in a row. The record is dropped so the
        // next attempt starts fresh.
        ablage.verwirfLoesen(operationId)
        return Handlung.Abgelehnt("Die Gruppen dieses Kindes haben sich mehrfach geändert. Bitte erneut versuchen.")
    }

    /** Idempotent: egal bei welchem Schritt der vorige Lauf starb. */
    @Synchronized
    private fun loesenFortsetzen(operationId: String): Handlung<Unit> {
        val lokal = ablage.loesen(operationId) ?: return Handlung.Erledigt(Unit)
        // Alles erledigt, nur das Bestätigen fehlt noch.
        if (lokal.state == "Cleaned") {
            quittiereLoesen(operationId)
            return Handlung.Erledigt(Unit)
        }
        // A draft not yet marked Cleaned asks the API for its state. This covers a run that died
        // before, during or after sending.
        return when (val ergebnis = api.get("/guardianship-endings/$operationId")) {
            is ApiErgebnis.Erfolg -> loesenAbschliessen(lokal, ergebnis.wert)
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt ->
                // 404: die Lösung wurde nie eingereicht. Dann gilt der volle Pfad.
                if (ergebnis.status == 404) {
                    loesenSenden(operationId)
                } else {
                    Handlung.Abgelehnt(ergebnis.meldung)
                }
        }
    }

    private fun loesungenFortsetzen() {
        for (lokal in ablage.loesungen()) loesenFortsetzen(lokal.operationId)
    }

    /**
     * Räumt das Kind lokal ab, mit den Gruppen, die die API als verlassen meldet,
     * und quittiert danach die Lösung.
     */
    private fun loesenAbschliessen(
        lokal: LokalesLoesen,
        ergebnis: JSONObject,
    ): Handlung<Unit> {
        // If leftGroupIds is missing, no group is cleaned up as left.
        val verlaessen = ergebnis.optJSONArray("leftGroupIds")?.let { array ->
            (0 until array.length()).map { array.getString(it) }
        } ?: emptyList()
        // Local cleanup runs before the ack. An ack that fails leaves the record for a retry,
        // while the cleanup is already done.
        ablage.raeumeKindAb(lokal.childId, verlaessen, lokal.operationId, System.currentTimeMillis())
        medienAufraeumen()
        quittiereLoesen(lokal.operationId)
        benachrichtigen()
        return Handlung.Erledigt(Unit)
    }

    private fun quittiereLoesen(operationId: String) {
        // The record is dropped only after a successful ack. If the ack fails, the record stays
        // and a later run sends the ack again.
        if (api.post("/guardianship-endings/$operationId/ack", null) is ApiErgebnis.Erfolg) {
            ablage.verwirfLoesen(operationId)
        }
    }

    /**
     * Übernimmt den vorbereiteten Zustand eines Plans und quittiert danach den Plan.
     * Schlägt das Übernehmen fehl, bleibt der Plan unquittiert.
     */
    internal fun planzweigUebernehmen(planId: String, auftraege: String) {
        val vorbereitet = ablage.vorbereiteteAufnahme(planId)
        if (vorbereitet != null) {
            val ergebnis = runCatching { mls.aufnahmeUebernehmen(vorbereitet.zustand) }
            // If adoption throws, the prepared state stays and no ack is sent, so the plan can be
            // tried again.
            if (ergebnis.isFailure) return
            ablage.verwirfVorbereiteteAufnahme(planId)
        }
        // The ack is also sent when no prepared state exists, for example when an earlier run
        // already adopted and discarded it.
        api.post("$auftraege/$planId/ack", null)
    }

    /** Fragt den Stand eines Plans ab und übernimmt oder verwirft seinen vorbereiteten Zustand. */
    internal fun klaerePlanzweig(planId: String, auftraege: String) {
        when (val ergebnis = api.get("$auftraege/$planId")) {
            is ApiErgebnis.Erfolg -> {
                val auftrag = ergebnis.wert
                if (auftrag.optString("outcome") == "Completed") {
                    planzweigUebernehmen(planId, auftraege)
                } else if (auftrag.isNull("planHash")) {
                    // Plan ohne Hash: vorbereiteten Zustand verwerfen.
                    ablage.verwirfVorbereiteteAufnahme(planId)
                }
            }
            is ApiErgebnis.Abgelehnt ->
                if (ergebnis.status == 404) ablage.verwirfVorbereiteteAufnahme(planId)
            is ApiErgebnis.NichtErreichbar -> Unit
        }
    }

    internal fun planItem(
        art: String,
        payload: ByteArray,
        ziele: List<String>?,
        zweck: String? = null,
    ): JSONObject = JSONObject().apply {
        put("kind", art)
        // NO_WRAP keeps the Base64 text on a single line inside the JSON string.
        put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
        // If there are no targets, the key is left out entirely rather than sent as an empty
        // array.
        if (ziele != null) put("recipientDeviceIds", JSONArray(ziele))
        if (zweck != null) put("purpose", zweck)
    }

    private fun initialdatenFuer(
        job: JSONObject,
        gruppeId: String,
    ): Nutzlast? = if (job.getString("groupKind") == "GuardianFeed") {
        Nutzlast.FeedInit(job.optString("childAccountId"))
    } else if (job.getString("groupKind") == "Supervision") {
        // Nur für ein Kind mit Namen: dessen aktueller Stand.
        ablage.kindZuGruppe(gruppeId)?.takeIf { it.name.isNotBlank() }?.let(::kindStandSnapshot)
    } else if (job.getString("groupKind") == "ChildDirect") {
        // Die Namen kommen aus der eigenen Ablage.
        kontaktInitFuerAufnahme(job, gruppeId)
    } else {
        // A group without a name gets no initial data.
        ablage.gruppe(gruppeId)?.let { group -> group.name?.let { name -> gruppenSnapshot(group, name) } }
    }

    /** Mit den Namen beider Kinder, aus der eigenen Ablage. */
    private fun kontaktInitFuerAufnahme(
        job: JSONObject,
        gruppeId: String,
    ): Nutzlast.ContactInit? {
        // Erwartet wird genau ein Paar von Kind-IDs.
        val paar = job.optJSONArray("contactChildIds") ?: return null
        // Any other number of entries gives no initial data at all.
        if (paar.length() != 2) return null
        val erstes = paar.getString(0)
        val zweites = paar.getString(1)
        val gespraech = ablage.gespraeche.gespraech(gruppeId)
        // The stored child name is used if it is not blank. Otherwise the conversation's name is
        // used, and otherwise an empty string.
        val erstesName = ablage.kind(erstes)?.name?.takeIf { it.isNotBlank() } ?: gespraech?.name(erstes) ?: ""
        val zweitesName = ablage.kind(zweites)?.name?.takeIf { it.isNotBlank() } ?: gespraech?.name(zweites) ?: ""
        return Nutzlast.ContactInit(erstes, erstesName, zweites, zweitesName)
    }

    /**
     * Once offen is false, reads return empty results without touching the store.
     */
    fun gruppen(): List<ChatGroup> = if (offen.get()) ablage.gruppen() else emptyList()

    fun gruppe(id: String): ChatGroup? = if (offen.get()) ablage.gruppe(id) else null

    fun offeneGruppenAnlage(): GruppenEntwurf? =
        if (offen.get()) {
            ablage.gruppenEntwurf()
        } else {
            null
        }

    /**
     * Legt eine Gruppe an. Ein bereits eingereichter Entwurf wird zuerst geklärt;
     * ist er schon angelegt, gilt dessen Gruppe.
     */
    fun gruppeAnlegen(
        gruppenname: String,
        kinderIds: List<String>,
        austreten: Boolean,
    ): Handlung<ChatGroup> {
        val name = Regeln.name(gruppenname) ?: return Handlung.Abgelehnt("Ein Gruppenname ist nötig.")
        // Removing duplicates and sorting makes the same selection in any order equal to the
        // stored draft's list in entwurfFuer.
        val gewählt = kinderIds.distinct().sorted()
        ablage.gruppenEntwurf()?.let { entwurf ->
            if (entwurf.pendingSubmission != null) {
                return when (val ergebnis = gruppenAnlageKlaeren()) {
                    is Handlung.Erledigt ->
                        ergebnis.wert?.let { Handlung.Erledigt(it) }
                            ?: anlegen(entwurfFuer(name, gewählt, austreten))
                    is Handlung.Abgelehnt -> ergebnis
                    Handlung.KeineVerbindung -> Handlung.KeineVerbindung
                }
            }
        }
        return anlegen(entwurfFuer(name, gewählt, austreten))
    }

    private fun entwurfFuer(
        name: String,
        kinder: List<String>,
        austreten: Boolean,
    ): GruppenEntwurf {
        val alt = ablage.gruppenEntwurf()
        val entwurf =
            if (alt != null && alt.pendingSubmission == null &&
                alt.selectedChildIds == kinder &&
                alt.leaveAfterCreation == austreten
            ) {
                // Reusing the unsubmitted draft keeps both of its identifiers. Only the name
                // changes.
                alt.copy(name = name)
            } else {
                // Den alten Entwurf bei der API verwerfen, bevor ein neuer entsteht.
                alt?.let { api.delete("/group-creations/${it.operationId}") }
                GruppenEntwurf(
                    Hex.neueKennzeichnung(),
                    Hex.neueKennzeichnung(),
                    name,
                    kinder,
                    austreten,
                    null,
                    null,
                )
            }
        ablage.setzeGruppenEntwurf(entwurf)
        return entwurf
    }

}
