/*
 * Converts Nutzlast values to and from UTF-8 JSON bytes, with a string "type" field naming the
 * variant. kodiere builds one JSONObject per variant, hands nested data to private helper pairs
 * (rules, guardian contacts, members, group guardians) and to Medienverweis and Base64Text, then
 * serializes it. lies reverses this leniently: missing fields become empty strings, zeros or
 * stated defaults, unknown enum names fall back to a start value, and unreadable list entries are
 * skipped. It returns null only when the bytes are not a JSON object, or when a media or review
 * payload has a kind, media reference, direction, decision or state it cannot resolve. An
 * unrecognized type becomes Unbekannt. The object holds no state, so calls need no order.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.daten.SenderRole

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless codec; each read helper mirrors a write helper, so a field renamed on one side must be
 * renamed on the other or it silently reads back as its default.
 */
object Nutzlasten {
    /**
     * Writes every field of the given variant under a fixed key and tags the result with its
     * "type" name, which lies uses to pick the constructor. Enums are stored by name, byte arrays
     * as Base64 text, and nullable fields are left out when null.
     */
    fun kodiere(nutzlast: Nutzlast): ByteArray {
        // The when is used as an expression with no else branch, so the compiler demands a branch
        // for every Nutzlast subtype; adding a subtype fails to build until it is handled here
        // and, separately, given a string case in lies.
        val objekt = when (nutzlast) {
            is Nutzlast.TextMessage -> JSONObject()
                .put("type", "TextMessage")
                .put("chatId", nutzlast.chatId)
                .put("messageId", nutzlast.messageId)
                .put("senderIdentityId", nutzlast.senderIdentityId)
                .put("senderRole", nutzlast.senderRole.name)
                .put("sentAt", nutzlast.sentAt)
                .put("text", nutzlast.text)

            is Nutzlast.GroupTextMessage -> JSONObject()
                .put("type", "GroupTextMessage")
                .put("chatId", nutzlast.chatId)
                .put("messageId", nutzlast.messageId)
                .put("senderIdentityId", nutzlast.senderIdentityId)
                .put("senderRole", nutzlast.senderRole.name)
                .put("senderDisplayName", nutzlast.senderDisplayName)
                .put("sentAt", nutzlast.sentAt)
                .put("text", nutzlast.text)

            is Nutzlast.DeliveryReceipt -> JSONObject()
                .put("type", "DeliveryReceipt")
                .put("chatId", nutzlast.chatId)
                .put("messageId", nutzlast.messageId)
                .put("deliveredAt", nutzlast.deliveredAt)

            is Nutzlast.DeviceVersion -> JSONObject()
                .put("type", "DeviceVersion")
                .put("deviceId", nutzlast.deviceId)
                .put("installationId", nutzlast.installationId)
                .put("versionCode", nutzlast.versionCode)
                .put("versionName", nutzlast.versionName)
                .put("reportedAt", nutzlast.reportedAt)

            is Nutzlast.ChatGroupInitialized -> JSONObject()
                .put("type", "ChatGroupInitialized")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("name", nutzlast.name)
                .put("members", mitgliederJson(nutzlast.members))
                .put(
                    "events",
                    JSONArray(
                        nutzlast.events.map { eintrag ->
                            JSONObject()
                                .put("id", eintrag.id)
                                .put("kind", eintrag.kind)
                                .put("memberKind", eintrag.memberKind.name)
                                .put("memberId", eintrag.memberId)
                                .put("displayName", eintrag.displayName)
                                .put("order", eintrag.order)
                        },
                    ),
                )
                .apply {
                    // Revisions of zero or below are left out, and lies reads a missing revision
                    // as 0L, so a revision of -3 comes back as 0 while 7 survives the round trip.
                    if (nutzlast.detailsRevision > 0) {
                        put("detailsRevision", nutzlast.detailsRevision)
                    }
                }
                .apply { nutzlast.groupGuardians?.let { put("groupGuardians", gruppenGuardiansJson(it)) } }

            is Nutzlast.ChatGroupSnapshot -> JSONObject()
                .put("type", "ChatGroupSnapshot")
                .put("groupId", nutzlast.groupId)
                .put("name", nutzlast.name)
                .put("members", mitgliederJson(nutzlast.members))
                .apply {
                    // Same rule as for ChatGroupInitialized: only positive revisions are written,
                    // and the reader supplies 0L when the key is absent.
                    if (nutzlast.detailsRevision > 0) {
                        put("detailsRevision", nutzlast.detailsRevision)
                    }
                }
                .apply { nutzlast.groupGuardians?.let { put("groupGuardians", gruppenGuardiansJson(it)) } }

            is Nutzlast.GroupDetailsChanged -> JSONObject()
                .put("type", "GroupDetailsChanged")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("change", nutzlast.change)
                .put("detailsRevision", nutzlast.detailsRevision)
                .put("name", nutzlast.name)
                .put("groupGuardians", gruppenGuardiansJson(nutzlast.groupGuardians))
                .apply {
                    // Both subject fields are written only when set; lies checks isNull, which is
                    // also true for an absent key, so null stays null after a round trip.
                    nutzlast.subjectIdentityId?.let { put("subjectIdentityId", it) }
                    // An omitted subjectDisplayName reads back as null, not as an empty string.
                    nutzlast.subjectDisplayName?.let { put("subjectDisplayName", it) }
                }
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorDisplayName", nutzlast.actorDisplayName)
                .put("actorSigningPublicKey", Base64Text.kodiere(nutzlast.actorSigningPublicKey))
                .put("signature", Base64Text.kodiere(nutzlast.signature))

            is Nutzlast.GroupMembersJoined -> JSONObject()
                .put("type", "GroupMembersJoined")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("members", mitgliederJson(nutzlast.members))
                .put("joinedAt", nutzlast.joinedAt)

            is Nutzlast.GroupMemberRemoved -> JSONObject()
                .put("type", "GroupMemberRemoved")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("memberKind", nutzlast.memberKind.name)
                .put("memberId", nutzlast.memberId)
                .put("memberDisplayName", nutzlast.memberDisplayName)
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorDisplayName", nutzlast.actorDisplayName)
                .put("actorSigningPublicKey", Base64Text.kodiere(nutzlast.actorSigningPublicKey))
                .put("signature", Base64Text.kodiere(nutzlast.signature))

            is Nutzlast.ChildLeftNest -> JSONObject()
                .put("type", "ChildLeftNest")
                .put("operationId", nutzlast.operationId)
                .put("childAccountId", nutzlast.childAccountId)

            is Nutzlast.ChildLeftNestNotice -> JSONObject()
                .put("type", "ChildLeftNestNotice")
                .put("operationId", nutzlast.operationId)
                .put("childAccountId", nutzlast.childAccountId)
                .put("chatId", nutzlast.chatId)
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorSigningPublicKey", Base64Text.kodiere(nutzlast.actorSigningPublicKey))
                .put("signature", Base64Text.kodiere(nutzlast.signature))

            is Nutzlast.GuardianLeft -> JSONObject()
                .put("type", "GuardianLeft")
                .put("eventId", nutzlast.eventId)
                .put("operationId", nutzlast.operationId)
                .put("childAccountId", nutzlast.childAccountId)
                .put("chatId", nutzlast.chatId)
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorDisplayName", nutzlast.actorDisplayName)
                .put("actorSigningPublicKey", Base64Text.kodiere(nutzlast.actorSigningPublicKey))
                .put("signature", Base64Text.kodiere(nutzlast.signature))

            is Nutzlast.GroupMemberLeft -> JSONObject()
                .put("type", "GroupMemberLeft")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("memberKind", nutzlast.memberKind.name)
                .put("memberId", nutzlast.memberId)
                .put("memberDisplayName", nutzlast.memberDisplayName)

            is Nutzlast.GroupMemberLeftNest -> JSONObject()
                .put("type", "GroupMemberLeftNest")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("childAccountId", nutzlast.childAccountId)

            is Nutzlast.ChildContactSeparated -> JSONObject()
                .put("type", "ChildContactSeparated")
                .put("eventId", nutzlast.eventId)
                .put("operationId", nutzlast.operationId)
                .put("contactId", nutzlast.contactId)
                .put("occurredAt", nutzlast.occurredAt)
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorDisplayName", nutzlast.actorDisplayName)
                .put("actorSigningPublicKey", Base64Text.kodiere(nutzlast.actorSigningPublicKey))
                .put("signature", Base64Text.kodiere(nutzlast.signature))

            is Nutzlast.ContactInit -> JSONObject()
                .put("type", "ContactInit")
                .put("childAId", nutzlast.childAId)
                .put("childAName", nutzlast.childAName)
                .put("childBId", nutzlast.childBId)
                .put("childBName", nutzlast.childBName)

            is Nutzlast.FeedInit -> JSONObject()
                .put("type", "FeedInit")
                .put("childAccountId", nutzlast.childAccountId)

            is Nutzlast.ChildStateSnapshot -> JSONObject()
                .put("type", "ChildStateSnapshot")
                .put("childAccountId", nutzlast.childAccountId)
                .put("childName", nutzlast.childName)
                .put("rules", regelnJson(nutzlast.rules))
                .put("stateRevision", nutzlast.stateRevision)
                .put(
                    "guardianContacts",
                    JSONArray().apply { nutzlast.guardianContacts.forEach { put(kontaktJson(it)) } },
                )
                .put(
                    "profiles",
                    JSONArray().apply {
                        // Each child profile becomes a flat object of identityId, deviceId and
                        // pairedAt, the three keys lies reads back into a ChildProfileRef.
                        nutzlast.profiles.forEach {
                            // Entries are appended in list order, and lies rebuilds them in the
                            // same order.
                            put(
                                JSONObject()
                                    .put("identityId", it.identityId)
                                    .put("deviceId", it.deviceId)
                                    .put("pairedAt", it.pairedAt),
                            )
                        }
                    },
                )

            is Nutzlast.ChildStateUpdate -> JSONObject()
                .put("type", "ChildStateUpdate")
                .put("changeId", nutzlast.changeId)
                .put("baseStateRevision", nutzlast.baseStateRevision)
                .apply {
                    // Each optional part of the update is written only when non-null. lies turns
                    // an absent key back into null, so a null field survives a round trip as null
                    // rather than becoming a default.
                    nutzlast.childName?.let { put("childName", it) }
                    // When rules are present the full set goes out through regelnJson, which
                    // always includes saveToDevice. On the reading side,
                    // ruleSaveToDeviceWasPresent is therefore true for updates written here.
                    nutzlast.rules?.let { put("rules", regelnJson(it)) }
                    // An omitted guardianContact decodes as null; a contact with a blank
                    // identityId or chatId is also read as null by liesKontakt.
                    nutzlast.guardianContact?.let { put("guardianContact", kontaktJson(it)) }
                }

            is Nutzlast.FeedEvent -> JSONObject()
                .put("type", "FeedEvent")
                .put("eventId", nutzlast.eventId)
                .put("eventKind", nutzlast.eventKind)
                .put("childAccountId", nutzlast.childAccountId)
                .put("occurredAt", nutzlast.occurredAt)
                .put("actorIdentityId", nutzlast.actorIdentityId)
                .put("actorDisplayName", nutzlast.actorDisplayName)
                .apply { nutzlast.subjectId?.let { put("subjectId", it) } }
                .put("details", JSONObject().apply {
                    // Each map entry becomes a key of the nested "details" object. lies reads
                    // every value back with optString, so the details come back as strings.
                    nutzlast.details.forEach { (key, value) -> put(key, value) }
                })

            is Nutzlast.MediaMessage -> JSONObject()
                .put("type", "MediaMessage")
                .put("chatId", nutzlast.chatId)
                .put("messageId", nutzlast.messageId)
                .put("senderIdentityId", nutzlast.senderIdentityId)
                .put("senderRole", nutzlast.senderRole.name)
                .put("sentAt", nutzlast.sentAt)
                .put("createdAt", nutzlast.createdAt)
                .put("kind", nutzlast.kind.name)
                .put("media", Medienverweis.json(nutzlast.media))
                .apply { nutzlast.senderDisplayName?.let { put("senderDisplayName", it) } }

            is Nutzlast.MediaReviewRequest -> JSONObject()
                .put("type", "MediaReviewRequest")
                .put("messageId", nutzlast.messageId)
                .put("chatId", nutzlast.chatId)
                .put("chatKind", nutzlast.chatKind.name)
                .put("createdAt", nutzlast.createdAt)
                .put("kind", nutzlast.kind.name)
                .put("media", Medienverweis.json(nutzlast.media))
                .put("originDeviceId", nutzlast.originDeviceId)

            is Nutzlast.MediaDecision -> JSONObject()
                .put("type", "MediaDecision")
                .put("messageId", nutzlast.messageId)
                .put("chatId", nutzlast.chatId)
                .put("direction", nutzlast.direction.name)
                .put("decision", nutzlast.decision.name)
                .put("decidedAt", nutzlast.decidedAt)

            is Nutzlast.MediaReviewState -> JSONObject()
                .put("type", "MediaReviewState")
                .put("chatId", nutzlast.chatId)
                .put("messageId", nutzlast.messageId)
                .put("state", nutzlast.state.name)

            is Nutzlast.GuardianDisplayNameChanged -> JSONObject()
                .put("type", "GuardianDisplayNameChanged")
                .put("operationId", nutzlast.operationId)
                .put("groupId", nutzlast.groupId)
                .put("identityId", nutzlast.identityId)
                .put("previousDisplayName", nutzlast.previousDisplayName)
                .put("displayName", nutzlast.displayName)
                .put("changedAt", nutzlast.changedAt)

            is Nutzlast.Unbekannt -> JSONObject().put("type", nutzlast.typ)
        }
        // Compact JSON text encoded as UTF-8; lies decodes with the same charset.
        return objekt.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Parses bytes produced by kodiere. Decoding is tolerant of missing fields, but a few variants
     * reject unusable values by returning null from inside the when.
     */
    fun lies(bytes: ByteArray): Nutzlast? {
        // Any parse failure, including JSON whose top level is an array rather than an object, is
        // caught here and turned into a null result instead of an exception. The String
        // constructor replaces malformed UTF-8 rather than throwing.
        val objekt = runCatching {
            JSONObject(String(bytes, Charsets.UTF_8))
        }.getOrNull() ?: return null
        // A missing or unlisted type falls to the else branch and yields Unbekannt carrying
        // whatever optString returned for "type". When that value is encoded again, only the type
        // is kept.
        return when (objekt.optString("type")) {
            "TextMessage" -> Nutzlast.TextMessage(
                chatId = objekt.optString("chatId"),
                messageId = objekt.optString("messageId"),
                senderIdentityId = objekt.optString("senderIdentityId"),
                senderRole = enumOderStart(objekt.optString("senderRole"), SenderRole.Child),
                sentAt = objekt.optLong("sentAt"),
                text = objekt.optString("text"),
            )
            "GroupTextMessage" -> Nutzlast.GroupTextMessage(
                chatId = objekt.optString("chatId"),
                messageId = objekt.optString("messageId"),
                senderIdentityId = objekt.optString("senderIdentityId"),
                senderRole = enumOderStart(objekt.optString("senderRole"), SenderRole.Child),
                senderDisplayName = objekt.optString("senderDisplayName"),
                sentAt = objekt.optLong("sentAt"),
                text = objekt.optString("text"),
            )
            "DeliveryReceipt" -> Nutzlast.DeliveryReceipt(
                chatId = objekt.optString("chatId"),
                messageId = objekt.optString("messageId"),
                deliveredAt = objekt.optLong("deliveredAt"),
            )
            "DeviceVersion" -> Nutzlast.DeviceVersion(
                deviceId = objekt.optString("deviceId"),
                installationId = objekt.optString("installationId"),
                versionCode = objekt.optInt("versionCode"),
                versionName = objekt.optString("versionName"),
                reportedAt = objekt.optLong("reportedAt"),
            )
            "ChatGroupInitialized" -> Nutzlast.ChatGroupInitialized(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                name = objekt.optString("name"),
                members = liesMitglieder(objekt.optJSONArray("members")),
                events = buildList {
                    // An absent "events" key gives null here, so the loop below runs zero times
                    // and the list is empty.
                    val events = objekt.optJSONArray("events")
                    // The safe calls inside the loop are needed only because events is nullable;
                    // the range is already empty when events is null.
                    for (index in 0 until (events?.length() ?: 0)) {
                        // Entries that are not JSON objects, such as a bare string or number, are
                        // skipped, so the decoded list can be shorter than the array.
                        val entry = events?.optJSONObject(index) ?: continue
                        // Missing fields in an entry become "" or 0, and an unknown memberKind
                        // falls back to GroupMemberKind.Child.
                        add(
                            Nutzlast.EreignisAngabe(
                                id = entry.optString("id"),
                                kind = entry.optString("kind"),
                                memberKind = enumOderStart(
                                    entry.optString("memberKind"), GroupMemberKind.Child,
                                ),
                                memberId = entry.optString("memberId"),
                                displayName = entry.optString("displayName"),
                                order = entry.optInt("order"),
                            ),
                        )
                    }
                },
                detailsRevision = objekt.optLong("detailsRevision", 0L),
                groupGuardians = objekt.optJSONArray("groupGuardians")?.let { liesGruppenGuardians(it) },
            )
            "ChatGroupSnapshot" -> Nutzlast.ChatGroupSnapshot(
                groupId = objekt.optString("groupId"),
                name = objekt.optString("name"),
                members = liesMitglieder(objekt.optJSONArray("members")),
                detailsRevision = objekt.optLong("detailsRevision", 0L),
                groupGuardians = objekt.optJSONArray("groupGuardians")?.let { liesGruppenGuardians(it) },
            )
            "GroupDetailsChanged" -> Nutzlast.GroupDetailsChanged(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                change = objekt.optString("change"),
                detailsRevision = objekt.optLong("detailsRevision", 0L),
                name = objekt.optString("name"),
                groupGuardians = liesGruppenGuardians(objekt.optJSONArray("groupGuardians")),
                subjectIdentityId = objekt.takeUnless { it.isNull("subjectIdentityId") }
                    ?.optString("subjectIdentityId"),
                subjectDisplayName = objekt.takeUnless { it.isNull("subjectDisplayName") }
                    ?.optString("subjectDisplayName"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorDisplayName = objekt.optString("actorDisplayName"),
                actorSigningPublicKey = runCatching {
                    // If Base64Text.lies throws on the stored text, the key becomes an empty array
                    // and decoding carries on instead of rejecting the payload.
                    Base64Text.lies(objekt.optString("actorSigningPublicKey"))
                }.getOrDefault(ByteArray(0)),
                signature = runCatching {
                    // The signature follows the same fallback: a decode failure yields an empty
                    // array.
                    Base64Text.lies(objekt.optString("signature"))
                }.getOrDefault(ByteArray(0)),
            )
            "GroupMembersJoined" -> Nutzlast.GroupMembersJoined(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                members = liesMitglieder(objekt.optJSONArray("members")),
                joinedAt = objekt.optLong("joinedAt"),
            )
            "GroupMemberRemoved" -> Nutzlast.GroupMemberRemoved(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                memberKind = enumOderStart(objekt.optString("memberKind"), GroupMemberKind.Child),
                memberId = objekt.optString("memberId"),
                memberDisplayName = objekt.optString("memberDisplayName"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorDisplayName = objekt.optString("actorDisplayName"),
                actorSigningPublicKey = runCatching {
                    // Failing Base64 input yields an empty key here too, so the payload is still
                    // produced.
                    Base64Text.lies(objekt.optString("actorSigningPublicKey"))
                }.getOrDefault(ByteArray(0)),
                signature = runCatching {
                    // An undecodable signature becomes an empty array rather than aborting lies.
                    Base64Text.lies(objekt.optString("signature"))
                }.getOrDefault(ByteArray(0)),
            )
            "GroupMemberLeft" -> Nutzlast.GroupMemberLeft(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                memberKind = enumOderStart(objekt.optString("memberKind"), GroupMemberKind.Child),
                memberId = objekt.optString("memberId"),
                memberDisplayName = objekt.optString("memberDisplayName"),
            )
            "ChildLeftNest" -> Nutzlast.ChildLeftNest(
                operationId = objekt.optString("operationId"),
                childAccountId = objekt.optString("childAccountId"),
            )
            "ChildLeftNestNotice" -> Nutzlast.ChildLeftNestNotice(
                operationId = objekt.optString("operationId"),
                childAccountId = objekt.optString("childAccountId"),
                chatId = objekt.optString("chatId"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorSigningPublicKey = runCatching {
                    // Same empty-array fallback for a key that cannot be Base64-decoded.
                    Base64Text.lies(objekt.optString("actorSigningPublicKey"))
                }.getOrDefault(ByteArray(0)),
                signature = runCatching {
                    // Same empty-array fallback for an undecodable signature.
                    Base64Text.lies(objekt.optString("signature"))
                }.getOrDefault(ByteArray(0)),
            )
            "GuardianLeft" -> Nutzlast.GuardianLeft(
                eventId = objekt.optString("eventId"),
                operationId = objekt.optString("operationId"),
                childAccountId = objekt.optString("childAccountId"),
                chatId = objekt.optString("chatId"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorDisplayName = objekt.optString("actorDisplayName"),
                actorSigningPublicKey = runCatching {
                    // Same empty-array fallback for an undecodable key.
                    Base64Text.lies(objekt.optString("actorSigningPublicKey"))
                }.getOrDefault(ByteArray(0)),
                signature = runCatching {
                    // Same empty-array fallback for an undecodable signature.
                    Base64Text.lies(objekt.optString("signature"))
                }.getOrDefault(ByteArray(0)),
            )
            "GroupMemberLeftNest" -> Nutzlast.GroupMemberLeftNest(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                childAccountId = objekt.optString("childAccountId"),
            )
            "ChildContactSeparated" -> Nutzlast.ChildContactSeparated(
                eventId = objekt.optString("eventId"),
                operationId = objekt.optString("operationId"),
                contactId = objekt.optString("contactId"),
                occurredAt = objekt.optLong("occurredAt"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorDisplayName = objekt.optString("actorDisplayName"),
                actorSigningPublicKey = runCatching {
                    // Same empty-array fallback for an undecodable key.
                    Base64Text.lies(objekt.optString("actorSigningPublicKey"))
                }.getOrDefault(ByteArray(0)),
                signature = runCatching {
                    // Same empty-array fallback for an undecodable signature.
                    Base64Text.lies(objekt.optString("signature"))
                }.getOrDefault(ByteArray(0)),
            )
            "ContactInit" -> Nutzlast.ContactInit(
                childAId = objekt.optString("childAId"),
                childAName = objekt.optString("childAName"),
                childBId = objekt.optString("childBId"),
                childBName = objekt.optString("childBName"),
            )
            "FeedInit" -> Nutzlast.FeedInit(
                childAccountId = objekt.optString("childAccountId"),
            )
            "ChildStateSnapshot" -> Nutzlast.ChildStateSnapshot(
                childAccountId = objekt.optString("childAccountId"),
                childName = objekt.optString("childName"),
                rules = liesRegeln(objekt.optJSONObject("rules")) ?: Rules.startwert,
                stateRevision = objekt.optLong("stateRevision"),
                guardianContacts = buildList {
                    // An absent array gives null and, through the loop bound below, an empty
                    // contact list.
                    val contacts = objekt.optJSONArray("guardianContacts")
                    // Iterates by index because the array can hold entries of any JSON type.
                    for (index in 0 until (contacts?.length() ?: 0)) {
                        // liesKontakt returns null for non-object entries and for contacts missing
                        // identityId or chatId; let(::add) keeps only those that pass.
                        liesKontakt(contacts?.optJSONObject(index))?.let(::add)
                    }
                },
                profiles = buildList {
                    // Like the contacts, an absent "profiles" array decodes as an empty list.
                    val profiles = objekt.optJSONArray("profiles")
                    // Loop bound is 0 when the array is missing, so the body's safe calls never
                    // see null in practice.
                    for (index in 0 until (profiles?.length() ?: 0)) {
                        // Non-object entries are skipped rather than turned into empty profiles.
                        val profile = profiles?.optJSONObject(index) ?: continue
                        // Missing profile fields become "" for the ids and 0 for pairedAt.
                        add(
                            ChildProfileRef(
                                identityId = profile.optString("identityId"),
                                deviceId = profile.optString("deviceId"),
                                pairedAt = profile.optLong("pairedAt"),
                            ),
                        )
                    }
                },
            )
            "ChildStateUpdate" -> Nutzlast.ChildStateUpdate(
                changeId = objekt.optString("changeId"),
                baseStateRevision = objekt.optLong("baseStateRevision"),
                childName = if (objekt.has("childName")) objekt.optString("childName") else null,
                rules = objekt.optJSONObject("rules")?.let(::liesRegeln),
                guardianContact = objekt.optJSONObject("guardianContact")?.let(::liesKontakt),
                ruleSaveToDeviceWasPresent = objekt.optJSONObject("rules")?.has("saveToDevice") ?: true,
            )
            "FeedEvent" -> Nutzlast.FeedEvent(
                eventId = objekt.optString("eventId"),
                eventKind = objekt.optString("eventKind"),
                childAccountId = objekt.optString("childAccountId"),
                occurredAt = objekt.optLong("occurredAt"),
                actorIdentityId = objekt.optString("actorIdentityId"),
                actorDisplayName = objekt.optString("actorDisplayName"),
                subjectId = objekt.takeIf { it.has("subjectId") }?.optString("subjectId"),
                details = buildMap {
                    // A missing "details" object leaves the map empty.
                    val details = objekt.optJSONObject("details")
                    // Every value is read through optString, so a number such as 5 comes back as
                    // "5". Keys keep the order in which the JSON object yields them.
                    details?.keys()?.forEach { key -> put(key, details.optString(key)) }
                },
            )
            "MediaMessage" -> {
                // The kind must name a MessageKind other than Text. Anything else, including a
                // missing kind, makes lies return null for the whole payload, not just for this
                // field.
                val kind = medienart(objekt.optString("kind")) ?: return null
                // A missing or unreadable media reference also drops the whole message.
                val media = Medienverweis.lies(objekt.optJSONObject("media")) ?: return null
                // createdAt falls back to sentAt when absent: with only "sentAt": 100 present,
                // both fields are 100.
                Nutzlast.MediaMessage(
                    chatId = objekt.optString("chatId"),
                    messageId = objekt.optString("messageId"),
                    senderIdentityId = objekt.optString("senderIdentityId"),
                    senderRole = enumOderStart(objekt.optString("senderRole"), SenderRole.Child),
                    sentAt = objekt.optLong("sentAt"),
                    createdAt = objekt.optLong("createdAt", objekt.optLong("sentAt")),
                    kind = kind,
                    media = media,
                    senderDisplayName = if (objekt.has("senderDisplayName") && !objekt.isNull("senderDisplayName")) {
                        // getString is reached only after has and !isNull have both passed, so it
                        // cannot hit a missing or null key here.
                        objekt.getString("senderDisplayName")
                    } else {
                        // Absent or JSON null both decode as null, matching kodiere, which omits
                        // the key when the name is null.
                        null
                    },
                )
            }
            "MediaReviewRequest" -> {
                // Same rule as MediaMessage: Text or an unknown kind rejects the request.
                val kind = medienart(objekt.optString("kind")) ?: return null
                // A review request without a readable media reference is dropped entirely.
                val media = Medienverweis.lies(objekt.optJSONObject("media")) ?: return null
                // chatKind falls back to ChatKind.Direct when unknown, and createdAt has no
                // fallback, so a missing value reads as 0.
                Nutzlast.MediaReviewRequest(
                    messageId = objekt.optString("messageId"),
                    chatId = objekt.optString("chatId"),
                    chatKind = enumOderStart(objekt.optString("chatKind"), ChatKind.Direct),
                    createdAt = objekt.optLong("createdAt"),
                    kind = kind,
                    media = media,
                    originDeviceId = objekt.optString("originDeviceId"),
                )
            }
            "MediaDecision" -> Nutzlast.MediaDecision(
                messageId = objekt.optString("messageId"),
                chatId = objekt.optString("chatId"),
                direction = ReviewDirection.entries.firstOrNull {
                    // The direction must exactly match a ReviewDirection name; otherwise the elvis
                    // operator below makes lies return null.
                    it.name == objekt.optString("direction")
                } ?: return null,
                decision = ReviewState.entries.firstOrNull {
                    // Only a final verdict is accepted: a decision named Waiting or Ended, or no
                    // known name at all, rejects the whole payload.
                    it.name == objekt.optString("decision") &&
                        it != ReviewState.Waiting &&
                        it != ReviewState.Ended
                } ?: return null,
                decidedAt = objekt.optLong("decidedAt"),
            )
            "MediaReviewState" -> Nutzlast.MediaReviewState(
                chatId = objekt.optString("chatId"),
                messageId = objekt.optString("messageId"),
                state = ReviewState.entries.firstOrNull {
                    // Unlike a decision, the state may be Waiting, but Ended or an unknown name
                    // makes lies return null.
                    it.name == objekt.optString("state") && it != ReviewState.Ended
                } ?: return null,
            )
            "GuardianDisplayNameChanged" -> Nutzlast.GuardianDisplayNameChanged(
                operationId = objekt.optString("operationId"),
                groupId = objekt.optString("groupId"),
                identityId = objekt.optString("identityId"),
                previousDisplayName = objekt.optString("previousDisplayName"),
                displayName = objekt.optString("displayName"),
                changedAt = objekt.optLong("changedAt"),
            )
            else -> Nutzlast.Unbekannt(objekt.optString("type"))
        }
    }

    /**
     * Writes all five rule fields on every call, saveToDevice included, with the two enum settings
     * stored by name.
     */
    private fun regelnJson(rules: Rules): JSONObject {
        // Key names here must match those read in liesRegeln.
        return JSONObject()
            .put("readAlong", rules.readAlong)
            .put("mediaControl", rules.mediaControl)
            .put("sendImagesAndVideos", rules.sendImagesAndVideos.name)
            .put("sendVoice", rules.sendVoice.name)
            .put("saveToDevice", rules.saveToDevice)
    }

    /**
     * Resolves a media kind by exact, case-sensitive name and never returns Text, so callers can
     * treat null as "not a media message".
     */
    private fun medienart(wert: String): MessageKind? =
        MessageKind.entries.firstOrNull { it.name == wert && it != MessageKind.Text }

    /**
     * Serializes a guardian contact; liesKontakt is its inverse and rejects contacts whose
     * identityId or chatId is blank.
     */
    private fun kontaktJson(kontakt: GuardianContact): JSONObject {
        // identityId, displayName, chatId and guardianshipId are always written;
        // identityDisplayName is conditional.
        return JSONObject()
            .put("identityId", kontakt.identityId)
            .put("displayName", kontakt.displayName)
            .put("chatId", kontakt.chatId)
            .put("guardianshipId", kontakt.guardianshipId)
            .apply {
                // A blank identityDisplayName is omitted, and liesKontakt turns an absent key into
                // "", so "  " reads back as "".
                if (kontakt.identityDisplayName.isNotBlank()) {
                    put("identityDisplayName", kontakt.identityDisplayName)
                }
            }
    }

    /**
     * Writes each member as memberKind name, memberId and displayName, the three keys
     * liesMitglieder reads.
     */
    private fun mitgliederJson(mitglieder: List<Nutzlast.MitgliedAngabe>): JSONArray {
        // The list is mapped first and wrapped in one JSONArray, so element order matches the
        // input.
        return JSONArray(
            mitglieder.map { mitglied ->
                JSONObject()
                    .put("memberKind", mitglied.memberKind.name)
                    .put("memberId", mitglied.memberId)
                    .put("displayName", mitglied.displayName)
            },
        )
    }

    /**
     * Shared by every variant that carries members; a null array yields an empty list.
     */
    private fun liesMitglieder(json: JSONArray?): List<Nutzlast.MitgliedAngabe> {
        // Builds a fresh list on each call.
        return buildList {
            // Zero iterations when json is null, which is what makes the absent-members case
            // produce an empty list.
            for (index in 0 until (json?.length() ?: 0)) {
                // Non-object entries are skipped.
                val eintrag = json?.optJSONObject(index) ?: continue
                // Missing fields become "", and an unknown or missing memberKind becomes
                // GroupMemberKind.Child.
                add(
                    Nutzlast.MitgliedAngabe(
                        memberKind = enumOderStart(eintrag.optString("memberKind"), GroupMemberKind.Child),
                        memberId = eintrag.optString("memberId"),
                        displayName = eintrag.optString("displayName"),
                    ),
                )
            }
        }
    }

    /**
     * Writes only identityId and displayName per guardian, in list order.
     */
    private fun gruppenGuardiansJson(guardians: List<Nutzlast.GruppenGuardianAngabe>): JSONArray {
        // Returns an empty array for an empty list, so the key is still present in
        // GroupDetailsChanged.
        return JSONArray(
            guardians.map { guardian ->
                JSONObject()
                    .put("identityId", guardian.identityId)
                    .put("displayName", guardian.displayName)
            },
        )
    }

    /**
     * Accepts null, used by GroupDetailsChanged when the key is absent, and returns an empty list
     * then. The snapshot variants skip the call and keep null instead.
     */
    private fun liesGruppenGuardians(json: JSONArray?): List<Nutzlast.GruppenGuardianAngabe> {
        // Entries are filtered, so the result may be shorter than the array.
        return buildList {
            // No iterations for a null array.
            for (index in 0 until (json?.length() ?: 0)) {
                // Skips entries that are not JSON objects.
                val eintrag = json?.optJSONObject(index) ?: continue
                // Read first because it decides whether the entry is kept at all.
                val identityId = eintrag.optString("identityId")
                // An entry with a blank or missing identityId is dropped, so [{"displayName":"A"}]
                // decodes to an empty list.
                if (identityId.isBlank()) continue
                // Kept entries preserve their array order.
                add(
                    Nutzlast.GruppenGuardianAngabe(
                        identityId = identityId,
                        displayName = if (eintrag.isNull("displayName")) {
                            ""
                        } else {
                            // Reached only when displayName is present and not JSON null; isNull
                            // also covers an absent key, which therefore yields "".
                            eintrag.optString("displayName")
                        },
                    ),
                )
            }
        }
    }

    /**
     * Returns null only for a null object. Otherwise every field gets a default, so {} yields
     * readAlong true, mediaControl true, SendMedia.Camera, SendVoice.Record and saveToDevice
     * false.
     */
    private fun liesRegeln(json: JSONObject?): Rules? {
        // Lets ChildStateSnapshot substitute Rules.startwert and lets ChildStateUpdate keep rules
        // as null.
        if (json == null) return null
        // Each boolean default applies when the key is missing or not readable as a boolean.
        return Rules(
            readAlong = json.optBoolean("readAlong", true),
            mediaControl = json.optBoolean("mediaControl", true),
            sendImagesAndVideos = SendMedia.entries.firstOrNull {
                // Exact, case-sensitive name match; no match gives SendMedia.Camera.
                it.name == json.optString("sendImagesAndVideos")
            } ?: SendMedia.Camera,
            sendVoice = SendVoice.entries.firstOrNull {
                // Exact name match; no match gives SendVoice.Record.
                it.name == json.optString("sendVoice")
            } ?: SendVoice.Record,
            saveToDevice = json.optBoolean("saveToDevice", false),
        )
    }

    /**
     * Returns null rather than a partial contact, and callers either drop the entry or keep the
     * field null.
     */
    private fun liesKontakt(json: JSONObject?): GuardianContact? {
        // Covers both a missing object and a non-object array element, which optJSONObject returns
        // as null.
        if (json == null) return null
        // Both ids are read before construction so they can be validated together.
        val identityId = json.optString("identityId")
        // Read once and reused for the check and the constructor.
        val chatId = json.optString("chatId")
        // A contact needs both a non-blank identityId and a non-blank chatId; either one missing
        // discards it.
        if (identityId.isBlank() || chatId.isBlank()) return null
        // displayName and guardianshipId are not validated and may be empty.
        return GuardianContact(
            identityId = identityId,
            displayName = json.optString("displayName"),
            chatId = chatId,
            guardianshipId = json.optString("guardianshipId"),
            identityDisplayName = if (json.has("identityDisplayName") && !json.isNull("identityDisplayName")) {
                // Safe to use getString because the key was just checked to exist and not be JSON
                // null.
                json.getString("identityDisplayName")
            } else {
                ""
            },
        )
    }

    /**
     * Resolves an enum constant by exact name, falling back to startwert instead of throwing the
     * way valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumOderStart(wert: String, startwert: T): T {
        // Comparison is plain string equality, so an empty string or a name in other casing
        // returns startwert.
        return enumValues<T>().firstOrNull { it.name == wert } ?: startwert
    }
}
