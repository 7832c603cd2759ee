/*
 * Carries out changes to a chat group's shared details (rename, accepting, resigning and deposing
 * group guardians, and the first announcement) and makes the server calls that create, list,
 * withdraw and decline guardian appointments. Each detail change goes through standAendern: it
 * finishes any pending change, refreshes with abholen, checks role rules, has standAnfrage build a
 * signed, encrypted request, buffers it in ablage.stand and passes it to standSenden.
 * standAbschliessen applies the server's answer and acknowledges it. The buffer entry is removed
 * only after a successful acknowledgement or a 404, so standFortsetzen can resume it later.
 */
package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Ernennung
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.daten.LocalGroupDetailChange
import de.garvadex.core.daten.OffenerBeitrittscode
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.alsAngaben
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/** Grund, warum die Gruppendaten gerade nicht geändert werden dürfen — sonst `null`. */
internal fun GuardKern.standGesperrt(gruppe: ChatGroup): String? {
    // The checks run in this order: missing name, then a server state still pending, then a
    // buffered change. Null means the details may be edited. A buffered change blocks edits until
    // standFortsetzen has finished it and discarded it.
    if (gruppe.name == null) return "Die Gruppendaten werden noch übertragen."
    if (gruppe.standAusstehend) return STAND_AUSSTEHEND
    ablage.stand.aenderungFuer(gruppe.id)?.let {
        return "Eine Änderung an dieser Gruppe wird gerade übertragen."
    }
    return null
}

/**
 * Benennt eine Gruppe um — als Änderung der Gruppendaten über den Server. Danach wird der
 * Beitrittscode der Gruppe auf den neuen Stand gebracht.
 */
fun GuardKern.gruppeUmbenennen(gruppeId: String, eingabe: String): Handlung<OffenerBeitrittscode?> {
    // Regeln.name returns null for unusable input, and that input is refused before the group is
    // looked up.
    val name = Regeln.name(eingabe) ?: return Handlung.Abgelehnt("Ein Gruppenname ist nötig.")
    val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    // An unchanged name succeeds with a null join code, so no new code is reported.
    if (name == gruppe.name) return Handlung.Erledigt(null) // kein Umweg über den Server

    // The join code is refreshed only after a successful rename. If that refresh fails, the rename
    // still counts as done and the code is reported as null. Every result other than Erledigt or
    // Abgelehnt becomes KeineVerbindung.
    return when (val umbenannt = standAendern(gruppeId, "Rename", null, null, name)) {
        is Handlung.Erledigt -> when (val neuerCode = beitrittscodeStand(gruppeId)) {
            is Handlung.Erledigt -> Handlung.Erledigt(neuerCode.wert)
            else -> Handlung.Erledigt(null)
        }
        is Handlung.Abgelehnt -> umbenannt
        else -> Handlung.KeineVerbindung
    }
}

/** @param identityId der Guardian, der zum Gruppen-Guardian ernannt werden soll. */
fun GuardKern.ernennen(gruppeId: String, identityId: String): Handlung<Unit> {
    // The open flag and a known own identity are both required. The same guard appears again in
    // the functions below.
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    // These local checks catch common refusals without a round trip. The server still decides, and
    // its codes are mapped further down.
    if (!gruppe.isOwnGroupGuardian || gruppe.beendet) {
        return Handlung.Abgelehnt("Nur ein Gruppen-Guardian ernennt.")
    }
    // Only an active member of kind Guardian qualifies. A person who has left, or a member of
    // another kind, is refused.
    val kandidat = gruppe.aktiveMitglieder.find {
        it.memberKind == GroupMemberKind.Guardian && it.memberId == identityId
    } ?: return Handlung.Abgelehnt("Ernannt werden kann nur ein Guardian, der Mitglied der Gruppe ist.")
    if (gruppe.groupGuardians.any { it.identityId == identityId }) {
        return Handlung.Abgelehnt("Er ist bereits Gruppen-Guardian.")
    }

    // Die Kennung des Vorgangs liegt in der Ablage, damit ein Wiederversuch dieselbe verwendet.
    val vorgang = ablage.stand.ernennungsvorgang(gruppeId, identityId)
    val anfrage = JSONObject()
        .put("groupId", gruppeId)
        .put("appointeeIdentityId", identityId)
    // The request is a PUT under the stored operation id, so a retry after a lost connection
    // addresses the same operation. On NichtErreichbar the id is kept for that retry. Success or
    // refusal discards it.
    return when (val antwort = api.put("/group-guardian-appointments/$vorgang", anfrage)) {
        is ApiErgebnis.Erfolg -> {
            ablage.stand.verwirfErnennungsvorgang(vorgang)
            Handlung.Erledigt(Unit)
        }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        is ApiErgebnis.Abgelehnt -> {
            // Eine Ablehnung beendet den Vorgang.
            ablage.stand.verwirfErnennungsvorgang(vorgang)
            // Known codes are checked before the status. A 403 without a known code gets the role
            // message, and anything else shows the server's own text.
            Handlung.Abgelehnt(
                when (antwort.code) {
                    SCHON_GRUPPEN_GUARDIAN -> "Er ist bereits Gruppen-Guardian."
                    NICHT_MITGLIED -> "Ernannt werden kann nur ein Guardian, der Mitglied der Gruppe ist."
                    ERNENNUNG_OFFEN -> "Für diesen Guardian besteht schon eine offene Ernennung."
                    GRUPPE_GESCHLOSSEN -> "Diese Gruppe ist geschlossen."
                    else -> when (antwort.status) {
                        403 -> "Nur ein Gruppen-Guardian ernennt."
                        else -> antwort.meldung
                    }
                },
            )
        }
    }
}

/** Die Ernennungen der Gruppe — nur ein Gruppen-Guardian darf sie sehen. */
fun GuardKern.ernennungen(gruppeId: String): Handlung<List<Ernennung>> {
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    return when (val antwort = api.get("/chat-groups/$gruppeId/group-guardian-appointments")) {
        is ApiErgebnis.Erfolg -> {
            // A missing appointments array gives an empty list. appointmentId is read with
            // getString. The other string fields fall back to empty strings through optString.
            val liste = antwort.wert.optJSONArray("appointments") ?: JSONArray()
            Handlung.Erledigt(
                (0 until liste.length()).map { i ->
                    val eintrag = liste.getJSONObject(i)
                    // closedAt and closedByIdentityId stay null when the key is absent or JSON
                    // null, because isNull covers both cases. A blank closer id is also turned
                    // into null.
                    Ernennung(
                        appointmentId = eintrag.getString("appointmentId"),
                        appointeeIdentityId = eintrag.optString("appointeeIdentityId"),
                        appointedByIdentityId = eintrag.optString("appointedByIdentityId"),
                        createdAt = zeitpunkt(eintrag.optString("createdAt")),
                        state = eintrag.optString("state"),
                        closedAt = eintrag.takeUnless { it.isNull("closedAt") }
                            ?.let { zeitpunkt(it.optString("closedAt")) },
                        closedByIdentityId = eintrag.takeUnless { it.isNull("closedByIdentityId") }
                            ?.optString("closedByIdentityId")?.takeIf { it.isNotBlank() },
                    )
                },
            )
        }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        // Wer kein Gruppen-Guardian ist (403), sieht keine Ernennungen.
        is ApiErgebnis.Abgelehnt -> when (antwort.status) {
            // A 403 becomes an empty list, so a viewer who is not a group guardian sees no
            // appointments rather than an error.
            403 -> Handlung.Erledigt(emptyList())
            else -> Handlung.Abgelehnt(antwort.meldung)
        }
    }
}

fun GuardKern.ernennungZurueckziehen(appointmentId: String): Handlung<Unit> {
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")

    // Only the appointment id is sent, and no local state is changed here.
    return when (val antwort = api.delete("/group-guardian-appointments/$appointmentId")) {
        is ApiErgebnis.Erfolg -> Handlung.Erledigt(Unit)
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(
            when {
                // The closed-appointment code is checked before the status, so it takes precedence
                // even on a 403 response.
                antwort.code == ERNENNUNG_GESCHLOSSEN -> "Diese Ernennung ist nicht mehr offen."
                antwort.status == 403 -> "Nur ein Gruppen-Guardian zieht eine Ernennung zurück."
                else -> antwort.meldung
            },
        )
    }
}

/** Lehnt die offene Ernennung der Gruppe ab. */
fun GuardKern.ernennungAblehnen(gruppeId: String): Handlung<Unit> {
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    // Only the appointment stored on the group can be declined. Without one, the call fails
    // locally.
    val ernennung = gruppe.openAppointment
        ?: return Handlung.Abgelehnt("Diese Ernennung ist nicht mehr offen.")

    return when (val antwort = api.post("/group-guardian-appointments/${ernennung.appointmentId}/decline", null)) {
        is ApiErgebnis.Erfolg -> {
            // Die offene Ernennung wird lokal sofort verworfen.
            ablage.setzeServerStand(gruppeId, gruppe.serverDetailsRevision, null)
            Handlung.Erledigt(Unit)
        }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        is ApiErgebnis.Abgelehnt -> {
            // AppointmentClosed also clears the local appointment, because the server no longer
            // holds it open. The call is still reported as refused.
            if (antwort.code == ERNENNUNG_GESCHLOSSEN) {
                ablage.setzeServerStand(gruppeId, gruppe.serverDetailsRevision, null)
            }
            Handlung.Abgelehnt(
                if (antwort.code == ERNENNUNG_GESCHLOSSEN) "Diese Ernennung ist nicht mehr offen."
                else antwort.meldung,
            )
        }
    }
}

/** Nimmt die offene Ernennung der Gruppe an und wird Gruppen-Guardian. */
fun GuardKern.ernennungAnnehmen(gruppeId: String): Handlung<Unit> {
    // Accepting is a detail change in which the accepting guardian is the subject. The appointment
    // id is passed along so that standAnfrage adds it to the request.
    val self = self ?: return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    val ernennung = gruppe.openAppointment
        ?: return Handlung.Abgelehnt("Diese Ernennung ist nicht mehr offen.")
    return standAendern(gruppeId, "Accept", self.identityId, ernennung.appointmentId, null)
}

/**
 * standAendern refuses to let anyone depose themselves and refuses subjects who are no longer
 * group guardians.
 */
fun GuardKern.gruppenGuardianAbsetzen(gruppeId: String, identityId: String): Handlung<Unit> =
    standAendern(gruppeId, "Depose", identityId, null, null)

/** Gibt die Rolle als Gruppen-Guardian ab — falls sie nicht die letzte ist. */
fun GuardKern.rolleAbgeben(gruppeId: String): Handlung<Unit> {
    // Resigning uses the own identity as the subject. standAendern refuses it when no other group
    // guardian would remain.
    return standAendern(gruppeId, "Resign", self?.identityId ?: return Handlung.Abgelehnt("Die Ablage ist nicht offen."), null, null)
}

/**
 * Ändert die Gruppendaten über den Server. Eine noch offene Änderung der Gruppe wird zuerst
 * fortgesetzt; danach wird die Anfrage gebaut, in der Ablage gepuffert und gesendet.
 */
private fun GuardKern.standAendern(
    gruppeId: String,
    art: String,
    betroffen: String?,
    ernennungId: String?,
    neuerName: String?,
): Handlung<Unit> = synchronized(this) {
    // Synchronizing on the GuardKern serializes this function with standFortsetzen, which locks
    // the same object. The nested call below re-enters the monitor this thread already holds.
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    val selbst = self()

    // Eine noch offene Änderung wird erst zu Ende gebracht; erst danach wird die verlangte gebaut.
    ablage.stand.aenderungFuer(gruppeId)?.let {
        // Any result other than Erledigt from the earlier change is returned as it is. If that
        // change is still buffered afterwards (standAbschliessen keeps it when the acknowledgement
        // fails), the new change is refused rather than built on top of it.
        val vorige = standFortsetzen(it.operationId)
        if (vorige !is Handlung.Erledigt) return vorige
        if (ablage.stand.aenderung(it.operationId) != null) {
            return Handlung.Abgelehnt("Eine Änderung an dieser Gruppe wird gerade übertragen.")
        }
    }

    // These checks use the cached copy before abholen, so an ended, closed or unnamed group is
    // refused without a fetch.
    val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    if (gruppe.beendet) return Handlung.Abgelehnt("Sie sind nicht mehr in dieser Gruppe.")
    if (gruppe.status != "Open") return Handlung.Abgelehnt("Diese Gruppe ist geschlossen.")
    if (gruppe.name == null) return Handlung.Abgelehnt("Die Gruppendaten werden noch übertragen.")

    // Vor jeder Änderung wird der letzte Stand geholt.
    abholen()
    // The group is read again after abholen, and every role check below uses this fresh copy. A
    // state that is still pending blocks the change.
    val aktuell = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
    if (aktuell.standAusstehend) return Handlung.Abgelehnt(STAND_AUSSTEHEND)
    // andere lists the guardians other than oneself. Example: with guardians [self], Resign is
    // refused with LETZTER; with [self, B], it proceeds.
    val andere = aktuell.groupGuardians.filter { it.identityId != selbst.identityId }

    // Announce and any unknown kind have no branch here and pass without role checks.
    // bestandsgruppenAnkuendigen filters for groups where one is guardian before it calls this.
    when (art) {
        "Rename" -> if (!aktuell.isOwnGroupGuardian) {
            return Handlung.Abgelehnt("Nur ein Gruppen-Guardian benennt die Gruppe um.")
        }
        "Resign" -> if (!aktuell.isOwnGroupGuardian) {
            return Handlung.Abgelehnt("Sie sind kein Gruppen-Guardian dieser Gruppe.")
        } else if (andere.isEmpty()) {
            return Handlung.Abgelehnt(LETZTER)
        }
        "Accept" -> if (aktuell.isOwnGroupGuardian) {
            return Handlung.Abgelehnt("Sie sind bereits Gruppen-Guardian.")
        }
        "Depose" -> when {
            !aktuell.isOwnGroupGuardian ->
                return Handlung.Abgelehnt("Nur ein Gruppen-Guardian setzt ab.")
            betroffen == selbst.identityId ->
                return Handlung.Abgelehnt("Für die eigene Rolle gibt es „Rolle abgeben“.")
            aktuell.groupGuardians.none { it.identityId == betroffen } ->
                return Handlung.Abgelehnt("Er ist nicht mehr Gruppen-Guardian.")
        }
    }

    // Each change gets a fresh operation id, which standSenden, standFortsetzen and the buffer all
    // use as their key.
    val operationId = Hex.neueKennzeichnung()
    // A null request covers both a pending admission and a failed build, and both are reported
    // with the same message.
    val anfrage = standAnfrage(aktuell, operationId, art, betroffen, ernennungId, neuerName)
        ?: return Handlung.Abgelehnt(AENDERUNG_GESPERRT)

    // The change is stored with state New before sending. If sending is interrupted,
    // standFortsetzen later resends New entries that the server does not know.
    ablage.stand.setzeAenderung(
        LocalGroupDetailChange(
            operationId = operationId,
            groupId = gruppeId,
            kind = art,
            subjectIdentityId = betroffen,
            appointmentId = ernennungId,
            newName = neuerName,
            request = anfrage.first.toString(),
            payload = anfrage.second,
            state = "New",
            createdAt = System.currentTimeMillis(),
        ),
    )
    return standSenden(operationId)
}

/**
 * Baut den Änderungsauftrag samt unterschriebener, verschlüsselter Nutzlast. Gibt `null` zurück,
 * wenn für die Gruppe gerade eine Aufnahme vorbereitet wird oder das Verschlüsseln scheitert.
 */
private fun GuardKern.standAnfrage(
    gruppe: ChatGroup,
    operationId: String,
    art: String,
    betroffen: String?,
    ernennungId: String?,
    neuerName: String?,
): Pair<JSONObject, String>? {
    // No request is built while an admission is being prepared for the group. During a rebuild,
    // standSenden then discards the change.
    if (ablage.hatVorbereitungFuer(gruppe.id)) return null

    val selbst = self()
    val selbstAngabe = Nutzlast.GruppenGuardianAngabe(selbst.identityId, selbst.displayName)

    // Grundlage: die Gruppen-Guardians nach dem bisherigen Stand der Gruppe.
    val namen = gruppennamen(gruppe)
    // The base list of guardians comes from Gruppenstandsregel.basis, with one's own guardian
    // entry passed in, and is then resolved to names through gruppennamen and alsAngaben.
    val basis = alsAngaben(
        namen.gruppenGuardians(Gruppenstandsregel.basis(gruppe, GroupGuardian(selbst.identityId, selbst.displayName))),
    )

    // The list sent is the result after the change. Resign drops oneself; Accept removes any own
    // entry and appends a fresh one; Depose drops the subject; Rename keeps the base; Announce
    // carries only oneself.
    val (ereignis, angaben) = when (art) {
        "Rename" -> "Renamed" to basis
        "Resign" -> "GuardianResigned" to basis.filter { it.identityId != selbst.identityId }
        "Accept" -> "GuardianAdded" to
            (basis.filter { it.identityId != selbst.identityId } + selbstAngabe)
        "Depose" -> "GuardianDeposed" to basis.filter { it.identityId != betroffen }
        else -> "Announced" to listOf(selbstAngabe)
    }
    // The new name is used if given, otherwise the current one. A group with neither yields no
    // request.
    val gruppenName = neuerName ?: gruppe.name ?: return null
    // Der Betroffene: beim Annehmen und Abgeben der Handelnde selbst, beim Absetzen der
    // Abgesetzte — sonst keiner.
    val betroffeneId = when (art) {
        "Resign", "Accept" -> selbst.identityId
        "Depose" -> betroffen
        else -> null
    }
    // For Depose, the subject's name comes from the group's name lookup and is empty when unknown.
    // This name is not among the values passed to the signature.
    val betroffenenName = when (art) {
        "Resign", "Accept" -> selbst.displayName
        "Depose" -> betroffen?.let { namen.guardian(it) }.orEmpty()
        else -> null
    }
    // The payload claims the next revision, while the request names the current one as expected.
    // Example: detailsRevision 4 gives payload revision 5 and expectedDetailsRevision 4.
    // standSenden rebuilds after a 409 StaleDetails.
    val revision = gruppe.detailsRevision + 1

    val nutzlast = Nutzlast.GroupDetailsChanged(
        operationId,
        gruppe.id,
        ereignis,
        revision,
        gruppenName,
        angaben,
        betroffeneId,
        betroffenenName,
        selbst.identityId,
        selbst.displayName,
        oeffentlicherSchluessel,
        GruppenStand.unterschreibe(
            operationId,
            gruppe.id,
            ereignis,
            revision,
            gruppenName,
            angaben,
            betroffeneId,
            selbst.identityId,
            selbst.displayName,
            geheimerSchluessel,
        ),
    )
    // The payload is encoded once. The same bytes are encrypted and also returned as a UTF-8
    // string, so that standAbschliessen can parse them again later.
    val rohNutzlast = Nutzlasten.kodiere(nutzlast)
    // Schlägt das Verschlüsseln fehl, entsteht keine Anfrage.
    val verschluesselt = runCatching {
        // An exception from encryption and a null result both lead to no request.
        mls.verschluesseln(Hex.zuBytes(gruppe.id), rohNutzlast)
    }.getOrNull() ?: return null

    // The encrypted payload travels as a single Application item tagged with the group's current
    // epoch from postfach. The StaleEpoch retry in standSenden handles the case where the epoch
    // has moved on.
    val anfrage = JSONObject()
        .put("groupId", gruppe.id)
        .put("kind", art)
        .put("expectedDetailsRevision", gruppe.detailsRevision)
        .put(
            "event",
            JSONObject()
                .put("epoch", postfach.epoche(gruppe.id))
                .put("items", JSONArray().put(planItem("Application", verschluesselt, null))),
        )
    // Only Depose sends the subject, and only Accept sends the appointment id.
    if (art == "Depose") anfrage.put("subjectIdentityId", betroffen)
    if (art == "Accept") anfrage.put("appointmentId", ernennungId)
    return anfrage to String(rohNutzlast, Charsets.UTF_8)
}

/** Schickt den gepufferten Änderungsauftrag ab. Fehlt er, ist der Vorgang schon angenommen. */
private fun GuardKern.standSenden(operationId: String): Handlung<Unit> {
    // There are at most three PUT attempts, and only a 409 StaleEpoch or StaleDetails loops again,
    // after rebuilding on freshly fetched state. Each attempt re-reads the buffer, and a missing
    // entry counts as already done.
    repeat(3) {
        val lokal = ablage.stand.aenderung(operationId) ?: return Handlung.Erledigt(Unit)
        when (val antwort = api.put("/group-detail-changes/$operationId", JSONObject(lokal.request))) {
            is ApiErgebnis.Erfolg -> {
                // The change is marked Sent before finishing, so if finishing is cut short,
                // standFortsetzen drops a 404 instead of resending.
                ablage.stand.setzeAenderung(lokal.copy(state = "Sent"))
                return standAbschliessen(lokal, antwort.wert)
            }
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> {
                when {
                    // Eine abgewiesene Ankündigung wird verworfen; „StaleDetails“ gilt als erledigt.
                    lokal.kind == "Announce" -> {
                        // A refused announcement is dropped and the server revision is set to -1,
                        // which removes the group from bestandsgruppenAnkuendigen's filter because
                        // that filter requires 0. StaleDetails counts as success.
                        ablage.stand.verwirfAenderung(operationId)
                        ablage.gruppe(lokal.groupId)?.let {
                            ablage.setzeServerStand(it.id, -1L, it.openAppointment)
                        }
                        return if (antwort.code == STALE_DETAILS) Handlung.Erledigt(Unit)
                        else Handlung.Abgelehnt(antwort.meldung)
                    }
                    // Der Stand der Gruppe ist veraltet: Nach dem Abholen wird die unterschriebene
                    // Anfrage auf dem neuesten Stand neu gebaut.
                    antwort.status == 409 && (antwort.code == "StaleEpoch" || antwort.code == STALE_DETAILS) -> {
                        // The rebuild keeps the operation id and the stored kind, subject,
                        // appointment and name, so the retry is the same operation on newer state.
                        // If the rebuild fails, the change is discarded.
                        abholen()
                        val aktuell = ablage.gruppe(lokal.groupId)
                        val neu = aktuell?.let {
                            standAnfrage(it, operationId, lokal.kind, lokal.subjectIdentityId, lokal.appointmentId, lokal.newName)
                        }
                        if (neu == null) {
                            ablage.stand.verwirfAenderung(operationId)
                            return Handlung.Abgelehnt(AENDERUNG_GESPERRT)
                        }
                        ablage.stand.setzeAenderung(lokal.copy(request = neu.first.toString(), payload = neu.second))
                    }
                    else -> {
                        // Any other refusal is final: the buffer entry is dropped and the code is
                        // mapped by meldungZu.
                        ablage.stand.verwirfAenderung(operationId)
                        return Handlung.Abgelehnt(meldungZu(antwort))
                    }
                }
            }
        }
    }
    // This point is reached only after three stale refusals in a row.
    ablage.stand.verwirfAenderung(operationId)
    return Handlung.Abgelehnt("Die Gruppe hat sich mehrfach geändert. Bitte erneut versuchen.")
}

/**
 * Übernimmt das Ergebnis einer angenommenen Änderung in die Ablage und bestätigt sie dem Server.
 * Erst nach der Bestätigung wird der gepufferte Vorgang verworfen.
 */
private fun GuardKern.standAbschliessen(lokal: LocalGroupDetailChange, ergebnis: JSONObject): Handlung<Unit> {
    // A missing sequence reads as 0. An acceptedAt that is missing or gives no positive time falls
    // back to the current clock.
    val sequenz = ergebnis.optLong("sequence")
    val akzeptiert = zeitpunkt(ergebnis.optString("acceptedAt")).takeIf { it > 0 } ?: System.currentTimeMillis()
    // An absent actorRemainsRecipient counts as true, so membership ends only when the server
    // sends false.
    val bleibtEmpfaenger = ergebnis.optBoolean("actorRemainsRecipient", true)
    // If the stored payload does not parse as GroupDetailsChanged, the state is not applied, but
    // the revision update and the acknowledgement still go ahead.
    val nutzlast = Nutzlasten.lies(lokal.payload.toByteArray(Charsets.UTF_8)) as? Nutzlast.GroupDetailsChanged

    ablage.gruppe(lokal.groupId)?.let { gruppe ->
        if (nutzlast != null) ablage.uebernimmStand(gruppe, nutzlast, sequenz, 0, akzeptiert, eigeneZugehoerigkeit())
        // The group is re-read after uebernimmStand. The earlier copy is used only if the lookup
        // now returns null.
        val aktuell = ablage.gruppe(lokal.groupId) ?: gruppe
        // Die Mitgliedschaft folgt „actorRemainsRecipient“ aus der Antwort.
        val zustand = when {
            // The access state is rewritten only when it disagrees with the server's answer.
            !bleibtEmpfaenger && !aktuell.beendet -> "Ended"
            bleibtEmpfaenger && aktuell.beendet -> "Active"
            else -> null
        }
        zustand?.let {
            ablage.setzeGruppe(
                aktuell.copy(
                    accessState = it,
                    // Beim Ausscheiden bekommt das Ende eine Kennung, falls es noch keine hat.
                    endedEventId = if (it == "Ended") {
                        // An existing end id is kept. Otherwise, for example, operation abc of
                        // kind Resign gets the id abc:Resign.
                        aktuell.endedEventId ?: "${lokal.operationId}:${lokal.kind}"
                    } else {
                        null
                    },
                ),
            )
        }
        // Revision precedence is the server's detailsRevision, then the payload's, then the
        // group's own. Accept clears the open appointment because it has just been used; other
        // kinds keep it.
        val revision = ergebnis.optLong("detailsRevision", nutzlast?.detailsRevision ?: aktuell.detailsRevision)
        val ernennung = aktuell.openAppointment.takeIf { lokal.kind != "Accept" }
        ablage.setzeServerStand(lokal.groupId, revision, ernennung)
    }

    // This runs even when the group is no longer found locally.
    verarbeiteEntfernenPlaene()

    // Only a successful acknowledgement removes the buffer entry. Otherwise a later
    // standFortsetzen fetches the result and runs this finishing step again.
    if (api.post("/group-detail-changes/${lokal.operationId}/ack", null) is ApiErgebnis.Erfolg) {
        ablage.stand.verwirfAenderung(lokal.operationId)
    }
    return Handlung.Erledigt(Unit)
}

/**
 * Setzt einen gepufferten Vorgang fort: Kennt der Server ihn, wird sein Ergebnis übernommen; sonst
 * wird ein neuer Vorgang gesendet und ein schon gesendeter verworfen.
 */
fun GuardKern.standFortsetzen(operationId: String): Handlung<Unit> = synchronized(this) {
    // An empty buffer means nothing to do. A known operation is finished. A 404 resends a change
    // still marked New and drops a Sent one. Any other refusal leaves the buffer entry in place.
    val lokal = ablage.stand.aenderung(operationId) ?: return Handlung.Erledigt(Unit)
    return when (val antwort = api.get("/group-detail-changes/$operationId")) {
        is ApiErgebnis.Erfolg -> standAbschliessen(lokal, antwort.wert)
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        is ApiErgebnis.Abgelehnt -> when {
            antwort.status != 404 -> Handlung.Abgelehnt(antwort.meldung)
            lokal.state == "New" -> standSenden(operationId)
            else -> Handlung.Erledigt(Unit.also { ablage.stand.verwirfAenderung(operationId) })
        }
    }
}

/** Spielt liegengebliebene Änderungen am Stand der Gruppendaten weiter. */
fun GuardKern.standAenderungenFortsetzen() {
    // Results are ignored, and each buffered change is tried once per call.
    ablage.stand.aenderungen().forEach { standFortsetzen(it.operationId) }
}

/**
 * Kündigt eigene, offene Gruppen beim Server an, die noch keinen Stand der Gruppendaten haben und
 * für die keine Änderung läuft.
 */
fun GuardKern.bestandsgruppenAnkuendigen() {
    // This does nothing unless the store is open and an own identity is known.
    if (!offen.get() || self == null) return
    ablage.gruppen()
        .filter {
            // A group qualifies only if one is its guardian, it is active, open and named, both
            // revisions are 0, and no change is buffered.
            it.isOwnGroupGuardian && !it.beendet && it.status == "Open" && it.name != null &&
                it.serverDetailsRevision == 0L && it.detailsRevision == 0L &&
                ablage.stand.aenderungFuer(it.id) == null
        }
        .forEach { gruppe ->
            // Nur eine Ankündigung je Gruppe und Start.
            if (angekuendigt.add(gruppe.id)) standAendern(gruppe.id, "Announce", null, null, null)
        }
}

/**
 * Bringt Beitrittscodes von Gruppen, in denen man nicht Gruppen-Guardian ist, auf den Stand
 * des Servers.
 */
fun GuardKern.fruehereBeitrittscodesAufraeumen() {
    if (!offen.get() || self == null) return
    // Targets groups where one is not a group guardian but a join code is still stored locally.
    // beitrittscodeStand updates each of them.
    ablage.gruppen()
        .filter { !it.isOwnGroupGuardian && ablage.beitritt.beitrittscode(it.id) != null }
        .forEach { beitrittscodeStand(it.id) }
}

/** Meldung zu einer Ablehnung des Servers bei einer Änderung der Gruppendaten. */
private fun meldungZu(antwort: ApiErgebnis.Abgelehnt): String = when (antwort.code) {
    // A 403 without a known code becomes the missing-role message. Any other unknown refusal shows
    // the server's own text.
    ERNENNUNG_GESCHLOSSEN -> "Diese Ernennung ist nicht mehr offen."
    NICHT_MITGLIED -> "Sie sind kein Mitglied dieser Gruppe."
    KEIN_GRUPPEN_GUARDIAN -> "Er ist nicht mehr Gruppen-Guardian."
    LETZTER_GRUPPEN_GUARDIAN -> LETZTER
    GRUPPE_GESCHLOSSEN -> "Diese Gruppe ist geschlossen."
    else -> if (antwort.status == 403) "Dafür fehlt die Rolle als Gruppen-Guardian." else antwort.meldung
}

/** Für die Gruppe wird gerade eine Aufnahme vorbereitet. */
private const val AENDERUNG_GESPERRT = "In dieser Gruppe wird gerade jemand aufgenommen. Bitte gleich erneut versuchen."

/** Der Stand der Gruppe ist noch nicht da; darauf aufbauen kann noch nichts. */
private const val STAND_AUSSTEHEND = "Der Stand der Gruppe wird noch übertragen."

/** Gruppen, die in diesem Lauf schon angekündigt wurden. */
private val angekuendigt = Collections.synchronizedSet(mutableSetOf<String>())

/**
 * These are server codes compared with ApiErgebnis.Abgelehnt.code, so they must match the server's
 * strings exactly.
 */
private const val NICHT_MITGLIED = "NotMember"
private const val KEIN_GRUPPEN_GUARDIAN = "NotGroupGuardian"
private const val SCHON_GRUPPEN_GUARDIAN = "AlreadyGroupGuardian"
private const val ERNENNUNG_OFFEN = "AppointmentOpen"
private const val GRUPPE_GESCHLOSSEN = "GroupClosed"
private const val STALE_DETAILS = "StaleDetails"
private const val ERNENNUNG_GESCHLOSSEN = "AppointmentClosed"
/**
 * LETZTER is shown both by the local Resign check and for the server code LastGroupGuardian.
 */
private const val LETZTER = "Zuerst muss ein weiterer Gruppen-Guardian ernannt werden und angenommen haben."
private const val LETZTER_GRUPPEN_GUARDIAN = "LastGroupGuardian"
