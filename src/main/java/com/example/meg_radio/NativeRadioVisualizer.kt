/*
 * Turns a waveform capture into two arrays of 18 bar heights and reads them out as a JSON string.
 * update cuts the buffer into equal pieces, measures left bars from the front and right bars from
 * the back, then swaps in the new arrays. clear points both fields back to one shared zero array.
 * Arrays are always replaced whole and never edited, so toJson reads a complete array.
 */
package com.example.meg_radio

import java.io.IOException
import kotlin.math.abs
import kotlin.math.min

object NativeRadioVisualizer {
    private const val BAR_COUNT = 18
    private val zeroBars = IntArray(BAR_COUNT)

    @Volatile
    private var leftValues = zeroBars

    @Volatile
    private var rightValues = zeroBars

    fun update(waveform: ByteArray) {
        if (waveform.isEmpty()) return

        val left = IntArray(BAR_COUNT)
        val right = IntArray(BAR_COUNT)
        // The buffer is split into 36 pieces, one per bar for each side. A 1024-byte capture gives
        // pieces of 28 bytes, and buffers shorter than 36 bytes use 1.
        val pieceSize = (waveform.size / (BAR_COUNT * 2)).coerceAtLeast(1)

        repeat(BAR_COUNT) { index ->
            left[index] = measureChunk(waveform, index * pieceSize, pieceSize)
            // Right bar 0 takes the last piece and later bars move toward the middle. With 1024
            // bytes and pieces of 28, bar 0 starts at 996. The start is clamped at 0 for short
            // buffers.
            val rightStart = (waveform.size - ((index + 1) * pieceSize)).coerceAtLeast(0)
            right[index] = measureChunk(waveform, rightStart, pieceSize)
        }

        leftValues = left
        rightValues = right
    }

    fun clear() {
        leftValues = zeroBars
        rightValues = zeroBars
    }

    @Throws(IOException::class)
    fun toJson(): String {
        return buildString {
            append("{\"left\":[")
            append(leftValues.joinToString(","))
            append("],\"right\":[")
            append(rightValues.joinToString(","))
            append("]}")
        }
    }

    private fun measureChunk(data: ByteArray, start: Int, size: Int): Int {
        val end = min(data.size, start + size)
        var total = 0
        var count = 0
        for (index in start until end) {
            // Waveform samples are unsigned 8-bit values centred on 128
            total += abs((data[index].toInt() and 0xFF) - 128)
            count += 1
        }
        // An empty range returns 0 rather than the base height of 8.
        if (count == 0) return 0

        val average = total / count
        // An average of 0 gives 8, an average of 40 gives 62, and any average from 106 up is
        // capped at 150.
        return (8 + (average * 1.35)).toInt().coerceIn(0, 150)
    }
}
