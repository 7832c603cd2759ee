package de.garvadex.core

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.Message

/**
 * Ein Chat, wie der Guardian ihn sieht: eigener Chat mit einem Kind, gespiegelter Chat eines
 * anderen Guardians oder Kinderkontakts, oder eine Gruppe.
 */
data class ChatSicht(
    val chatId: String,
    val chatKind: ChatKind,
    val titel: String,
    /** Das Kind des Chats; in einer Gruppe null. */
    val kindId: String?,
    val kindName: String,
    /** Der Name des Gegenübers im Chat. */
    val gegenueberName: String,
    /** Gespiegelt: hier liest der Guardian nur mit. */
    val gespiegelt: Boolean,
    val darfSenden: Boolean,
    /** Mitlesen ist aus: Inhalte sind geschwärzt. */
    val mitlesenAus: Boolean,
    /** Warum hier nicht geschrieben wird oder was noch fehlt. */
    val hinweis: String?,
    val nachrichten: List<Message>,
    /** Anzeigenamen je Absender-Kennung. */
    val absenderNamen: Map<String, String>,
    /** Wie der Chat geendet hat, falls er endete. */
    val endeHinweis: String?,
    /** Ob Medien dieses Chats in die Galerie gespeichert werden dürfen. */
    val darfSpeichern: Boolean = false,
)

/** Eine Datei, die auf die Entscheidung des Guardians wartet, mit den Namen für die Anzeige. */
data class Freigabekarte(
    val pruefung: MediaReview,
    val kindName: String,
    val absenderName: String,
    val zielName: String,
    val gruppenName: String?,
    /** Eine Entscheidung ist getroffen, aber noch nicht gesendet. */
    val hatEntwurf: Boolean,
)
