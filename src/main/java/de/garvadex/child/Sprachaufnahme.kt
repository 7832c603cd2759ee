/*
 * Records a voice message into a new raw m4a file with MediaRecorder and hands it to
 * sprachaufnahmeSenden for the chat. The recorder, the file and its start time are shared by the
 * start, send and discard buttons and by the detach listener. The reset in bereit is stored in a
 * Ref, so sending can restore the start state afterwards. Leaving the screen mid-recording stops
 * and deletes the file.
 */
package de.garvadex.child

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.ui.Knopfart
import java.io.File
import kotlin.jvm.internal.Ref

/** Nimmt eine Sprachnachricht mit dem Mikrofon auf und sendet sie in den Chat [chatId]. */
internal fun sprachaufnahme(activity: MainActivity, chatId: String, zumChat: () -> Unit): View {
    val sitzung = activity.sitzung ?: return activity.spalte()
    val hinweis = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val datei = Ref.ObjectRef<File?>()
    val bereit = Ref.ObjectRef<() -> Unit>()
    var rekorder: MediaRecorder? = null
    var beginn = 0L
    val zeit = activity.titel("").apply { gravity = Gravity.CENTER }
    val starten = activity.knopf(activity.getString(R.string.aufnahme_starten), Knopfart.HAUPT) {}
    val senden = activity.knopf(activity.getString(R.string.senden), Knopfart.HAUPT) {}
    val verwerfen = activity.knopf(activity.getString(R.string.verwerfen), Knopfart.TEXT) {}
    // Nulling the recorder makes a second call do nothing, so send, discard and detach can each
    // call it safely.
    val stoppe = {
        rekorder?.run {
            // A recording stopped at once holds no data; stop() then throws and the file stays empty.
            runCatching { stop() }
            release()
        }
        rekorder = null
    }
    val zeigeZeit = object : Runnable {
        override fun run() {
            // Elapsed time since start; 75 s shows as 1 and 15.
            val sekunden = (SystemClock.elapsedRealtime() - beginn) / 1000
            zeit.text = activity.getString(R.string.aufnahme_zeit, sekunden / 60, sekunden % 60)
            // Reschedules itself only while recording, so stoppe also ends the clock.
            if (rekorder != null) zeit.postDelayed(this, 1000)
        }
    }
    bereit.element = {
        starten.visibility = View.VISIBLE
        senden.visibility = View.GONE
        senden.isEnabled = true
        verwerfen.visibility = View.GONE
        zeit.text = activity.getString(R.string.aufnahme_zeit, 0L, 0L)
    }
    starten.setOnClickListener {
        hinweis.removeAllViews()
        // Without microphone permission the user sees a note and the request, and must tap again
        // once it is granted.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            hinweis.addView(hinweisfeld(activity, activity.getString(R.string.mikrofon_verboten)))
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            return@setOnClickListener
        }
        val ziel = neueRohdatei(activity, "m4a")
        @Suppress("DEPRECATION")
        rekorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(ziel.path)
            // MediaRecorder needs source, format, encoder and file set before prepare, and prepare
            // before start.
            prepare()
            start()
        }
        datei.element = ziel
        beginn = SystemClock.elapsedRealtime()
        zeigeZeit.run()
        starten.visibility = View.GONE
        senden.visibility = View.VISIBLE
        verwerfen.visibility = View.VISIBLE
    }
    senden.setOnClickListener {
        // Nothing is sent until a recording has started.
        val aufnahme = datei.element ?: return@setOnClickListener
        // Stopped before sending so the file is complete; the disabled button blocks a second
        // send.
        stoppe()
        senden.isEnabled = false
        verwerfen.visibility = View.GONE
        activity.imHintergrund { sprachaufnahmeSenden(aufnahme, activity, sitzung, chatId, zumChat, hinweis, datei, bereit) }
    }
    verwerfen.setOnClickListener {
        stoppe()
        // Discarding deletes the file and returns the buttons to the start state.
        datei.element?.delete()
        datei.element = null
        bereit.element?.invoke()
    }

    val w = activity.spalte()
    w.addView(activity.titel(activity.getString(R.string.stimme_aufnehmen)))
    w.addView(activity.mitAbstand(zeit, oben = 40))
    w.addView(activity.mitAbstand(hinweis, oben = 20))
    w.addView(activity.mitAbstand(starten, oben = 20))
    w.addView(activity.mitAbstand(senden, oben = 20))
    w.addView(verwerfen)
    w.addView(activity.knopf(activity.getString(R.string.zurueck), Knopfart.TEXT) { zumChat() })
    // Starts in the ready state: only the start button, clock at zero.
    bereit.element?.invoke()
    // Leaving the screen while recording ends the recording and throws it away.
    w.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            // Only a running recording is thrown away; one already stopped for sending is left to
            // the send step.
            if (rekorder == null) return
            stoppe()
            datei.element?.delete()
        }
    })
    return w
}
