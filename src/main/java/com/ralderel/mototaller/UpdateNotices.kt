/*
 * Posts a single update notice on its own channel that reopens MainActivity when tapped.
 */
package com.ralderel.mototaller

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Tells the user that an update is available; tapping it opens MainActivity, which offers the
 * update. Without POST_NOTIFICATIONS (Android 13+) nothing is shown.
 */
fun showUpdateNotification(context: Context) {
  // Below API 33 posting needs no runtime permission, so the check is skipped there.
  if (Build.VERSION.SDK_INT >= 33 &&
    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
  ) return
  val manager = NotificationManagerCompat.from(context)
  // Creating a channel whose id already exists does not make a second one, so calling this every
  // time just makes sure it exists before notify.
  manager.createNotificationChannel(
    NotificationChannelCompat.Builder("updates", NotificationManagerCompat.IMPORTANCE_DEFAULT)
      .setName("Actualizaciones")
      .build()
  )
  val open = PendingIntent.getActivity(
    context,
    0,
    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
  )
  // The fixed id 816 means a later notice replaces the earlier one instead of stacking, and
  // auto-cancel removes it once tapped.
  manager.notify(
    816,
    NotificationCompat.Builder(context, "updates")
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle("Actualización disponible")
      .setContentText("Hay una nueva versión de MotoTaller Cliente lista para instalar.")
      .setContentIntent(open)
      .setAutoCancel(true)
      .build()
  )
}
