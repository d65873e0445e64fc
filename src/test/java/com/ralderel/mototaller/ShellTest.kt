/*
 * Drives MainActivity under Robolectric through ScreenDriver to check the shell around the LAN
 * client: the licence line above the sign-in heading, the expired-evaluation message, the
 * notification permission request and the unique WorkManager jobs. Licence preferences are written
 * before ScreenDriver.start so they are in place when the activity comes up.
 */
package com.ralderel.mototaller

import android.Manifest
import androidx.work.WorkInfo
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import com.ralderel.mototaller.lan.LanSyncWorker
import com.ralderel.mototaller.update.UpdateCheckWorker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs A1, A2, A5: the shell MainActivity puts around the LAN client. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun startShowsLicenceLineAboveSignIn() {
    val d = ScreenDriver.start()
    val line = "BML · Evaluación: 15 días restantes"
    // Passing the screen dump as the failure message makes a failed wait print what was on screen.
    assertTrue(d.dump(), d.waitForText(line, 20))
    val texts = d.texts()
    // If the sign-in heading is missing its index is -1, the range is empty and the check fails,
    // as it also does when the licence line is absent or below it.
    assertTrue(d.dump(), texts.indexOf(line) in 0 until texts.indexOf("Conectar con el servidor del taller"))
  }

  @Test fun expiredTrialWithForgedSignatureShowsEvaluationExpired() {
    // Sets a trial start 16 × 86,400,000 ms, that is 16 days, in the past, next to a stored
    // permanent status and signature that the screen must not honour.
    app.getSharedPreferences("bml_license", 0).edit().putString("device", "d".repeat(64))
      .putLong("start", System.currentTimeMillis() - 16 * 86_400_000L)
      .putString("signedStatus", "permanent").putString("signedSignature", "Zm9yZ2Vk").commit()
    val d = ScreenDriver.start()
    assertTrue(d.dump(), d.waitForText("Evaluación vencida. Consulta los datos y solicita tu activación.", 20))
  }

  @Test fun notificationPermissionAskedOnceAndWorkersScheduled() {
    val d = ScreenDriver.start()
    assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      shadowOf(d.activity).lastRequestedPermission?.requestedPermissions)
    val work = WorkManager.getInstance(app)
    // Counts ENQUEUED work under the unique name that carries the worker's class name as a tag,
    // which WorkManager adds to each request by default.
    fun enqueued(name: String, worker: Class<*>) = work.getWorkInfosForUniqueWork(name).get()
      .count { it.state == WorkInfo.State.ENQUEUED && worker.name in it.tags }
    assertEquals(1, enqueued("mototaller-lan-outbox", LanSyncWorker::class.java))
    assertEquals(1, enqueued("mototaller-update-check", UpdateCheckWorker::class.java))
    // Cancelling the immediate sync first means the enqueued one counted next can only come from
    // the pause and resume that follow.
    work.cancelUniqueWork("mototaller-lan-outbox-now").result.get()
    InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(d.activity); callActivityOnResume(d.activity) }
    assertEquals(1, enqueued("mototaller-lan-outbox-now", LanSyncWorker::class.java))
    // A second start does not ask again, though the permission was not granted.
    assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).lastRequestedPermission)
  }
}
