package de.garvadex.child

import de.garvadex.core.KindSitzung

/**
 * Wählt den Ort für ein Ziel: ein bekannter Chat oder eine Gruppe wird direkt geöffnet, sonst der
 * Tab Chats.
 */
internal class ZeigeZielAktion(
    private val ziel: MainActivity.Ziel,
    private val offen: KindSitzung,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        // Ein Ziel ohne Chat landet nur dann in einem Gespräch, wenn genau EINES neue Nachrichten hat.
        val chatId = ziel.chatId ?: offen.neueJeChat().keys.singleOrNull()
        // These lookups run before the foreground switch, so the foreground block only reads the
        // results.
        val istChat = chatId != null && (offen.guardianZuChat(chatId) != null || offen.kontaktZuChat(chatId) != null)
        val istGruppe = chatId != null && !istChat && offen.gruppe(chatId) != null
        activity.imVordergrund {
            if (activity.sitzung !== offen) return@imVordergrund
            when {
                // chatId is non-null here because both istChat and istGruppe require it.
                istChat -> activity.zeige(chat(activity, chatId!!), Tab.Chats)
                istGruppe -> activity.zeige(gruppenAnsicht(activity, chatId!!), Tab.Chats)
                else -> activity.oeffneTab(Tab.Chats)
            }
        }
    }
}
