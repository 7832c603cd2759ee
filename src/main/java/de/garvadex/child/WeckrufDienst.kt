package de.garvadex.child

import android.content.Context

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import de.garvadex.core.InstalledApp
import de.garvadex.core.KindKern
import de.garvadex.core.net.Weckrufziel

/**
 * Empfängt die Weckrufe des Push-Dienstes: ein Weckruf holt für alle Profile ab, eine neue Adresse
 * geht an den Kern. Solange MainActivity läuft, übernimmt ihr [ziel] beides mit der offenen Sitzung.
 */
class WeckrufDienst : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        ziel?.let { return it.geweckt() }
        kindKern(this).use { it.abholenFuerAlleProfile() }
    }

    override fun onNewToken(token: String) {
        ziel?.let { return it.neueAdresse(token) }
        kindKern(this).use { it.weckrufAdresse(token) }
    }

    companion object {
        /** Das Weckrufziel der laufenden MainActivity, sonst `null`. */
        @Volatile
        var ziel: Weckrufziel? = null
    }
}

/** Baut den Kindkern und leitet seine Benachrichtigungen weiter. */
internal fun kindKern(context: Context): KindKern {
    val kern = KindKern.oeffne(
        context,
        apiBasisUrl(),
        InstalledApp(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME),
        Medienuebertragung::class.java,
    )
    // The handler is set right after opening, so every notification reaches Benachrichtigungen
    // with this context.
    kern.beiBenachrichtigung = { ereignisse -> Benachrichtigungen.anwenden(context, ereignisse) }
    return kern
}
