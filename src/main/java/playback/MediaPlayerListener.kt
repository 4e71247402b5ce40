/*
 * Declares the callbacks a player sends its host: start and position, buffering, bandwidth,
 * playing state, video size, completion, and errors as code and message.
 */
package playback

interface MediaPlayerListener {
    fun onStart(position: Long)
    fun onPosition(position: Long)
    fun onBuffered(position: Long)
    fun onBufferPercent(percent: Int)
    fun onBandwidth(bitrate: Long)
    fun onBufferingStarted()
    fun onBufferingEnded()
    fun onPlayingChanged(isPlaying: Boolean)
    fun onVideoSizeChanged(width: Int, height: Int)
    fun onCompletion()
    fun onError(code: String, message: String)
}
