// Stand-in for the Garvadex backend server, which can't be had: chat groups, their creation,
// device admissions, group-guardian appointments and detail changes.
package de.garvadex.server

import org.json.JSONObject

class Chatgruppe(val id: String, val ersteller: String, val erstelltAm: Long) {
    /** memberKind, memberId, joinedAt */
    val mitglieder = mutableListOf<JSONObject>()
    val gruppenGuardians = linkedSetOf<String>()
    var status = "Open"
    var detailsRevision = 1L

    /** Der Beitrittscode der Gruppe (code, expiresAt), solange einer besteht. */
    var beitrittscode: JSONObject? = null

    /** appointmentId, groupId, appointeeIdentityId, appointedByIdentityId, createdAt, state, closedAt, closedByIdentityId */
    val ernennungen = mutableListOf<JSONObject>()

    fun istMitglied(art: String, id: String) = mitglieder.any { it.getString("memberKind") == art && it.getString("memberId") == id }
    fun kinder(): List<String> = mitglieder.filter { it.getString("memberKind") == "Child" }.map { it.getString("memberId") }
    fun offeneErnennung(): JSONObject? = ernennungen.firstOrNull { it.getString("state") == "Open" }
}

private fun Bestand.chatgruppe(id: String) = chatgruppen[id] ?: throw nichtGefunden("Diese Gruppe gibt es nicht.")

private fun Chatgruppe.verlangeGruppenGuardian(kennung: String) {
    if (kennung !in gruppenGuardians) throw verboten("Sie sind kein Gruppen-Guardian dieser Gruppe.", "NotGroupGuardian")
}

private fun Chatgruppe.verlangeOffen() {
    if (status != "Open") throw konflikt("GroupClosed", "Diese Gruppe ist geschlossen.")
}

/** Eine Ernennung, die noch offen ist; sonst 409 `AppointmentClosed`. */
private fun Bestand.offeneErnennung(id: String): Pair<Chatgruppe, JSONObject> {
    for (g in chatgruppen.values) g.ernennungen.firstOrNull { it.getString("appointmentId") == id }?.let {
        if (it.getString("state") != "Open") throw konflikt("AppointmentClosed", "Diese Ernennung ist nicht mehr offen.")
        return g to it
    }
    throw nichtGefunden("Diese Ernennung gibt es nicht.")
}

private fun JSONObject.schliesse(state: String, kennung: String) =
    put("state", state).put("closedAt", zeit(System.currentTimeMillis())).put("closedByIdentityId", kennung)

fun Routen.gruppen(b: Bestand) {
    get("/chat-groups") { a ->
        val eigeneKinder = b.kinder.values.filter { a.kennung in it.guardians() }.map { it.id }.toSet()
        // A child's device sees the groups its child is a member of, as its own membership.
        val alsKind = b.kindDesProfils(a.kennung)?.id
        fun mitglied(g: Chatgruppe) = g.istMitglied("Guardian", a.kennung) || alsKind != null && g.istMitglied("Child", alsKind)
        liste(b.chatgruppen.values.filter {
            mitglied(it) || a.kennung in it.gruppenGuardians || it.kinder().any { k -> k in eigeneKinder }
        }.map { g ->
            json(
                "id" to g.id, "members" to liste(g.mitglieder), "ownChildIds" to liste(g.kinder().filter { it in eigeneKinder }),
                "isOwnGroupGuardian" to (a.kennung in g.gruppenGuardians), "isOwnMember" to mitglied(g),
                "status" to g.status, "creatorIdentityId" to g.ersteller, "createdAt" to zeit(g.erstelltAm),
                "openAppointment" to g.offeneErnennung(), "detailsRevision" to g.detailsRevision,
            )
        })
    }

    val anlagen = mutableMapOf<String, JSONObject>()
    put("/group-creations/{op}") { a ->
        anlagen[a["op"]]?.let { return@put it }
        val kinder = a.rumpf.texte("childAccountIds").map { b.kindVon(it, a.kennung) }
        val ziele = kinder.flatMap { it.profilGeraete } + b.geraeteVon(a.kennung)
        val anlage = json(
            "operationId" to a["op"], "groupId" to a.rumpf.getString("groupId"), "state" to "Registered",
            "creatorIdentityId" to a.kennung, "childAccountIds" to liste(kinder.map { it.id }),
            "leaveAfterCreation" to a.rumpf.optBoolean("leaveAfterCreation"), "recipientDeviceIds" to liste(ziele),
            "reservedKeyPackages" to liste(ziele.filter { it != a.geraet }.map { json("deviceId" to it, "keyPackage" to b.reserviere(it)) }),
        )
        anlagen[a["op"]] = anlage
        anlage
    }
    get("/group-creations/{op}") { a -> anlagen[a["op"]] ?: throw nichtGefunden("Diese Gruppenanlage ist unbekannt.") }
    delete("/group-creations/{op}") { a ->
        anlagen[a["op"]]?.takeIf { it.getString("state") != "Completed" }?.let { anlagen.remove(a["op"]) }
        null
    }
    post("/group-creations/{op}/complete") { a ->
        val anlage = anlagen[a["op"]] ?: throw nichtGefunden("Diese Gruppenanlage ist unbekannt.")
        if (anlage.getString("state") == "Completed") return@post anlage
        if (anlage.getString("creatorIdentityId") != a.kennung) throw verboten("Diese Gruppenanlage gehört Ihnen nicht.")
        val id = anlage.getString("groupId")
        if (id in b.gruppen) throw konflikt("GroupExists", "Diese Gruppe gibt es schon.")
        val jetzt = System.currentTimeMillis()
        val chat = Chatgruppe(id, a.kennung, jetzt)
        if (!anlage.getBoolean("leaveAfterCreation")) chat.mitglieder += json("memberKind" to "Guardian", "memberId" to a.kennung, "joinedAt" to zeit(jetzt))
        anlage.texte("childAccountIds").forEach { chat.mitglieder += json("memberKind" to "Child", "memberId" to it, "joinedAt" to zeit(jetzt)) }
        chat.gruppenGuardians += a.kennung
        chat.detailsRevision = a.rumpf.optLong("detailsRevision", 1L)
        val gruppe = b.legeGruppeAn(id, a.geraet)
        b.einreichen(gruppe, a.geraet, null, a.rumpf.objekte("items"), anlage.texte("recipientDeviceIds") - a.geraet)
        gruppe.epoche = a.rumpf.getLong("epoch")
        b.chatgruppen[id] = chat
        anlage.put("state", "Completed").put("createdAt", zeit(jetzt))
    }

    post("/chat-groups/{gruppe}/device-admissions") { a ->
        val chat = b.chatgruppe(a["gruppe"])
        val geraet = a.rumpf.getString("deviceId")
        val kind = b.geraete[geraet]?.let { b.identitaeten[it.identitaet]?.kindId }
        if (kind == null || kind !in chat.kinder()) throw nichtGefunden("Dieses Gerät gehört zu keinem Kind der Gruppe.")
        b.kindVon(kind, a.kennung)
        if (geraet in b.gruppe(chat.id).geraete) throw Fehler(400, "AlreadyMember", "Dieses Gerät ist schon in der Gruppe.")
        val id = b.neueId()
        val paket = b.reserviere(geraet)
        b.aufnahmen[id] = chat.id to geraet
        json("admissionId" to id, "keyPackage" to paket)
    }

    val ernennungsvorgaenge = mutableMapOf<String, JSONObject>()
    put("/group-guardian-appointments/{op}") { a ->
        ernennungsvorgaenge[a["op"]]?.let { return@put it }
        val chat = b.chatgruppe(a.rumpf.getString("groupId"))
        val ernannt = a.rumpf.getString("appointeeIdentityId")
        chat.verlangeGruppenGuardian(a.kennung)
        chat.verlangeOffen()
        when {
            ernannt in chat.gruppenGuardians -> throw konflikt("AlreadyGroupGuardian", "Er ist bereits Gruppen-Guardian.")
            !chat.istMitglied("Guardian", ernannt) -> throw konflikt("NotMember", "Ernannt werden kann nur ein Mitglied der Gruppe.")
            chat.offeneErnennung() != null -> throw konflikt("AppointmentOpen", "In dieser Gruppe ist schon eine Ernennung offen.")
        }
        val ernennung = json(
            "appointmentId" to b.neueId(), "groupId" to chat.id, "appointeeIdentityId" to ernannt, "appointedByIdentityId" to a.kennung,
            "createdAt" to zeit(System.currentTimeMillis()), "state" to "Open", "closedAt" to null, "closedByIdentityId" to null,
        )
        chat.ernennungen += ernennung
        ernennungsvorgaenge[a["op"]] = ernennung
        ernennung
    }
    get("/chat-groups/{gruppe}/group-guardian-appointments") { a ->
        val chat = b.chatgruppe(a["gruppe"]).also { it.verlangeGruppenGuardian(a.kennung) }
        json("appointments" to liste(chat.ernennungen))
    }
    get("/chat-groups/{gruppe}/join-code") { a ->
        val chat = b.chatgruppe(a["gruppe"]).also { it.verlangeGruppenGuardian(a.kennung) }
        chat.beitrittscode ?: json("code" to null)
    }
    delete("/group-guardian-appointments/{id}") { a ->
        val (chat, ernennung) = b.offeneErnennung(a["id"])
        chat.verlangeGruppenGuardian(a.kennung)
        ernennung.schliesse("Withdrawn", a.kennung)
    }
    post("/group-guardian-appointments/{id}/decline") { a ->
        val (_, ernennung) = b.offeneErnennung(a["id"])
        if (ernennung.getString("appointeeIdentityId") != a.kennung) throw verboten("Diese Ernennung gilt nicht Ihnen.")
        ernennung.schliesse("Declined", a.kennung)
    }

    val aenderungen = mutableMapOf<String, JSONObject>()
    put("/group-detail-changes/{op}") { a ->
        aenderungen[a["op"]]?.let { return@put it }
        val r = a.rumpf
        val chat = b.chatgruppe(r.getString("groupId"))
        chat.verlangeOffen()
        val art = r.getString("kind")
        if (art != "Accept") chat.verlangeGruppenGuardian(a.kennung)
        if (r.getLong("expectedDetailsRevision") != chat.detailsRevision) {
            throw konflikt("StaleDetails", "Die Angaben der Gruppe haben sich inzwischen geändert.")
        }
        val betroffen = r.textOderNull("subjectIdentityId") ?: a.kennung
        when (art) {
            "Resign", "Depose" -> if (chat.gruppenGuardians.size <= 1) {
                throw konflikt("LastGroupGuardian", "Der letzte Gruppen-Guardian kann nicht gehen.")
            } else if (betroffen !in chat.gruppenGuardians) {
                throw verboten("Er ist kein Gruppen-Guardian.", "NotGroupGuardian")
            }
            "Accept" -> {
                val (_, ernennung) = b.offeneErnennung(r.getString("appointmentId"))
                if (ernennung.getString("appointeeIdentityId") != a.kennung) throw konflikt("AppointmentClosed", "Diese Ernennung ist nicht mehr offen.")
                if (!chat.istMitglied("Guardian", a.kennung)) throw konflikt("NotMember", "Sie sind kein Mitglied dieser Gruppe.")
            }
        }
        val event = r.getJSONObject("event")
        val ergebnis = b.einreichen(b.gruppe(chat.id), a.geraet, event.getLong("epoch"), event.objekte("items"))
        when (art) {
            "Resign", "Depose" -> chat.gruppenGuardians -= betroffen
            "Accept" -> {
                chat.gruppenGuardians += a.kennung
                b.offeneErnennung(r.getString("appointmentId")).second.schliesse("Accepted", a.kennung)
            }
        }
        chat.detailsRevision++
        ergebnis.put("detailsRevision", chat.detailsRevision)
            .put("actorRemainsRecipient", chat.istMitglied("Guardian", a.kennung) || a.kennung in chat.gruppenGuardians)
            .also { aenderungen[a["op"]] = it }
    }
    get("/group-detail-changes/{op}") { a -> aenderungen[a["op"]] ?: throw nichtGefunden("Diese Änderung ist unbekannt.") }
    post("/group-detail-changes/{op}/ack") { a -> aenderungen.remove(a["op"]); null }
}
