/*
 * Calls NativeRadioVisualizer's static update directly and checks its JSON. update splits a
 * waveform into 18 left and 18 right bar heights. The first test cycles three amplitudes through
 * the pieces to show that the left bars are read from the front and the right bars from the back.
 * The second covers short input, empty input and a clear.
 */
package com.example.meg_radio

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeRadioVisualizerTest {
    @Test
    fun barsMeasureTheirPiecesLeftFromTheStartAndRightFromTheEnd() {
        // Samples are unsigned and centred on 128: amplitudes 0, 100 and 128.
        val samples = listOf(128, 228, 0).map(Int::toByte)
        // 1024 bytes make 28-byte pieces; the 16 in the middle belong to no bar.
        val waveform = ByteArray(1024) { index ->
            when {
                // Left piece k takes samples[k % 3], so 128, 228, 0 repeat from the start.
                index < 18 * 28 -> samples[index / 28 % 3]
                // Counted from the end: the last byte is in right piece 0, which takes samples[2]
                // = 0 and so expects bars[2] = 150.
                index >= 1024 - 18 * 28 -> samples[((1023 - index) / 28 + 2) % 3]
                else -> 255.toByte()
            }
        }
        NativeRadioVisualizer.update(waveform)
        // Amplitude 0 is the baseline 8, 100 gives 143, and 128 is clamped to 150.
        val bars = listOf(8, 143, 150)
        assertEquals(json(List(18) { bars[it % 3] }, List(18) { bars[(it + 2) % 3] }), NativeRadioVisualizer.toJson())
    }

    @Test
    fun shortEmptyAndClearedWaveforms() {
        // Ten centred bytes give the baseline 8 to left bars 0–9 and to all 18 right bars; the
        // other left bars stay 0.
        NativeRadioVisualizer.update(ByteArray(10) { 128.toByte() })
        val short = json(List(18) { if (it < 10) 8 else 0 }, List(18) { 8 })
        assertEquals(short, NativeRadioVisualizer.toJson())
        // Empty input leaves the previous bars as they were instead of zeroing them.
        NativeRadioVisualizer.update(ByteArray(0))
        assertEquals(short, NativeRadioVisualizer.toJson())
        NativeRadioVisualizer.clear()
        assertEquals(json(List(18) { 0 }), NativeRadioVisualizer.toJson())
    }
}
