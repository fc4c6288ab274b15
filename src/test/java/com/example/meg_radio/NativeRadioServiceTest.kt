/*
 * Tests NativeRadioService through the Radio harness. Commands go through the service's static
 * helpers and are handed over with deliver(). The tests then check the posted notification,
 * NativeRadioVisualizer's JSON, and the private player and visualizer fields, read by reflection.
 * Except for the retry test, which relies on no stream being served, they never call serve(). A
 * shadow Visualizer supplies the capture limits when a test needs captures to work.
 */
package com.example.meg_radio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.audiofx.Visualizer
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.example.meg_radio.NativeRadioService.Companion.ACTION_PAUSE
import com.example.meg_radio.NativeRadioService.Companion.ACTION_PLAY
import com.example.meg_radio.NativeRadioService.Companion.ACTION_STOP
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
class NativeRadioServiceTest {
    /**
     * The JSON after a clear: 18 zero bars on each side.
     */
    private val zeroBars = json(List(18) { 0 })

    /**
     * The notification posted under id 1001, the id the foreground tests expect; null once it is
     * cancelled.
     */
    private fun Radio.notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    /**
     * Sends and delivers a play, returning the same Radio so calls can chain.
     */
    private fun Radio.played(): Radio = apply {
        NativeRadioService.play(app)
        deliver()
    }

    @Test
    fun pauseAndCloseZeroTheBarsAndStop() = Radio().use { radio ->
        NativeRadioVisualizer.update(ByteArray(1024))
        NativeRadioService.pause(radio.played().app)
        radio.deliver()
        // Both the service's flag and the player's playWhenReady must be off.
        assertFalse(NativeRadioService.isPlaying() || radio.player.playWhenReady)
        assertEquals(zeroBars, NativeRadioVisualizer.toJson())
        assertEquals(listOf("Radio pausada", "Play", "Cerrar", false), describe(radio.notification()!!))

        // Refilled so that stop's clearing is checked apart from pause's.
        NativeRadioVisualizer.update(ByteArray(1024))
        NativeRadioService.stop(radio.app)
        radio.deliver()
        assertEquals(Player.STATE_IDLE, radio.player.playbackState)
        assertEquals(zeroBars, NativeRadioVisualizer.toJson())
        assertNull(radio.notification())
        assertTrue(shadowOf(radio.service.get()).isStoppedBySelf)
    }

    @Test
    fun volumeIsClampedAndKeptWithoutAnExtra() = Radio().use { radio ->
        val volumes = listOf(0.25f, null, 1.5f, -1f).map { volume ->
            val intent = Intent(radio.app, NativeRadioService::class.java).setAction(NativeRadioService.ACTION_VOLUME)
            if (volume == null) radio.app.startService(intent) else NativeRadioService.setVolume(radio.app, volume)
            radio.deliver()
            radio.player.volume
        }
        assertEquals(listOf(0.25f, 0.25f, 1f, 0f), volumes)
    }

    @Test
    fun notificationOpensTheScreenAndItsButtonsSendTheirActions() = Radio().use { radio ->
        val playing = radio.played().notification()!!
        playing.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(radio.app).nextStartedActivity.component!!.className)
        // The playing notification's first action pauses, and the paused one's first action plays.
        playing.actions[0].actionIntent.send()
        assertEquals(listOf(ACTION_PAUSE), radio.deliver())
        radio.notification()!!.actions[0].actionIntent.send()
        assertEquals(listOf(ACTION_PLAY), radio.deliver())
        playing.actions[1].actionIntent.send()
        assertEquals(listOf(ACTION_STOP), radio.deliver())
    }

    @Test
    fun errorsRetryWithGrowingDelaysTwelveTimesUntilTheNextPlay() = Radio().use { radio ->
        // Nothing serves the stream, so every load fails.
        val delays = mutableListOf<Long>()
        var failedAt = -1L
        radio.played().player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                failedAt = SystemClock.uptimeMillis()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Only buffering that follows an error counts, and resetting failedAt to −1 pairs
                // each error with one retry.
                if (state != Player.STATE_BUFFERING || failedAt < 0) return
                delays += SystemClock.uptimeMillis() - failedAt
                failedAt = -1
            }
        })
        // The twelve delays add up to 1500 × 36 + 4 × 12000 = 102000 ms, well under 200 s, so a
        // list that ends at twelve means the retries stopped and did not just run out of clock.
        radio.runUntil(200_000) { false }
        assertEquals(listOf(1500L, 3000, 4500, 6000, 7500, 9000, 10500, 12000, 12000, 12000, 12000, 12000), delays)

        // Cleared so an error still pending from the last attempt is not paired with the next
        // play's buffering.
        failedAt = -1
        // A new play starts the backoff again, so the 13th delay is 1500; after the pause, 30 s of
        // clock must add no more.
        radio.played().runUntil { delays.size == 13 }
        NativeRadioService.pause(radio.app)
        radio.deliver()
        radio.runUntil(30_000) { false }
        assertEquals(listOf(12000L, 1500), delays.drop(11))
    }

    @Test
    fun pauseOrCloseBeforeAnyPlayGoesForeground() {
        // A fresh Radio for each command, since only a first start command is being checked.
        for (send in listOf(NativeRadioService::pause, NativeRadioService::stop)) Radio().use { radio ->
            send(radio.app)
            radio.deliver()
            assertEquals(1001, shadowOf(radio.service.get()).lastForegroundNotificationId)
        }
    }

    @Test
    fun stickyRestartShowsThePausedNotification() = Radio().use { radio ->
        radio.service.create().get().onStartCommand(null, 0, 1)
        val notification = shadowOf(radio.service.get()).lastForegroundNotification
        // Destroyed by hand because deliver() was never used, so starts stays 0 and close() would
        // not tear the service down.
        radio.service.destroy()
        assertEquals(listOf("Radio pausada", "Play", "Cerrar", false), describe(notification))
    }

    /** The device's capture size range and rate, which Robolectric's Visualizer lacks. */
    @Implements(Visualizer::class)
    class CapturingVisualizer : ShadowVisualizer() {
        companion object {
            @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)

            @JvmStatic @Implementation fun getMaxCaptureRate() = 20_000
        }
    }

    @Test
    @Config(shadows = [CapturingVisualizer::class])
    fun waveformsCapturedWhilePlayingBecomeBars() = Radio().use { radio ->
        radio.played().runUntil { radio.field("visualizer") != null }
        val visualizer = shadowOf(radio.field("visualizer") as Visualizer)
        visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
            // Each capture fills the waveform with 228, an amplitude of 100, which should become
            // 143 on both sides.
            override fun getWaveForm(waveform: ByteArray) = Visualizer.SUCCESS.also { waveform.fill(228.toByte()) }
        })
        visualizer.triggerDataCapture()
        assertEquals(json(List(18) { 143 }), NativeRadioVisualizer.toJson())
        NativeRadioService.pause(radio.app)
        radio.deliver()
        // A capture after the pause must leave the bars at zero.
        visualizer.triggerDataCapture()
        assertEquals(zeroBars, NativeRadioVisualizer.toJson())
    }

    @Test
    fun aVisualizerThatCannotBeMadeLeavesTheBarsCleared() = Radio().use { radio ->
        NativeRadioVisualizer.update(ByteArray(1024))
        // With the default shadow the visualizer cannot be made, so the field stays null and the
        // 150s set just above must be cleared.
        radio.played().runUntil(500) { false }
        assertNull(radio.field("visualizer"))
        assertEquals(zeroBars, NativeRadioVisualizer.toJson())
    }
}
