/*
 * Drives the real screen against a local HTTPS audio process. It launches the activity and clicks
 * play, then checks the foreground notification. It waits until audio bytes reach the AudioTrack
 * and feeds the visualizer a waveform. After a poll it checks the label and the bars. It then
 * pauses, sets the volume and closes, and checks the delivered actions and the player's volume.
 */
package com.example.meg_radio

import android.widget.Button
import android.widget.SeekBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Also the app's start (README): the screen plays the stand-in's stream through the service. */
    @Test
    fun screenPlaysPausesClosesAndShowsTheBars() = Radio().serve().use { radio ->
        var audio = 0
        // Counts the bytes written to the shadow AudioTrack, so the wait below shows that decoded
        // sound reaches output and not just that the player reports playing.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> audio += data.size }
        // Destructured in the order MainActivity adds its children.
        val (toggle, close, volume, bars) = radio.launch()
        println("Screen: [${(toggle as Button).text}] [${(close as Button).text}]")
        assertEquals("Play", toggle.text)
        toggle.performClick()
        // The click only records a service start; deliver() passes it to the service and returns
        // its action.
        assertEquals(listOf(NativeRadioService.ACTION_PLAY), radio.deliver())
        val notification = shadowOf(radio.service.get()).lastForegroundNotification
        assertEquals(listOf("Radio en vivo", "Pausar", "Cerrar", true), describe(notification))
        assertTrue(radio.runUntil { NativeRadioService.isPlaying() && radio.player.isPlaying && audio > 0 })
        // Every byte 228 is an amplitude of 100 above the centre 128, which becomes a bar of 143.
        NativeRadioVisualizer.update(ByteArray(1024) { 228.toByte() })
        // Runs the full 100 ms of clock so at least one tick reads the new state.
        radio.runUntil(100) { false }
        println("Playing ${radio.player.currentMediaItem!!.localConfiguration!!.uri}: [${toggle.text}]")
        assertEquals("Pausar", toggle.text)
        println("Bars: ${(bars as MainActivity.BarsView).values}")
        // 18 left bars followed by 18 right bars.
        assertEquals(List(36) { 143 }, bars.values)

        toggle.performClick()
        (volume as SeekBar).progress = 40
        close.performClick()
        // All three commands arrive together, in click order, in one deliver() call.
        assertEquals(with(NativeRadioService) { listOf(ACTION_PAUSE, ACTION_VOLUME, ACTION_STOP) }, radio.deliver())
        println("Paused, volume ${radio.player.volume}, closed")
        assertEquals(0.4f, radio.player.volume)
    }
}
