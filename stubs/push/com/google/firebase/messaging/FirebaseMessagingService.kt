// Stand-in for the push library's receiving service (firebase-messaging), which needs the push
// service itself: a host that can't be had here. What the push service would deliver comes as the
// start intent (a wake-up, or a new address under NEW_TOKEN); each is handed to its callback on a
// background thread, one after the other, as the library does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    private val faden = Executors.newSingleThreadExecutor()

    /** A wake-up (data message) from the push service. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** The push service has handed out a new address for this installation. */
    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        faden.execute {
            val token = intent?.getStringExtra(TOKEN)
            if (intent?.action == NEW_TOKEN && token != null) onNewToken(token)
            else onMessageReceived(RemoteMessage())
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        faden.shutdown()
        super.onDestroy()
    }

    companion object {
        const val MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val TOKEN = "token"
    }
}

/** A message from the push service (its fields are read by no caller here). */
class RemoteMessage
