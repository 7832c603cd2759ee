package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildDeviceInfo
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.daten.Standswirkung
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.NachAbgleichErneut
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Nutzlast
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

class GuardKern private constructor(
    tresor: Tresor,
    datenbank: Datenbank,
    private val ablage: GuardAblage,
    client: ApiClient,
    sitzung: MlsSitzung,
    private val postfach: Postfach,
    self: GuardianSelf,
    datenA: ByteArray,
    datenB: ByteArray,
    medienspeicher: Medienspeicher,
    aufruf: () -> Unit,
) : AutoCloseable {

    private var self: GuardianSelf? = self

    private val offen = AtomicBoolean(true)

    private val abgleiche = Abgleiche<GuardAbgleich>()

    private fun kenntGruppeFachlich(gruppe: String): Boolean =
        ablage.kindZuFeedGruppe(gruppe) != null ||
            ablage.kindZuGruppe(gruppe) != null ||
            ablage.kinderkontakteZuGruppe(gruppe).isNotEmpty() ||
            ablage.gruppe(gruppe) != null

    // ---- Empfangsregeln ----

    /**
     * Ein Elternkontakt meldet, dass er den Kontakt zum Kind beendet hat.
     */
    private fun empfangeGuardianLeft(
        kind: Child, empfang: Empfang, hinweis: Nutzlast.GuardianLeft,
    ) {
        // Der Empfänger prüft, ob der Hinweis überhaupt hierher gehört.
        if (hinweis.childAccountId != kind.id) return
        if (hinweis.actorIdentityId != empfang.absenderKennung) return
        if (!Loesehinweis.echt(hinweis)) return
        // Der Kontakt muss bekannt sein und dem Absender gehören.
        val angefragt = kind.guardianContacts.firstOrNull { it.chatId == hinweis.chatId }
            ?: return
        if (angefragt.identityId != hinweis.actorIdentityId) return

        ablage.beendeGuardianKontakt(
            kind.id,
            hinweis.chatId,
            empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            hinweis.operationId,
            empfang.sequence,
            hinweis.actorDisplayName,
        )
    }

    /**
     * Ein Durchgang: abholen, verarbeiten, senden und zuletzt benachrichtigen.
     */
    @Synchronized
    @Throws(MlsFehler::class, NoSuchAlgorithmException::class, JSONException::class)
    fun durchlauf(): ApiErgebnis<Int> {
        if (!offen.get() || self == null) return ApiErgebnis.Erfolg(0)
        kinderAktualisieren()
        feedGruppenNachziehen()
        klaereEigeneVorbereitungen()
        val erfolg = abholen()
        loesungenFortsetzen()
        sendeWartende()
        sendeWartendeBestaetigungen()
        sendeWartendeEntscheidungen(this)
        sendeWartendePruefstaende(this)
        sendeWartendeFeedEintraege()
        postfach.fuelleKeyPackagesBeiBedarf()
        verarbeiteAusstehendeAufnahmen()
        verarbeiteAufnahmeauftraege()
        verarbeiteNestPlaene(this)
        verarbeiteEntfernenPlaene()
        verarbeiteBeitrittsplaene(this)
        verarbeiteGruppenFeedPlaene(this)
        beitritteFortsetzen(this)
        mitgliedschaftenFortsetzen(this)
        standAenderungenFortsetzen(this)
        bestandsgruppenAnkuendigen(this)
        fruehereBeitrittscodesAufraeumen(this)
        verarbeiteKontaktplaene()
        for (vorgang in ablage.kontaktvorgaenge()) {
            kontaktvorgangFortsetzen(vorgang.operationId)
        }
        if (ablage.einloesevorgang()?.phase == EinloesePhase.Vorbereitung) {
            einloesungFortsetzen()
        }
        benachrichtigen(this)
        return erfolg
    }

    private fun empfangeText(
        kind: Child, absenderKennung: String, nachricht: Nutzlast.TextMessage,
    ) {
        // Der angegebene Absender muss der nachgewiesene sein.
        if (nachricht.senderIdentityId != absenderKennung) return
        val angefragt = kind.guardianContacts.firstOrNull { it.chatId == nachricht.chatId }
            ?: return
        if (angefragt.hinweisEmpfangen) return
        val kindAbsender = kind.profiles.any { it.identityId == absenderKennung }
        val kontaktAbsender = angefragt.identityId == absenderKennung
        if (!kindAbsender && !kontaktAbsender) return
        // Eine Rolle, die zur Identität paßt —
        if (nachricht.senderRole == SenderRole.Guardian && !kontaktAbsender) return
        if (nachricht.senderRole == SenderRole.Child && !kindAbsender) return
        if (ablage.nachricht(nachricht.chatId, nachricht.messageId) != null) return
        // Quittiert werden nur Texte im Familienchat, die nicht vom Kontakt selbst stammen.
        val quittung = if (nachricht.chatId == kind.chatId && !kontaktAbsender)
            OffeneBestaetigung(
                chatId = nachricht.chatId,
                messageId = nachricht.messageId,
                groupId = kind.supervisionGroupId,
                bestaetigtAt = System.currentTimeMillis(),
            ) else null
        ablage.setzeNachrichtMitBestaetigung(
            Message(
                id = nachricht.messageId,
                chatId = nachricht.chatId,
                chatKind = ChatKind.Direct,
                senderIdentityId = nachricht.senderIdentityId,
                senderRole = nachricht.senderRole,
                sentAt = nachricht.sentAt,
                text = nachricht.text,
                state = MessageState.Sent,
                deliveredAt = null,
                im = neuImChat(
                    this,
                    nachricht.chatId,
                    nachricht.chatId == kind.chatId,
                    absenderKennung,
                ),
            ),
            quittung,
        )
    }

    private fun sendeWartendeBestaetigungen() {
        for (s in ablage.offeneBestaetigungen()) {
            if (!postfach.kenntGruppe(s.groupId)) continue
            // Solange für die Gruppe noch eine Vorbereitung offen ist, wird nicht gesendet.
            if (ablage.hatVorbereitungFuer(s.groupId)) continue
            val entsandt = auftragsausgang(
                postfach.sende(
                    s.groupId,
                    Nutzlast.DeliveryReceipt(
                        chatId = s.chatId,
                        messageId = s.messageId,
                        deliveredAt = s.bestaetigtAt,
                    ),
                ),
            )
            if (entsandt == Auftragsausgang.Erledigt) {
                ablage.erledigeBestaetigung(s.chatId, s.messageId)
            }
        }
    }

    private fun empfangeGruppentext(
        gruppe: ChatGroup,
        absenderKennung: String,
        nachricht: Nutzlast.GroupTextMessage,
        sequence: Long,
    ) {
        if (nachricht.senderIdentityId != absenderKennung) return
        if (nachricht.chatId != gruppe.id) return
        if (ablage.nachricht(gruppe.id, nachricht.messageId) != null) return
        ablage.merkeGruppenAbsender(
            gruppe.id,
            absenderKennung,
            nachricht.senderDisplayName,
        )
        ablage.setzeNachricht(
            Message(
                id = nachricht.messageId,
                chatId = gruppe.id,
                chatKind = ChatKind.Group,
                senderIdentityId = nachricht.senderIdentityId,
                senderRole = nachricht.senderRole,
                sentAt = nachricht.sentAt,
                text = nachricht.text,
                state = MessageState.Sent,
                deliveredAt = null,
                im = neuImChat(
                    this,
                    gruppe.id,
                    gruppe.isOwnMember,
                    absenderKennung,
                ),
                kontrollSequenz = sequence,
            ),
        )
    }

    private fun empfangeGeraeteVersion(
        kind: Child, absenderKennung: String, meldung: Nutzlast.DeviceVersion,
    ) {
        // Nur ein bekanntes Profil darf für sein eigenes Gerät melden.
        val passt = kind.profiles.any {
            it.identityId == absenderKennung && it.deviceId == meldung.deviceId
        }
        if (!passt) return
        ablage.setzeGeraeteInfo(
            ChildDeviceInfo(
                deviceId = meldung.deviceId,
                installationId = meldung.installationId,
                versionCode = meldung.versionCode,
                versionName = meldung.versionName,
                gemeldetAm = meldung.reportedAt,
            ),
        )
        ablage.entferneVerwaisteGeraeteInfos()
    }

    /**
     * Der zuletzt gemeldete Gerätestand, oder null, solange der Kern nicht offen ist.
     */
    fun geraeteInfo(deviceId: String): ChildDeviceInfo? =
        if (offen.get()) ablage.geraeteInfo(deviceId) else null

    /**
     * Alle Profile, die auf demselben PHYSISCHEN Gerät liegen wie [deviceId].
     *
     * Ohne bekannte Installation zählt nur die Geräte-ID.
     */
    fun profileAufGeraet(deviceId: String): List<Pair<Child, ChildProfileRef>> {
        if (!offen.get()) return emptyList()
        val profile = ablage.kinder().flatMap { kind ->
            kind.profiles.map { kind to it }
        }
        val nachbarn = ablage.geraeteInfo(deviceId)?.installationId.orEmpty()
        if (nachbarn.isEmpty()) return profile.filter { it.second.deviceId == deviceId }
        return profile.filter {
            ablage.geraeteInfo(it.second.deviceId)?.installationId == nachbarn
        }
    }

    private fun empfangeBestaetigung(
        kind: Child, absenderKennung: String, bestaetigung: Nutzlast.DeliveryReceipt,
    ) {
        if (bestaetigung.chatId != kind.chatId) return
        if (kind.profiles.none { it.identityId == absenderKennung }) return
        val nachricht = ablage.nachricht(bestaetigung.chatId, bestaetigung.messageId) ?: return
        // Nur eigene Texte sind bestätigbar.
        if (nachricht.senderIdentityId != self().identityId) return
        if (nachricht.state == MessageState.Delivered) return
        ablage.setzeNachricht(
            nachricht.copy(
                state = MessageState.Delivered,
                deliveredAt = bestaetigung.deliveredAt,
            ),
        )
    }

    @Throws(NachAbgleichErneut::class)
    private fun empfangeStandsaenderung(
        kindVorher: Child, empfang: Empfang, aenderung: Nutzlast.ChildStateUpdate,
    ) {
        val absender = empfang.absenderKennung
        // Ist der Absender noch unbekannt, wird ein Kinderabgleich verlangt und das Kind neu gelesen.
        val kind = if (kindVorher.guardianContacts.any { it.identityId == absender }) {
            kindVorher
        } else {
            abgleiche.verlange("Absender der Standsaenderung noch unbekannt", GuardAbgleich.Kinder)
            ablage.kind(kindVorher.id) ?: return
        }
        if (kind.guardianContacts.none { it.identityId == absender }) return
        // Nur den eigenen Kontakt des Absenders übernehmen.
        aenderung.guardianContact?.let { wirksam ->
            if (wirksam.identityId == absender) ablage.setzeGuardianKontakt(kind.id, wirksam)
        }
        val wirkung = Standsregel.wirkung(
            lokal = kind.stateRevision,
            empfangen = empfang.standsRevision,
            baseRevision = aenderung.baseStateRevision,
            bringtRegeln = aenderung.rules != null,
        )
        if (wirkung !is Standswirkung.Uebernehmen) return
        ablage.setzeKind(
            kind.copy(
                name = when {
                    aenderung.childName == null -> kind.name
                    wirkung.nameGilt -> aenderung.childName
                    else -> kind.name
                },
                stateRevision = wirkung.revision,
                rules = aenderung.regelnAuf(kind.rules) ?: kind.rules,
            ),
        )
    }

    /**
     * Übernimmt den Stand eines Kindes aus einem Snapshot, wenn er nicht älter ist
     * als der eigene.
     */
    private fun empfangeStandsSnapshot(
        kind: Child, absenderKennung: String, snapshot: Nutzlast.ChildStateSnapshot,
    ) {
        if (snapshot.childAccountId != kind.id) return
        // Nur ein bekannter Elternkontakt oder ein bekanntes Profil des Kindes darf den Stand setzen.
        val istElternkontakt = kind.guardianContacts.any { it.identityId == absenderKennung }
        val istKindkonto = kind.profiles.any { it.identityId == absenderKennung }
        if (!istElternkontakt && !istKindkonto) return
        if (snapshot.stateRevision < kind.stateRevision) return

        ablage.setzeKind(
            kind.copy(
                name = snapshot.childName,
                stateRevision = snapshot.stateRevision,
                rules = snapshot.rules,
            ),
        )
        for (kontakt in snapshot.guardianContacts) {
            ablage.setzeGuardianKontakt(kind.id, kontakt)
        }
        for (profil in snapshot.profiles) {
            ablage.ergaenzeProfil(kind.id, profil)
        }
    }

    /**
     * Setzt die Weckruf-Adresse, sofern der Kern offen ist und eine eigene Identität hat.
     */
    fun weckrufAdresse(token: String?) {
        if (offen.get() && self != null) postfach.setzeWeckrufAdresse(token)
    }

}
