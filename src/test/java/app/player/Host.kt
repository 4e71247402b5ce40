package app.player

import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat
import android.os.Looper
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import playback.MediaPlayerListener

// The host's part for the tests and PlayExample: a listener that records each event as its name and
// arguments ("onStart 500"), and prints it when asked; the main looper run in looper time; the
// device's decoders, which Robolectric lacks.
class EventLog(print: Boolean = false) {
    val events = mutableListOf<String>()
    /**
     * Index just past the event await last returned; later awaits search only from there.
     */
    private var seen = 0
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaPlayerListener::class.java)) { _, method, args ->
        events += method.name + (args?.joinToString(" ", " ") ?: "")
        if (print) println(events.last())
    } as MediaPlayerListener

    /**
     * 11 is the length of "onPosition ".
     */
    fun positions() = events.filter { it.startsWith("onPosition ") }.map { it.substring(11).toLong() }

    // Runs the main looper until an event after the last one awaited starts with one of [prefixes].
    fun await(vararg prefixes: String, ms: Long = 120_000): String {
        // Checks every 50 ms of looper time; an ms below 50 means no checks and an immediate
        // failure.
        repeat((ms / 50).toInt()) {
            val i = (seen until events.size).firstOrNull { i -> prefixes.any { events[i].startsWith(it) } }
            if (i != null) return events[i].also { seen = i + 1 }
            idle(50)
        }
        // Position and buffer events are left out of the failure message to keep it short.
        throw AssertionError("no ${prefixes.toList()} in $ms ms: ${events.filterNot { it.startsWith("onPos") || it.startsWith("onBuffer") }}")
    }
}

fun idle(ms: Long) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // A short real sleep gives the player's own threads time to run between looper slices.
    Thread.sleep(2)
}

// A 16-bit mono PCM WAV file's bytes, 8000 samples a second.
fun wav(ms: Int): ByteArray = ByteBuffer.allocate(44 + 16 * ms).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + 16 * ms).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(16 * ms).array()

// Registers a decoder for [mime] that turns each input buffer into [outputSize] bytes of silence.
fun addDecoder(mime: String, outputSize: Int) {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
    // Only video decoders list a color format.
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        .apply { if (mime.startsWith("video")) setColorFormats(intArrayOf(COLOR_FormatYUV420Flexible)) }.build()
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setCapabilities(capabilities).build())
    // 65536 is the input buffer size; the callback only moves the output position, so the bytes
    // stay zero.
    ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(65536, outputSize) { _, out -> out.position(outputSize) })
}
