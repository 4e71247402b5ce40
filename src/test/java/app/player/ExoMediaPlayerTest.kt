/*
 * Runs ExoMediaPlayer under Robolectric against local WAV files and a MockWebServer, checking
 * events recorded through the listener and the wrapped ExoPlayer's own state. Each test builds a
 * fresh player, since JUnit makes a new instance per test method.
 */
package app.player

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExoMediaPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val player = ExoMediaPlayer.create(context)
    /**
     * The listener is set before any call, so the log holds every event from the first one.
     */
    private val log = EventLog().also { player.setListener(it.listener) }
    /**
     * Reads the private ExoPlayer field by reflection to check volume, state, media items and
     * errors directly; renaming that field breaks every test.
     */
    private val exo = ExoMediaPlayer::class.java.getDeclaredField("player")
        .apply { isAccessible = true }.get(player) as ExoPlayer
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Writes the bytes into the cache directory, overwriting any file of that name, and returns
     * its path.
     */
    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }.path

    @Test
    fun playFileStartsAtPositionWithVolumeAndCompletes() {
        player.playFile(file("clip.wav", wav(2000)), 500, 0.5f)
        player.start()
        assertEquals("onStart 500", log.await("onStart"))
        assertEquals(0.5f, exo.volume)
        log.await("onCompletion")
        // Positions before the 500 ms start are dropped; the rest must number more than three and
        // rise strictly.
        val positions = log.positions().dropWhile { it < 500 }
        assertTrue("$positions", positions.size > 3 && positions.zipWithNext().all { (a, b) -> b > a })
        // The 2000 ms WAV holds 32,000 data bytes at 16,000 bytes a second, so the duration is
        // 2000 ms.
        assertEquals(2000, player.duration)
    }

    @Test
    fun playSendsHeadersRetriesRefusedRequestAsBrowserAndReportsBytesPerSecond() {
        // The first request is refused with 403, so playback depends on the player retrying.
        server.enqueue(MockResponse().setResponseCode(403))
        // At 4000 bytes per 100 ms, the 32,044-byte file takes about 0.8 s to arrive, which gives
        // the bandwidth meter a transfer to measure.
        server.enqueue(MockResponse().setBody(Buffer().write(wav(2000))).throttleBody(4000, 100, TimeUnit.MILLISECONDS))
        val estimates = mutableListOf<String>()
        exo.addAnalyticsListener(object : AnalyticsListener {
            override fun onBandwidthEstimate(time: AnalyticsListener.EventTime, ms: Int, bytes: Long, bitrate: Long) {
                // ExoPlayer's estimate is in bits per second; dividing by 8 gives the bytes per
                // second that onBandwidth must report.
                estimates += "onBandwidth ${bitrate / 8}"
            }
        })
        player.play(server.url("/clip.wav").toString(), 0, mapOf("X-Token" to "secret"), 1f)
        player.start()
        log.await("onCompletion")
        // Requests come back in arrival order, so this is the refused one and the next is the
        // retry.
        assertEquals("secret", server.takeRequest().getHeader("X-Token"))
        val retried = server.takeRequest()
        assertEquals("secret", retried.getHeader("X-Token"))
        assertTrue(retried.getHeader("user-agent")!!.startsWith("Mozilla/5.0 (Macintosh"))
        assertTrue(estimates.isNotEmpty())
        assertEquals(estimates, log.events.filter { it.startsWith("onBandwidth") })
    }

    @Test
    fun hlsPlaysPastMissingSegmentToCompletion() {
        addDecoder("audio/mp4a-latm", 2048)
        // One second of ADTS AAC frames: 44.1 kHz mono, 1024 samples each, 10 bytes of payload.
        val frame = byteArrayOf(-1, -15, 0x50, 0x40, 0x02, 0x3F, -4) + ByteArray(10)
        val segment = Buffer().apply { repeat(44) { write(frame) } }
        // A dispatcher answers by path, because the number and order of requests depend on the
        // playlist.
        server.dispatcher = object : Dispatcher() {
            // Reading an Okio Buffer consumes it, so each response gets its own clone of the
            // segment.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/list.m3u8" -> MockResponse().setBody(
                    "#EXTM3U\n#EXT-X-TARGETDURATION:1\n" +
                        "#EXTINF:1.0,\na.aac\n#EXTINF:1.0,\nb.aac\n#EXTINF:1.0,\nc.aac\n#EXT-X-ENDLIST\n"
                )
                "/b.aac" -> MockResponse().setResponseCode(404)
                else -> MockResponse().setBody(segment.clone())
            }
        }
        player.play(server.url("/list.m3u8").toString(), 0, emptyMap(), 1f)
        player.start()
        log.await("onCompletion")
        // Three 1.0 s entries give 3000 ms, counting the segment that fails with 404.
        assertEquals(3000, player.duration)
        val paths = List(server.requestCount) { server.takeRequest().path }
        // Both the failed segment and the one after it were fetched, showing that playback went
        // past the 404.
        assertTrue("$paths", paths.containsAll(listOf("/b.aac", "/c.aac")))
    }

    @Test
    fun unplayableMediaReportsErrorCodeNameAndMessage() {
        // The file is never written, so preparing it fails.
        player.playFile(File(context.cacheDir, "missing.wav").path, 0, 1f)
        val error = log.await("onError")
        assertEquals("onError ${exo.playerError!!.errorCodeName} ${exo.playerError!!.message}", error)
    }

    @Test
    fun controlsPauseStartSeekStopResetAndRelease() {
        player.playFile(file("clip.wav", wav(3000)), 0, 1f)
        player.start()
        log.await("onStart")
        player.pause()
        log.await("onPlayingChanged false")
        player.start()
        log.await("onPlayingChanged true")
        player.seekTo(2000)
        // Gives the looper 300 ms to apply the seek and report positions from 2000 ms on.
        idle(300)
        assertTrue(log.positions().last() >= 2000)
        player.stop()
        idle(300)
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        player.reset()
        assertEquals(0, exo.mediaItemCount)
        // After release, a further second of looper time must add no events.
        player.release()
        val count = log.events.size
        idle(1000)
        assertEquals(count, log.events.size)
    }

    @Test
    fun videoSizeReachesListener() {
        // A video decoder that outputs no bytes is enough for the size to be reported, given a
        // surface to render to.
        addDecoder("video/avc", 0)
        val clip = javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()
        player.setSurface(Surface(SurfaceTexture(0)))
        player.playFile(file("clip.mp4", clip), 0, 1f)
        player.start()
        assertEquals("onVideoSizeChanged 64 48", log.await("onVideoSizeChanged"))
    }
}
