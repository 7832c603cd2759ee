package de.garvadex.core

import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.Feedregeln
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.RuleChange
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class GuardKern private constructor(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val postfach: Postfach,
    hinweis: (GuardAbgleich) -> Unit,
) : AutoCloseable {

    private val abgleiche = Abgleiche<GuardAbgleich>(hinweis)

    private var self: GuardianSelf? = null

    private val feedNeuSeither = AtomicBoolean()

    private val offen = AtomicBoolean()

    /** Reiht ein Feedereignis zum späteren Senden ein. */
    internal fun feedVormerken(kind: Child, eventId: String, art: String, subjectId: String?, details: Map<String, String>) {
        val guardian = self()
        val ereignis = Nutzlast.FeedEvent(eventId, art, kind.id, System.currentTimeMillis(),
            guardian.identityId, guardian.displayName, subjectId, details)
        ablage.feed.vormerken(eventId, kind.id, Nutzlasten.kodiere(ereignis), System.currentTimeMillis())
    }

    /** Reicht die wartenden Feedereignisse ein; angenommene werden als eigene Einträge erledigt. */
    @Synchronized
    fun sendeWartendeFeedEintraege() {
        // Nothing is sent while the store is closed or the guardian identity is not loaded.
        if (!offen.get() || self == null) return
        for (auftrag in ablage.feed.ausgang()) {
            val ereignis = Nutzlasten.lies(auftrag.nutzlast) as? Nutzlast.FeedEvent
            val kind = ablage.kind(auftrag.childId)
            if (ereignis == null || kind == null) {
                // Jobs with an unreadable payload or an unknown child can never be sent, so they
                // are finished without a feed entry.
                ablage.feed.erledige(auftrag, null); continue
            }
            val gruppe = kind.guardianFeedGroupId
            // Without a known feed group the job stays queued and is retried on a later pass.
            if (gruppe == null || !postfach.kenntGruppe(gruppe)) continue
            // Nicht in eine Gruppe senden, für die hier eine Vorbereitung liegt.
            if (ablage.hatVorbereitungFuer(gruppe)) continue
            // A stored submission number means an earlier send may already have gone through, so
            // it is settled with the service before anything is sent again.
            val planId = auftrag.submissionId
            if (planId != null) {
                // Schon eingereicht: beim Dienst nachfragen, ob die Einreichung angenommen wurde.
                when (val ergebnis = postfach.einreichungGeklaert(planId)) {
                    is ApiErgebnis.Erfolg -> {
                        val annahme = ergebnis.wert
                        // A null acceptance means the service did not take the earlier submission,
                        // so it is sent again under a new number.
                        if (annahme != null) {
                            ablage.feed.erledige(auftrag,
                                eigenerEintrag(ereignis, annahme.sequence, annahme.angenommenAt))
                            // The submission is confirmed only after the entry is stored locally.
                            postfach.einreichungBestaetigen(planId)
                            continue
                        }
                        // Nicht angenommen: Einreichnummer vergessen, dann frisch einreichen.
                        ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, null)
                    }
                    is ApiErgebnis.NichtErreichbar -> continue
                    is ApiErgebnis.Abgelehnt -> continue
                }
            }
            // The new submission number is stored before sending, so if the send outcome is lost,
            // the next pass asks the service about this number instead of submitting a second
            // time.
            val neuePlanId = Hex.neueKennzeichnung()
            ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, neuePlanId)
            when (val ergebnis = postfach.sende(gruppe, ereignis, neuePlanId)) {
                is ApiErgebnis.Erfolg -> {
                    ablage.feed.erledige(auftrag,
                        eigenerEintrag(ereignis, ergebnis.wert.sequence, ergebnis.wert.angenommenAt))
                    postfach.einreichungBestaetigen(neuePlanId)
                }
                is ApiErgebnis.NichtErreichbar -> continue
                is ApiErgebnis.Abgelehnt -> {
                    // Abgelehnt: Einreichnummer freigeben; endgültig Abgelehntes ist erledigt,
                    // bei 409 wird zusätzlich abgeholt.
                    ablage.feed.merkeEinreichung(auftrag.eventId, auftrag.childId, null)
                    // Every rejection clears the submission number. A final rejection finishes the
                    // job without an entry. A 409 fetches and leaves the job pending. Any other
                    // rejection stays pending for the next pass.
                    if (auftragsausgang(ergebnis) == Auftragsausgang.Erledigt) {
                        ablage.feed.erledige(auftrag, null)
                    } else if (ergebnis.status == 409) {
                        abholen()
                    }
                }
            }
        }
    }

    /** Einen Eintrag aus der eigenen Einreichung zählen: mit Zählernummer, die der Dienst nennt. */
    private fun eigenerEintrag(ereignis: Nutzlast.FeedEvent, sequence: Long, angenommenAt: Long) = FeedEntry(
        ereignis.eventId, ereignis.childAccountId, ereignis.eventKind,
        angenommenAt.takeIf { it > 0 } ?: ereignis.occurredAt, sequence,
        ereignis.actorIdentityId, ereignis.actorDisplayName,
        ereignis.subjectId, ereignis.details)

    /**
     * Übernimmt eine vorbereitete eigene Feedeinreichung mit der vom Dienst gemeldeten Folge
     * und Annahmezeit.
     */
    internal fun uebernimmEigenenFeedEintrag(job: JSONObject) {
        val eventId = job.optString("planId")
        val vorbereitet = ablage.feed.vorbereitet(eventId) ?: return
        val kindId = vorbereitet.first
        val ereignis = Nutzlasten.lies(vorbereitet.second) as? Nutzlast.FeedEvent
        // An entry is built only if the payload reads as a feed event, the child is known and the
        // event names that same child. Otherwise the preparation is taken over with no entry.
        val eintrag = if (ereignis != null && ablage.kind(kindId) != null && ereignis.childAccountId == kindId) {
            // A null committedSequence becomes 0. A null committedAt becomes 0, which makes
            // eigenerEintrag fall back to the event's occurredAt.
            eigenerEintrag(ereignis, if (job.isNull("committedSequence")) 0 else job.optLong("committedSequence"),
                if (job.isNull("committedAt")) 0 else zeitpunkt(job.optString("committedAt")))
        } else null
        val neu = eintrag != null && neuImFeed(eintrag.actorIdentityId)
        // The new-since flag is raised only when the store accepted the entry and it counts as
        // new.
        if (ablage.feed.uebernimmVorbereitet(eventId, eintrag, neu) && neu) feedNeuSeither.set(true)
        // Eigene Trennung: wie beim Empfang behandeln.
        if (eintrag != null && eintrag.eventKind == "ContactSeparated")
            trennungImFeed(eintrag.childAccountId, eintrag.eventId, eintrag.details["contactId"])
    }

    /** Nimmt eine empfangene Feednachricht für ein Kind entgegen. */
    private fun feedEmpfang(kindVorher: Child, empfang: Empfang) {
        // Messages for a child whose feed has ended are dropped.
        if (ablage.feed.beendet(kindVorher.id)) return
        when (val nutzlast = empfang.nutzlast) {
            // Beginn des Lesewegs: öffnet die Sicht, aber erzeugt nichts.
            is Nutzlast.FeedInit -> {
                // An init message for another child is ignored.
                if (nutzlast.childAccountId == kindVorher.id)
                    ablage.feed.sichtOeffnen(kindVorher.id, empfang.gruppe, empfang.angenommenAt?.takeIf { it > 0 } ?: System.currentTimeMillis())
            }
            is Nutzlast.FeedEvent -> {
                // An unknown sender only requests a child sync. Processing goes on, with
                // darfEntfernen false for this message.
                if (kindVorher.guardianContacts.none { it.identityId == empfang.absenderKennung })
                    abgleiche.verlange("Absender des Feed-Ereignisses noch unbekannt", GuardAbgleich.Kinder)
                // Nest verlassen zählt nur, wenn der Kontakt es lokal schon belegt.
                val nestVerlassenBelegt = nutzlast.eventKind == "ChildLeftNest" &&
                    run {
                        val peer = nutzlast.details["peerChildId"]
                        // A sync is requested when the leave is not yet stored, and the flag is
                        // then read again from the store.
                        if (ablage.kinderkontakte(kindVorher.id).none { it.peerChildId == peer && it.nestVerlassen })
                            abgleiche.verlange("Nest verlassen des Kontakts noch nicht abgeglichen", GuardAbgleich.Kontakte)
                        ablage.kinderkontakte(kindVorher.id).any { it.peerChildId == peer && it.nestVerlassen }
                    }
                val darfEntfernen = kindVorher.guardianContacts.any { it.identityId == empfang.absenderKennung }
                if (Feedregeln.annehmbar(nutzlast.eventKind, nutzlast.childAccountId, kindVorher.id,
                        nutzlast.actorIdentityId, empfang.absenderKennung, darfEntfernen,
                        nutzlast.details["codeKind"],
                        entfernenBelegt(kindVorher, nutzlast), nestVerlassenBelegt)) {
                    // Ein gültiges Ereignis ist der Beginn des Lesewegs.
                    kindVorher.guardianFeedGroupId?.let {
                        ablage.feed.sichtOeffnen(kindVorher.id, it, System.currentTimeMillis())
                    }
                    // The service's acceptance time is used when positive, otherwise the event's
                    // own time. For example, angenommenAt 0 falls back to occurredAt.
                    val eintrag = FeedEntry(nutzlast.eventId, kindVorher.id, nutzlast.eventKind,
                        empfang.angenommenAt?.takeIf { it > 0 } ?: nutzlast.occurredAt, empfang.sequence,
                        nutzlast.actorIdentityId, nutzlast.actorDisplayName, nutzlast.subjectId, nutzlast.details)
                    val neu = neuImFeed(eintrag.actorIdentityId)
                    if (ablage.feed.eintragen(eintrag, neu) && neu) feedNeuSeither.set(true)
                    // Entfernt oder zurückgezogen: die Mitgliedschaft des Kindes in der Gruppe endet.
                    if (nutzlast.eventKind == "ChildRemovedFromGroup" ||
                        nutzlast.eventKind == "ChildWithdrawnFromGroup") {
                        nutzlast.details["groupId"]?.let {
                            mitgliedschaftDesKindesEndet(GroupMemberKind.Child, kindVorher.id, it,
                                eintrag.eventId)
                        }
                    }
                    // Eine Trennung im Feed wird lokal nachgezogen.
                    if (nutzlast.eventKind == "ContactSeparated")
                        trennungImFeed(kindVorher.id, nutzlast.eventId, nutzlast.details["contactId"])
                    val feld = nutzlast.details["field"]
                    // Only fields in freigabestufen go into the rule log. Missing old or new
                    // values become empty, and a missing or non-numeric stateRevision becomes 0.
                    if (nutzlast.eventKind == "ChildSettingChanged" && feld != null &&
                        feld in Einstellungsfeld.freigabestufen)
                        ablage.ergaenzeProtokoll(kindVorher.id, RuleChange(nutzlast.eventId, feld,
                            nutzlast.details["oldValue"].orEmpty(), nutzlast.details["newValue"].orEmpty(),
                            nutzlast.actorIdentityId, nutzlast.actorDisplayName, eintrag.occurredAt,
                            nutzlast.details["stateRevision"]?.toLongOrNull() ?: 0))
                }
            }
            else -> Unit
        }
    }

    /** Die abgelegten Kontakte eines Kindes; leer, solange die Ablage nicht offen ist. */
    fun kinderkontakte(kindId: String): List<Kinderkontakt> =
        if (offen.get()) ablage.kinderkontakte(kindId) else emptyList()

    /** Lädt die Kontakte eines Kindes neu vom Dienst und legt sie ab. */
    fun kontakteAktualisieren(kindId: String): Handlung<List<Kinderkontakt>> {
        // With the store closed, no request is made.
        if (!offen.get()) return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
        val wert = when (val liste = api.getListe("/children/$kindId/contacts")) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(liste.meldung)
            is ApiErgebnis.Erfolg -> liste.wert
        }
        ablage.setzeKinderkontakte(kindId, (0 until wert.length()).map { index ->
            val kontakt = wert.getJSONObject(index)
            val peerProfile = kontakt.optJSONArray("peerProfileIdentityIds")
            Kinderkontakt(
                kontakt.getString("contactId"), kindId, kontakt.getString("peerChildAccountId"), "",
                kontakt.getString("chatId"), kontakt.getString("groupId"), kontakt.getString("state"),
                zeitpunkt(kontakt.getString("createdAt")),
                if (kontakt.isNull("separatedAt")) null else zeitpunkt(kontakt.getString("separatedAt")),
                "",
                (0 until (peerProfile?.length() ?: 0)).map { peerProfile!!.getString(it) },
                if (kontakt.isNull("separationKind")) null else kontakt.optString("separationKind"))
        })
        // Für Kontakte, die das Nest verlassen haben, endet der Prüfstand.
        ablage.kinderkontakte(kindId).filter { it.nestVerlassen }
            .forEach { nestPruefstandBeenden(it.chatId) }
        // The result is read back from the store after saving.
        return Handlung.Erledigt(ablage.kinderkontakte(kindId))
    }
}
