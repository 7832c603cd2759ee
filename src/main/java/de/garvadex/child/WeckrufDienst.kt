package de.garvadex.child

import android.content.Context

import de.garvadex.core.InstalledApp
import de.garvadex.core.KindKern

/** Baut den Kindkern und leitet seine Benachrichtigungen weiter. */
private fun kindKern(context: Context): KindKern {
    val kern = KindKern.oeffne(
        context,
        "https://server.example",
        InstalledApp(60, "0.18.1"),
        Medienuebertragung::class.java,
    )
    // The handler is set right after opening, so every notification reaches Benachrichtigungen
    // with this context.
    kern.beiBenachrichtigung = { ereignisse -> Benachrichtigungen.anwenden(context, ereignisse) }
    return kern
}
