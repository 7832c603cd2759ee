// Stand-in for the Garvadex backend server, which can't be had: device mailboxes, submissions,
// key packages and push addresses.
package de.garvadex.server

import org.json.JSONObject

fun Routen.postfach(b: Bestand) {
    get("/messages") { a ->
        val nach = a.abfrage["after"]?.toLongOrNull() ?: 0L
        val anzahl = a.abfrage["limit"]?.toIntOrNull() ?: 100
        val eingang = b.geraete.getValue(a.geraet).eingang
        json("messages" to liste(eingang.filter { it.getLong("cursor") > nach }.take(anzahl)))
    }
    post("/messages/ack") { a ->
        val bis = a.rumpf.getLong("upTo")
        b.geraete.getValue(a.geraet).eingang.removeAll { it.getLong("cursor") <= bis }
        null
    }

    put("/submissions/{id}") { a ->
        b.einreichungen[a["id"]]?.let { return@put it }
        val r = a.rumpf
        if (r.texte("mediaIds").any { it !in b.medien }) throw Fehler(404, "MediaNotFound", "Eine Datei dieser Nachricht fehlt beim Server.")
        val gruppe = b.gruppe(r.getString("groupId"))
        val zugelassen = r.texte("admittedDeviceIds")
        r.textOderNull("admissionId")?.let { id ->
            if (b.aufnahmen[id]?.takeIf { it.first == gruppe.id && it.second in zugelassen } == null) {
                throw konflikt("AdmissionUnknown", "Diese Geräteaufnahme ist nicht mehr offen.")
            }
            b.aufnahmen.remove(id)
        }
        val erwartet = if (r.isNull("expectedEpoch")) null else r.getLong("expectedEpoch")
        val standsRevision = if (r.isNull("expectedStateRevision")) null else r.getLong("expectedStateRevision")
        val ergebnis = b.einreichen(gruppe, a.geraet, erwartet, r.objekte("items"), zugelassen, standsRevision)
        b.einreichungen[a["id"]] = ergebnis
        ergebnis
    }
    get("/submissions/{id}") { a -> b.einreichungen[a["id"]] ?: throw nichtGefunden("Diese Einreichung ist unbekannt.") }
    post("/submissions/{id}/ack") { a -> b.einreichungen.remove(a["id"]); null }

    post("/key-packages") { a ->
        b.geraete.getValue(a.geraet).keyPackages += a.rumpf.texte("keyPackages")
        null
    }
    get("/key-packages/count") { a -> JSONObject().put("available", b.geraete.getValue(a.geraet).keyPackages.size) }
    put("/push-token") { a ->
        b.geraete.getValue(a.geraet).pushToken = a.rumpf.textOderNull("pushToken")
        null
    }
}
