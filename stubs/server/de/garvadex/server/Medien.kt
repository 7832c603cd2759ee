// Stand-in for the Garvadex backend server, which can't be had: media files, kept as the
// encrypted blobs the clients upload (the server never sees a key).
package de.garvadex.server

import de.garvadex.core.protokoll.Base64Text

fun Routen.medien(b: Bestand) {
    post("/media") { a ->
        val id = b.neueId()
        b.medien[id] = Base64Text.lies(a.rumpf.getString("data"))
        json("mediaId" to id)
    }
    get("/media/{id}") { a ->
        val blob = b.medien[a["id"]] ?: throw nichtGefunden("Diese Datei gibt es nicht.")
        json("data" to Base64Text.kodiere(blob))
    }
}
