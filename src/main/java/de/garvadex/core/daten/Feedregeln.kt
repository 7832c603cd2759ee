package de.garvadex.core.daten

/** Die Felder, deren Änderung ins Regelprotokoll eines Kindes kommt. */
object Einstellungsfeld {
    const val READ_ALONG = "ReadAlong"
    const val MEDIA_CONTROL = "MediaControl"
    const val SEND_IMAGES_AND_VIDEOS = "SendImagesAndVideos"
    const val SEND_VOICE = "SendVoice"
    const val SAVE_TO_DEVICE = "SaveToDevice"

    val freigabestufen: Set<String> = setOf(READ_ALONG, MEDIA_CONTROL, SEND_IMAGES_AND_VIDEOS, SEND_VOICE, SAVE_TO_DEVICE)
}

/** Eine Änderung einer einzelnen Freigabestufe: [feld] aus [Einstellungsfeld], [wert] als Text. */
data class Regelaenderung(val feld: String, val wert: String) {
    /** Die Regeln mit dem geänderten Feld; ein unbekanntes Feld oder ein unlesbarer Wert ändert nichts. */
    fun anwenden(rules: Rules): Rules = when (feld) {
        Einstellungsfeld.READ_ALONG -> wert.toBooleanStrictOrNull()?.let { rules.copy(readAlong = it) }
        Einstellungsfeld.MEDIA_CONTROL -> wert.toBooleanStrictOrNull()?.let { rules.copy(mediaControl = it) }
        Einstellungsfeld.SEND_IMAGES_AND_VIDEOS ->
            SendMedia.entries.firstOrNull { it.name == wert }?.let { rules.copy(sendImagesAndVideos = it) }
        Einstellungsfeld.SEND_VOICE -> SendVoice.entries.firstOrNull { it.name == wert }?.let { rules.copy(sendVoice = it) }
        Einstellungsfeld.SAVE_TO_DEVICE -> wert.toBooleanStrictOrNull()?.let { rules.copy(saveToDevice = it) }
        else -> null
    } ?: rules
}

/** Was in den Feed eines Kindes kommt und welche empfangenen Feed-Ereignisse gelten. */
object Feedregeln {
    /** Art, Gegenstand und Angaben eines Feed-Ereignisses aus einem Kontaktvorgang. */
    data class Angaben(val art: String, val subjectId: String?, val details: Map<String, String>)

    /** Die Freigabestufen als Feld zu Wert. */
    fun felder(rules: Rules): Map<String, String> = mapOf(
        Einstellungsfeld.READ_ALONG to rules.readAlong.toString(),
        Einstellungsfeld.MEDIA_CONTROL to rules.mediaControl.toString(),
        Einstellungsfeld.SEND_IMAGES_AND_VIDEOS to rules.sendImagesAndVideos.name,
        Einstellungsfeld.SEND_VOICE to rules.sendVoice.name,
        Einstellungsfeld.SAVE_TO_DEVICE to rules.saveToDevice.toString(),
    )

    /** Je Feld, dessen Wert sich geändert hat, eine [Feldaenderung]; ein fehlender Wert gilt als leer. */
    fun aenderungen(vorher: Map<String, String>, nachher: Map<String, String>): List<Feldaenderung> =
        (vorher.keys + nachher.keys).mapNotNull { feld ->
            val alt = vorher[feld].orEmpty()
            val neu = nachher[feld].orEmpty()
            if (alt == neu) null else Feldaenderung(feld, alt, neu)
        }

    /**
     * Connect und Separate nennen das andere Kind, Redeem die neuen und die schon bestehenden
     * Kontakte; andere Vorgänge ergeben kein Ereignis.
     */
    fun ausKontaktvorgang(
        operationKind: String,
        eigenesKindId: String,
        eingeladenesKindId: String?,
        peerKindIds: List<String>,
        bestehendeKontakte: List<String>,
    ): Angaben? {
        val andere = peerKindIds.filter { it != eigenesKindId }
        return when (operationKind) {
            "Connect", "Separate" -> {
                val peer = andere.firstOrNull() ?: return null
                Angaben(if (operationKind == "Connect") "ContactConnected" else "ContactSeparated", peer, mapOf("peerChildId" to peer))
            }
            "Redeem" -> Angaben(
                "ContactCodeRedeemed",
                eingeladenesKindId?.takeIf { it != eigenesKindId },
                mapOf(
                    "newContactChildIds" to andere.filter { it !in bestehendeKontakte }.joinToString(","),
                    "existingContactChildIds" to bestehendeKontakte.filter { it != eigenesKindId }.joinToString(","),
                ),
            )
            else -> null
        }
    }

    /**
     * Ein empfangenes Ereignis gilt nur für das eigene Kind und nur vom Handelnden selbst; Entfernen
     * und Zurückziehen nur von einem Guardian mit Beleg, Nest verlassen nur mit lokalem Beleg,
     * Code-Ereignisse nur mit bekannter Codeart.
     */
    fun annehmbar(
        eventKind: String,
        payloadChildId: String,
        kindId: String,
        actorIdentityId: String,
        absenderKennung: String,
        darfEntfernen: Boolean,
        codeKind: String?,
        entfernenBelegt: Boolean,
        nestVerlassenBelegt: Boolean,
    ): Boolean {
        if (payloadChildId != kindId) return false
        // Leaving the nest has no acting guardian; only the local record vouches for it.
        if (eventKind == "ChildLeftNest") return nestVerlassenBelegt
        if (actorIdentityId != absenderKennung) return false
        return when (eventKind) {
            "ChildRemovedFromGroup", "ChildWithdrawnFromGroup" -> darfEntfernen && entfernenBelegt
            "CodeCreated", "CodeRevoked", "CodeRedeemed" -> codeKind == "Pairing" || codeKind == "Guardian"
            else -> true
        }
    }
}
