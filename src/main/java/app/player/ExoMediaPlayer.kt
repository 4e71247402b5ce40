/*
 * Plays network streams and local files through a single ExoPlayer and reports its state to one
 * MediaPlayerListener. play and playFile clear the player, pick an HLS or progressive source from
 * the URI, and prepare it. The first READY state then performs the pending seek, applies the
 * stored volume and fires onStart. Player callbacks and a 300 ms polling loop started by
 * setListener feed the listener until release clears the handler and listener. The started,
 * buffering and startPosition flags are shared between the callbacks and the public controls.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import hls.HlsExtractorFactory
import java.io.File
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import playback.HttpClientHolder
import playback.MediaPlayer
import playback.MediaPlayerListener

class ExoMediaPlayer(private val context: Context) : MediaPlayer, Player.Listener, Runnable {


    /**
     * Seek target in milliseconds, consumed by the first READY state after play or playFile and
     * then zeroed.
     */
    private var startPosition = 0L
    /**
     * The load control keeps min and max buffer at 60 s, and needs 1 s buffered to start or resume
     * after a rebuffer.
     */
    private val player = ExoPlayer.Builder(context)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(60000, 60000, 1000, 1000).build()
        )
        .build().apply {
            addListener(this@ExoMediaPlayer)
            addAnalyticsListener(object : AnalyticsListener {
                override fun onBandwidthEstimate(
                    eventTime: AnalyticsListener.EventTime,
                    totalLoadTimeMs: Int,
                    totalBytesLoaded: Long,
                    bitrateEstimate: Long
                ) {
                    // Converts the estimate from bits per second to bytes per second, for example
                    // 8,000,000 becomes 1,000,000.
                    listener?.onBandwidth(bitrate = bitrateEstimate / C.BITS_PER_BYTE)
                    super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
                }
            })
        }

    private fun createMediaSource(uri: Uri, dataSourceFactory: DataSource.Factory): MediaSource {
        // Util.inferContentType works from the URI, such as an .m3u8 path, so an HLS stream behind
        // an address without that hint falls to the progressive branch.
        return when (Util.inferContentType(uri)) {
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .setExtractorFactory(HlsExtractorFactory())
                .createMediaSource(MediaItem.fromUri(uri))

            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(uri))
        }
    }

    private var started = false
    private var buffering = false
    /**
     * Runs on every READY state, but only the first one after play or playFile seeks, sets the
     * volume and calls onStart. For example, play(url, 30000) gives onStart(30000) once; a later
     * rebuffer that reaches READY again only clears buffering.
     */
    private fun startPlayback() {
        if (!started) {
            val seek = startPosition
            if (seek != 0L) {
                player.seekTo(seek)
                startPosition = 0L
            }
            // Goes through the setter so the value that play stored in currentVolume actually
            // reaches the player.
            volume = currentVolume
            listener?.onStart(seek)
        }
        buffering = false
        started = true
    }

    private fun resetPlayer() {
        player.stop()
        player.clearMediaItems()
    }

    private var currentVolume = 1f

    override var volume: Float
        get() = currentVolume
        set(value) {
            currentVolume = value
            player.volume = value
        }
    override val duration: Long
        get() = player.duration

    /**
     * Wake mode follows the shuffle flag, holding a local wake lock only while shuffle is on.
     */
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        player.setWakeMode(if (shuffleModeEnabled) C.WAKE_MODE_LOCAL else C.WAKE_MODE_NONE)
    }

    override fun onPlayerError(error: PlaybackException) {
        listener?.onError(error.errorCodeName, error.message.toString())
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                buffering = true
                listener?.onBufferingStarted()
                listener?.onBuffered(player.bufferedPosition)
                listener?.onBufferPercent(player.bufferedPercentage)
            }

            Player.STATE_READY -> {
                startPlayback()
            }

            Player.STATE_ENDED -> {
                listener?.onCompletion()
            }
        }
        // Every state other than BUFFERING, including IDLE, ends buffering and notifies the
        // listener.
        if (playbackState != Player.STATE_BUFFERING) {
            buffering = false
            listener?.onBufferingEnded()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        listener?.onVideoSizeChanged(videoSize.width, videoSize.height)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playing changes are not passed on while buffering, including the span after seekTo until
        // the next non-buffering state.
        if (buffering) return
        listener?.onPlayingChanged(player.isPlaying)
    }

    override fun play(url: String, position: Long, headers: Map<String, String>, volume: Float) {
        startPosition = position
        resetPlayer()
        // The interceptor below captures this copy, so later changes to the caller's map do not
        // reach requests for this stream.
        val headers = headers.toMutableMap()
        currentVolume = volume
        // Each play builds a new client from the shared one, and every such client uses the same
        // response cache.
        val okHttpClientBuilder = HttpClientHolder.get().newBuilder()
        // The HTTP response cache lives under the app cache directory and is limited to 5 GiB (5 ×
        // 1024³ bytes); it is opened once, on the first play, and closed on release.
        val cache = this.cache ?: Cache(File(context.cacheDir, "exoplayer_cache"), 5L * 1024 * 1024 * 1024)
            .also { this.cache = it }
        okHttpClientBuilder.cache(cache)
        okHttpClientBuilder.addInterceptor { chain ->
            val requestBuilder = chain.request().newBuilder()
            // header() replaces any existing value, so the caller's headers override the request's
            // own values of the same name.
            headers.forEach { (name, value) ->
                requestBuilder.header(name, value)
            }
            val request = requestBuilder.build()
            Log.d("ExoPlayerImpl", request.method + ": " + request.url)
            var response = chain.proceed(request)
            // Retry once with a desktop browser user agent when access is refused
            if (response.code == 403 || response.code == 401) {
                Log.d("ExoPlayerImpl", "Request Failed with code " + response.code)
                response.close()
                // The request builder still holds the caller's headers, and only user-agent is
                // overwritten for the second attempt.
                requestBuilder.header(
                    "user-agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
                )
                val request2 = requestBuilder.build()
                Log.d("ExoPlayerImpl", "Retry: " + request2.method + ": " + request2.url)
                response = chain.proceed(request2)
            }
            // This log shows the first request's URL even when the retry response is the one
            // returned.
            Log.d("ExoPlayerImpl", "Response [" + response.code + "]: " + request.url)
            // Substitute an empty MPEG-TS body for failed responses so playback keeps going
            if (!response.isSuccessful) {
                response.close()
                // The request attached is the last one sent, which is the retry's request if a
                // retry happened.
                response = Response.Builder().code(200)
                    .protocol(Protocol.HTTP_1_1).request(response.request)
                    .body(
                        "".toResponseBody("video/mp2t".toMediaTypeOrNull())
                    ).message("OK").build()
            }

            response
        }
        val factory = OkHttpDataSource.Factory(okHttpClientBuilder.build())
        val mediaSource = createMediaSource(Uri.parse(url), factory)
        started = false
        player.setMediaSource(mediaSource)
        player.prepare()
    }

    /**
     * Reads from a path through FileDataSource, with no headers or HTTP cache, and otherwise
     * follows the same sequence as play.
     */
    override fun playFile(path: String, position: Long, volume: Float) {
        startPosition = position
        resetPlayer()
        currentVolume = volume
        val factory = FileDataSource.Factory()
        val mediaSource = createMediaSource(Uri.parse(path), factory)
        started = false
        player.setMediaSource(mediaSource)
        player.prepare()
    }

    override fun setSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }


    /**
     * Leaves the listener, polling loop and cache in place, so a later play can reuse them.
     */
    override fun reset() {
        buffering = false
        resetPlayer()
    }

    private var cache: Cache? = null
    private var handler: Handler? = null
    private var listener: MediaPlayerListener? = null

    override fun setListener(listener: MediaPlayerListener) {
        this.listener = listener
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one. Posting starts the polling loop in run right away.
        this.handler = Handler().apply {
            post(this@ExoMediaPlayer)
        }
    }

    override fun stop() {
        player.playWhenReady = false
        player.stop()
    }

    override fun start() {
        buffering = false
        player.play()
    }

    override fun pause() {
        buffering = false
        player.pause()
    }

    override fun seekTo(position: Long) {
        // Set before seeking so that playing changes during the seek are held back until a
        // non-buffering state.
        buffering = true
        player.seekTo(position)
    }

    override fun release() {
        // Clearing the handler stops the polling loop, because run's postDelayed then has nothing
        // to post on.
        handler = null
        listener = null
        player.clearVideoSurface()
        player.setVideoSurface(null)
        player.stop()
        player.release()
        // The cache is only closed here; play reopens none after release, and the player itself
        // has been released above.
        cache?.close()
    }

    /**
     * Polls every 300 ms for the position and the buffered amount, because ExoPlayer does not push
     * these values.
     */
    override fun run() {
        listener?.onPosition(player.currentPosition)
        listener?.onBuffered(player.bufferedPosition)
        listener?.onBufferPercent(player.bufferedPercentage)
        handler?.postDelayed(this, 300)
    }

    companion object {
        /**
         * Returns the instance typed as the MediaPlayer interface.
         */
        fun create(context: Context):MediaPlayer=ExoMediaPlayer(context)
    }

}
