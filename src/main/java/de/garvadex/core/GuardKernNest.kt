/*
 * Drives the nest event plans: open plans are fetched from the server, checked against the local
 * group epochs, and turned into encrypted items per group. Each plan is saved in the nest_plan
 * table before the PUT. A confirmed plan is applied locally, acknowledged, and then deleted from
 * the table. A saved plan that the server no longer lists is looked up on its own and either taken
 * over or discarded. The last part applies a child's nest departure in a child conversation
 * locally and ends the running test states of the affected chats.
 */
package de.garvadex.core

import android.content.ContentValues
import android.util.Base64
import android.util.Log

import de.garvadex.core.db.Nestende
import de.garvadex.core.db.alsSql
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten

import org.json.JSONArray
import org.json.JSONObject

/** Protokollkennung dieses Bausteins. */
private const val TAG = "GarvadexNest"

/**
 * Holt die offenen Ereignisplaene vom Server und liefert sie ab. Gesicherte Plaene, die der
 * Server nicht mehr listet, werden nachgefragt und uebernommen oder verworfen.
 */
fun GuardKern.verarbeiteNestPlaene() {
    // Nothing happens while the core is closed or has no own identity.
    if (!offen.get() || self == null) return
    val ergebnis = api.get("/nest-event-plans")
    if (ergebnis !is ApiErgebnis.Erfolg) return
    // A missing "jobs" array counts as an empty list, so the saved plans are still resolved below.
    val jobs = ergebnis.wert.optJSONArray("jobs") ?: JSONArray()
    val ausstehend = mutableSetOf<String>()
    for (index in 0 until jobs.length()) {
        val job = jobs.getJSONObject(index)
        val planId = job.getString("planId")
        // The ID is recorded before delivery is tried, so a plan that fails or waits here is not
        // also resolved as an unlisted saved plan.
        ausstehend += planId
        // Each plan runs in its own runCatching, so an exception in one plan is only logged and
        // the remaining plans are still delivered.
        runCatching { nestPlanAbliefern(job) }
            .onSuccess { grund ->
                if (grund != null) Log.i(TAG, "Ereignisplan $planId wartet: $grund")
            }
            .onFailure { Log.w(TAG, "Ereignisplan $planId liess sich nicht abliefern.", it) }
    }
    // Gesicherte Plaene, die der Server nicht mehr listet, werden einzeln geklaert.
    gesicherteNestPlaene()
        .filter { (planId, _) -> planId !in ausstehend }
        .forEach { (planId, job) -> nestPlanKlaeren(planId, job) }
}

/**
 * Liefert einen Ereignisplan ab.
 *   @return der Grund, warum der Plan noch wartet, oder null bei Erfolg
 */
private fun GuardKern.nestPlanAbliefern(job: JSONObject): String? {
    val planId = job.getString("planId")
    val operationId = job.getString("operationId")
    val betroffeneGruppe = job.getString("groupId")
    val betroffenesKind = job.getString("childAccountId")
    // Nur ein Plan, dessen Epochen noch stimmen, steht zur Ablage an.
    val epochen = job.optJSONArray("expectedEpochs") ?: JSONArray()
    // Every listed group must be known and have no open preparation, and its local epoch must
    // match; for example, expected 7 with a local 8 returns "Epoche 8 statt 7 in <group>".
    for (index in 0 until epochen.length()) {
        val eintrag = epochen.getJSONObject(index)
        val gruppenId = eintrag.getString("groupId")
        if (!postfach.kenntGruppe(gruppenId)) return "Gruppe $gruppenId unbekannt"
        if (ablage.hatVorbereitungFuer(gruppenId)) return "Zweig in $gruppenId offen"
        if (postfach.epoche(gruppenId) != eintrag.getLong("epoch")) {
            return "Epoche ${postfach.epoche(gruppenId)} statt ${eintrag.getLong("epoch")}" +
                " in $gruppenId"
        }
    }

    val einzelteile = JSONArray()
    // The group kind decides the items. ChildDirect gets ChildLeftNest for the affected group,
    // plus a FeedEvent for the own child's feed group if one is given. Group gets
    // GroupMemberLeftNest.
    when (job.getString("groupKind")) {
        "ChildDirect" -> {
            // textOderNull treats a missing, JSON null or blank value as absent, so a blank peer
            // ID also ends in "ohne anderes Kind".
            val anderesKind = job.textOderNull("peerChildAccountId") ?: return "ohne anderes Kind"
            val kind = ablage.kind(anderesKind) ?: return "Kind $anderesKind nicht eigenes"
            val eigeneGruppe = job.textOderNull("peerFeedGroupId")
            // The check is skipped when no feed group is given; it applies only when the job names
            // one.
            if (eigeneGruppe != null && kind.guardianFeedGroupId != eigeneGruppe) {
                return "Feed-Gruppe weicht ab"
            }
            // The matching conversation needs both the affected group and the affected child as
            // peer; its name and contact ID go into the feed details.
            val gespraech = ablage.kinderkontakte(anderesKind)
                .firstOrNull { it.groupId == betroffeneGruppe && it.peerChildId == betroffenesKind }
                ?: run {
                    // Kontakte einmal nachladen, bevor der Plan scheitert.
                    kontakteAktualisieren(anderesKind)
                    ablage.kinderkontakte(anderesKind).firstOrNull {
                        it.groupId == betroffeneGruppe && it.peerChildId == betroffenesKind
                    } ?: return "Kontakt unbekannt"
                }
            einzelteilAnhaengen(
                einzelteile,
                betroffeneGruppe,
                Nutzlast.ChildLeftNest(operationId, betroffenesKind),
            )
            if (eigeneGruppe != null) {
                // Eintrag fuer die Feed-Gruppe des eigenen Kindes.
                val referenz = "$operationId:$anderesKind"
                val erzeugt = System.currentTimeMillis()
                val details = mapOf(
                    "peerChildId" to betroffenesKind,
                    "peerChildName" to gespraech.peerName,
                    "contactId" to gespraech.contactId,
                )
                val ereignis = Nutzlast.FeedEvent(
                    referenz,
                    "ChildLeftNest",
                    anderesKind,
                    erzeugt,
                    "",
                    "",
                    betroffenesKind,
                    details,
                )
                // Der Eintrag wird vorgemerkt, bis der Plan uebernommen oder verworfen ist.
                ablage.feed.merkeVorbereitet(
                    planId,
                    anderesKind,
                    Nutzlasten.kodiere(ereignis),
                )
                // The same event object that was kept as prepared is encrypted for the feed group,
                // so the local and the sent entry match.
                einzelteilAnhaengen(einzelteile, eigeneGruppe, ereignis)
            }
        }
        "Group" -> {
            // A Group plan waits until the group exists in the local store.
            ablage.gruppe(betroffeneGruppe) ?: return "Gruppe nicht in der Ablage"
            einzelteilAnhaengen(
                einzelteile,
                betroffeneGruppe,
                Nutzlast.GroupMemberLeftNest(operationId, betroffeneGruppe, betroffenesKind),
            )
        }
        else -> return "unbekannte Art"
    }

    // Erst sichern, dann senden.
    sichereNestPlan(planId, job)

    // The PUT sends back the same expectedEpochs array that was checked above, together with the
    // job's expectedRevision.
    val antwort = api.put(
        "/nest-event-plans/$planId",
        JSONObject()
            .put("expectedEpochs", epochen)
            .put("expectedRevision", job.getLong("expectedRevision"))
            .put("items", einzelteile),
    )
    // Success takes the plan over and returns null. A 404 discards the saved plan and its prepared
    // entry. A 409 triggers a fresh fetch and keeps the plan saved. Other rejections and an
    // unreachable server leave the saved plan for a later pass.
    return when (antwort) {
        is ApiErgebnis.Erfolg -> {
            nestPlanUebernehmen(planId, job, antwort.wert)
            null
        }
        is ApiErgebnis.Abgelehnt -> {
            when (antwort.status) {
                404 -> nestPlanVerwerfen(planId)
                409 -> abholen()
            }
            "abgewiesen mit ${antwort.status}"
        }
        is ApiErgebnis.NichtErreichbar -> "nicht erreichbar"
    }
}

/** Verschluesselt die Nutzlast fuer die Gruppe und haengt sie als Einzelteil an. */
private fun GuardKern.einzelteilAnhaengen(einzelteile: JSONArray, gruppenId: String, nutzlast: Nutzlast) {
    // The group ID is turned from hex into bytes for encryption; the ciphertext is Base64 without
    // line breaks.
    val verschluesselt = mls.verschluesseln(Hex.zuBytes(gruppenId), Nutzlasten.kodiere(nutzlast))
    einzelteile.put(
        JSONObject()
            .put("groupId", gruppenId)
            .put("payload", Base64.encodeToString(verschluesselt, Base64.NO_WRAP)),
    )
}

/** Fragt den Ausgang eines gesicherten Plans nach und uebernimmt oder verwirft ihn. */
private fun GuardKern.nestPlanKlaeren(planId: String, job: JSONObject) {
    // Only the outcome "Completed" takes the plan over; any other outcome, as well as a 404,
    // discards it. Other rejections and an unreachable server keep the saved plan for the next
    // pass.
    when (val ergebnis = api.get("/nest-event-plans/$planId")) {
        is ApiErgebnis.Erfolg -> {
            if (ergebnis.wert.optString("outcome") == "Completed") {
                nestPlanUebernehmen(planId, job, ergebnis.wert)
            } else {
                nestPlanVerwerfen(planId)
            }
        }
        is ApiErgebnis.Abgelehnt -> {
            if (ergebnis.status == 404) nestPlanVerwerfen(planId)
        }
        is ApiErgebnis.NichtErreichbar -> Unit
    }
}

/**
 * Uebernimmt einen bestaetigten Ereignisplan lokal und quittiert ihn. Erreicht die Quittung
 * den Server, wird der gesicherte Plan geloescht.
 */
private fun GuardKern.nestPlanUebernehmen(
    planId: String,
    job: JSONObject,
    beleg: JSONObject,
) {
    // A missing committedSequences array gives an empty list, so every sequence lookup below falls
    // back to 0.
    val angenommen = beleg.optJSONArray("committedSequences") ?: JSONArray()
    // Without a committedAt in the receipt, the local current time is used.
    val angenommenAt = if (beleg.isNull("committedAt")) System.currentTimeMillis()
        else zeitpunkt(beleg.optString("committedAt"))
    val operationId = job.getString("operationId")
    val betroffeneGruppe = job.getString("groupId")
    val betroffenesKind = job.getString("childAccountId")
    when (job.getString("groupKind")) {
        "ChildDirect" -> {
            // The local nest departure runs inside one database block.
            db.imBlock { kontaktNestLokal(betroffeneGruppe, operationId, angenommenAt) }
            job.textOderNull("peerFeedGroupId")?.let { feedGruppe ->
                val sequenz = angenommeneSequenz(angenommen, feedGruppe)
                uebernimmEigenenFeedEintrag(
                    JSONObject()
                        .put("planId", planId)
                        .put("committedSequence", sequenz ?: 0L)
                        .put("committedAt", beleg.opt("committedAt") ?: JSONObject.NULL),
                )
            }
        }
        "Group" -> {
            // If the group is no longer stored, nothing changes locally, but the acknowledgement
            // is still sent.
            ablage.gruppe(betroffeneGruppe)?.let { gruppe ->
                gruppeNestVerlassen(
                    gruppe,
                    Nutzlast.GroupMemberLeftNest(operationId, betroffeneGruppe, betroffenesKind),
                    angenommeneSequenz(angenommen, betroffeneGruppe) ?: 0L,
                    0,
                    angenommenAt,
                )
            }
        }
    }
    // Any server answer, accepted or rejected, deletes the saved plan. Only an unreachable server
    // keeps it, so the next pass resolves and acknowledges it again.
    if (api.post("/nest-event-plans/$planId/ack", null) !is ApiErgebnis.NichtErreichbar) {
        db.entferne("nest_plan", "plan_id = ?", planId)
    }
}

/**
 * Takes the first entry for the group; returns null if none exists, and optLong yields 0 if the
 * entry has no sequence.
 */
private fun angenommeneSequenz(angenommen: JSONArray, gruppenId: String): Long? =
    (0 until angenommen.length()).map { angenommen.getJSONObject(it) }
        .firstOrNull { it.optString("groupId") == gruppenId }?.optLong("sequence")

/** Verwirft einen Plan samt vorgemerktem Feed-Eintrag. */
private fun GuardKern.nestPlanVerwerfen(planId: String) {
    ablage.feed.uebernimmVorbereitet(planId, null)
    db.entferne("nest_plan", "plan_id = ?", planId)
}

private fun GuardKern.sichereNestPlan(planId: String, job: JSONObject) {
    // created_at records when the plan was saved, in milliseconds.
    db.schreibe(
        "nest_plan",
        ContentValues().apply {
            put("plan_id", planId)
            put("job", job.toString())
            put("created_at", System.currentTimeMillis())
        },
    )
}

/**
 * Each row's job text is parsed back into the JSONObject that was saved before sending.
 */
private fun GuardKern.gesicherteNestPlaene(): List<Pair<String, JSONObject>> =
    db.lies("SELECT plan_id, job FROM nest_plan") { it.getString(0) to JSONObject(it.getString(1)) }

/** Ob ein Kinderkontakt der Gruppe das Kind aus dem Ereignis betrifft. */
private fun GuardKern.kontaktNestVerlassenBetrifft(
    gruppenId: String,
    ereignis: Nutzlast.ChildLeftNest,
): Boolean = ablage.kinderkontakteZuGruppe(gruppenId)
    .any { it.peerChildId == ereignis.childAccountId }

/**
 * Verarbeitet einen Nestverlass in einem Kinder-Gespraech. Ist das Gespraech noch unbekannt,
 * wird zuerst ein Abgleich der Kontakte verlangt.
 *   @return ob die Gruppe Kinderkontakte hat
 */
fun GuardKern.kontaktNestVerlassen(
    gruppenId: String,
    ereignis: Nutzlast.ChildLeftNest,
    angenommenAt: Long,
): Boolean {
    // The check runs again after the contact sync has been requested. If the contact is known by
    // then, it is applied now; otherwise only whether the group has any child contacts at all is
    // reported, with no local change.
    if (!kontaktNestVerlassenBetrifft(gruppenId, ereignis)) {
        abgleiche.verlange("Kinder-Gespraech noch unbekannt", GuardAbgleich.Kontakte)
    }
    if (!kontaktNestVerlassenBetrifft(gruppenId, ereignis)) {
        return ablage.kinderkontakteZuGruppe(gruppenId).isNotEmpty()
    }
    kontaktNestLokal(gruppenId, ereignis.operationId, angenommenAt)
    return true
}

/** Der lokale Anteil eines Nestverlasses. */
private fun GuardKern.kontaktNestLokal(gruppenId: String, operationId: String, angenommenAt: Long) {
    // The chats are made distinct first, so a chat shared by several contacts is ended only once.
    ablage.setzeNestVerlassen(gruppenId, operationId, angenommenAt)
    // Laufende Pruefstaende der betroffenen Chats beenden.
    ablage.kinderkontakteZuGruppe(gruppenId).map { it.chatId }.distinct().forEach(::nestPruefstandBeenden)
}

/** Beendet den Pruefstand des Chats: der Peer wartet nicht mehr. */
fun GuardKern.nestPruefstandBeenden(chatId: String) {
    Nestende.peerWartetNichtMehr(alsSql(db), chatId)
}

private fun JSONObject.textOderNull(schluessel: String): String? =
    if (isNull(schluessel)) null else optString(schluessel).takeIf { it.isNotBlank() }
