package de.garvadex.core

import android.util.Base64

import de.garvadex.core.daten.OffenerBeitrittscode
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlasten

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bringt den Beitrittscode der Gruppe auf den Stand des Servers: ein gültiger wird gespeichert,
 * sonst der gespeicherte verworfen.
 */
fun GuardKern.beitrittscodeStand(gruppeId: String): Handlung<OffenerBeitrittscode?> =
    when (val antwort = api.get("/chat-groups/$gruppeId/join-code")) {
        is ApiErgebnis.Erfolg -> {
            val code = antwort.wert.takeUnless { it.isNull("code") }?.optString("code")
            ablage.beitritt.setzeBeitrittscode(gruppeId, code)
            Handlung.Erledigt(code?.let { OffenerBeitrittscode(gruppeId, it, zeitpunkt(antwort.wert.optString("expiresAt"))) })
        }
        // Without the role (403) or the group (404) there is no code to keep.
        is ApiErgebnis.Abgelehnt -> if (antwort.status == 403 || antwort.status == 404) {
            ablage.beitritt.setzeBeitrittscode(gruppeId, null)
            Handlung.Erledigt(null)
        } else {
            Handlung.Abgelehnt(antwort.meldung)
        }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
    }

/** Nimmt die Geräte der Beitrittspläne mit dem Stand der Gruppe in die Gruppe auf. */
internal fun GuardKern.verarbeiteBeitrittsplaene() {
    if (!offen.get() || self == null) return
    val antwort = api.get("/join-plans")
    if (antwort !is ApiErgebnis.Erfolg) return
    val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
    for (i in 0 until jobs.length()) {
        val job = jobs.getJSONObject(i)
        val planId = job.getString("planId")
        val gruppenId = job.getString("groupId")
        val basisEpoche = job.getLong("expectedEpoch")
        if (job.optString("outcome") == "Completed") {
            planzweigUebernehmen(planId, "/join-plans")
            continue
        }
        // Prepared already, or the group is not at the plan's epoch: the plan waits.
        if (ablage.vorbereiteteAufnahme(planId) != null || ablage.hatVorbereitungFuer(gruppenId)) continue
        if (!postfach.kenntGruppe(gruppenId) || postfach.epoche(gruppenId) != basisEpoche) continue
        val gruppe = ablage.gruppe(gruppenId) ?: continue
        val name = gruppe.name ?: continue
        val pakete = job.getJSONArray("reservedKeyPackages")
        val schluessel = (0 until pakete.length()).map { Base64.decode(pakete.getJSONObject(it).getString("keyPackage"), Base64.NO_WRAP) }
        val geraete = (0 until pakete.length()).map { pakete.getJSONObject(it).getString("deviceId") }
        if (schluessel.isEmpty()) continue
        val vorbereitung = runCatching {
            mls.aufnahmeVorbereiten(Hex.zuBytes(gruppenId), schluessel, Nutzlasten.kodiere(gruppenSnapshot(gruppe, name)))
        }.getOrNull() ?: continue
        ablage.setzeVorbereiteteAufnahme(
            VorbereiteteAufnahmeLokal(planId, "join:${job.optString("operationId")}", gruppenId, basisEpoche, vorbereitung.zustand),
        )
        val bausatz = JSONArray().put(planItem("Commit", vorbereitung.commit, null))
        for (welcome in vorbereitung.welcomes) bausatz.put(planItem("Welcome", welcome, geraete))
        bausatz.put(planItem("Application", vorbereitung.initialdaten, geraete))
        api.put("/join-plans/$planId", JSONObject().put("expectedEpoch", basisEpoche).put("items", bausatz))
    }
}

/** Klärt die vorbereiteten Beitritte mit dem Server: ausgeführte werden übernommen, verfallene verworfen. */
internal fun GuardKern.beitritteFortsetzen() {
    if (!offen.get() || self == null) return
    ablage.vorbereiteteAufnahmen()
        .filter { it.operationId.startsWith("join:") }
        .forEach { klaerePlanzweig(it.planId, "/join-plans") }
}

/** Trägt die vom Server gemeldeten Gruppenereignisse der eigenen Kinder in deren Feed ein. */
internal fun GuardKern.verarbeiteGruppenFeedPlaene() {
    if (!offen.get() || self == null) return
    val antwort = api.get("/group-feed-plans")
    if (antwort !is ApiErgebnis.Erfolg) return
    val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
    for (i in 0 until jobs.length()) {
        val job = jobs.getJSONObject(i)
        val planId = job.getString("planId")
        val kind = ablage.kind(job.optString("childAccountId")) ?: continue
        // The plan id is the event id, so a plan seen again is queued only once.
        val details = job.optJSONObject("details") ?: JSONObject()
        feedVormerken(kind, planId, job.getString("eventKind"), job.takeUnless { it.isNull("subjectId") }?.optString("subjectId"),
            details.keys().asSequence().associateWith { details.getString(it) })
        api.post("/group-feed-plans/$planId/ack", null)
    }
}

/**
 * Zieht beendete Mitgliedschaften eigener Kinder nach: ihre noch wartenden Prüfungen in der
 * Gruppe enden mit dem Ereignis, das die Mitgliedschaft beendet hat.
 */
internal fun GuardKern.mitgliedschaftenFortsetzen() {
    if (!offen.get() || self == null) return
    for (gruppe in ablage.gruppen()) {
        gruppe.members.filter { !it.aktiv && it.endedEventId != null }.forEach {
            // A member entry ends under "operationId:kind".
            mitgliedschaftDesKindesEndet(it.memberKind, it.memberId, gruppe.id, it.endedEventId!!.substringBefore(':'))
        }
    }
}
