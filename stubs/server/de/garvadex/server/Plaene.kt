// Stand-in for the Garvadex backend server, which can't be had: operations that change several
// groups at once through plans prepared by other guardians (guardian codes and redemptions,
// guardianship endings, removal plans, nest-event plans). Contact operations use the same plans.
package de.garvadex.server

import de.garvadex.core.Hex
import de.garvadex.core.protokoll.Base64Text
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

/** Ein Vorgang über mehrere Gruppen; abgeschlossen wird er erst, wenn alle Pläne vorliegen. */
class Vorgang(val id: String, val ersteller: String) {
    var state = "Pending"
    val plaene = mutableListOf<Plan>()
    val zusatz = JSONObject()
    var beimAbschluss: () -> Unit = {}

    fun stand(): JSONObject = JSONObject(zusatz.toString()).put("state", state)
        .put("groups", liste(plaene.map { json("groupId" to it.gruppe, "planHash" to it.hash) }))
}

/**
 * Ein Plan für eine Gruppe, den [bearbeiter] vorbereitet: [job] sind die Angaben für ihn,
 * [neueGeraete] werden mit dem Plan aufgenommen.
 */
class Plan(val id: String, val pfad: String, val gruppe: String, val bearbeiter: String, val job: JSONObject, val neueGeraete: List<String> = emptyList()) {
    /** Ob der Plan die Gruppe erst anlegt (`expectedEpoch` ist dann die Epoche danach). */
    var neueGruppe = false
    var rumpf: JSONObject? = null
    var geraet: String? = null
    var hash: String? = null
    var outcome: String? = null
}

fun sha256(text: String): String = Hex.ausBytes(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

/** Legt einen Plan an; Schlüsselpakete der neuen Geräte werden dafür reserviert. */
fun Bestand.plane(pfad: String, gruppe: String, bearbeiter: String, job: JSONObject, neue: List<String> = emptyList()): Plan {
    job.put("reservedKeyPackages", liste(neue.map { json("deviceId" to it, "keyPackage" to reserviere(it)) }))
        .put("recipientDeviceIds", liste(neue))
    return Plan(neueId(), pfad, gruppe, bearbeiter, job, neue).also { plaene[it.id] = it }
}

/** Nimmt den vorbereiteten Plan an ([rumpf] mit `expectedEpoch` und `items`). */
fun Bestand.reichePlanEin(plan: Plan, a: Anfrage) {
    if (plan.bearbeiter != a.kennung) throw verboten("Dieser Plan gehört Ihnen nicht.")
    if (plan.outcome != null) return
    plan.rumpf = a.rumpf
    plan.geraet = a.geraet
    plan.hash = sha256(a.rumpf.toString())
}

/** Führt einen eingereichten Plan aus. */
fun Bestand.fuehreAus(plan: Plan): JSONObject {
    val r = plan.rumpf ?: throw konflikt("PlanMissing", "Die Vorbereitung läuft noch.")
    val ergebnis = if (plan.neueGruppe) {
        val g = legeGruppeAn(plan.gruppe, plan.geraet!!)
        einreichen(g, plan.geraet!!, null, r.objekte("items"), plan.neueGeraete).also { g.epoche = r.getLong("expectedEpoch") }
    } else einreichen(gruppe(plan.gruppe), plan.geraet!!, r.optLong("expectedEpoch"), r.objekte("items"), plan.neueGeraete)
    plan.outcome = "Completed"
    plan.job.put("committedSequence", ergebnis.getLong("sequence")).put("committedAt", ergebnis.getString("acceptedAt"))
    return ergebnis
}

/** Schließt einen Vorgang ab: alle Pläne mit den bestätigten Hashes, dann seine eigene Wirkung. */
fun Bestand.schliesseAb(v: Vorgang, a: Anfrage): JSONObject {
    if (v.state != "Pending") return v.stand()
    val bestaetigt = a.rumpf.objekte("planHashes").associate { it.getString("groupId") to it.getString("planHash") }
    if (v.plaene.any { it.hash == null || bestaetigt[it.gruppe] != it.hash }) throw konflikt("PlanMissing", "Die Vorbereitung läuft noch.")
    if (v.plaene.any { !it.neueGruppe && it.rumpf!!.optLong("expectedEpoch") != gruppe(it.gruppe).epoche }) {
        v.plaene.forEach { it.rumpf = null; it.hash = null }
        throw konflikt("StaleEpoch", "Eine Gruppe hat sich inzwischen geändert; die Pläne werden neu vorbereitet.")
    }
    v.plaene.forEach { fuehreAus(it) }
    v.beimAbschluss()
    v.state = "Completed"
    return v.stand()
}

/** Nimmt den vorbereiteten Plan eines Vorgangs für eine seiner Gruppen an. */
fun Routen.vorgangsplaene(b: Bestand, pfad: String, vorgaenge: Map<String, Vorgang>) {
    put("$pfad/{op}/plans/{gruppe}") { a ->
        val v = vorgaenge[a["op"]] ?: throw nichtGefunden("Dieser Vorgang ist unbekannt.")
        b.reichePlanEin(v.plaene.firstOrNull { it.gruppe == a["gruppe"] } ?: throw nichtGefunden("Dieser Plan ist unbekannt."), a)
        null
    }
}

/** Ein Code, solange er gilt (`expiresAt`); sonst 404 mit [meldung]. */
fun Map<String, JSONObject>.gueltig(schluessel: String, meldung: String): JSONObject =
    get(schluessel)?.takeIf { Instant.parse(it.getString("expiresAt")).toEpochMilli() > System.currentTimeMillis() }
        ?: throw nichtGefunden(meldung)

/** Ein geprüfter Code mit dem Signaturschlüssel seines Erstellers. */
fun Bestand.mitErstellerSchluessel(c: JSONObject): JSONObject =
    JSONObject(c.toString()).put("creatorSigningPublicKey", Base64Text.kodiere(identitaeten.getValue(c.getString("creatorIdentityId")).schluessel))

/** Die Endpunkte einer Planliste: Aufträge, Stand (ohne [mitStand] nicht) und Quittung. */
fun Routen.planliste(b: Bestand, pfad: String, mitStand: Boolean = true) {
    get(pfad) { a ->
        json("jobs" to liste(b.plaene.values.filter { it.pfad == pfad && it.bearbeiter == a.kennung }.map { p ->
            val gruppe = b.gruppen[p.gruppe]
            JSONObject(p.job.toString()).put("planId", p.id).put("groupId", p.gruppe).put("outcome", p.outcome ?: JSONObject.NULL)
                .put("alreadyPrepared", if (p.rumpf != null) true else JSONObject.NULL)
                .put("expectedEpoch", gruppe?.epoche ?: 0).put("expectedRevision", b.chatgruppen[p.gruppe]?.detailsRevision ?: 0)
                .put("stateRevision", b.kinder[gruppe?.kindId]?.stateRevision ?: 0).put("expectedStateRevision", b.kinder[gruppe?.kindId]?.stateRevision ?: 0)
                .apply { p.job.optJSONObject("seals")?.optJSONObject(a.geraet)?.let { put("seal", it.get("seal")).put("sealKeyPackage", it.get("sealKeyPackage")) } }
        }))
    }
    if (mitStand) get("$pfad/{plan}") { a ->
        val p = b.plaene[a["plan"]]?.takeIf { it.bearbeiter == a.kennung } ?: throw nichtGefunden("Dieser Plan ist unbekannt.")
        json("outcome" to p.outcome, "planHash" to p.hash)
    }
    post("$pfad/{plan}/ack") { a ->
        b.plaene[a["plan"]]?.takeIf { it.bearbeiter == a.kennung && it.outcome != null }?.let { b.plaene.remove(it.id) }
        null
    }
}

fun Routen.guardiancodes(b: Bestand) {
    val codes = mutableMapOf<String, JSONObject>()
    fun code(klartext: String) = codes.gueltig(sha256(klartext), "Dieser Guardiancode gilt nicht mehr.")

    post("/guardian-codes") { a ->
        val kinder = a.rumpf.texte("childAccountIds").map { b.kindVon(it, a.kennung).id }
        val jetzt = System.currentTimeMillis()
        val eintrag = json(
            "codeHash" to sha256(a.rumpf.getString("code")), "creatorIdentityId" to a.kennung, "childAccountIds" to liste(kinder),
            "createdAt" to zeit(jetzt), "expiresAt" to zeit(jetzt + 24 * 3_600_000L),
        )
        codes[eintrag.getString("codeHash")] = eintrag
        eintrag
    }
    get("/guardian-codes") { a ->
        val eigene = b.kinder.values.filter { a.kennung in it.guardians() }.map { it.id }.toSet()
        liste(codes.values.filter { c -> c.texte("childAccountIds").any { it in eigene } }.map { c ->
            JSONObject(c.toString()).put("otherChildCount", c.texte("childAccountIds").count { it !in eigene })
        })
    }
    delete("/guardian-codes/{hash}") { a ->
        val c = codes[a["hash"]] ?: throw nichtGefunden("Dieser Guardiancode gilt nicht mehr.")
        c.texte("childAccountIds").forEach { b.kindVon(it, a.kennung) }
        codes.remove(a["hash"])
        null
    }
    post("/guardian-codes/check") { a -> b.mitErstellerSchluessel(code(a.rumpf.getString("code"))) }

    val einloesungen = mutableMapOf<String, Vorgang>()
    fun einloesung(a: Anfrage) = einloesungen[a["op"]]?.takeIf { it.ersteller == a.kennung } ?: throw nichtGefunden("Diese Einlösung ist unbekannt.")
    put("/guardian-redemptions/{op}") { a ->
        einloesungen[a["op"]]?.let { return@put it.stand() }
        val c = code(a.rumpf.getString("code"))
        val v = Vorgang(a["op"], a.kennung)
        val kinder = c.texte("childAccountIds").map { b.kind(it) }
        val (bestehend, neu) = kinder.partition { a.kennung in it.guardians() }
        val geraete = b.geraeteVon(a.kennung)
        for (kind in neu) {
            // The new guardian joins the child's supervision and feed groups and its contacts' groups.
            val kontakte = b.kontakte.values.filter { kind.id in it.texte("childIds") && it.getString("state") == "Active" }
            val gruppen = listOfNotNull(Triple(kind.aufsicht, "Supervision", null), kind.feed?.let { Triple(it, "GuardianFeed", null) }) +
                kontakte.map { Triple(it.getString("groupId"), "ChildDirect", it.getJSONArray("childIds")) }
            for ((gruppe, art, paar) in gruppen) v.plaene += b.plane("/guardian-admissions", gruppe, c.getString("creatorIdentityId"),
                json("groupKind" to art, "childAccountId" to kind.id, "operationId" to v.id, "contactChildIds" to paar), geraete)
        }
        val chats = neu.map { json("childAccountId" to it.id, "chatId" to b.neueId()) }
        v.beimAbschluss = {
            codes.remove(c.getString("codeHash"))
            for (chat in chats) b.kind(chat.getString("childAccountId")).guardianships +=
                json("guardianIdentityId" to a.kennung, "chatId" to chat.getString("chatId"), "guardianshipId" to b.neueId())
            v.zusatz.put("result", json("addedChildIds" to liste(neu.map { it.id }), "existingChildIds" to liste(bestehend.map { it.id }), "chats" to liste(chats)))
        }
        if (v.plaene.isEmpty()) { v.beimAbschluss(); v.state = "Completed" }
        einloesungen[v.id] = v
        v.stand()
    }
    post("/guardian-redemptions/{op}/complete") { a -> b.schliesseAb(einloesung(a), a) }
    post("/guardian-redemptions/{op}/ack") { a -> einloesung(a); einloesungen.remove(a["op"]); null }
    vorgangsplaene(b, "/guardian-redemptions", einloesungen)
    planliste(b, "/guardian-admissions")
}
