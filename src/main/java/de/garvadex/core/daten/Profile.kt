package de.garvadex.core.daten

/** Art der PIN: vier Ziffern (0–9) oder vier Bilder (0–8). */
enum class PinKind { Ziffern, Bilder }

/** Ein Kindprofil auf diesem Gerät. PIN-Hash und Salz kommen aus [Regeln]. */
data class Profile(
    val identityId: String,
    val deviceId: String,
    val childAccountId: String,
    val name: String,
    val supervisionGroupId: String,
    val pinKind: PinKind,
    val pinHash: ByteArray,
    val pinSalt: ByteArray,
    val rules: Rules,
    val angelegtAm: Long,
    val signedOut: Boolean = false,
)

/** Eine neue Nachricht für einen Hinweis. */
data class NeueNachricht(val art: MessageKind, val text: String, val absender: String)

/** Das Ungelesene eines Chats: [anzahl] ungelesene, davon die letzten als [nachrichten]. */
data class ChatNeues(
    val chatId: String,
    val titel: String,
    val gruppe: Boolean,
    val anzahl: Int,
    val nachrichten: List<NeueNachricht>,
)

/**
 * Das Neue eines Profils: je Chat das Ungelesene, dazu die Kennungen der Chats, in denen seit dem
 * letzten Abruf etwas angekommen ist.
 */
data class ProfilNeues(
    val identityId: String,
    val name: String,
    val signedOut: Boolean,
    val chats: List<ChatNeues>,
    val neuSeither: Set<String> = emptySet(),
)

/** Ein Hinweis (Benachrichtigung); [kennung] unterscheidet die angezeigten Hinweise. */
sealed class Hinweis {
    abstract val profil: String?
    abstract val neu: Boolean
    abstract val kennung: String

    /** Ungelesenes in einem Chat eines angemeldeten Profils. */
    data class Chat(
        override val profil: String?,
        val chat: ChatNeues,
        override val neu: Boolean,
        override val kennung: String,
    ) : Hinweis() {
        val anzahl: Int get() = chat.anzahl
    }

    /** Nur die Anzahl für ein abgemeldetes Profil; [name] nur, wenn mehrere Profile da sind. */
    data class Profil(
        override val profil: String,
        val name: String?,
        val anzahl: Int,
        override val neu: Boolean,
        override val kennung: String,
    ) : Hinweis()
}

/** Was mit einem empfangenen Standsupdate geschieht. */
sealed class Standswirkung {
    /** Übernehmen mit der neuen lokalen [revision]; der Name gilt nur, wenn [nameGilt]. */
    data class Uebernehmen(val revision: Long, val nameGilt: Boolean) : Standswirkung()

    /** Veraltet: nichts übernehmen. */
    data object Verwerfen : Standswirkung()
}
