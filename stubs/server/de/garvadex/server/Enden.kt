// Stand-in for the Garvadex backend server, which can't be had: guardianship endings and the
// removal, join, group-feed and nest-event plans that follow them.
package de.garvadex.server

import org.json.JSONObject

fun Routen.plaene(b: Bestand) {
    val enden = mutableMapOf<String, JSONObject>()
    put("/guardianship-endings/{op}") { a ->
        enden[a["op"]]?.let { return@put it }
        val kind = b.kindVon(a.rumpf.getString("childAccountId"), a.kennung)
        val andere = kind.guardians() - a.kennung
        val alsLetzter = a.rumpf.optBoolean("asLast")
        if (alsLetzter && andere.isNotEmpty()) throw konflikt("NotLastGuardian", "Dieses Kind hat inzwischen einen weiteren Guardian.")
        if (!alsLetzter && andere.isEmpty()) throw konflikt("LastGuardian", "Sie sind der einzige Guardian dieses Kindes.")
        val teile = listOfNotNull(kind.aufsicht to a.rumpf.getJSONObject("supervision"), a.rumpf.optJSONObject("feed")?.let { kind.feed!! to it })
        for ((id, teil) in teile) if (b.gruppe(id).epoche != teil.getLong("epoch")) throw konflikt("StaleEpoch", "Die Gruppe hat sich inzwischen geändert.")
        for ((id, teil) in teile) b.einreichen(b.gruppe(id), a.geraet, teil.getLong("epoch"), teil.objekte("items"))
        kind.guardianships.removeAll { it.getString("guardianIdentityId") == a.kennung }
        val verlassen = listOfNotNull(kind.aufsicht, kind.feed)
        for (id in verlassen) {
            b.entferne(b.gruppe(id), listOf(a.kennung))
            // A remaining guardian takes the leaver out of the group's MLS tree.
            andere.firstOrNull()?.let { b.plane("/removal-plans", id, it, json("removeMembers" to liste(listOf(json("identityId" to a.kennung))))) }
        }
        if (alsLetzter) nestEreignisse(b, kind)
        json("leftGroupIds" to liste(verlassen)).also { enden[a["op"]] = it }
    }
    get("/guardianship-endings/{op}") { a -> enden[a["op"]] ?: throw nichtGefunden("Diese Lösung ist unbekannt.") }
    post("/guardianship-endings/{op}/ack") { a -> enden.remove(a["op"]); null }

    put("/removal-plans/{plan}") { a -> planAusfuehren(b, a); null }
    put("/join-plans/{plan}") { a -> planAusfuehren(b, a); null }
    planliste(b, "/removal-plans")
    planliste(b, "/join-plans")
    // Its events are only read and acknowledged: no plan state is asked for.
    planliste(b, "/group-feed-plans", mitStand = false)

    put("/nest-event-plans/{plan}") { a ->
        val plan = b.plaene[a["plan"]]?.takeIf { it.pfad == "/nest-event-plans" } ?: throw nichtGefunden("Dieser Plan ist unbekannt.")
        if (plan.bearbeiter != a.kennung) throw verboten("Dieser Plan gehört Ihnen nicht.")
        if (plan.outcome == null) {
            val erwartet = a.rumpf.objekte("expectedEpochs").associate { it.getString("groupId") to it.getLong("epoch") }
            val items = a.rumpf.objekte("items")
            if (items.any { erwartet[it.getString("groupId")]?.let { e -> e != b.gruppe(it.getString("groupId")).epoche } == true }) {
                throw konflikt("StaleEpoch", "Eine Gruppe hat sich inzwischen geändert.")
            }
            val folgen = items.map { item ->
                val g = item.getString("groupId")
                json("groupId" to g, "sequence" to b.einreichen(b.gruppe(g), a.geraet, null, listOf(json("kind" to "Application", "payload" to item.getString("payload")))).getLong("sequence"))
            }
            plan.outcome = "Completed"
            plan.job.put("committedSequences", liste(folgen)).put("committedAt", zeit(System.currentTimeMillis()))
        }
        plan.job
    }
    planliste(b, "/nest-event-plans")
}

/** Ein Plan, dessen Einreichung zugleich seine Ausführung ist (Entfernen, Beitritt). */
private fun planAusfuehren(b: Bestand, a: Anfrage) {
    val plan = b.plaene[a["plan"]] ?: throw nichtGefunden("Dieser Plan ist unbekannt.")
    b.reichePlanEin(plan, a)
    if (plan.outcome == null) b.fuehreAus(plan)
}

/**
 * Hat das Kind keinen Guardian mehr, melden die Guardians seiner Kontakte und Gruppen das in
 * deren Gruppen (je ein Nest-Ereignis-Plan).
 */
private fun nestEreignisse(b: Bestand, kind: Kind) {
    for (chat in b.chatgruppen.values.filter { kind.id in it.kinder() }) {
        val bearbeiter = chat.gruppenGuardians.firstOrNull() ?: continue
        b.plane("/nest-event-plans", chat.id, bearbeiter, json("operationId" to b.neueId(), "childAccountId" to kind.id, "groupKind" to "Group",
            "expectedEpochs" to liste(listOf(json("groupId" to chat.id, "epoch" to b.gruppe(chat.id).epoche)))))
    }
    for (kontakt in b.kontakte.values.filter { kind.id in it.texte("childIds") && it.getString("state") == "Active" }) {
        kontakt.put("separationKind", "NestLeft")
        val peer = b.kinder[kontakt.texte("childIds").first { it != kind.id }] ?: continue
        val bearbeiter = peer.guardians().firstOrNull() ?: continue
        val gruppen = listOfNotNull(kontakt.getString("groupId"), peer.feed)
        b.plane("/nest-event-plans", kontakt.getString("groupId"), bearbeiter, json("operationId" to b.neueId(), "childAccountId" to kind.id,
            "groupKind" to "ChildDirect", "peerChildAccountId" to peer.id, "peerFeedGroupId" to peer.feed,
            "expectedEpochs" to liste(gruppen.map { json("groupId" to it, "epoch" to b.gruppe(it).epoche) })))
    }
}
