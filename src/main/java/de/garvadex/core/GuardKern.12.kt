package de.garvadex.core

import android.util.Base64
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GruppenEntwurf
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import org.json.JSONArray
import org.json.JSONObject

class GuardKern(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
) : AutoCloseable {

    /**
     * This drives one creation attempt: register, build the MLS group, encrypt the initial data,
     * save, then complete. The draft is saved at each point where a later retry depends on it.
     */
    private fun anlegen(start: GruppenEntwurf): Handlung<ChatGroup> {
        val self = self()
        // Besteht unter der Kennzeichnung des Entwurfs schon eine MLS-Gruppe, wird die
        // Anmeldung verworfen und eine neue Kennzeichnung gewählt.
        var entwurf = start
        // A failed existence check counts as "no group", and the new identifier is saved before
        // registering so a restart does not reuse the taken one.
        if (runCatching { mls.gruppeBesteht(Hex.zuBytes(entwurf.groupId)) }.getOrDefault(false)) {
            api.delete("/group-creations/${entwurf.operationId}")
            entwurf = entwurf.copy(groupId = Hex.neueKennzeichnung())
            ablage.setzeGruppenEntwurf(entwurf)
        }
        // 1) Anmelden. Die Antwort nennt die Empfängergeräte und je ein reserviertes
        //    Schlüsselpaket.
        val antwort = api.put(
            "/group-creations/${entwurf.operationId}",
            JSONObject().apply {
                put("groupId", entwurf.groupId)
                put("childAccountIds", JSONArray(entwurf.selectedChildIds))
                put("leaveAfterCreation", entwurf.leaveAfterCreation)
            },
        )
        if (antwort !is ApiErgebnis.Erfolg) {
            if (antwort is ApiErgebnis.NichtErreichbar) return Handlung.KeineVerbindung
            val abgelehnt = antwort as ApiErgebnis.Abgelehnt
            return Handlung.Abgelehnt(abgelehnt.meldung)
        }
        val recipients = antwort.wert.getJSONArray("recipientDeviceIds")
            .let { daten -> (0 until daten.length()).map { daten.getString(it) } }
        val pakete = antwort.wert.getJSONArray("reservedKeyPackages").let { daten ->
            (0 until daten.length()).associate { index ->
                val eintrag = daten.getJSONObject(index)
                // If a deviceId appears twice, the later key package wins.
                eintrag.getString("deviceId") to
                    Base64.decode(eintrag.getString("keyPackage"), Base64.NO_WRAP)
            }
        }
        // 2) MLS-Gruppe anlegen und die Geräte einzeln aufnehmen: jedes neue Gerät bekommt
        //    ein Welcome, der Commit geht an die bereits aufgenommenen Geräte.
        val gruppenKennzeichnung = Hex.zuBytes(entwurf.groupId)
        var zustellungen = JSONArray()
        var epoche = 0L
        try {
            mls.gruppeAnlegen(gruppenKennzeichnung)
            val bereitsAufgenommen = mutableListOf<String>()
            // The own device is skipped. gruppeAnlegen makes it the group's first member.
            for (recipient in recipients.filter { it != self.deviceId }) {
                val paket = pakete[recipient]
                    ?: error("Für ein Gerät fehlt das reservierte Schlüsselmaterial.")
                val aufnahme = mls.mitgliedAufnehmen(gruppenKennzeichnung, paket)
                // The first device added has no earlier members, so it gets only a Welcome. For
                // devices A, B and C the items are: Welcome A; Commit to A, Welcome B; Commit to A
                // and B, Welcome C. That makes five items.
                if (bereitsAufgenommen.isNotEmpty()) {
                    zustellungen.put(
                        schritt("Commit", aufnahme.commit, bereitsAufgenommen),
                    )
                }
                zustellungen.put(schritt("Welcome", aufnahme.welcome, listOf(recipient)))
                bereitsAufgenommen += recipient
                // The last addition's epoch is the one sent. It stays 0 when no other device takes
                // part.
                epoche = aufnahme.epoche.toLong()
            }

            // 3) Die Anfangsdaten der Gruppe gehen verschlüsselt als Application-Schritt an
            //    die aufgenommenen Geräte.
            val initialPayload = initialdaten(entwurf, self)
            // The payload is kept on the draft so uebernehmeAbschluss can read members and events
            // from it after completion.
            entwurf = entwurf.copy(initialPayload = initialPayload)
            // With no other devices there is nobody to encrypt for, so no Application step is
            // sent.
            if (bereitsAufgenommen.isNotEmpty()) {
                val umschlag = mls.verschluesseln(gruppenKennzeichnung, initialPayload)
                // Ein Umschlag darf höchstens 64 KiB groß sein.
                if (umschlag.size > 65_536) {
                    ablage.setzeGruppenEntwurf(entwurf.copy(groupId = Hex.neueKennzeichnung()))
                    return Handlung.Abgelehnt("Die Gruppendaten sind zu groß für einen Umschlag.")
                }
                // With null targets the Application step carries no recipientDeviceIds.
                zustellungen.put(schritt("Application", umschlag, null))
            }
        } catch (e: Exception) {
            // Der nächste Anlauf beginnt unter einer neuen Kennzeichnung.
            ablage.setzeGruppenEntwurf(entwurf.copy(groupId = Hex.neueKennzeichnung()))
            return Handlung.Abgelehnt("Die Gruppe ließ sich nicht vorbereiten: ${e.message}")
        }

        // 4) Den Abschluss vor dem Senden sichern, damit er sich nach einem
        //    Verbindungsverlust erneut senden lässt.
        val abschluss = JSONObject().apply {
            put("epoch", epoche)
            put("items", zustellungen)
            // Erste Revision der Angaben zu Name und Guardians.
            put("detailsRevision", 1)
        }
        // The exact bytes are saved before posting, so gruppenAnlageKlaeren can resend an
        // identical completion if the response is lost.
        val sicherung = abschluss.toString().toByteArray(Charsets.UTF_8)
        entwurf = entwurf.copy(pendingSubmission = sicherung)
        ablage.setzeGruppenEntwurf(entwurf)
        return abschlussSenden(entwurf, abschluss)
    }

    /** Baut einen ausgehenden Schritt; ohne Ziele bleibt `recipientDeviceIds` weg. */
    private fun schritt(art: String, payload: ByteArray, ziele: List<String>?) =
        JSONObject().apply {
            put("kind", art)
            put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
            ziele?.let { put("recipientDeviceIds", JSONArray(it)) }
        }

    private fun initialdaten(entwurf: GruppenEntwurf, self: GuardianSelf): ByteArray {
        val members = buildList {
            // A leaving creator is left out of the members but still appears in the history, first
            // joining and then leaving.
            if (!entwurf.leaveAfterCreation) {
                add(
                    Nutzlast.MitgliedAngabe(
                        GroupMemberKind.Guardian, self.identityId, self.displayName,
                    ),
                )
            }
            for (kindId in entwurf.selectedChildIds) {
                add(
                    Nutzlast.MitgliedAngabe(
                        GroupMemberKind.Child, kindId, ablage.kind(kindId)?.name.orEmpty(),
                    ),
                )
            }
        }
        // Anfangschronik: die Beitritte in fester Reihenfolge.
        val ereignisse = buildList {
            // Order numbers run without gaps. With two children and leaveAfterCreation set, they
            // are: creator joins 0, children 1 and 2, creator leaves 3.
            var reihe = 0
            add(
                Nutzlast.EreignisAngabe(
                    Hex.neueKennzeichnung(), "MemberJoined",
                    GroupMemberKind.Guardian, self.identityId, self.displayName, reihe++,
                ),
            )
            for (kindId in entwurf.selectedChildIds) {
                add(
                    Nutzlast.EreignisAngabe(
                        Hex.neueKennzeichnung(), "MemberJoined",
                        GroupMemberKind.Child, kindId, ablage.kind(kindId)?.name.orEmpty(),
                        reihe++,
                    ),
                )
            }
            if (entwurf.leaveAfterCreation) {
                // Der Austritt folgt nach allen Beitritten.
                add(
                    Nutzlast.EreignisAngabe(
                        Hex.neueKennzeichnung(), "MemberLeft", GroupMemberKind.Guardian,
                        self.identityId, self.displayName, reihe++,
                    ),
                )
            }
        }
        return Nutzlasten.kodiere(
            Nutzlast.ChatGroupInitialized(
                operationId = entwurf.operationId,
                groupId = entwurf.groupId,
                name = entwurf.name,
                members = members,
                events = ereignisse,
                detailsRevision = 1L,
                groupGuardians = listOf(
                    Nutzlast.GruppenGuardianAngabe(self.identityId, self.displayName),
                ),
            ),
        )
    }

    private fun abschlussSenden(entwurf: GruppenEntwurf, abschluss: JSONObject): Handlung<ChatGroup> =
        when (val antwort = api.post("/group-creations/${entwurf.operationId}/complete", abschluss)) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg ->
                Handlung.Erledigt(uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))))
            is ApiErgebnis.Abgelehnt -> {
                // Only a 409 resets the draft to a fresh identifier without saved payloads. Every
                // other rejection keeps the draft, so it can be checked and resent later.
                if (antwort.status == 409) {
                    // Der Versuch ist verbraucht: Anmeldung verwerfen und unter einer neuen
                    // Kennzeichnung von vorn beginnen.
                    api.delete("/group-creations/${entwurf.operationId}")
                    ablage.setzeGruppenEntwurf(
                        entwurf.copy(
                            groupId = Hex.neueKennzeichnung(),
                            pendingSubmission = null,
                            initialPayload = null,
                        ),
                    )
                }
                Handlung.Abgelehnt(antwort.meldung)
            }
        }

    private fun uebernehmeAbschluss(entwurf: GruppenEntwurf, createdAt: Long): ChatGroup {
        val self = self()
        // A missing or unreadable payload yields a group with no members, no history and no
        // details update.
        val initialized = entwurf.initialPayload
            ?.let(Nutzlasten::lies) as? Nutzlast.ChatGroupInitialized
        // Der Zeitstempel kommt vom Server, nicht von der Uhr dieses Geräts.
        val group = ChatGroup(
            id = entwurf.groupId,
            name = entwurf.name,
            state = "Open",
            members = initialized?.members.orEmpty().map { mitglied ->
                GroupMember(mitglied.memberKind, mitglied.memberId, mitglied.displayName, createdAt)
            },
            includesSelf = !entwurf.leaveAfterCreation,
            canEdit = true,
            participatingChildIds = entwurf.selectedChildIds,
            createdByAccountId = self.identityId,
            createdAt = createdAt,
        )
        ablage.setzeGruppe(group)
        // Die Anfangschronik aus der Nutzlast übernehmen, sofern sie lesbar ist.
        initialized?.events?.forEach { ereignis ->
            ablage.ergaenzeGruppenEreignis(
                GroupHistoryEvent(
                    id = ereignis.id,
                    chatGroupId = group.id,
                    kind = ereignis.kind,
                    memberKind = ereignis.memberKind,
                    memberId = ereignis.memberId,
                    displayName = ereignis.displayName,
                    occurredAt = createdAt,
                    order = ereignis.order,
                ),
            )
        }
        // Name und Guardians aus den Anfangsdaten übernehmen, sofern eine Revision angegeben ist.
        initialized?.takeIf { it.detailsRevision > 0 }?.let {
            ablage.uebernimmStandAusDaten(
                id = group.id,
                name = it.name,
                groupGuardians = it.groupGuardians?.alsGruppenGuardians(),
                revision = it.detailsRevision,
                eigeneZugehoerigkeit = eigeneZugehoerigkeit(),
            )
        }
        // The draft is discarded only after the group is stored, so an interruption before this
        // point can still be resolved.
        ablage.verwirfGruppenEntwurf()
        // The stored row may carry details applied by uebernimmStandAusDaten. The locally built
        // group is only a fallback.
        return ablage.gruppe(group.id) ?: group
    }

    /**
     * Klärt, ob eine als abgegeben gesicherte Anlage im Dienst steht. Liefert die angelegte
     * Gruppe, `null`, falls keine Anlage aussteht, oder [Handlung.KeineVerbindung], solange
     * der Dienst unerreichbar bleibt.
     */
    fun gruppenAnlageKlaeren(): Handlung<ChatGroup?> {
        // With no draft, or one never submitted, there is nothing to resolve.
        val entwurf = ablage.gruppenEntwurf() ?: return Handlung.Erledigt(null)
        val submission = entwurf.pendingSubmission ?: return Handlung.Erledigt(null)
        return when (val antwort = api.get("/group-creations/${entwurf.operationId}")) {
            is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
            is ApiErgebnis.Erfolg -> if (antwort.wert.optString("state") == "Completed") {
                Handlung.Erledigt(
                    uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))),
                )
            } else {
                // Noch nicht abgeschlossen: den gesicherten Abschluss erneut senden.
                val abschluss = JSONObject(String(submission, Charsets.UTF_8))
                when (val gesendet = abschlussSenden(entwurf, abschluss)) {
                    is Handlung.Erledigt -> Handlung.Erledigt(gesendet.wert)
                    is Handlung.Abgelehnt -> gesendet
                    Handlung.KeineVerbindung -> Handlung.KeineVerbindung
                }
            }
            // Der Dienst kennt diese Anlage nicht: unter neuer Kennzeichnung neu anlegen.
            is ApiErgebnis.Abgelehnt -> if (antwort.status == 404) {
                ablage.setzeGruppenEntwurf(
                    entwurf.copy(
                        groupId = Hex.neueKennzeichnung(),
                        pendingSubmission = null,
                        initialPayload = null,
                    ),
                )
                // This reads back the draft just saved with the new identifier. A fresh attempt
                // may come back as KeineVerbindung or Abgelehnt like any other.
                when (val eben = anlegen(ablage.gruppenEntwurf()!!)) {
                    is Handlung.Erledigt -> Handlung.Erledigt(eben.wert)
                    is Handlung.Abgelehnt -> eben
                    Handlung.KeineVerbindung -> Handlung.KeineVerbindung
                }
            } else {
                Handlung.Abgelehnt(antwort.meldung)
            }
        }
    }

    /** Bricht eine ausstehende Gruppenanlage ab; eine bereits abgeschlossene wird übernommen. */
    fun gruppenAnlageAbbrechen(): Handlung<ChatGroup?> {
        val entwurf = ablage.gruppenEntwurf() ?: return Handlung.Erledigt(null)
        if (entwurf.pendingSubmission != null) {
            return when (val antwort = api.get("/group-creations/${entwurf.operationId}")) {
                is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> {
                    // On any rejection only the local draft is dropped. No delete is sent.
                    ablage.verwirfGruppenEntwurf()
                    Handlung.Erledigt(null)
                }
                is ApiErgebnis.Erfolg -> if (antwort.wert.optString("state") == "Completed") {
                    Handlung.Erledigt(
                        uebernehmeAbschluss(entwurf, zeitpunkt(antwort.wert.getString("createdAt"))),
                    )
                } else {
                    // The registration is deleted before the draft is dropped. The delete result
                    // is not checked.
                    api.delete("/group-creations/${entwurf.operationId}")
                    ablage.verwirfGruppenEntwurf()
                    Handlung.Erledigt(null)
                }
            }
        }
        // A draft that was never submitted has its registration deleted and the draft dropped,
        // whatever the delete returns.
        api.delete("/group-creations/${entwurf.operationId}")
        ablage.verwirfGruppenEntwurf()
        return Handlung.Erledigt(null)
    }
}
