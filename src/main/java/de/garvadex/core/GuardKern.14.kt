package de.garvadex.core

import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.db.EigeneZugehoerigkeit
import de.garvadex.core.db.GuardAblage
import de.garvadex.core.db.alsAngaben
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.daten.VorbereiteteAufnahmeLokal
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.Postfach
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Mitgliedschaft
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class GuardKern internal constructor(
    private val ablage: GuardAblage,
    private val api: ApiClient,
    private val mls: MlsSitzung,
    private val postfach: Postfach,
    private var self: GuardianSelf?,
    private val offen: AtomicBoolean,
    private val abgleiche: Abgleiche<GuardAbgleich>,
) : AutoCloseable {

        /**
         * Offen continues with a new preparation, Angenommen treats the admission as done, and
         * Unklar ends the whole pass.
         */
        private enum class Vorbereitungsausgang { Offen, Angenommen, Unklar }

        /** Empfängt eine Gruppen-Sendung und verarbeitet sie je nach Nutzlast. */
        private fun gruppenEmpfang(empfang: Empfang) {
            var gruppe = ablage.gruppe(empfang.gruppe)
            if (gruppe == null) {
                // An unknown group triggers a group sync and one more lookup. If the group is
                // still missing, the delivery is dropped without further handling.
                abgleiche.verlange("Gruppe ${empfang.gruppe} noch nicht in der Ablage", GuardAbgleich.Gruppen)
                gruppe = ablage.gruppe(empfang.gruppe) ?: return
            }

            when (val nutzlast = empfang.nutzlast) {
                is Nutzlast.ChatGroupInitialized -> {
                    // Initialization is accepted only from the group's creator, for the group it
                    // was delivered in, and only while the group has no name. A second
                    // initialization is therefore ignored.
                    val requested = nutzlast.groupId == empfang.gruppe &&
                        gruppe.creatorIdentityId == empfang.absenderKennung && gruppe.name == null
                    if (!requested) return
                    ablage.setzeGruppe(
                        gruppe.copy(
                            name = nutzlast.name,
                            members = nutzlast.members.map { angabe ->
                                GroupMember(angabe.memberKind, angabe.memberId, angabe.displayName, gruppe.createdAt)
                            },
                        ),
                    )
                    nutzlast.events.forEach { angabe ->
                        ablage.ergaenzeGruppenEreignis(
                            GroupHistoryEvent(
                                angabe.id,
                                gruppe.id,
                                angabe.kind,
                                angabe.memberKind,
                                angabe.memberId,
                                angabe.displayName,
                                gruppe.createdAt,
                                angabe.order,
                            ),
                        )
                    }
                    ablage.uebernimmStandAusDaten(
                        groupId = gruppe.id,
                        name = nutzlast.name,
                        guardians = nutzlast.groupGuardians?.let(::alsGruppenGuardians),
                        revision = nutzlast.detailsRevision,
                        self = eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.ChatGroupSnapshot -> {
                    if (nutzlast.groupId != empfang.gruppe) return
                    // A snapshot sets name and members only on an unnamed group. Details and
                    // guardians are passed on in every case.
                    if (gruppe.name == null) {
                        ablage.setzeGruppe(
                            gruppe.copy(
                                name = nutzlast.name,
                                members = nutzlast.members.map { a ->
                                    GroupMember(a.memberKind, a.memberId, a.displayName, gruppe.createdAt)
                                },
                            ),
                        )
                    }
                    ablage.uebernimmStandAusDaten(
                        groupId = gruppe.id,
                        name = nutzlast.name,
                        guardians = nutzlast.groupGuardians?.let(::alsGruppenGuardians),
                        revision = nutzlast.detailsRevision,
                        self = eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupDetailsChanged -> {
                    // Detail changes count only when the actor is the sender and GruppenStand
                    // accepts the payload.
                    if (nutzlast.groupId != empfang.gruppe ||
                        nutzlast.actorIdentityId != empfang.absenderKennung ||
                        !GruppenStand.echt(nutzlast)
                    ) return
                    ablage.uebernimmStand(
                        gruppe, nutzlast, empfang.sequence, empfang.itemIndex,
                        empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupTextMessage -> empfangeGruppentext(gruppe, empfang.absenderKennung, nutzlast, empfang.sequence)

                is Nutzlast.MediaMessage ->
                    empfangeGruppenmedien(gruppe, empfang, nutzlast)

                is Nutzlast.GuardianDisplayNameChanged ->
                    empfangeNamensmeldung(gruppe, empfang, nutzlast)

                is Nutzlast.GroupMembersJoined -> {
                    if (nutzlast.groupId != empfang.gruppe) return
                    ablage.uebernimmBeitritt(
                        gruppe, nutzlast, empfang.sequence, empfang.itemIndex,
                        empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                }

                is Nutzlast.GroupMemberRemoved -> {
                    // A removal needs the actor to be the sender and must pass
                    // Mitgliedschaft.echt.
                    if (nutzlast.groupId != empfang.gruppe ||
                        nutzlast.actorIdentityId != empfang.absenderKennung ||
                        !Mitgliedschaft.echt(nutzlast)
                    ) return
                    // The encoded removal is kept as proof under its operation id before the
                    // departure is applied.
                    ablage.beitritt.merkeEntferntBeleg(nutzlast.operationId, gruppe.id, Nutzlasten.kodiere(nutzlast))
                    ablage.uebernimmAustritt(
                        gruppe, nutzlast.operationId, nutzlast.memberKind, nutzlast.memberId,
                        nutzlast.memberDisplayName, nutzlast.actorIdentityId, nutzlast.actorDisplayName,
                        empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                    mitgliedschaftDesKindesEndet(nutzlast.memberKind, nutzlast.memberId, gruppe.id, nutzlast.operationId)
                }

                is Nutzlast.GroupMemberLeft -> {
                    // A voluntary leave has no actor, so actor id and name are passed as null.
                    if (nutzlast.groupId != empfang.gruppe) return
                    ablage.uebernimmAustritt(
                        gruppe, nutzlast.operationId, nutzlast.memberKind, nutzlast.memberId,
                        nutzlast.memberDisplayName, null, null,
                        empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit(),
                    )
                    mitgliedschaftDesKindesEndet(nutzlast.memberKind, nutzlast.memberId, gruppe.id, nutzlast.operationId)
                }

                is Nutzlast.GroupMemberLeftNest ->
                    gruppeNestVerlassen(gruppe, nutzlast, empfang.sequence, empfang.itemIndex, empfang.angenommenAt)

                else -> Unit
            }
        }

        /** Übernimmt den Austritt eines Kindes aus dem Nest, wenn die Meldung zu dieser Gruppe gehört. */
        internal fun gruppeNestVerlassen(
            lokal: ChatGroup,
            ereignis: Nutzlast.GroupMemberLeftNest,
            sequence: Long,
            itemIndex: Int,
            angenommenAt: Long,
        ) {
            // The display name is left empty, and nestAutoritaet marks the departure as coming
            // from the nest, not from a group member.
            if (ereignis.groupId != lokal.id) return
            ablage.uebernimmAustritt(
                gruppe = lokal,
                operationId = ereignis.operationId,
                memberKind = GroupMemberKind.Child,
                memberId = ereignis.childAccountId,
                memberDisplayName = "",
                actorIdentityId = null,
                actorDisplayName = null,
                gruppenSequenz = sequence,
                itemIndex = itemIndex,
                angenommenAt = angenommenAt,
                self = eigeneZugehoerigkeit(),
                nestAutoritaet = true,
            )
        }

        /** Eigene Identität plus die Ids der eigenen Kinder. */
        internal fun eigeneZugehoerigkeit(): EigeneZugehoerigkeit = EigeneZugehoerigkeit(
            identityId = self?.identityId,
            eigeneKinderIds = ablage.kinder().map { it.id }.toSet(),
        )

        /**
         * Stößt einen Abgleich von Kindern und Gruppen an, wenn die Gruppe des Welcome lokal unbekannt ist.
         */
        private fun uebernehmeWelcome(gruppe: String) {
            // A Welcome for a group that is already known, either directly or through a child,
            // needs no sync.
            if (ablage.gruppe(gruppe) != null || ablage.kindZuGruppe(gruppe) != null) return
            abgleiche.nachher(GuardAbgleich.Kinder)
            abgleiche.nachher(GuardAbgleich.Gruppen)
        }

        /** Reicht ausstehende Geräteaufnahmen in Gruppen ein. */
        private fun verarbeiteAusstehendeAufnahmen() {
            // Eine unklare Vorbereitung oder ein nicht erreichbarer Server hält den ganzen Nachlauf an.
            for ((gruppenId, geraetId) in ablage.ausstehendeAufnahmen()) {
                // The plan id depends only on group and device, so every retry of one admission
                // reuses the same idempotency key and the same stored preparation.
                val planId = "group-admission:$gruppenId:$geraetId"
                // An earlier preparation under this planId that was accepted means the admission
                // is done, so only the pending entry is dropped.
                when (klaereVorbereitung(planId)) {
                    Vorbereitungsausgang.Angenommen -> {
                        ablage.entferneAufnahme(gruppenId, geraetId)
                        continue
                    }
                    Vorbereitungsausgang.Unklar -> break
                    Vorbereitungsausgang.Offen -> Unit
                }

                // A group that is missing or still unnamed leaves the entry pending, and it is
                // retried on a later pass.
                val gruppe = ablage.gruppe(gruppenId) ?: continue
                val name = gruppe.name ?: continue
                val gruppenHex = Hex.zuBytes(gruppenId)
                // An error from the check counts as "group does not exist", so the entry is
                // skipped but kept.
                val besteht = runCatching { mls.gruppeBesteht(gruppenHex) }.getOrDefault(false)
                // A group holds at most one stored preparation at a time. Further devices wait
                // until it is adopted or discarded.
                if (!besteht || ablage.hatVorbereitungFuer(gruppenId)) continue

                val vorbereitet = api.post(
                    "/chat-groups/$gruppenId/device-admissions",
                    JSONObject().put("deviceId", geraetId),
                )
                val zulassung = when (vorbereitet) {
                    is ApiErgebnis.NichtErreichbar -> break
                    is ApiErgebnis.Abgelehnt -> {
                        // A 409 keeps the pending admission for a later pass. Every other
                        // rejection drops it for good.
                        if (vorbereitet.status != 409) ablage.entferneAufnahme(gruppenId, geraetId)
                        continue
                    }
                    is ApiErgebnis.Erfolg -> vorbereitet.wert
                }

                // Any failure here drops the admission. This includes a missing keyPackage or
                // admissionId field and Base64 that cannot be decoded.
                val aufnahme = try {
                    mls.aufnahmeVorbereiten(
                        groupId = gruppenHex,
                        keyPackages = listOf(
                            android.util.Base64.decode(
                                zulassung.getString("keyPackage"),
                                android.util.Base64.NO_WRAP,
                            ),
                        ),
                        initialNachricht = Nutzlasten.kodiere(gruppenSnapshot(gruppe, name)),
                    )
                } catch (_: Exception) {
                    ablage.entferneAufnahme(gruppenId, geraetId)
                    continue
                }

                // The expected epoch is the one before the prepared commit. If the commit leads to
                // epoch 5, the server is told to expect 4. The same value is stored with the
                // preparation.
                val epoche = aufnahme.epoche - 1uL
                // The preparation is saved before submitting. When the server is unreachable, it
                // stays stored under planId for the next pass, because only a rejection discards
                // it.
                ablage.setzeVorbereiteteAufnahme(
                    VorbereiteteAufnahmeLokal(planId, "group-admission", gruppenId, epoche, aufnahme.zustand),
                )
                // The commit comes first, then one Welcome per prepared welcome, then the initial
                // Application data. Everything except the commit is addressed to the admitted
                // device.
                val einreichungen = mutableListOf(Einreichung("Commit", aufnahme.commit))
                for (welcome in aufnahme.welcomes) {
                    einreichungen += Einreichung("Welcome", welcome, geraetId)
                }
                einreichungen += Einreichung("Application", aufnahme.initialdaten, geraetId)
                when (
                    val ergebnis = postfach.einreichen(
                        gruppe = gruppenId,
                        expectedEpoch = epoche,
                        einreichungen = einreichungen,
                        admittedDeviceIds = listOf(geraetId),
                        admissionId = zulassung.getString("admissionId"),
                        idempotencyKey = planId,
                    )
                ) {
                    is ApiErgebnis.Erfolg -> {
                        // The preparation is adopted before the pending entry is removed.
                        uebernimmVorbereitung(planId)
                        ablage.entferneAufnahme(gruppenId, geraetId)
                    }
                    is ApiErgebnis.Abgelehnt -> {
                        // A rejected submission always discards the preparation. A 409 still keeps
                        // the admission pending, and it is prepared anew later.
                        ablage.verwirfVorbereiteteAufnahme(planId)
                        if (ergebnis.status != 409) ablage.entferneAufnahme(gruppenId, geraetId)
                    }
                    is ApiErgebnis.NichtErreichbar -> Unit
                }
            }
        }

        internal fun gruppenSnapshot(
            gruppe: ChatGroup,
            name: String,
            mitglieder: List<Nutzlast.MitgliedAngabe>? = null,
        ): Nutzlast.ChatGroupSnapshot {
            // The same name source fills both the member details and the guardian details.
            val namen = gruppennamen(gruppe)
            return Nutzlast.ChatGroupSnapshot(
                groupId = gruppe.id,
                name = name,
                members = mitglieder ?: namen.mitgliedAngaben(gruppe),
                detailsRevision = gruppe.detailsRevision,
                // Guardian-Details nur bei gesetzter Revision und vorhandenen Guardians.
                groupGuardians = if (gruppe.detailsRevision > 0) {
                    gruppe.groupGuardians.takeIf(List<GroupGuardian>::isNotEmpty)?.let { namen.gruppenGuardians(it) }
                        ?.let(::alsAngaben)
                } else {
                    null
                },
            )
        }

        /**
         * A timestamp that cannot be parsed becomes 0, which is the start of the Unix epoch.
         */
        internal fun zeitpunkt(iso: String): Long =
            runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

        /** Chats der eigenen Kinder mit Profil. */
        fun eigeneChats(): List<ChatSicht> {
            // Once closed, this returns an empty list without touching storage.
            if (!offen.get()) return emptyList()
            return ablage.kinder()
                .filter { it.hatProfil }
                .map { kind -> chatSicht(kind, kind.chatId)!! }
        }

        /** Chats der Spiegelkontakte eines Kindes. */
        fun spiegelChats(kindId: String): List<ChatSicht> {
            if (!offen.get()) return emptyList()
            val kind = ablage.kind(kindId) ?: return emptyList()
            val self = self()
            return kind.spiegelKontakte(self).mapNotNull { kontakt -> chatSicht(kind, kontakt.chatId) }
        }

        /** Sucht den Chat bei den Kindern, dann bei den Kontakten, dann bei den Gruppen. */
        fun chat(chatId: String): ChatSicht? {
            if (!offen.get()) return null
            ablage.kindZuChat(chatId)?.let { kind -> return chatSicht(kind, chatId) }
            kontaktSicht(chatId)?.let { return it }
            ablage.gruppe(chatId)?.let { group -> return gruppenSicht(group) }
            return null
        }
}
