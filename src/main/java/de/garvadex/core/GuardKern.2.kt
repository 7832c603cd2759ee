package de.garvadex.core

import de.garvadex.core.daten.AusstehendeAenderung
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Einstellungsfeld
import de.garvadex.core.daten.Feedregeln
import de.garvadex.core.daten.Feldaenderung
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.RuleChange
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.Nutzlast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class GuardKern : AutoCloseable {

    /** Ob der Kern offen ist. Geschlossen liefern die Abfragen hier nichts. */
    private val offen = AtomicBoolean(false)

    /** Die eigenen Zugangsdaten; null, solange sie nicht bekannt sind. */
    private var self: GuardianSelf? = null

    private val mls: MlsSitzung

    private val api: ApiClient
    private val ablage: GuardAblage
    private val postfach: Postfach

    /** Der Eintrag „du selbst” in der Kontaktliste eines Kindes. */
    private fun eigenerKontakt(
        kind: Child,
        self: GuardianSelf,
        chatId: String,
    ) = GuardianContact(
        user = self.identityId,
        displayName = kind.guardianDisplayName(self),
        chatId = chatId,
        guardianDisplayName = self.displayName,
    )

    /** Die lokal gespeicherten Kinder. Ist der Kern geschlossen: leer. */
    fun kinder(): List<Child> = if (offen.get()) ablage.kinder() else emptyList()

    /** Das Kind mit dieser Kennung, sofern bekannt. Ist der Kern geschlossen: nichts. */
    fun kind(id: String): Child? = if (offen.get()) ablage.kind(id) else null

    /** Legt ein Kind an: erst die beiden Gruppen lokal, dann das Kind beim Server. */
    fun kindAnlegen(kindname: String): Handlung<Child> {
        // A missing or invalid name stops before any group is created.
        val name = Regeln.name(kindname) ?: return Handlung.Abgelehnt("Ein Name ist nötig.")

        // Both groups are created before the server call, because their ids are sent with it.
        val supervisionGroupId = Hex.neueKennzeichnung()
        try {
            mls.gruppeAnlegen(Hex.zuBytes(supervisionGroupId))
        } catch (e: Exception) {
            return Handlung.Abgelehnt("Die Aufsichtsgruppe ließ sich nicht anlegen: ${e.message}")
        }
        val feedGroupId = Hex.neueKennzeichnung()
        try {
            mls.gruppeAnlegen(Hex.zuBytes(feedGroupId))
        } catch (e: Exception) {
            return Handlung.Abgelehnt("Die Feed-Gruppe ließ sich nicht anlegen: ${e.message}")
        }

        // If this fails, the two groups already created in the session stay as they are.
        val erzeugt = api.post(
            "/children",
            JSONObject()
                .put("supervisionGroupId", supervisionGroupId)
                .put("guardianFeedGroupId", feedGroupId),
        )
        when (erzeugt) {
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(erzeugt.meldung)
            is ApiErgebnis.Erfolg -> Unit
        }
        val self = self()
        val childAccountId = erzeugt.wert.getString("childAccountId")
        val chatId = erzeugt.wert.getString("chatId")

        val child = Child(
            childAccountId,
            name,
            null,
            supervisionGroupId,
            feedGroupId,
            chatId,
            0L,
            Rules.startwert,
            emptyList(),
            emptyList(),
            emptyList(),
            System.currentTimeMillis(),
        )
        ablage.setzeKind(child)
        ablage.setzeGuardianKontakt(child.id, eigenerKontakt(child, self, chatId))
        // Der Feed des neuen Kindes wird hier geöffnet.
        ablage.feed.sichtOeffnen(child.id, feedGroupId, System.currentTimeMillis())
        // Prefer the stored record and fall back to the one built here.
        return Handlung.Erledigt(ablage.kind(child.id) ?: child)
    }

    /**
     * Gleicht die Kinder, Gruppen und Kontakte mit dem Server ab.
     * Spricht der Server nicht, bleibt der Zwischenstand unverändert.
     */
    fun kinderAktualisieren(): Boolean {
        // Closed core or unknown own credentials: no server call, result false.
        if (!offen.get() || self == null) return false
        val ergebnis = api.getListe("/children")
        // Any non-success leaves storage untouched.
        if (ergebnis !is ApiErgebnis.Erfolg) return false

        val server = ergebnis.wert
        val self = self()
        for (i in 0 until server.length()) {
            val eintrag = server.getJSONObject(i)
            val childAccountId = eintrag.getString("childAccountId")
            val bisher = ablage.kind(childAccountId)

            ablage.feed.wiederZustaendig(childAccountId)
            // Fehlt die Feed-Gruppe oder ist sie leer, bleibt die lokal bekannte.
            val neueGruppe = (if (eintrag.isNull("guardianFeedGroupId")) null else eintrag.getString("guardianFeedGroupId"))
                ?.takeIf { it.isNotBlank() }
                ?: bisher?.guardianFeedGroupId

            // A known child merges local and server revisions. If the server omits stateRevision,
            // the local value is passed for both. A new child starts at 0.
            val nachAbgleich = if (bisher != null) {
                Standsregel.nachAbgleich(
                    bisher.stateRevision,
                    eintrag.optLong("stateRevision", bisher.stateRevision),
                )
            } else {
                0L
            }
            // Children unknown locally get an empty name. Profiles, contacts and log are passed
            // empty, and profiles and contacts are filled in by the loops below.
            ablage.setzeKind(
                Child(
                    childAccountId,
                    bisher?.name ?: "",
                    bisher?.guardianDisplayNameOverride,
                    eintrag.getString("supervisionGroupId"),
                    neueGruppe,
                    eintrag.getString("ownChatId"),
                    nachAbgleich,
                    bisher?.rules ?: Rules.startwert,
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    bisher?.createdAt ?: System.currentTimeMillis(),
                ),
            )

            // Nur Profile, die lokal schon bekannt sind, werden wieder eingetragen.
            val profile = bisher?.profiles ?: emptyList()
            val profilIds = eintrag.optJSONArray("profileDeviceIds")
            if (profilIds != null) for (j in 0 until profilIds.length()) {
                val deviceId = profilIds.getString(j)
                // Device ids without a local profile are skipped, so profiles come only from local
                // data.
                val lokal = profile.firstOrNull { it.deviceId == deviceId } ?: continue
                ablage.ergaenzeProfil(childAccountId, lokal)
            }

            // Die Server-Liste erneuert den eigenen Kontakt und trägt die übrigen ein.
            val bekannteChats = mutableSetOf<String>()
            val guardianships = eintrag.optJSONArray("guardianships") ?: JSONArray()
            for (k in 0 until guardianships.length()) {
                val guardianship = guardianships.getJSONObject(k)
                val user = guardianship.getString("guardianIdentityId")
                val chatId = guardianship.getString("chatId")
                bekannteChats += chatId
                val kontakt = if (user == self.identityId) {
                    // The own contact is built from the record just stored, so its display name
                    // reflects it. Without that record the entry is skipped.
                    val gefunden = ablage.kind(childAccountId) ?: continue
                    eigenerKontakt(gefunden, self, chatId).copy(
                        guardianshipId = guardianship.getString("guardianshipId"),
                    )
                } else {
                    // Other guardians arrive without a display name.
                    GuardianContact(
                        user = user, displayName = "", chatId = chatId, guardianshipId = guardianship.getString("guardianshipId"),
                    )
                }
                ablage.setzeGuardianKontakt(childAccountId, kontakt)
            }
            // Kontakte, die der Server nicht mehr führt, enden.
            for (kontakt in ablage.kind(childAccountId)?.guardianContacts.orEmpty()) {
                // Contacts already ended keep their end time.
                if (!kontakt.beendet && kontakt.chatId !in bekannteChats) {
                    ablage.beendeGuardianKontakt(childAccountId, kontakt.chatId, System.currentTimeMillis())
                }
            }
        }
        // Kinder, die der Server nicht mehr führt, vergisst der Feed.
        val aktuell = (0 until server.length()).map { server.getJSONObject(it).getString("childAccountId") }.toSet()
        for (verloren in ablage.kinder().filter { it.id !in aktuell }) {
            ablage.feed.vergiss(verloren.id)
        }
        return true
    }

    /**
     * Benennt ein Kind um oder ändert den eigenen Anzeigenamen je Kind.
     * Beides geht als neuer Stand an die Aufsichtsgruppe.
     */
    fun kindUmbenennen(
        kindId: String,
        kindname: String? = null,
        nameJeKind: String? = null,
    ): Handlung<Child> {
        val bisher = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // An invalid new name rejects the call. A null name keeps the old one.
        val neuerName = kindname?.let { Regeln.name(it) ?: return Handlung.Abgelehnt("Ein Name ist nötig.") }
            ?: bisher.name
        // A given per-child name passes through Regeln.nameJeKind. Null keeps the current
        // override.
        val neuerNameJeKind = if (nameJeKind != null) Regeln.nameJeKind(nameJeKind) else bisher.guardianDisplayNameOverride
        val nameGeaendert = neuerName != bisher.name

        // Nothing changed: no pending entry and no message to the supervision group.
        if (neuerName == bisher.name && neuerNameJeKind == bisher.guardianDisplayNameOverride) return Handlung.Erledigt(bisher)

        // Only a child-name change is marked pending. A per-child display name alone adds no
        // pending field.
        val standsfelder = if (nameGeaendert) listOf("Name" to neuerName) else emptyList()
        return standAendern(kindId, standsfelder) { kind ->
            val self = self()
            val neu = kind.copy(
                name = if (nameGeaendert) neuerName else kind.name,
                guardianDisplayNameOverride = neuerNameJeKind,
            )
            StandAenderung(
                kind = neu,
                childName = if (nameGeaendert) neuerName else null,
                rules = null,
                eigenerName = neuerNameJeKind ?: self.displayName,
                feldaenderungen = Feedregeln.aenderungen(
                    mapOf("ChildName" to kind.name, "GuardianDisplayName" to kind.guardianDisplayName(self)),
                    mapOf("ChildName" to neu.name, "GuardianDisplayName" to neu.guardianDisplayName(self)),
                ),
            )
        }
    }

    /**
     * Ändert eine einzelne Freigabestufe. Meldet der Server einen Konflikt (409),
     * holt der Kern den neuen Stand und versucht es erneut.
     */
    fun freigabestufeAendern(kindId: String, aenderung: Regelaenderung): Handlung<Child> {
        val bisher = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
        // A change that leaves the rules equal sends nothing.
        if (aenderung.anwenden(bisher.rules) == bisher.rules) return Handlung.Erledigt(bisher)

        return standAendern(kindId, listOf(aenderung.feld to aenderung.wert)) { kind ->
            val neueRegeln = aenderung.anwenden(kind.rules)
            StandAenderung(
                kind = kind.copy(rules = neueRegeln),
                childName = null,
                rules = neueRegeln,
                eigenerName = kind.guardianDisplayNameOverride ?: self().displayName,
                feldaenderungen = Feedregeln.aenderungen(Feedregeln.felder(kind.rules), Feedregeln.felder(neueRegeln)),
            )
        }
    }

    /**
     * Merkt die Felder als ausstehend vor, reicht den Stand ein und erledigt die
     * Vormerkung danach, gleich mit welchem Ergebnis.
     */
    private fun standAendern(
        kindId: String,
        felder: List<Pair<String, String>>,
        bauen: (Child) -> StandAenderung,
    ): Handlung<Child> {
        // One changeId covers all fields and all retries. It marks the pending entries and
        // prefixes the eventIds below.
        val changeId = Hex.neueKennzeichnung()
        for ((feld, wert) in felder) {
            ablage.merkeAusstehend(AusstehendeAenderung(changeId, kindId, feld, wert))
        }
        // Pending entries are cleared after any returned result, including KeineVerbindung and
        // rejection.
        val ergebnis = standEinreichen(kindId, changeId, bauen)
        ablage.erledigeAusstehend(changeId)
        return ergebnis
    }

    private fun standEinreichen(
        kindId: String,
        changeId: String,
        bauen: (Child) -> StandAenderung,
    ): Handlung<Child> {
        // Up to three attempts. After a 409 the loop re-syncs and rebuilds the update, and after
        // the third conflict the rejection below is returned.
        repeat(3) {
            // Read fresh on every attempt, because the re-sync after a 409 may have changed
            // stateRevision and rules, and bauen must start from that stand.
            val kind = ablage.kind(kindId) ?: return Handlung.Abgelehnt("Dieses Kind gibt es nicht.")
            val aenderung = bauen(kind)
            val self = self()
            val update = Nutzlast.ChildStateUpdate(
                changeId = changeId,
                baseRevision = kind.stateRevision,
                childName = aenderung.childName,
                rules = aenderung.rules,
                guardian = GuardianContact(
                    user = self.identityId,
                    displayName = aenderung.eigenerName,
                    chatId = kind.chatId,
                    guardianDisplayName = self.displayName,
                ),
            )
            // The local stateRevision goes out as both baseRevision and expectedStateRevision. The
            // code treats a 409 as the server holding a different revision.
            when (val ergebnis = postfach.sende(kind.supervisionGroupId, update, expectedStateRevision = kind.stateRevision)) {
                is ApiErgebnis.Erfolg -> {
                    // The new revision comes from the server's answer and is not counted up
                    // locally.
                    val neu = aenderung.kind.copy(stateRevision = ergebnis.wert.stateRevision)
                    ablage.setzeKind(neu)
                    ablage.setzeGuardianKontakt(
                        kindId,
                        GuardianContact(
                            user = self.identityId,
                            displayName = aenderung.eigenerName,
                            chatId = kind.chatId,
                            guardianDisplayName = self.displayName,
                        ),
                    )
                    dokumentiereEinstellungen(neu, changeId, ergebnis.wert.stateRevision, aenderung.feldaenderungen)
                    sendeWartendeFeedEintraege()
                    return Handlung.Erledigt(ablage.kind(kindId)!!)
                }
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
                is ApiErgebnis.Abgelehnt -> if (ergebnis.status == 409) {
                    // Conflict: fetch and re-sync children before the next round, so the next
                    // baseRevision is current. The loop continues even if either call fails.
                    abholen()
                    kinderAktualisieren()
                } else {
                    return Handlung.Abgelehnt(ergebnis.meldung)
                }
            }
        }
        return Handlung.Abgelehnt("Der Stand hat sich mehrfach geändert. Bitte erneut versuchen.")
    }

    /**
     * Trägt geänderte Freigabestufen ins Protokoll ein und merkt jede Feldänderung
     * für den Feed vor.
     */
    private fun dokumentiereEinstellungen(
        kind: Child,
        changeId: String,
        standsRevision: Long,
        aenderungen: List<Feldaenderung>,
    ) {
        val self = self()
        // All entries of one change share this timestamp.
        val zeit = System.currentTimeMillis()
        for (aenderung in aenderungen) {
            // Unique per field within one change. For example, changeId "ab12" and field "Name"
            // give "ab12:Name".
            val eventId = "$changeId:${aenderung.feld}"
            // Only fields in freigabestufen enter the rule log. Every field change goes to the
            // feed.
            if (aenderung.feld in Einstellungsfeld.freigabestufen) {
                ablage.ergaenzeProtokoll(
                    kind.id, RuleChange(
                        eventId = eventId,
                        field = aenderung.feld,
                        oldValue = aenderung.alt,
                        newValue = aenderung.neu,
                        changedByUser = self.identityId,
                        changedByGuardian = kind.guardianDisplayName(self),
                        createdAt = zeit,
                        stateRevision = standsRevision,
                    ),
                )
            }
            feedVormerken(
                kind, eventId, "ChildSettingChanged", null, mapOf(
                    "field" to aenderung.feld,
                    "oldValue" to aenderung.alt,
                    "newValue" to aenderung.neu,
                    "stateRevision" to standsRevision.toString(),
                ),
            )
        }
    }

    /** Meldet den eigenen Kontakt mit frischer changeId an die Aufsichtsgruppe. */
    private fun meldeEigenenKontakt(kind: Child) {
        val self = self()
        val update = Nutzlast.ChildStateUpdate(
            changeId = Hex.neueKennzeichnung(),
            baseRevision = kind.stateRevision,
            childName = null,
            rules = null,
            guardian = eigenerKontakt(kind, self, kind.chatId),
        )
        // No expectedStateRevision is given here, and the result is not checked.
        postfach.sende(kind.supervisionGroupId, update)
    }

    /** Noch nicht bestätigte Änderungen, damit die Oberfläche ihren Status anzeigen kann. */
    fun ausstehendeAenderungen(kindId: String): List<AusstehendeAenderung> =
        if (offen.get()) ablage.ausstehendeAenderungen(kindId) else emptyList()

}
