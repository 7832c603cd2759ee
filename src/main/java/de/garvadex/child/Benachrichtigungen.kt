/*
 * Keeps the device's message notifications in step with a list of Hinweis values. anwenden is the
 * entry point. It checks the permission and ensures the channel exists, then reads the active chat
 * and profile notifications and cancels those no longer listed. Each remaining hint is posted or
 * updated through chatHinweis or profilHinweis, and a chat group summary is then posted or
 * removed. Every builder starts from grund, which stores the profile in an extra that the next
 * anwenden pass reads back. Each notification is keyed by a fixed id per kind plus the hint's
 * kennung as tag, so the same kennung replaces its notification in place.
 */
package de.garvadex.child

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.garvadex.core.daten.Hinweis
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.NeueNachricht

/**
 * Benachrichtigungen des Child-Geräts.
 */
object Benachrichtigungen {

    /**
     * Channel id used by every builder, created by kanalAnlegen before anything is posted.
     */
    private const val KANAL = "nachrichten"

    /**
     * Chats and the summary share GRUPPE_CHATS; grund puts everything in GRUPPE_PROFILE, and
     * chatHinweis overrides that.
     */
    private const val GRUPPE_CHATS = "de.garvadex.child.CHATS"
    private const val GRUPPE_PROFILE = "de.garvadex.child.PROFILE"

    /**
     * Action and extra keys that oeffnen writes into the Intent for MainActivity.
     */
    const val ZUM_PROFIL = "de.garvadex.child.ZUM_PROFIL"
    const val PROFIL = "profil"
    const val CHAT = "chatId"

    /** Extra, in dem eine angezeigte Benachrichtigung ihr Profil trägt. */
    private const val EXTRA_PROFIL = "de.garvadex.child.PROFIL"

    // Feste Nummern je Art der Benachrichtigung.
    private const val NUMMER_CHATS = 1400
    /**
     * All chat notifications share id 1401 and all profile ones 1402, told apart by tag, so
     * several chats can be shown at once; only these two ids are matched in anwenden.
     */
    private const val NUMMER_CHAT = 1401
    private const val NUMMER_PROFIL = 1402

    /** Hat dieses Gerät die Erlaubnis, überhaupt welche zu zeigen? */
    fun erlaubt(context: Context): Boolean {
        // From API 33 the runtime POST_NOTIFICATIONS grant is required; below that only the user's
        // app-level switch is checked.
        if (Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Gleicht die Anzeige mit [hinweise] ab: neue Hinweise erscheinen,
     * nicht mehr enthaltene verschwinden.
     */
    fun anwenden(context: Context, hinweise: List<Hinweis>) {
        // Kind-to-id mapping; with kennung as tag it forms the key used for matching, cancelling
        // and posting.
        fun nummer(hinweis: Hinweis) = if (hinweis is Hinweis.Chat) NUMMER_CHAT else NUMMER_PROFIL

        val verwalter = context.getSystemService(NotificationManager::class.java) ?: return
        if (!erlaubt(context)) return
        // The channel must exist before notify, because posts to an unknown channel are not
        // displayed.
        kanalAnlegen(context, verwalter)

        // If reading active notifications fails, nothing counts as shown: nothing is cancelled and
        // only new hints get posted.
        val shown = runCatching { verwalter.activeNotifications.toList() }
            .getOrDefault(emptyList())
            .filter { it.id == NUMMER_CHAT || it.id == NUMMER_PROFIL }

        // Was nicht mehr unter den Hinweisen ist, verschwindet.
        val behalten = hinweise.map { nummer(it) to it.kennung }.toSet()
        // Example: shown holds (1401,"a") and (1402,"b") and hinweise has only chat "a", so
        // (1402,"b") is cancelled.
        for (alt in shown.filter { (it.id to it.tag) !in behalten }) {
            verwalter.cancel(alt.tag, alt.id)
        }
        // Built from all notifications shown before this pass, including the ones just cancelled.
        val einzelnVorher = shown
            .mapNotNull { it.notification.extras.getString(EXTRA_PROFIL) }
            .toSet()
        val chatHinweise = mutableListOf<Hinweis.Chat>()
        for (hinweis in hinweise) {
            val schonAngezeigt = shown.any {
                it.id == nummer(hinweis) && it.tag == hinweis.kennung
            }
            val profilAngezeigt = hinweis.profil in einzelnVorher
            // A hint is posted only if it is already shown (an update), new, or its profile
            // already has a notification; e.g. an old hint for displayed profile "p" is added.
            if (!schonAngezeigt && !hinweis.neu && !profilAngezeigt) continue
            // Still, wenn der Hinweis weder schon angezeigt noch neu ist.
            val ruhig = !schonAngezeigt && !hinweis.neu
            if (hinweis is Hinweis.Chat) chatHinweise += hinweis
            val notiz = when (hinweis) {
                is Hinweis.Chat -> chatHinweis(context, hinweis, ruhig)
                is Hinweis.Profil -> profilHinweis(context, hinweis, ruhig)
            }
            // A failing post is swallowed so the remaining hints are still processed.
            runCatching {
                verwalter.notify(hinweis.kennung, nummer(hinweis), notiz)
            }
        }

        // Zusammenfassung erst ab zwei angezeigten Chats.
        // The count covers only the chat notifications posted in this pass. With one or none, a
        // leftover summary is removed.
        if (chatHinweise.size >= 2) runCatching {
            // Summary has a fixed id and no tag, so each pass replaces it.
            verwalter.notify(NUMMER_CHATS, zusammenfassung(context, chatHinweise))
        } else {
            verwalter.cancel(NUMMER_CHATS)
        }
    }

    private fun oeffnen(context: Context, profil: String, chat: String?): PendingIntent {
        // Eigener Anfragecode je Profil und Chat, damit sich die PendingIntents
        // nicht gegenseitig überschreiben.
        val anfrage = "$profil:${chat.orEmpty()}".hashCode()
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ZUM_PROFIL
            putExtra(PROFIL, profil)
            chat?.let { putExtra(CHAT, it) }
            // NEW_TASK allows starting from a non-activity context; SINGLE_TOP reuses an existing
            // top MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with the same request
        // code.
        return PendingIntent.getActivity(
            context, anfrage, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Common builder: the lock screen gets only a public copy with the app name and count text,
     * and setNumber carries anzahl.
     */
    private fun grund(
        context: Context,
        anzahl: Int,
        profil: String?,
        ruhig: Boolean
    ): NotificationCompat.Builder {
        val zahl = context.resources.getQuantityString(
            R.plurals.benachrichtigung_in_garvadex, anzahl, anzahl
        )
        val builder = NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.symbol_chat_bubble)
            // Auf dem Sperrbildschirm nur die öffentliche Fassung mit der Anzahl.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, KANAL)
                    .setSmallIcon(R.drawable.symbol_chat_bubble)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(zahl)
                    .build()
            )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setNumber(anzahl)
            // Beim Aktualisieren nicht erneut klingeln.
            .setOnlyAlertOnce(true)
            .setGroup(GRUPPE_PROFILE)
        if (profil != null) {
            // This extra is what einzelnVorher reads on the next pass to recognise profiles
            // already on screen.
            builder.addExtras(Bundle().apply { putString(EXTRA_PROFIL, profil) })
        }
        // Silent posts appear without sound or vibration.
        if (ruhig) builder.setSilent(true)
        return builder
    }

    private fun chatHinweis(
        context: Context,
        einzeln: Hinweis.Chat,
        ruhig: Boolean
    ): Notification {
        val chat = einzeln.chat
        val titel = chat.titel.ifBlank {
            context.getString(if (chat.gruppe) R.string.gruppe else R.string.guardian)
        }
        val zeilen = chat.nachrichten.map { zeile(context, it, chat.gruppe) }
        // Extra summary line only when more messages exist than are listed, e.g. anzahl 5 with 3
        // lines gives the plural text for 5.
        val mehr = if (chat.anzahl > chat.nachrichten.size) context.resources.getQuantityString(
            R.plurals.benachrichtigung_neue_nachrichten,
            chat.anzahl, chat.anzahl
        ) else null
        // GROUP_ALERT_CHILDREN lets the individual chats alert while the group summary stays
        // quiet.
        return grund(context, chat.anzahl, einzeln.profil, ruhig)
            .setContentTitle(titel)
            .setContentText(zeilen.lastOrNull() ?: "")
            // Alle Chats in einer Gruppe mit gemeinsamer Zusammenfassung.
            .setGroup(GRUPPE_CHATS)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setStyle(
                NotificationCompat.InboxStyle().also { style ->
                    zeilen.forEach { style.addLine(it) }
                    mehr?.let { style.setSummaryText(it) }
                }
            )
            // Öffnet direkt den jeweiligen Chat.
            .setContentIntent(oeffnen(context, einzeln.profil ?: "", chat.chatId))
            .build()
    }

    private fun zeile(context: Context, nachricht: NeueNachricht, gruppe: Boolean): String {
        // Media kinds become fixed labels; text line breaks are flattened, so "a\r\nb" becomes "a
        // b" and fits one inbox row.
        val text = when (nachricht.art) {
            MessageKind.Image -> context.getString(R.string.medien_bild)
            MessageKind.Video -> context.getString(R.string.medien_video)
            MessageKind.Voice -> context.getString(R.string.medien_sprachnachricht)
            MessageKind.Text -> nachricht.text.replace(Regex("\r\n|\r|\n"), " ")
        }
        // Blank senders get a placeholder that depends on whether the chat is a group.
        val absender = nachricht.absender.ifBlank {
            context.getString(if (gruppe) R.string.gruppe_mitglied else R.string.kontakt_name_fehlt)
        }
        return "$absender: $text"
    }

    private fun profilHinweis(
        context: Context,
        einzeln: Hinweis.Profil,
        ruhig: Boolean
    ): Notification {
        val profilname = einzeln.name
        // With a name the count and name are formatted together; otherwise only the count is.
        val text = if (profilname != null) context.resources.getQuantityString(
            R.plurals.benachrichtigung_fuer, einzeln.anzahl, einzeln.anzahl, profilname
        ) else context.resources.getQuantityString(
            R.plurals.benachrichtigung_in_garvadex, einzeln.anzahl, einzeln.anzahl
        )
        return grund(context, einzeln.anzahl, einzeln.profil, ruhig)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(oeffnen(context, einzeln.profil, null))
            .build()
    }

    private fun zusammenfassung(
        context: Context,
        chats: List<Hinweis.Chat>
    ): Notification {
        // Example: chats with 2 and 3 messages give gesamt 5; the first chat's profile supplies
        // the extra and tap target.
        val gesamt = chats.sumOf { it.anzahl }
        return grund(context, gesamt, chats.firstOrNull()?.profil, ruhig = true)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(
                context.resources.getQuantityString(
                    R.plurals.benachrichtigung_neue_nachrichten, gesamt, gesamt
                )
            )
            .setGroup(GRUPPE_CHATS)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setNumber(0)
            .setContentIntent(oeffnen(context, chats.firstOrNull()?.profil ?: "", null))
            .build()
    }

    private fun kanalAnlegen(context: Context, verwalter: NotificationManager) {
        // An existing channel is left as it is, so user changes to it are kept.
        if (verwalter.getNotificationChannel(KANAL) != null) return
        verwalter.createNotificationChannel(
            NotificationChannel(
                KANAL,
                context.getString(R.string.kanal_nachrichten),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { setShowBadge(true) }
        )
    }
}
