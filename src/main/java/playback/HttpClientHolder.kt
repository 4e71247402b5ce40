package playback

import okhttp3.OkHttpClient

// The one OkHttpClient the app shares; each stream builds its own client from it.
object HttpClientHolder {
    /**
     * Built on the first get(); every later call returns this same client.
     */
    private val client by lazy { OkHttpClient() }

    fun get(): OkHttpClient = client
}
