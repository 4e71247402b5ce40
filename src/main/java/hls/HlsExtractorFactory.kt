/*
 * Implements media3's HLS extractor factory by delegating every call to
 * DefaultHlsExtractorFactory.
 */
package hls

import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory

class HlsExtractorFactory :
    androidx.media3.exoplayer.hls.HlsExtractorFactory by DefaultHlsExtractorFactory()
