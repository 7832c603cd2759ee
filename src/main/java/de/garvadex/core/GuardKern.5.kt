package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kontaktcode
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Kontaktcodes
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class GuardKern internal constructor(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
    private val postfach: Postfach,
    private val KONTAKTCODE_DAUER: Long,
) : AutoCloseable {

    private val offen = AtomicBoolean(true)
    private var self: GuardianSelf? = null
    private val abgeschlosseneVorgaenge = Collections.synchronizedSet(mutableSetOf<String>())

    @Synchronized
    private fun kontaktvorgangFortsetzen(vorgangId: String): Handlung<Unit> {
        // Operations acknowledged earlier in this instance are reported as done again without
        // asking the server.
        if (vorgangId in abgeschlosseneVorgaenge) return Handlung.Erledigt(Unit)
        verarbeiteKontaktplaene()
        val communicationObjects = when (val antwort = api.get("/contact-operations/$vorgangId")) {
            is ApiErgebnis.Abgelehnt -> {
                // Only a 404 triggers a resend of the stored request. Any other rejection is
                // returned unchanged and the local record is kept.
                if (antwort.status != 404) return Handlung.Abgelehnt(antwort.meldung)
                // Ein noch nicht angenommener, frischer Vorgang wird erneut angefragt
                val kontaktvorgang = ablage.kontaktvorgang(vorgangId)
                    ?.takeIf { it.state == "New" && it.request.isNotBlank() && System.currentTimeMillis() - it.createdAt < KONTAKTCODE_DAUER }
                    ?: run {
                        // Records that are missing, no longer "New", have no stored request or are
                        // older than KONTAKTCODE_DAUER are dropped, because they cannot be resent.
                        ablage.verwirfKontaktvorgang(vorgangId)
                        return Handlung.Abgelehnt(antwort.meldung)
                    }
                when (val wiederholung = kontaktvorgangAnfragen(vorgangId, JSONObject(kontaktvorgang.request))) {
                    is ApiErgebnis.Abgelehnt -> {
                        ablage.verwirfKontaktvorgang(vorgangId)
                        return Handlung.Abgelehnt(wiederholung.meldung)
                    }
                    is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                    is ApiErgebnis.Erfolg -> wiederholung.wert
                }
            }
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg -> antwort.wert.also {
                // Once the server knows the operation, a local "New" record is marked accepted, so
                // a later 404 no longer qualifies for a resend.
                ablage.kontaktvorgang(vorgangId)
                    ?.takeIf { kontaktvorgang -> kontaktvorgang.state == "New" }
                    ?.let { ablage.kontaktvorgangAngenommen(vorgangId) }
            }
        }
        // A rejection is acknowledged and dropped locally. A JSON null reason falls back to the
        // fixed German message.
        if (communicationObjects.optString("state") == "Rejected") {
            api.post("/contact-operations/$vorgangId/ack", null)
            ablage.verwirfKontaktvorgang(vorgangId)
            return Handlung.Abgelehnt(
                if (communicationObjects.isNull("rejectionReason")) "Dieser Vorgang ist endgültig gescheitert."
                else communicationObjects.optString("rejectionReason"),
            )
        }
        val vorgang = ablage.kontaktvorgang(vorgangId)
        // Unfinished "Separate" operations go through siegelAbliefern first, and its result
        // replaces the fetched state for the steps below.
        val aktuell = if (vorgang?.kind == "Separate" && communicationObjects.optString("state") != "Completed")
            siegelAbliefern(vorgang, communicationObjects)
        else communicationObjects
        if (aktuell.optString("state") != "Completed") {
            val gruppen = aktuell.optJSONArray("groups") ?: JSONArray()
            val planBestaetigungen = JSONArray()
            for (nummer in 0 until gruppen.length()) {
                val gruppe = gruppen.getJSONObject(nummer)
                // org.json's optString turns JSON null into the text "null", hence the extra
                // isNull check. One group without a hash aborts completion before anything is
                // posted.
                val planHash = gruppe.optString("planHash").takeIf { hash -> hash.isNotBlank() && !gruppe.isNull("planHash") }
                    ?: return Handlung.Abgelehnt("Die Vorbereitung läuft noch.")
                planBestaetigungen.put(JSONObject().put("groupId", gruppe.optString("groupId")).put("planHash", planHash))
            }
            when (val antwort = api.post("/contact-operations/$vorgangId/complete", JSONObject().put("planHashes", planBestaetigungen))) {
                is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(antwort.meldung)
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Erfolg -> Unit
            }
        }
        // Only "CreateCode" records with a non-blank code produce a stored contact code. Its
        // expiry comes from the server's expiresAt.
        val erzeugleEintrag = ablage.kontaktvorgang(vorgangId)?.takeIf { eintrag -> eintrag.kind == "CreateCode" }
        if (erzeugleEintrag?.code?.isNotBlank() == true) {
            ablage.setzeKontaktcode(
                Kontaktcode(
                    Kontaktcodes.hash(erzeugleEintrag.code),
                    erzeugleEintrag.childId,
                    erzeugleEintrag.code,
                    erzeugleEintrag.createdAt,
                    zeitpunkt(aktuell.optString("expiresAt")),
                ),
            )
        }
        // The operation is remembered only after the ack and the local discard, so later calls
        // return at the first check.
        api.post("/contact-operations/$vorgangId/ack", null)
        ablage.verwirfKontaktvorgang(vorgangId)
        abgeschlosseneVorgaenge += vorgangId
        verarbeiteKontaktplaene()
        // Refreshes are limited to the two children that still exist in the local store.
        val betroffen = vorgang?.takeIf { eintrag -> eintrag.kind == "Connect" || eintrag.kind == "Separate" }
            ?.let { eintrag -> listOf(eintrag.childId, eintrag.peerChildId).filter { kindId -> ablage.kind(kindId) != null } }
            .orEmpty()
        betroffen.forEach(::kontakteAktualisieren)
        vorgang?.takeIf { eintrag -> eintrag.kind == "Separate" }?.let { eintrag ->
            listOf(eintrag.childId, eintrag.peerChildId).filter { kindId -> ablage.kind(kindId) != null }.forEach { kindId ->
                val gegenseite = ablage.kinderkontakte(kindId).firstOrNull { it.contactId == eintrag.contactId }
                // A separation is signalled only where the child still holds a contact with the
                // operation's contactId.
                if (gegenseite != null) kontaktDesKindesGetrennt(kindId, gegenseite.chatId, vorgangId)
            }
        }
        return Handlung.Erledigt(Unit)
    }

    @Synchronized
    fun verarbeiteKontaktplaene() {
        // Does nothing after close or before an own identity is set.
        if (!offen.get() || self == null) return
        val antwort = api.get("/contact-plans")
        val auftraege = when (antwort) {
            is ApiErgebnis.Erfolg -> antwort.wert.optJSONArray("jobs") ?: return
            else -> return
        }
        val vollstaendigeAuftraege = mutableSetOf<String>()
        for (nummer in 0 until auftraege.length()) {
            val auftrag = auftraege.getJSONObject(nummer)
            val planId = auftrag.optString("planId")
            // Every listed plan is recorded, skipped ones included, so the cleanup at the end only
            // touches plans the server no longer lists.
            vollstaendigeAuftraege += planId
            if (auftrag.optString("outcome") == "Completed") {
                uebernimmEigenenFeedEintrag(auftrag)
                planzweigUebernehmen(planId, "/contact-plans")
                continue
            }
            if (!auftrag.isNull("alreadyPrepared")) continue
            if (auftrag.optString("purpose") == "Creation") {
                kontaktgruppeAnlegen(auftrag)
                continue
            }
            if (auftrag.optString("purpose") != "Event") continue
            val gruppenId = auftrag.optString("groupId")
            if (!postfach.kenntGruppe(gruppenId)) continue
            val erwarteteEpoche = auftrag.optInt("expectedEpoch").toLong()
            // Messages are built only when the local epoch equals the one the server expects.
            // Otherwise the job waits for a later run.
            if (postfach.epoche(gruppenId) != erwarteteEpoche) continue
            // Direct child groups get a separation notice and other groups a feed event. A null
            // payload skips the job.
            val nutzlast = (if (auftrag.optString("groupKind") == "ChildDirect") trennungshinweis(auftrag) else feedEreignis(auftrag))
                ?: continue
            val empfaenger = auftrag.optJSONArray("recipientDeviceIds")
                ?.let { feld -> (0 until feld.length()).map(feld::getString) }
                ?: emptyList()
            if (nutzlast is Nutzlast.FeedEvent) ablage.feed.merkeVorbereitet(planId, nutzlast.childAccountId, Nutzlasten.kodiere(nutzlast))
            val items = JSONArray()
            if (empfaenger.isEmpty()) {
                // A failed encryption skips only this job.
                val msg = try { mls.verschluesseln(Hex.zuBytes(gruppenId), Nutzlasten.kodiere(nutzlast)) } catch (e: Exception) { continue }
                items.put(planItem("Application", msg, null))
            } else {
                val reservedePakete = auftrag.optJSONArray("reservedKeyPackages") ?: JSONArray()
                val pakete = (0 until reservedePakete.length()).map { Base64.decode(reservedePakete.getJSONObject(it).getString("keyPackage"), Base64.NO_WRAP) }
                // Each recipient needs exactly one reserved key package.
                if (pakete.size != empfaenger.size) continue
                // A stale prepared addition for this plan is dropped first. The "contact:" prefix
                // lets the cleanup below find the new one.
                ablage.verwirfVorbereiteteAufnahme(planId)
                val vorbereitet = try { mls.aufnahmeVorbereiten(Hex.zuBytes(gruppenId), pakete, Nutzlasten.kodiere(nutzlast)) } catch (e: Exception) { continue }
                ablage.setzeVorbereiteteAufnahme(VorbereiteteAufnahmeLokal(planId, "contact:${auftrag.optString("operationId")}", gruppenId, erwarteteEpoche, vorbereitet.zustand))
                items.put(planItem("Commit", vorbereitet.commit, null))
                vorbereitet.welcomes.forEach { welcome -> items.put(planItem("Welcome", welcome, empfaenger)) }
                items.put(planItem("Application", vorbereitet.initialdaten, null))
            }
            // Item order is commit, then welcomes addressed to all recipients, then the
            // application message.
            api.put(
                "/contact-operations/${auftrag.optString("operationId")}/plans/$gruppenId",
                JSONObject()
                    .put("expectedEpoch", erwarteteEpoche)
                    .put("expectedRevision", auftrag.optLong("expectedRevision"))
                    .put("expectedStateRevision", auftrag.optLong("expectedStateRevision"))
                    .put("items", items),
            )
        }
        // Vorbereitete Aufnahmen ohne zugehörigen Auftrag werden geklärt
        ablage.vorbereiteteAufnahmen()
            .filter { eintrag -> eintrag.operationId.startsWith("contact:") }
            .filter { eintrag -> eintrag.planId !in vollstaendigeAuftraege }
            .forEach { klaerePlanzweig(it.planId, "/contact-plans") }
    }

}
