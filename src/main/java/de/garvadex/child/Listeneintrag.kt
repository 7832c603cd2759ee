package de.garvadex.child

/** Ein Eintrag der Chatliste. */
internal data class Listeneintrag(
    val art: Chatart,
    val chatId: String,
    val titel: String,
    val zweite: String,
    val zustand: Boolean,
    val kennung: String,
    val beendet: Boolean,
    val ohneName: Boolean = false,
    val neu: Int = 0,
)
