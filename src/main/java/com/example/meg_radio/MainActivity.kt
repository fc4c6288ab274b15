/*
 * Builds the launcher screen in code: a play or pause button, a close button, a volume bar and a
 * bar view that fills the rest. The controls only send commands through NativeRadioService's
 * static helpers. A self-reposting Runnable on the main looper polls every 100 ms while the
 * activity is started. It sets the button label from the playing state and the bar heights from
 * NativeRadioVisualizer's JSON. onStart begins the polling and onStop ends it, so nothing is read
 * while the screen is hidden.
 */
package com.example.meg_radio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import org.json.JSONObject

/** The launcher screen: play or pause, close, volume, and the visualizer's bars. */
class MainActivity : Activity() {
    /**
     * Bound to the main looper, so tick runs on the UI thread where it may change views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var toggle: Button
    private lateinit var bars: BarsView

    private val tick = object : Runnable {
        override fun run() {
            toggle.text = if (NativeRadioService.isPlaying()) "Pausar" else "Play"
            val json = JSONObject(NativeRadioVisualizer.toJson())
            // Joins the left array and then the right one into a single list, reading each by
            // index; {"left":[1,2],"right":[3]} gives [1, 2, 3].
            bars.values = listOf("left", "right").flatMap { side ->
                json.getJSONArray(side).let { List(it.length(), it::getInt) }
            }
            bars.invalidate()
            // Reposting itself here is what keeps the poll going after the single post in onStart,
            // until onStop removes it.
            handler.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toggle = Button(this)
        toggle.setOnClickListener {
            // Decides from the live playing state at click time, not from the label, which can be
            // up to 100 ms old.
            if (NativeRadioService.isPlaying()) NativeRadioService.pause(this) else NativeRadioService.play(this)
        }
        val close = Button(this)
        close.text = "Cerrar"
        close.setOnClickListener { NativeRadioService.stop(this) }
        val volume = SeekBar(this)
        // Set before the listener is attached, so this starting value sends no volume command.
        volume.progress = volume.max
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so programmatic changes also send a command; with the
                // default max of 100, progress 40 sends 0.4.
                NativeRadioService.setVolume(this@MainActivity, progress.toFloat() / seekBar.max)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        bars = BarsView(this)
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        listOf(toggle, close, volume).forEach(screen::addView)
        // Height 0 with weight 1 gives the bar view all the vertical space left below the three
        // controls.
        screen.addView(bars, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(screen)

        // The service's Visualizer needs RECORD_AUDIO; its notification needs POST_NOTIFICATIONS.
        if (savedInstanceState == null) {
            // Asked only on a fresh creation, not when recreated with saved state;
            // POST_NOTIFICATIONS exists only from API 33, hence the version check.
            var permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions += Manifest.permission.POST_NOTIFICATIONS
            requestPermissions(permissions, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs the first poll at once; later ones follow from tick's own repost.
        handler.post(tick)
    }

    override fun onStop() {
        // Removed before super so no poll is queued once the screen is hidden; otherwise the
        // reposting would never stop.
        handler.removeCallbacks(tick)
        super.onStop()
    }

    /** Left then right bars, each scaled to the visualizer's 0..150 range. */
    class BarsView(context: Context) : View(context) {
        /**
         * Empty until the first tick, and then onDraw draws nothing, since forEachIndexed never
         * runs on an empty list.
         */
        var values = listOf<Int>()
        private val paint = Paint().apply { color = context.getColor(R.color.teal_700) }

        override fun onDraw(canvas: Canvas) {
            val barWidth = width.toFloat() / values.size
            values.forEachIndexed { index, value ->
                val top = height * (1 - value / 150f)
                // A 1 px inset on each side leaves 2 px between bars; a width of 360 with 36
                // values gives 10 px slots and 8 px bars.
                canvas.drawRect(index * barWidth + 1, top, (index + 1) * barWidth - 1, height.toFloat(), paint)
            }
        }
    }
}
