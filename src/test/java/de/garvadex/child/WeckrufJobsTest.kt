package de.garvadex.child

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Benachrichtigungen und Weckrufe der Kind-App, gegen stubs/server und einen GuardKern. */
@RunWith(RobolectricTestRunner::class)
class WeckrufJobsTest : Oberflaechenjobs() {
    private val app = RuntimeEnvironment.getApplication()
    private val meldungen = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun texteDerMeldungen() = meldungen.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    private fun wecke(intent: Intent) = Robolectric.buildService(WeckrufDienst::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun benachrichtigungJeChatUndTippZumChat() {
        // MainActivity asks for the permission that notifications need; the child grants it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val kind = koppeln("Mia")
        val gruppe = guard.gruppeAnlegen("Klasse", listOf(kind.id), false).wert()
        guard.durchlauf()
        guard.nachrichtSenden(kind.chatId, "Hallo Mia").wert()
        guard.nachrichtSenden(gruppe.id, "Wer kommt mit?").wert()
        tab("Chats")
        // Two chats with new messages: one notification each and the summary.
        warte { meldungen.size() == 3 && "Mama: Hallo Mia" in texteDerMeldungen() }
        // Reading a chat clears its notification, and with one chat left the summary goes.
        tippe("Mama")
        warte { meldungen.size() == 1 }
        val tipp = shadowOf(meldungen.allNotifications.single().contentIntent).savedIntent
        tippe("Zurück")
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Gib deine PIN ein.")
        // The tap leads to the profile's PIN and then into the group.
        steuerung.newIntent(tipp)
        pin(1, 2, 3, 4)
        warte { sieht("Wer kommt mit?") && sieht("Senden") }
        // With the app closed and a second profile on the device, the tap leads there as well.
        tippe("Zurück")
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Gib deine PIN ein.")
        tippe("Weiteres Kind koppeln")
        koppeln("Ben")
        steuerung.destroy()
        a.sitzung?.let { a.schliesse(it) }
        a.kern.close()
        steuerung = Robolectric.buildActivity(MainActivity::class.java, tipp).setup()
        warte { sieht("Mia") && sieht("Gib deine PIN ein.") }
        pin(1, 2, 3, 4)
        warte { sieht("Wer kommt mit?") && sieht("Senden") }
    }

    @Test
    fun weckrufHoltFuerAlleProfileAbUndNeueAdresseGehtAnDenServer() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val mia = koppeln("Mia")
        tippe("Einstellungen")
        tippe("Abmelden")
        warteAuf("Gib deine PIN ein.")
        tippe("Weiteres Kind koppeln")
        val ben = koppeln("Ben")
        // A new address while MainActivity runs reaches the server for each profile's device.
        wecke(Intent(FirebaseMessagingService.NEW_TOKEN).putExtra(FirebaseMessagingService.TOKEN, "adresse-2"))
        warte { a.kern.profile().all { server.bestand.geraete[it.deviceId]?.pushToken == "adresse-2" } }
        guard.nachrichtSenden(mia.chatId, "Hallo Mia").wert()
        guard.nachrichtSenden(ben.chatId, "Hallo Ben").wert()
        // A wake-up with the app closed: WeckrufDienst fetches for both profiles, and the new
        // messages show (the signed-out Mia's only as a count).
        steuerung.destroy()
        val dienst = wecke(Intent(FirebaseMessagingService.MESSAGING_EVENT))
        // Done once the service has stopped itself: no fetch outlives the test.
        warte { shadowOf(dienst).isStoppedBySelf && texteDerMeldungen().containsAll(listOf("Mama: Hallo Ben", "1 neue Nachricht für Mia")) }
    }
}
