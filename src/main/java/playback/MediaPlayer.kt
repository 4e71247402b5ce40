/*
 * Declares a player's controls: it streams a URL with request headers, or plays a local file, from
 * a start position at a volume, and reports to one listener.
 */
package playback

import android.view.Surface

interface MediaPlayer {
    var volume: Float
    val duration: Long

    fun play(url: String, position: Long, headers: Map<String, String>, volume: Float)
    fun playFile(path: String, position: Long, volume: Float)
    fun setSurface(surface: Surface)
    fun reset()
    fun setListener(listener: MediaPlayerListener)
    fun stop()
    fun start()
    fun pause()
    fun seekTo(position: Long)
    fun release()
}
