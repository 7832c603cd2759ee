package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.OffeneErnennung
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.alsSql
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import java.util.concurrent.atomic.AtomicBoolean

class GuardKern(
    private val db: Datenbank,
    private val ablage: GuardAblage,
    private val api: ApiClient,
) : AutoCloseable {

    private var self: GuardianSelf? = null
    private val offen = AtomicBoolean(true)

    /** Gruppenliste vom Server holen und mit dem lokalen Stand abgleichen. */
    fun gruppenAktualisieren(): Boolean {
        if (!offen.get() || self == null) return false
        val antwort = api.getListe("/chat-groups")
        if (antwort !is ApiErgebnis.Erfolg) return false
        val liste = antwort.wert
        for (i in 0 until liste.length()) {
            val g = liste.getJSONObject(i)
            val gruppenId = g.getString("id")
            // Groups deleted locally are skipped but still count as listed below, so they are
            // never marked as ended.
            if (Gruppenloeschung.istGeloescht(db.alsSql(), gruppenId)) continue
            val vorhanden = ablage.gruppe(gruppenId)
            val mitgliederJson = g.getJSONArray("members")
            val mitglieder = (0 until mitgliederJson.length()).map { j ->
                val m = mitgliederJson.getJSONObject(j)
                // valueOf throws on an unknown memberKind, which ends the refresh mid-list. Groups
                // stored before that point stay stored.
                val art = GroupMemberKind.valueOf(m.getString("memberKind"))
                val mitgliedId = m.getString("memberId")
                GroupMember(
                    memberKind = art,
                    memberId = mitgliedId,
                    // Der Anzeigename bleibt lokal.
                    displayName = vorhanden?.members
                        ?.firstOrNull {
                            it.memberKind.name == m.getString("memberKind") &&
                                it.memberId == mitgliedId
                        }
                        ?.displayName ?: "",
                    joinedAt = zeitpunkt(m.getString("joinedAt")),
                )
            }
            val meineKinder = g.optJSONArray("ownChildIds")?.let { kinder ->
                (0 until kinder.length()).map { kinder.getString(it) }
            } ?: emptyList()
            val rolle = Gruppenstandsregel.rolleImAbgleich(
                vorhandeneGruppe = vorhanden,
                meineInternId = self?.identityId,
                anfrageIstHauptverantwortung = g.optBoolean("isOwnGroupGuardian"),
            )
            // A group that is listed again is stored as active, and any earlier end event is
            // cleared.
            ablage.setzeGruppe(
                ChatGroup(
                    id = gruppenId,
                    // Der Gruppenname kommt nicht vom Server.
                    name = vorhanden?.name,
                    status = g.optString("status", "Open"),
                    members = mitglieder,
                    isOwnMember = g.optBoolean("isOwnMember"),
                    isOwnGroupGuardian = rolle,
                    ownChildIds = meineKinder,
                    creatorIdentityId = g.optString("creatorIdentityId"),
                    createdAt = zeitpunkt(g.getString("createdAt")),
                    zustand = "Active",
                    endedEventId = null,
                ),
            )
            val offeneErnennung = g.optJSONObject("openAppointment")?.let {
                OffeneErnennung(
                    appointmentId = it.getString("appointmentId"),
                    appointedByInternalIdentityId = it.optString("appointedByIdentityId"),
                    createdAt = zeitpunkt(it.optString("createdAt")),
                )
            }
            ablage.setzeServerStand(
                gruppenId = gruppenId,
                // -1, wenn der Server keine Revision liefert.
                revision = if (g.has("detailsRevision")) g.optLong("detailsRevision") else -1L,
                openAppointment = offeneErnennung,
            )
        }
        // Nicht mehr gelistete, noch aktive Gruppen gelten als beendet.
        val gelisteteIds = (0 until liste.length()).map { liste.getJSONObject(it).getString("id") }.toSet()
        // Groups that are already ended are left unchanged, so their end event is kept.
        ablage.gruppen().filter { it.id !in gelisteteIds && !it.beendet }.forEach { gruppe ->
            ablage.setzeGruppe(gruppe.copy(zustand = "Ended"))
        }
        return true
    }

    /** Die darstellbaren Ereignisse nach der gespeicherten Sichtregel. */
    fun sichtbareGruppenEreignisse(gruppe: ChatGroup): List<GroupHistoryEvent> {
        if (!offen.get()) return emptyList()
        val sichtbar = zulaessigeGruppenEreignisse(gruppe)
        return gruppennamen(gruppe).ereignisse(sichtbar)
    }

    /**
     * Sichtregel: nur Ereignisse mit darstellbarem Text. Ohne eigene Rolle und ohne
     * Mitgliedschaft bleiben nur Ereignisse bis zur Sichtgrenze sowie die über
     * mitlesende Kinder sichtbaren.
     */
    private fun zulaessigeGruppenEreignisse(gruppe: ChatGroup): List<GroupHistoryEvent> {
        // Events without displayable text are dropped before any visibility rule applies.
        val unaufgeloest = ablage.gruppenEreignisse(gruppe.id).filter { ereignisText(it) != null }
        val mitsehen = gruppe.isOwnGroupGuardian || gruppe.isOwnMember
        if (mitsehen) return unaufgeloest
        val abSequenz = gruppe.roleVisibleUntilSequence
        if (abSequenz != null) {
            // An event without a sequence counts as 0, so it always falls within the visibility
            // limit. Later events are shown only through reading-along children.
            return unaufgeloest.filter { (it.sequence ?: 0L) <= abSequenz } +
                sichtUeberKinder(
                    gruppe,
                    unaufgeloest.filter { (it.sequence ?: 0L) > abSequenz },
                )
        }
        return sichtUeberKinder(gruppe, unaufgeloest)
    }

    /**
     * Ohne eigene Rolle sind Ereignisse ab dem frühesten Beitritt eines mitlesenden
     * Kindes sichtbar. In einer beendeten Gruppe bleibt alles sichtbar, wenn man selbst
     * als Elternteil in der Historie vorkommt; sonst zählen dort alle eigenen Kinder.
     */
    private fun sichtUeberKinder(
        gruppe: ChatGroup,
        alle: List<GroupHistoryEvent>,
    ): List<GroupHistoryEvent> {
        if (alle.isEmpty()) return alle
        val ereignisse = ablage.gruppenEreignisse(gruppe.id)
        val eigeneInternId = self?.identityId
        // In an ended group, appearing in the history as a Guardian with one's own identity makes
        // every passed-in event visible.
        if (gruppe.beendet && eigeneInternId != null) {
            val ober = ereignisse.firstOrNull {
                it.memberKind == GroupMemberKind.Guardian && it.memberId == eigeneInternId
            }
            if (ober != null) return alle
        }
        // Ended groups are no longer refreshed from the list, so every local child counts instead
        // of the stored ownChildIds.
        val kinderIds = if (gruppe.beendet) {
            ablage.kinder().map { it.id }
        } else {
            gruppe.ownChildIds
        }
        val mitlesend = kinderIds.mapNotNull { ablage.kind(it) }
            .filter { it.rules.readAlong }
            .map { it.id }
        // Without a reading-along child, nothing beyond the limit is visible.
        if (mitlesend.isEmpty()) return emptyList()
        // Bei mehrfachem Beitritt gilt der früheste.
        val ersterBeitritt = ereignisse
            .filter {
                it.kind == "MemberJoined" &&
                    it.memberKind == GroupMemberKind.Child &&
                    it.memberId in mitlesend
            }
            .minOfOrNull { it.reihenfolge }
            ?: return emptyList()
        // Example: reading-along children joined at positions 7 and 3. Events from position 3
        // onward are shown.
        return alle.filter { it.reihenfolge >= ersterBeitritt }
    }

    /** Das Ereignis, mit dem die Gruppe beendet wurde. */
    fun gruppenEndeEreignis(gruppe: ChatGroup): GroupHistoryEvent? {
        if (!offen.get()) return null
        if (!gruppe.beendet) return null
        // If endedEventId is missing or matches no stored event, there is no end event.
        val ereignis = ablage.gruppenEreignisse(gruppe.id)
            .firstOrNull { it.id == gruppe.endedEventId } ?: return null
        return gruppennamen(gruppe).ereignis(ereignis)
    }
}
