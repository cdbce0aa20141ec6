package zalneren.nzrp.service

import android.app.NotificationManager

import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil

import zalneren.nzrp.R

import org.slf4j.LoggerFactory

/**
 * Named after android.app.NotificationManager; unqualified log in PlayerDescriptionAdapter
 * resolves to this logger.
 */
internal val log = LoggerFactory.getLogger(NotificationManager::class.java)

/**
 * The low-importance channel is created before the manager that posts to it, since notifications
 * on Android 8 and later need an existing channel.
 */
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

            PlayerNotificationManager(
                    service,
                    channelID,
                    notificationID,
                    PlayerDescriptionAdapter(service),
                    notificationListener).apply {

                // sessionToken is null until AudioService.onCreate sets it, so this must run after
                // that or it throws.
                setMediaSessionToken(service.sessionToken!!)
                setSmallIcon(R.drawable.ic_radio)
                setUseNavigationActionsInCompactView(false)
                // Zero increments leave out the fast-forward and rewind actions.
                setFastForwardIncrementMs(0L)
                setRewindIncrementMs(0L)

            }
        }
