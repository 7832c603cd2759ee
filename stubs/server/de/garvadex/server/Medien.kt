// Stand-in for the Garvadex backend server, which can't be had: media files, kept as the
// encrypted blobs the clients upload (the server never sees a key).
package de.garvadex.server

import java.util.Base64

fun Routen.medien(b: Bestand) {
    post("/media") { a ->
        val id = b.neueId()
        b.medien[id] = Base64.getDecoder().decode(a.rumpf.getString("data"))
        json("mediaId" to id)
    }
    get("/media/{id}") { a ->
        val blob = b.medien[a["id"]] ?: throw nichtGefunden("Diese Datei gibt es nicht.")
        json("data" to b64(blob))
    }
}
