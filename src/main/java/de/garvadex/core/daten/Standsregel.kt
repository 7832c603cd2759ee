package de.garvadex.core.daten

/** Wann ein empfangener Standsupdate eines Kindes gilt. */
object Standsregel {
    /**
     * [standsRevision]: der lokale Stand; [eingangsRevision]: die Revision, die der Betreiber der
     * Nachricht mitgab (0 = keine); [grundrevision]: der Stand, auf dem der Absender aufsetzte;
     * [vollrevision]: ob der Update alle Regeln trägt.
     */
    fun wirkung(standsRevision: Long, eingangsRevision: Long, grundrevision: Long, vollrevision: Boolean): Standswirkung {
        // Without a revision from the server the update counts as one step past its base.
        val neu = if (eingangsRevision > 0) eingangsRevision else grundrevision + 1
        if (neu <= standsRevision) return Standswirkung.Verwerfen
        // Changes between the local state and the update's base never arrived here. Only an
        // update that carries all rules closes that gap; otherwise the local revision stays.
        val luecke = grundrevision > standsRevision
        return Standswirkung.Uebernehmen(
            revision = if (luecke && !vollrevision) standsRevision else neu,
            // A name set on an older state than the local one would undo a later rename.
            nameGilt = grundrevision >= standsRevision,
        )
    }

    /**
     * Nach einem Abgleich gilt der ältere der beiden Stände: die Standsupdates dazwischen tragen
     * die Änderungen und wirken nur über einem älteren lokalen Stand.
     */
    fun nachAbgleich(lokal: Long, server: Long): Long = minOf(lokal, server)
}

/** Welche Hinweise das Kindgerät aus dem Neuen seiner Profile zeigt. */
object Benachrichtigungsplan {
    /**
     * Ein angemeldetes Profil bekommt je Chat mit Ungelesenem einen Hinweis, ein abgemeldetes nur
     * einen mit der Anzahl, ohne Inhalte. Der Name steht nur dabei, wenn mehrere Profile da sind.
     * Neu ist ein Hinweis, wenn in seinem Chat seit dem letzten Mal etwas angekommen ist.
     */
    fun kind(neues: List<ProfilNeues>): List<Hinweis> = neues.flatMap { profil ->
        val chats = profil.chats.filter { it.anzahl > 0 }
        if (!profil.signedOut) {
            chats.map { Hinweis.Chat(profil.identityId, it, it.chatId in profil.neuSeither, "${profil.identityId}/${it.chatId}") }
        } else if (chats.isEmpty()) {
            emptyList()
        } else {
            listOf(
                Hinweis.Profil(
                    profil = profil.identityId,
                    name = profil.name.takeIf { neues.size > 1 },
                    anzahl = chats.sumOf { it.anzahl },
                    neu = chats.any { it.chatId in profil.neuSeither },
                    kennung = profil.identityId,
                ),
            )
        }
    }
}
