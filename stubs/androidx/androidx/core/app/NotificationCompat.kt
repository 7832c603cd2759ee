// Stand-in for androidx.core's NotificationCompat: the registry that serves androidx is not
// reachable here. Only the members that the app calls, handing on to android.app.Notification.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

object NotificationCompat {
    const val VISIBILITY_PRIVATE = Notification.VISIBILITY_PRIVATE
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    const val PRIORITY_DEFAULT = 0
    const val GROUP_ALERT_CHILDREN = Notification.GROUP_ALERT_CHILDREN

    abstract class Style {
        internal abstract fun anwenden(builder: Notification.Builder)
    }

    class InboxStyle : Style() {
        private val stil = Notification.InboxStyle()
        fun addLine(line: CharSequence?): InboxStyle = apply { stil.addLine(line) }
        fun setSummaryText(text: CharSequence?): InboxStyle = apply { stil.setSummaryText(text) }
        override fun anwenden(builder: Notification.Builder) {
            builder.setStyle(stil)
        }
    }

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int): Builder = apply { builder.setSmallIcon(icon) }
        fun setVisibility(visibility: Int): Builder = apply { builder.setVisibility(visibility) }
        fun setPublicVersion(notification: Notification?): Builder = apply { builder.setPublicVersion(notification) }
        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }
        fun setCategory(category: String?): Builder = apply { builder.setCategory(category) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int): Builder = apply { builder.setPriority(priority) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { builder.setAutoCancel(autoCancel) }
        fun setNumber(number: Int): Builder = apply { builder.setNumber(number) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): Builder = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        fun setGroup(groupKey: String?): Builder = apply { builder.setGroup(groupKey) }
        fun addExtras(extras: Bundle?): Builder = apply { builder.addExtras(extras) }
        /**
         * Unlike androidx, setSilent(false) changes nothing here, so it cannot clear an earlier
         * setSilent(true).
         */
        fun setSilent(silent: Boolean): Builder = apply {
            // Notification.Builder has no setSilent: a silent one alerts only once and without sound.
            if (silent) builder.setOnlyAlertOnce(true).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }
        fun setGroupAlertBehavior(behavior: Int): Builder = apply { builder.setGroupAlertBehavior(behavior) }
        /**
         * A null style is ignored here and leaves an earlier one applied, unlike androidx, where
         * setStyle(null) clears the style.
         */
        fun setStyle(style: Style?): Builder = apply { style?.anwenden(builder) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { builder.setContentIntent(intent) }
        fun setGroupSummary(isGroupSummary: Boolean): Builder = apply { builder.setGroupSummary(isGroupSummary) }
        fun build(): Notification = builder.build()
    }
}
