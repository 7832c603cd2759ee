package de.garvadex.core.daten

import org.json.JSONObject

/** Welche Bilder und Videos ein Kind senden darf. */
enum class SendMedia { Off, Camera, CameraAndGallery }

/** Ob ein Kind Sprachnachrichten senden darf. */
enum class SendVoice { Off, Record }

/** Die Regeln, die die Guardians für ein Kind festlegen. */
data class Rules(
    val readAlong: Boolean,
    val mediaControl: Boolean,
    val sendImagesAndVideos: SendMedia,
    val sendVoice: SendVoice,
    val saveToDevice: Boolean,
) {
    companion object {
        /** Die Regeln eines neuen Kindes: Mitlesen und Medienkontrolle an, nur Kamera, Aufnahme. */
        val startwert = Rules(true, true, SendMedia.Camera, SendVoice.Record, false)
    }
}

/** Das eigene Guard-Gerät mit seiner Identität. */
data class GuardianSelf(
    val identityId: String,
    val deviceId: String,
    val displayName: String,
    val recoveryCodeAcknowledgedAt: Long?,
)

/** Ein gekoppeltes Gerät (Profil) eines Kindes. */
data class ChildProfileRef(val identityId: String, val deviceId: String, val pairedAt: Long)

/** Die zuletzt gemeldete App-Version eines Kindgeräts. */
data class ChildDeviceInfo(
    val deviceId: String,
    val installationId: String,
    val versionCode: Int,
    val versionName: String,
    val reportedAt: Long,
)

/**
 * Ein Guardian im Gespräch mit dem Kind. [state] ist "Active" oder "Ended"; die End-Felder bleiben
 * `null`, bis der Kontakt endet.
 */
data class GuardianContact(
    val identityId: String,
    val displayName: String,
    val chatId: String,
    val guardianshipId: String = "",
    val identityDisplayName: String = "",
    val state: String = "Active",
    val endedAt: Long? = null,
    val endedOperationId: String? = null,
    val endedSequence: Long? = null,
) {
    val beendet: Boolean get() = state == "Ended"

    /** Beendet durch einen empfangenen Hinweis (GuardianLeft), der eine Vorgangskennung trägt. */
    val hinweisEmpfangen: Boolean get() = beendet && endedOperationId != null
}

/** Ein Eintrag im Regelprotokoll eines Kindes. */
data class RuleChange(
    val changeId: String,
    val rule: String,
    val oldValue: String,
    val newValue: String,
    val changedByIdentityId: String,
    val changedByDisplayName: String,
    val changedAt: Long,
    val stateRevision: Long,
)

/** Ein Kind mit seinen Regeln, Geräten und Guardians. */
data class Child(
    val id: String,
    val name: String,
    val guardianDisplayNameOverride: String?,
    val supervisionGroupId: String,
    val guardianFeedGroupId: String?,
    val chatId: String,
    val stateRevision: Long,
    val rules: Rules,
    val ruleChanges: List<RuleChange>,
    val profiles: List<ChildProfileRef>,
    val guardianContacts: List<GuardianContact>,
    val createdAt: Long,
) {
    val hatProfil: Boolean get() = profiles.isNotEmpty()

    /** Nicht beendete Guardian-Kontakte. */
    val aktiveGuardians: List<GuardianContact> get() = guardianContacts.filter { !it.beendet }

    /** Der Name, unter dem man selbst diesem Kind erscheint. */
    fun guardianDisplayName(self: GuardianSelf): String = guardianDisplayNameOverride ?: self.displayName

    /** Ob außer einem selbst kein anderer Guardian aktiv ist. */
    fun einzigerGuardian(self: GuardianSelf): Boolean = aktiveGuardians.none { it.identityId != self.identityId }

    /** Die Kontakte der anderen Guardians, die man selbst gespiegelt sieht. */
    fun spiegelKontakte(self: GuardianSelf): List<GuardianContact> =
        guardianContacts.filter { it.identityId != self.identityId }
}

/** Eine ausstehende Änderung am Stand eines Kindes, je Feld. */
data class AusstehendeAenderung(val changeId: String, val childAccountId: String, val feld: String, val neuerWert: String)

/** Ein geändertes Feld mit altem und neuem Wert. */
data class Feldaenderung(val feld: String, val alt: String, val neu: String)

/**
 * Ein lokal begonnenes Loslösen von einem Kind. [state]: "New", "Sent" oder "Cleaned"; [request]
 * ist der JSON-Rumpf der Anfrage.
 */
data class LokalesLoesen(
    val operationId: String,
    val childId: String,
    val request: String,
    val state: String,
    val createdAt: Long,
) {
    /** Ob man sich als letzter Guardian löst (`asLast` im Rumpf). */
    val alsLetzter: Boolean get() = runCatching { JSONObject(request).optBoolean("asLast") }.getOrDefault(false)
}
