package app.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Example caller, outside the default test run:
// mvn -q test -Dtest=PlayExample -Dmedia=/path/to/clip.wav (or an http(s) URL, .m3u8 too)
@RunWith(RobolectricTestRunner::class)
class PlayExample {
    @Test
    fun play() {
        // The device's part: AAC and H.264 decoders, which Robolectric lacks; they give silence.
        addDecoder("audio/mp4a-latm", 2048)
        // Zero output bytes, so video frames give nothing to draw.
        addDecoder("video/avc", 0)
        val media = System.getProperty("media") ?: error("name the media: -Dmedia=URL or file path")
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        val log = EventLog(print = true)
        player.setListener(log.listener)
        // Anything starting with http is played as a URL, anything else as a file path.
        if (media.startsWith("http")) player.play(media, 0, emptyMap(), 1f) else player.playFile(media, 0, 1f)
        player.start()
        // Waits up to ten minutes for completion or an error, whichever comes first.
        log.await("onCompletion", "onError", ms = 600_000)
        player.release()
    }
}
