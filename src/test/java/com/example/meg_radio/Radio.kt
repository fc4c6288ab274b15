/*
 * A harness shared by the screen and service tests. It wraps a Robolectric service controller and
 * can start a local HTTPS audio process. Robolectric only records started services, so the harness
 * hands those intents to the controller itself. runUntil moves both loopers along Robolectric's
 * clock, with a brief real sleep so the player's threads can progress. close stops and destroys
 * the service only if it was started, then kills the process.
 */
package com.example.meg_radio

import android.app.Notification
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The right side defaults to the left; json(listOf(1, 2)) gives {"left":[1,2],"right":[1,2]}.
 */
fun json(left: List<Int>, right: List<Int> = left) =
    "{\"left\":[${left.joinToString(",")}],\"right\":[${right.joinToString(",")}]}"

fun describe(notification: Notification) = with(notification) {
    // Content text, the two action titles, and whether the notification is marked ongoing.
    listOf(shadowOf(this).contentText, actions[0].title, actions[1].title, flags and Notification.FLAG_ONGOING_EVENT != 0)
}

/** The app under Robolectric, and the stream stand-in. */
class Radio : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(NativeRadioService::class.java)
    /**
     * The number of start commands delivered, also used as the next start id; 0 means the service
     * was never created.
     */
    private var starts = 0
    private var stream: Process? = null
    /**
     * Read afresh on each access, so it shows whichever player the service holds at that moment.
     */
    val player get() = field("player") as ExoPlayer

    fun field(name: String): Any? =
        NativeRadioService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service.get())

    fun launch(): List<View> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() takes the activity through create, start and resume, so the first tick is
        // already queued.
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return List(views.childCount, views::getChildAt)
    }

    /** Starts the stream stand-in, to which the test JVM's settings point the stream's host. */
    fun serve() = apply {
        val java = ProcessHandle.current().info().command().get()
        stream = ProcessBuilder(java, "stubs/StreamServer.java", "target/stream.p12", "changeit").start()
        // Blocks until the process prints its first line; any other line, or null if the process
        // ends, fails the check.
        check(stream!!.inputStream.bufferedReader().readLine() == "ready")
    }

    /** Hands the service each intent that the app started it with, as Android does; returns their actions. */
    fun deliver() = generateSequence { shadowOf(app).nextStartedService }.toList().map { intent ->
        if (starts == 0) service.create()
        // Start ids go 1, 2, 3 in delivery order.
        service.withIntent(intent).startCommand(0, ++starts)
        intent.action
    }

    /** Runs the main and playback loopers on Robolectric's clock until [done], for at most [millis] of it. */
    fun runUntil(millis: Long = 20_000, done: () -> Boolean): Boolean {
        // Each 10 ms step sleeps 1 ms of real time for the playback threads, then runs the
        // playback looper and advances the main looper; the default allows 2000 steps.
        for (clock in 0 until millis step 10) {
            if (done()) break
            Thread.sleep(1)
            shadowOf(player.playbackLooper).idle()
            ShadowLooper.idleMainLooper(10, MILLISECONDS)
        }
        return done()
    }

    override fun close() {
        // Stopping before destroy lets the service end playback through its normal path; a service
        // that was never created is left alone.
        if (starts > 0) {
            NativeRadioService.stop(app)
            deliver()
            service.destroy()
        }
        stream?.destroy()
    }
}
