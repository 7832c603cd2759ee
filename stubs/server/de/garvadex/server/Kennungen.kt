// Stand-in for the Garvadex backend server, which can't be had: identities, pairing codes and
// children.
package de.garvadex.server

import de.garvadex.core.protokoll.Base64Text
import org.json.JSONObject

private class Kopplung(val code: String, val kindId: String, val gueltigBis: Long) {
    var geraet: JSONObject? = null
}

private const val KOPPLUNG_DAUER_MS = 5 * 60_000L

/** Legt Kennung und Gerät aus einem Registrierungsrumpf an. */
private fun Bestand.registriere(a: Anfrage, kindId: String? = null): Geraet {
    if (a.kennung in identitaeten) throw konflikt("IdentityExists", "Diese Kennung gibt es schon.")
    val angaben = a.rumpf.getJSONObject("device")
    val id = angaben.getString("id")
    if (id != a.geraet || id in geraete) throw konflikt("DeviceExists", "Dieses Gerät ist schon angemeldet.")
    identitaeten[a.kennung] = Identitaet(a.kennung, Base64Text.lies(a.rumpf.getString("signingPublicKey")), kindId)
    return Geraet(id, a.kennung, angaben.textOderNull("pushToken")).also {
        it.keyPackages += angaben.texte("keyPackages")
        geraete[id] = it
    }
}

fun Routen.kennungen(b: Bestand) {
    route("POST", "/identities", registrierung = true) { a ->
        b.registriere(a)
        JSONObject().put("identityId", a.kennung)
    }

    val kopplungen = mutableMapOf<String, Kopplung>()
    fun kopplung(code: String) = kopplungen[code.uppercase()]?.takeIf { it.gueltigBis > System.currentTimeMillis() }
        ?: throw nichtGefunden("Dieser Kopplungscode gilt nicht mehr.")

    post("/children/{kind}/pairing-codes") { a ->
        val kind = b.kindVon(a["kind"], a.kennung)
        val kopplung = Kopplung(b.neuerCode(8), kind.id, System.currentTimeMillis() + KOPPLUNG_DAUER_MS)
        kopplungen[kopplung.code] = kopplung
        json("code" to kopplung.code, "expiresAt" to zeit(kopplung.gueltigBis))
    }
    route("POST", "/pairing-codes/{code}/redeem", registrierung = true) { a ->
        val kopplung = kopplung(a["code"]).takeIf { it.geraet == null } ?: throw nichtGefunden("Dieser Code gilt nicht mehr.")
        val kind = b.kind(kopplung.kindId)
        val geraet = b.registriere(a, kind.id)
        kind.profilGeraete += geraet.id
        kopplung.geraet = json("id" to geraet.id, "identityId" to a.kennung, "keyPackage" to b.reserviere(geraet.id))
        json("identityId" to a.kennung, "deviceId" to geraet.id, "childAccountId" to kind.id, "supervisionGroupId" to kind.aufsicht)
    }
    get("/pairing-codes/{code}") { a ->
        val kopplung = kopplung(a["code"])
        b.kindVon(kopplung.kindId, a.kennung)
        json("redeemed" to (kopplung.geraet != null), "device" to kopplung.geraet)
    }
    delete("/pairing-codes/{code}") { a ->
        b.kindVon(kopplung(a["code"]).kindId, a.kennung)
        kopplungen.remove(a["code"].uppercase())
        null
    }

    post("/children") { a ->
        val kind = Kind(b.neueId(), a.rumpf.getString("supervisionGroupId"), a.rumpf.getString("guardianFeedGroupId"))
        b.legeGruppeAn(kind.aufsicht, a.geraet, kind.id)
        b.legeGruppeAn(kind.feed!!, a.geraet, kind.id)
        val chatId = b.neueId()
        kind.guardianships += json("guardianIdentityId" to a.kennung, "chatId" to chatId, "guardianshipId" to b.neueId())
        b.kinder[kind.id] = kind
        json("childAccountId" to kind.id, "chatId" to chatId)
    }
    get("/children") { a ->
        liste(b.kinder.values.filter { a.kennung in it.guardians() }.map { kind ->
            json(
                "childAccountId" to kind.id, "supervisionGroupId" to kind.aufsicht, "guardianFeedGroupId" to kind.feed,
                "ownChatId" to kind.guardianships.first { it.getString("guardianIdentityId") == a.kennung }.getString("chatId"),
                "stateRevision" to kind.stateRevision, "profileDeviceIds" to liste(kind.profilGeraete),
                "guardianships" to liste(kind.guardianships),
            )
        })
    }
    put("/children/{kind}/guardian-feed-group") { a ->
        val kind = b.kindVon(a["kind"], a.kennung)
        if (kind.feed == null) kind.feed = b.legeGruppeAn(a.rumpf.getString("groupId"), a.geraet, kind.id).id
        json("groupId" to kind.feed)
    }
}
