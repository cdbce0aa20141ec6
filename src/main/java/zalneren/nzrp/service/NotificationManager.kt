/*
 * Builds the player notification for AudioService. It first creates a low-importance channel under
 * channelID, with its name and description taken from string resources. It then builds a
 * PlayerNotificationManager on that channel, which takes its text and large icon from
 * PlayerDescriptionAdapter and reports notification events to the caller's listener. The
 * configured manager is returned.
 */
package zalneren.nzrp.service

import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil

import zalneren.nzrp.R

fun createNotificationManager(service: AudioService,
                              channelID: String,
                              notificationID: Int,
                              notificationListener: PlayerNotificationManager.NotificationListener) =
        NotificationUtil.createNotificationChannel(
                service,
                channelID,
                R.string.notification_channel_name,
                R.string.notification_channel_description,
                NotificationUtil.IMPORTANCE_LOW
        ).let {

            // channelID must match the channel created above, and notificationID is the ID the
            // notification is posted under.
            PlayerNotificationManager.Builder(service, notificationID, channelID)
                    .setMediaDescriptionAdapter(PlayerDescriptionAdapter(service))
                    .setNotificationListener(notificationListener)
                    .build().apply {

                // The !! throws NullPointerException unless the service has already set its
                // session token, which AudioService does in onCreate.
                setMediaSessionToken(service.sessionToken!!)
                setSmallIcon(R.drawable.ic_radio)
                // Next and previous are dropped only from the compact view.
                setUseNextActionInCompactView(false)
                setUsePreviousActionInCompactView(false)
                // The fast-forward and rewind actions are left out.
                setUseFastForwardAction(false)
                setUseRewindAction(false)

            }
        }
