/*
 * Plays a live audio stream inside a foreground service that is controlled through intents. The
 * companion helpers build an intent carrying an action and start the service, and onStartCommand
 * sends it to play, pause, stop or a volume change, with each path keeping a notification in the
 * foreground. The ExoPlayer is built once in onCreate with the stream URL and a listener. Playback
 * errors go to scheduleReconnect, which retries with a growing delay, and each new audio session
 * gets a Visualizer whose waveform feeds NativeRadioVisualizer. The companion's isPlaying flag is
 * shared state: outside callers read it, and it decides whether waveform frames are used.
 */
package com.example.meg_radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class NativeRadioService : Service() {
    companion object {
        const val ACTION_PLAY = "com.example.meg_radio.PLAY"
        const val ACTION_PAUSE = "com.example.meg_radio.PAUSE"
        const val ACTION_STOP = "com.example.meg_radio.STOP"
        const val ACTION_VOLUME = "com.example.meg_radio.VOLUME"

        private const val STREAM_URL = "https://stream.example/proxy/radio/stream"
        private const val CHANNEL_ID = "meg_radio_playback"
        private const val NOTIFICATION_ID = 1001
        private const val EXTRA_VOLUME = "volume"
        /**
         * This caps the retries made after errors; play() resets the counter, so the cap counts
         * failures since the last play request.
         */
        private const val MAX_RECONNECTS = 12

        /**
         * Volatile so that a read from another thread, through isPlaying() or the capture
         * callback, sees the latest value written by the service.
         */
        @Volatile
        private var isPlaying = false

        fun isPlaying(): Boolean = isPlaying

        fun play(context: Context) {
            start(context, ACTION_PLAY)
        }

        fun pause(context: Context) {
            start(context, ACTION_PAUSE)
        }

        fun stop(context: Context) {
            start(context, ACTION_STOP)
        }

        fun setVolume(context: Context, volume: Float) {
            val intent = Intent(context, NativeRadioService::class.java).apply {
                action = ACTION_VOLUME
                putExtra(EXTRA_VOLUME, volume)
            }
            // This uses startService, not startForegroundService, because the volume branch of
            // onStartCommand never calls startForeground, which a foreground start would require.
            context.startService(intent)
        }

        private fun start(context: Context, action: String) {
            val intent = Intent(context, NativeRadioService::class.java).apply {
                this.action = action
            }
            // From API 26 the service is started as a foreground service, so the play, pause and
            // stop branches each call startForeground before doing anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    private lateinit var player: ExoPlayer
    private var visualizer: Visualizer? = null
    private var reconnectAttempts = 0

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The true argument to setAudioAttributes lets the player handle audio focus for media
        // playback.
        player = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true
            )
            setMediaItem(MediaItem.fromUri(STREAM_URL))
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    scheduleReconnect()
                }

                override fun onAudioSessionIdChanged(audioSessionId: Int) {
                    attachVisualizer(audioSessionId)
                }
            })
            // Preparing here starts loading the stream before any play request, so play() only
            // re-prepares once the player is back in the idle state.
            prepare()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the system restarts this sticky service, intent can be null. No branch matches
        // then, and control falls through to the paused notification below.
        when (intent?.action) {
            ACTION_PLAY -> {
                play()
                return START_STICKY
            }
            ACTION_PAUSE -> {
                // startForeground comes first so that a start made through startForegroundService
                // still gets its required foreground notification, even when playback then pauses.
                startForeground(NOTIFICATION_ID, buildNotification(false))
                pause()
                return START_STICKY
            }
            ACTION_STOP -> {
                startForeground(NOTIFICATION_ID, buildNotification(false))
                stopRadio()
                return START_STICKY
            }
            ACTION_VOLUME -> {
                // This branch is reached only when intent?.action matched, so intent is non-null
                // here. A missing extra keeps the current volume.
                val volume = intent!!.getFloatExtra(EXTRA_VOLUME, player.volume)
                // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
                player.volume = volume.coerceIn(0f, 1f)
                return START_STICKY
            }
        }
        // An unknown or missing action still promotes the service with the paused notification and
        // leaves playback unchanged.
        startForeground(NOTIFICATION_ID, buildNotification(false))
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The visualizer is bound to the player's audio session, so it is released before the
        // player.
        releaseVisualizer()
        player.release()
        super.onDestroy()
    }

    private fun play() {
        startForeground(NOTIFICATION_ID, buildNotification(true))
        // After stopRadio or a reconnect stop, the player is idle. It needs its media item and
        // prepare again before play can produce sound.
        if (player.playbackState == Player.STATE_IDLE) {
            player.setMediaItem(MediaItem.fromUri(STREAM_URL))
            player.prepare()
        }
        player.playWhenReady = true
        player.play()
        isPlaying = true
        // A successful play request starts the reconnect budget over from zero.
        reconnectAttempts = 0
        updateNotification(true)
    }

    private fun pause() {
        player.pause()
        isPlaying = false
        NativeRadioVisualizer.clear()
        updateNotification(false)
    }

    private fun stopRadio() {
        isPlaying = false
        NativeRadioVisualizer.clear()
        player.pause()
        // stop leaves the player idle. stopSelf then ends the service, and onDestroy releases the
        // player.
        player.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun scheduleReconnect() {
        // pause() clears playWhenReady, so errors while paused or stopped never trigger retries.
        if (!player.playWhenReady) return
        if (reconnectAttempts >= MAX_RECONNECTS) return
        reconnectAttempts += 1
        // Linear backoff, capped at 12 seconds
        val delay = (1500L * reconnectAttempts).coerceAtMost(12_000L)
        // Attempt 1 waits 1500 ms and attempt 4 waits 6000 ms. From attempt 8 on, the cap holds
        // the wait at 12000 ms. The check inside the callback drops the retry if playback was
        // paused during the wait.
        Handler(mainLooper).postDelayed({
            if (!player.playWhenReady) return@postDelayed
            // The player state is rebuilt fully, by stop, clear, set item and prepare, rather than
            // retried in place.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(STREAM_URL))
            player.prepare()
            player.play()
        }, delay)
    }

    private fun updateNotification(isPlaying: Boolean) {
        // Posting with the same ID replaces the current notification instead of adding a second
        // one.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(isPlaying))
    }

    private fun buildNotification(isPlaying: Boolean): Notification {
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Each PendingIntent gets its own request code (0, 1, 2), so FLAG_UPDATE_CURRENT only
        // refreshes its own entry.
        val pendingOpen = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val toggleIntent = Intent(this, NativeRadioService::class.java).apply {
            // The button sends the opposite of the current state: ACTION_PAUSE while playing,
            // ACTION_PLAY otherwise.
            action = if (isPlaying) ACTION_PAUSE else ACTION_PLAY
        }
        val pendingToggle = PendingIntent.getService(
            this,
            1,
            toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, NativeRadioService::class.java).apply {
            action = ACTION_STOP
        }
        val pendingStop = PendingIntent.getService(
            this,
            2,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing follows isPlaying, so the notification can be swiped away only while paused.
        // setSilent stops the frequent updates from making sound.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.mega_radio_icon)
            .setContentTitle("Estacion Demo")
            .setContentText(if (isPlaying) "Radio en vivo" else "Radio pausada")
            .setContentIntent(pendingOpen)
            .setOngoing(isPlaying)
            .setSilent(true)
            .addAction(0, if (isPlaying) "Pausar" else "Play", pendingToggle)
            .addAction(0, "Cerrar", pendingStop)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Reproduccion Estacion Demo",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun attachVisualizer(audioSessionId: Int) {
        // Nothing is attached until a real session exists.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            // The session ID can change more than once, so any earlier visualizer is freed before
            // a new one is bound.
            releaseVisualizer()
            visualizer = Visualizer(audioSessionId).apply {
                // Index 1 of getCaptureSizeRange is the largest allowed capture size.
                setCaptureSize(Visualizer.getCaptureSizeRange()[1])
                // Capture runs at half the maximum rate, with waveform data on and FFT data off.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) {
                            // Frames arriving after a pause are dropped, so the bars cleared by
                            // pause() or stopRadio() stay at zero.
                            if (waveform == null || !isPlaying) return
                            NativeRadioVisualizer.update(waveform)
                        }

                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) = Unit
                    },
                    Visualizer.getMaxCaptureRate() / 2,
                    true,
                    false
                )
                setEnabled(true)
            }
        } catch (_: RuntimeException) {
            // If the Visualizer cannot be created or configured, the bars are zeroed and playback
            // continues without them.
            NativeRadioVisualizer.clear()
        }
    }

    private fun releaseVisualizer() {
        // The safe calls make this a no-op when no visualizer is attached.
        visualizer?.setEnabled(false)
        visualizer?.release()
        visualizer = null
    }
}
