// Stand-in for the Garvadex backend server, which can't be had: contact codes and contact
// operations between children, with their plans.
package de.garvadex.server

import org.json.JSONObject

private const val KONTAKTCODE_DAUER_MS = 24 * 3_600_000L

fun Routen.kontakte(b: Bestand) {
    val codes = mutableMapOf<String, JSONObject>()
    fun code(hash: String) = codes.gueltig(hash, "Dieser Kontaktcode gilt nicht mehr.")
    val vorgaenge = mutableMapOf<String, Vorgang>()

    /** Plant je Kinderpaar eine neue Kontaktgruppe, die [bearbeiter] anlegt. */
    fun planeKontakte(v: Vorgang, bearbeiter: String, bearbeiterGeraet: String, eingeladen: String, vorschlaege: List<JSONObject>) {
        for (vorschlag in vorschlaege) {
            val paar = listOf(b.kind(eingeladen), b.kind(vorschlag.getString("peerChildId")))
            val geraete = (paar.flatMap { it.profilGeraete } + paar.flatMap { k -> k.guardians().flatMap { b.geraeteVon(it) } }).distinct() - bearbeiterGeraet
            val gruppe = vorschlag.getString("groupId")
            v.plaene += b.plane("/contact-plans", gruppe, bearbeiter, json(
                "purpose" to "Creation", "groupKind" to "ChildDirect", "operationId" to v.id, "operationKind" to v.zusatz.getString("kind"),
                "memberChildIds" to liste(paar.map { it.id }), "actorIdentityId" to v.ersteller,
            ), geraete).also { it.neueGruppe = true }
        }
        v.beimAbschluss = {
            for (plan in v.plaene.filter { it.neueGruppe }) {
                val id = b.neueId()
                b.kontakte[id] = json("contactId" to id, "childIds" to plan.job.getJSONArray("memberChildIds"), "chatId" to b.neueId(),
                    "groupId" to plan.gruppe, "state" to "Active", "createdAt" to zeit(System.currentTimeMillis()), "separatedAt" to null)
            }
        }
    }

    /**
     * Plant je Kind der Operation ein Feed-Ereignis in dessen Feed-Gruppe; es bereitet der
     * Handelnde vor, wo er Guardian des Kindes ist, sonst ein Guardian des Kindes.
     */
    fun planeEreignisse(v: Vorgang, kinder: List<Kind>, angaben: JSONObject = JSONObject()) {
        for (kind in kinder) {
            val bearbeiter = v.ersteller.takeIf { it in kind.guardians() } ?: kind.guardians().firstOrNull() ?: continue
            v.plaene += b.plane("/contact-plans", kind.feed ?: continue, bearbeiter, JSONObject(angaben.toString()).put("purpose", "Event")
                .put("groupKind", "GuardianFeed").put("operationId", v.id).put("operationKind", v.zusatz.getString("kind"))
                .put("actorIdentityId", v.ersteller).put("memberChildIds", liste(listOf(kind.id))).put("peerChildIds", liste(kinder.map { it.id } - kind.id)))
        }
    }

    put("/contact-operations/{op}") { a ->
        vorgaenge[a["op"]]?.let { return@put it.stand() }
        val r = a.rumpf
        val v = Vorgang(a["op"], a.kennung).also { it.zusatz.put("kind", r.getString("kind")) }
        when (r.getString("kind")) {
            "CreateCode" -> {
                val kind = b.kindVon(r.texte("childIds").single(), a.kennung)
                val jetzt = System.currentTimeMillis()
                val vorschau = r.getJSONObject("preview")
                codes[r.getString("codeHash")] = json(
                    "codeHash" to r.getString("codeHash"), "childAccountId" to kind.id, "creatorIdentityId" to a.kennung,
                    "createdAt" to zeit(jetzt), "expiresAt" to zeit(jetzt + KONTAKTCODE_DAUER_MS),
                    "previewCiphertext" to vorschau.getString("ciphertext"), "previewNonce" to vorschau.getString("nonce"),
                    "previewSignature" to vorschau.getString("signature"),
                )
                v.zusatz.put("expiresAt", zeit(jetzt + KONTAKTCODE_DAUER_MS))
                v.state = "Completed"
            }
            "Reject", "Revoke" -> {
                val c = code(r.getString("codeHash"))
                if (r.getString("kind") == "Revoke") b.kindVon(c.getString("childAccountId"), a.kennung)
                codes.remove(c.getString("codeHash"))
                v.state = "Completed"
            }
            "Redeem" -> {
                val c = code(r.getString("codeHash"))
                r.texte("childIds").forEach { b.kindVon(it, a.kennung) }
                planeKontakte(v, a.kennung, a.geraet, c.getString("childAccountId"), r.objekte("proposedGroups"))
                planeEreignisse(v, (listOf(c.getString("childAccountId")) + r.texte("childIds")).map { b.kind(it) },
                    json("invitedChildId" to c.getString("childAccountId")))
                val vorher = v.beimAbschluss
                v.beimAbschluss = { codes.remove(c.getString("codeHash")); vorher() }
            }
            "Connect" -> {
                val paar = r.texte("childIds").map { b.kindVon(it, a.kennung).id }
                val vorschlag = r.objekte("proposedGroups").first { it.getString("peerChildId") in paar }
                planeKontakte(v, a.kennung, a.geraet, paar.first { it != vorschlag.getString("peerChildId") }, listOf(vorschlag))
                planeEreignisse(v, paar.map { b.kind(it) })
            }
            "Separate" -> {
                val kontakt = b.kontakte[r.getString("contactId")] ?: throw nichtGefunden("Diesen Kontakt gibt es nicht.")
                val kinder = kontakt.texte("childIds").map { b.kind(it) }
                if (kinder.none { a.kennung in it.guardians() }) throw verboten("Sie sind kein Guardian dieses Kontakts.")
                if (kontakt.getString("state") != "Active") throw konflikt("ContactSeparated", "Dieser Kontakt ist bereits getrennt.")
                // The actor announces the separation in the contact group and the feeds; the other
                // side's guardians get his signed details sealed to one key package per device.
                val gruppe = kontakt.getString("groupId")
                val angaben = json("contactId" to kontakt.getString("contactId"), "seals" to JSONObject())
                v.plaene += b.plane("/contact-plans", gruppe, a.kennung, JSONObject(angaben.toString()).put("purpose", "Event")
                    .put("groupKind", "ChildDirect").put("operationId", v.id).put("operationKind", "Separate").put("actorIdentityId", a.kennung))
                planeEreignisse(v, kinder, angaben)
                val andere = v.plaene.map { it.bearbeiter }.toSet() - a.kennung
                v.zusatz.put("sealTargets", liste(andere.flatMap { b.geraeteVon(it) }.map {
                    json("deviceId" to it, "keyPackage" to b.reserviere(it), "sealed" to false)
                }))
                v.beimAbschluss = {
                    kontakt.put("state", "Separated").put("separatedAt", zeit(System.currentTimeMillis())).put("separationKind", "Guardian")
                    b.gruppen[gruppe]?.geraete?.clear()
                }
            }
            else -> throw ungueltig("Diese Vorgangsart gibt es nicht.")
        }
        vorgaenge[v.id] = v
        v.stand()
    }
    get("/contact-operations/{op}") { a -> vorgaenge[a["op"]]?.stand() ?: throw nichtGefunden("Dieser Vorgang ist unbekannt.") }
    post("/contact-operations/{op}/complete") { a ->
        b.schliesseAb(vorgaenge[a["op"]] ?: throw nichtGefunden("Dieser Vorgang ist unbekannt."), a)
    }
    post("/contact-operations/{op}/ack") { a -> vorgaenge.remove(a["op"]); null }
    vorgangsplaene(b, "/contact-operations", vorgaenge)
    put("/contact-operations/{op}/seals") { a ->
        val v = vorgaenge[a["op"]]?.takeIf { it.ersteller == a.kennung } ?: throw nichtGefunden("Dieser Vorgang ist unbekannt.")
        val ziele = v.zusatz.objekte("sealTargets").associateBy { it.getString("deviceId") }
        for (siegel in a.rumpf.objekte("seals")) {
            val ziel = ziele[siegel.getString("deviceId")] ?: continue
            val kennung = b.geraete.getValue(ziel.getString("deviceId")).identitaet
            // Each plan of the device's guardian carries the seal to that device.
            v.plaene.filter { it.bearbeiter == kennung }.forEach {
                it.job.getJSONObject("seals").put(ziel.getString("deviceId"), json("seal" to siegel.getString("seal"), "sealKeyPackage" to ziel.getString("keyPackage")))
            }
            ziel.put("sealed", true)
        }
        v.stand()
    }
    planliste(b, "/contact-plans")

    post("/contact-codes/check") { a -> b.mitErstellerSchluessel(code(a.rumpf.getString("codeHash"))) }
    get("/children/{kind}/contact-codes") { a ->
        val kind = b.kindVon(a["kind"], a.kennung)
        liste(codes.values.filter { it.getString("childAccountId") == kind.id })
    }
    get("/children/{kind}/contacts") { a ->
        // The child's own devices read its contacts too.
        val kind = b.kindDesProfils(a.kennung)?.takeIf { it.id == a["kind"] } ?: b.kindVon(a["kind"], a.kennung)
        liste(b.kontakte.values.filter { kind.id in it.texte("childIds") }.map { k ->
            val peer = b.kind(k.texte("childIds").first { it != kind.id })
            JSONObject(k.toString()).put("peerChildAccountId", peer.id)
                .put("peerProfileIdentityIds", liste(peer.profilGeraete.mapNotNull { b.geraete[it]?.identitaet }))
        })
    }
}
