package de.garvadex.core

import de.garvadex.core.daten.Child
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.LokalesLoesen
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Nesthinweis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class GuardKern private constructor(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
    private val postfach: Postfach,
    private val geheimerSchluessel: ByteArray,
) : AutoCloseable {

    private var self: GuardianSelf? = null
    private val offen = AtomicBoolean(false)

    /**
     * Bereitet die vom Server gemeldeten Aufnahmeaufträge vor und reicht die Pläne ein.
     */
    private fun verarbeiteAufnahmeauftraege() {
        // Any failed response ends the pass before the cleanup at the end, so an unreachable
        // server never makes stored preparations look abandoned.
        val antwort = api.get("/guardian-admissions")
        if (antwort !is ApiErgebnis.Erfolg) return
        // A missing "jobs" counts as an empty list, and then every stored admission preparation is
        // reconciled below.
        val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
        val seitePlaeneIds = mutableSetOf<String>()

        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            val planId = job.getString("planId")
            seitePlaeneIds += planId
            val gruppenId = job.getString("groupId")
            val basisEpoche = job.getInt("expectedEpoch").toLong()

            // Ein abgeschlossener Plan wird übernommen.
            if (job.optString("outcome") == "Completed") {
                planzweigUebernehmen(planId, "/guardian-admissions")
                continue
            }

            // Eine Vorbereitung auf anderer Epoche oder ohne Bestätigung durch den Server verfällt.
            val bestehend = ablage.vorbereiteteAufnahme(planId)
            if (bestehend != null) {
                // A dropped preparation falls through and can be prepared again in this same pass
                // if the group is at the expected epoch.
                if (bestehend.basisEpoche != basisEpoche || job.isNull("alreadyPrepared")) {
                    ablage.verwirfVorbereiteteAufnahme(planId)
                } else {
                    continue // Vorbereitet, wartet auf die Bestätigung der Ausführung.
                }
            }

            // Vorbereitet wird nur auf dem bekannten Stand der Gruppe; sonst wartet der Auftrag.
            if (!postfach.kenntGruppe(gruppenId) || postfach.epoche(gruppenId) != basisEpoche) continue

            val initial = initialdatenFuer(job, gruppenId) ?: continue
            val kpArr = job.getJSONArray("reservedKeyPackages")
            val schluessel = (0 until kpArr.length()).map {
                android.util.Base64.decode(
                    kpArr.getJSONObject(it).getString("keyPackage"),
                    android.util.Base64.NO_WRAP,
                )
            }
            val gerätewahl = job.getJSONArray("recipientDeviceIds")
            val geräte = (0 until gerätewahl.length()).map { gerätewahl.getString(it) }
            // Key packages and recipient devices are paired by position. For example, 2 key
            // packages and 3 device ids give no plan in this pass.
            if (schluessel.size != geräte.size || schluessel.isEmpty()) continue

            val vorbereitung = try {
                mls.aufnahmeVorbereiten(
                    Hex.zuBytes(gruppenId),
                    schluessel,
                    Nutzlasten.kodiere(initial),
                )
            } catch (e: Exception) {
                continue
            }

            // Der vorbereitete Zustand wird gespeichert, bevor der Plan an den Server geht.
            val vorhaben = job.getString("operationId")
            // The server only ever receives a plan whose prepared state is already stored locally.
            ablage.setzeVorbereiteteAufnahme(
                VorbereiteteAufnahmeLokal(planId, vorhaben, gruppenId, basisEpoche, vorbereitung.zustand),
            )
            val bausatz = JSONArray()
            // The commit goes first and has no recipient list. Then come one Welcome per new
            // member and the application message, both addressed to the same devices.
            bausatz.put(planItem("Commit", vorbereitung.commit, null))
            for (welcome in vorbereitung.welcomes) bausatz.put(planItem("Welcome", welcome, geräte))
            bausatz.put(planItem("Application", vorbereitung.initialdaten, geräte))
            api.put(
                "/guardian-redemptions/${job.getString("operationId")}/plans/$gruppenId",
                JSONObject()
                    .put("expectedEpoch", basisEpoche)
                    .put("expectedRevision", job.getLong("expectedRevision"))
                    .put("stateRevision", job.getLong("stateRevision"))
                    .put("items", bausatz),
            )
        }

        // Eigene Vorbereitungen, die diesmal nicht mehr anstehen, werden mit dem Server geklärt.
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId != "pairing" && it.operationId != "group-admission" && it.operationId != "removal" }
            .filter { !it.operationId.startsWith("contact:") && !it.operationId.startsWith("join:") }
            .filter { it.planId !in seitePlaeneIds }
            .forEach { klaerePlanzweig(it.planId, "/guardian-admissions") }
    }

    /**
     * Bereitet die vom Server gemeldeten Entfernungspläne vor und reicht den Commit ein.
     */
    internal fun verarbeiteEntfernenPlaene() {
        val antwort = api.get("/removal-plans")
        if (antwort !is ApiErgebnis.Erfolg) return
        val jobs = antwort.wert.optJSONArray("jobs") ?: JSONArray()
        val seitePlaeneIds = mutableSetOf<String>()
        for (i in 0 until jobs.length()) {
            val verfahren = jobs.getJSONObject(i)
            val planId = verfahren.getString("planId")
            seitePlaeneIds += planId
            val gruppenId = verfahren.getString("groupId")
            val basisEpoche = verfahren.getLong("expectedEpoch")
            // Eine ältere Vorbereitung zu diesem Plan verfällt.
            if (ablage.vorbereiteteAufnahme(planId) != null) ablage.verwirfVorbereiteteAufnahme(planId)
            if (!postfach.kenntGruppe(gruppenId) || postfach.epoche(gruppenId) != basisEpoche) continue
            // Only one prepared change per group is kept, because two changes would both build on
            // the same epoch.
            if (ablage.hatVorbereitungFuer(gruppenId)) continue

            val mitglieder = verfahren.optJSONArray("removeMembers") ?: JSONArray()
            // Blank or missing identity ids are dropped and duplicates removed. For example, ["a",
            // "", "a"] becomes ["a"].
            val identities = (0 until mitglieder.length()).map { mitglieder.getJSONObject(it).optString("identityId") }
                .filter { it.isNotBlank() }
                .distinct()
            val vorbereitung = try {
                mls.entfernenVorbereiten(Hex.zuBytes(gruppenId), identities)
            } catch (e: Exception) {
                continue
            }
            // Der Zustand wird lokal gespeichert, bevor der Commit an den Server geht.
            ablage.setzeVorbereiteteAufnahme(
                VorbereiteteAufnahmeLokal(planId, "removal", gruppenId, basisEpoche, vorbereitung.zustand),
            )
            val antwort = api.put(
                "/removal-plans/$planId",
                JSONObject()
                    .put("expectedEpoch", basisEpoche)
                    .put("expectedRevision", verfahren.getLong("expectedRevision"))
                    .put("items", JSONArray().put(planItem("Commit", vorbereitung.commit, null))),
            )
            // Other rejections and an unreachable server keep the preparation, so it is reconciled
            // in a later pass.
            when (antwort) {
                is ApiErgebnis.Erfolg -> planzweigUebernehmen(planId, "/removal-plans")
                // Bei Konflikt oder fehlendem Plan verfällt die Vorbereitung.
                is ApiErgebnis.Abgelehnt -> if (antwort.status == 409 || antwort.status == 404) {
                    ablage.verwirfVorbereiteteAufnahme(planId)
                }
                is ApiErgebnis.NichtErreichbar -> Unit
            }
        }

        // Was diesmal nicht mehr ansteht, wird geklärt.
        ablage.vorbereiteteAufnahmen()
            .filter { it.operationId == "removal" && it.planId !in seitePlaeneIds }
            .forEach { klaerePlanzweig(it.planId, "/removal-plans") }
    }

    /** Ob für dieses Kind gerade ein Lösen läuft. */
    fun loesenLaeuft(kindId: String): Boolean = offen.get() && ablage.loesenFuer(kindId) != null

    /**
     * Löst den Guardian dieses Geräts von einem Kind. Mit [alsLetzter] löst sich der einzige
     * Guardian des Kindes.
     */
    @Synchronized
    fun vonKindLoesen(kindId: String, alsLetzter: Boolean = false): Handlung<Unit> {
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        if (self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")

        // Ein laufendes Lösen wird ohne neue Operation fortgesetzt.
        ablage.loesenFuer(kindId)?.let { return loesenFortsetzen(it.operationId) }

        val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // Der einzige Guardian löst sich nur als letzter, jeder andere nur nicht als letzter.
        if (!alsLetzter && kind.einzigerGuardian(self())) {
            return Handlung.Abgelehnt("Sie sind inzwischen der einzige Guardian dieses Kindes.")
        }
        if (alsLetzter && !kind.einzigerGuardian(self())) {
            return Handlung.Abgelehnt("Dieses Kind hat inzwischen einen weiteren Guardian.")
        }
        // Ohne eingerichtete Dokumentation ist das Lösen noch nicht möglich.
        if (!alsLetzter && kind.guardianFeedGroupId == null) {
            return Handlung.Abgelehnt("Die Dokumentation dieses Kindes wird noch eingerichtet. Bitte gleich erneut versuchen.")
        }

        // Vorher den aktuellen Stand abholen und eigene Vorbereitungen klären.
        abholen()
        klaereEigeneVorbereitungen()

        // Eine Operation für alle betroffenen Gruppen.
        val operation = Hex.neueKennzeichnung()
        // The child is read again after fetching, so the request is built from the current groups
        // and epochs.
        val aktuell = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        val antrag = loesenAnfrage(aktuell, operation, alsLetzter)
            ?: return Handlung.Abgelehnt("In einer Gruppe dieses Kindes wird gerade jemand aufgenommen. Bitte gleich erneut versuchen.")

        // Der Antrag wird lokal gespeichert, bevor er gesendet wird.
        ablage.setzeLoesen(LokalesLoesen(operation, kindId, antrag.toString(), "New", System.currentTimeMillis()))
        return loesenSenden(operation)
    }

    /**
     * Der Antrag zum Lösen für beide Gruppen; null, wenn er gerade nicht gestellt werden kann.
     */
    private fun loesenAnfrage(kind: Child, operation: String, alsLetzter: Boolean): JSONObject? {
        val self = self()
        // Als letzter Guardian bleibt nur der Nesthinweis.
        if (alsLetzter) return nestAnfrage(kind, operation)

        // Ohne Dokumentation oder bei ausstehender Vorbereitung in einer der Gruppen gibt es keinen Antrag.
        val groupId = kind.guardianFeedGroupId ?: return null
        if (ablage.hatVorbereitungFuer(kind.supervisionGroupId) ||
            ablage.hatVorbereitungFuer(groupId)
        ) {
            return null
        }

        // Der signierte Hinweis geht in die Supervisionsgruppe, die Meldung in die Dokumentation.
        val name = kind.guardianDisplayName(self)
        val abgang = Nutzlast.GuardianLeft(
            operation, operation, kind.id, kind.chatId, self.identityId, name,
            oeffentlicherSchluessel,
            Loesehinweis.unterschreibe(operation, kind.id, kind.chatId, self.identityId, name, geheimerSchluessel),
        )
        val meldung = Nutzlast.FeedEvent(
            operation,
            "GuardianLeft",
            kind.id,
            System.currentTimeMillis(),
            self.identityId,
            self.displayName,
            null,
            emptyMap(),
        )
        // An encryption failure in either group also yields null. In that case the caller stores
        // no record.
        return runCatching {
            JSONObject()
                .put("childAccountId", kind.id)
                .put("supervision", loesenAnfrageTeil(kind.supervisionGroupId, abgang))
                .put("feed", loesenAnfrageTeil(groupId, meldung))
        }.getOrNull()
    }

    private fun loesenAnfrageTeil(gruppenId: String, nutzlast: Nutzlast): JSONObject {
        val veraenderung = mls.verschluesseln(Hex.zuBytes(gruppenId), Nutzlasten.kodiere(nutzlast))
        return JSONObject()
            .put("epoch", postfach.epoche(gruppenId))
            .put("items", JSONArray().put(planItem("Application", veraenderung, null)))
    }

    /** Als letzter Guardian reicht der signierte Nesthinweis in den Raum des Kindes. */
    private fun nestAnfrage(kind: Child, operation: String): JSONObject? {
        val self = self()
        // Only the supervision group is checked, because this request touches no other group.
        if (ablage.hatVorbereitungFuer(kind.supervisionGroupId)) return null
        val nutzlast = Nutzlast.ChildLeftNestNotice(
            operation,
            kind.id,
            kind.chatId,
            self.identityId,
            oeffentlicherSchluessel,
            Nesthinweis.unterschreibe(operation, kind.id, kind.chatId, self.identityId, geheimerSchluessel),
        )
        return runCatching {
            val veraenderung = mls.verschluesseln(
                Hex.zuBytes(kind.supervisionGroupId),
                Nutzlasten.kodiere(nutzlast),
            )
            JSONObject()
                .put("childAccountId", kind.id)
                .put(
                    "supervision",
                    JSONObject()
                        .put("epoch", postfach.epoche(kind.supervisionGroupId))
                        .put("items", JSONArray().put(planItem("Application", veraenderung, null))),
                )
                .put("asLast", true)
        }.getOrNull()
    }

}
