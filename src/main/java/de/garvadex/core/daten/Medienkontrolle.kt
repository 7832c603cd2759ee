package de.garvadex.core.daten

/** Regeln für Medien: Quelle, Größe, Speichern und die Prüfung durch Guardians. */
object Medienkontrolle {
    const val MAX_BYTES = 100L * 1024 * 1024

    /** Eine Aufnahme ist eine Sprachnachricht, aus der Galerie kommen Bilder und Videos. */
    fun passt(quelle: Medienquelle, art: MessageKind): Boolean = when (quelle) {
        Medienquelle.Aufnahme -> art == MessageKind.Voice
        Medienquelle.Galerie -> art == MessageKind.Image || art == MessageKind.Video
    }

    fun passtInGrenze(bytes: Long): Boolean = bytes in 1..MAX_BYTES

    /** Gespeichert wird eine vorhandene Datei: eine eigene immer, eine fremde nur ohne Ablehnung. */
    fun speicherbar(nachricht: Message, eigene: Boolean): Boolean =
        nachricht.istMedien && nachricht.media != null &&
            nachricht.mediaAvailability == MediaAvailability.Available &&
            (eigene || nachricht.peerReview == null || nachricht.peerReview == ReviewState.Approved)

    /**
     * Führt einen Entscheid mit dem bisherigen Stand zusammen: eine beendete Prüfung bleibt beendet,
     * eine Freigabe bleibt gegen eine spätere Ablehnung stehen, sonst gilt der neue.
     */
    fun zusammenfuehren(bisher: ReviewState, neu: ReviewState): ReviewState = when {
        bisher == ReviewState.Ended -> bisher
        bisher == ReviewState.Approved && neu == ReviewState.Rejected -> bisher
        neu == ReviewState.Waiting && bisher != ReviewState.Waiting -> bisher
        else -> neu
    }

    /** Eingehende Medien warten auf eine Prüfung, wenn die Kontrolle an ist und weder ein eigener Guardian noch das Kind selbst sie sendet. */
    fun wartetEingehend(mediaControl: Boolean, eigentuemer: Boolean, vomKindSelbst: Boolean): Boolean =
        mediaControl && !eigentuemer && !vomKindSelbst

    /** Den Prüfstand der Gegenseite meldet nie ein Profil des Kindes selbst. */
    fun pruefstandGilt(absender: String, kindProfile: List<String>): Boolean =
        absender.isNotBlank() && absender !in kindProfile

    /** Der Prüfstand der Gegenseite nach einer neuen Meldung. */
    fun peerStand(bisher: ReviewState?, neu: ReviewState): ReviewState? =
        if (bisher == null) neu else zusammenfuehren(bisher, neu)
}

/** Regeln für den Gruppenstand (Kindvertretungen). */
object Gruppenstandsregel {
    /**
     * Die eigene Rolle nach dem Abgleich der Gruppenliste: sind hier Gruppendaten angekommen und
     * kein neuerer Stand ausstehend, gilt die Liste der Kindvertretungen, sonst die Angabe des
     * Betreibers.
     */
    fun rolleImAbgleich(vorhandeneGruppe: ChatGroup?, eigeneIdentityId: String?, angabeDesBetreibers: Boolean): Boolean {
        val gruppe = vorhandeneGruppe ?: return angabeDesBetreibers
        if (eigeneIdentityId == null || gruppe.detailsRevision <= 0 || gruppe.standAusstehend) return angabeDesBetreibers
        return gruppe.groupGuardians.any { it.identityId == eigeneIdentityId }
    }

    /** Die Kindvertretungen, auf denen eine Änderung aufsetzt; ohne Gruppendaten man selbst. */
    fun basis(gruppe: ChatGroup, selbst: GroupGuardian): List<GroupGuardian> =
        if (gruppe.detailsRevision > 0 || gruppe.groupGuardians.isNotEmpty()) gruppe.groupGuardians else listOf(selbst)
}
