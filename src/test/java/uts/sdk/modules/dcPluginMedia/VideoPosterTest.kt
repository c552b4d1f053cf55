/*
 * Checks the poster and media-info functions against Robolectric's shadow MediaMetadataRetriever,
 * which answers by data source. Each poster call waits for the complete callback. A saved poster
 * is found by its expected name, the MD5 of the requested path, as a JPEG in the app's external
 * Pictures dir. The tests cover the case with no frame, the cache that outlives a broken source,
 * HTTP with headers, app-relative paths, errors, and duration.
 */
package uts.sdk.modules.dcPluginMedia

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import example.awaitJs
import example.frame
import example.posterOptions
import example.startHost
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPosterTest {
    private val activity = startHost()
    private val clip = "file://" + File(activity.filesDir, "clip.mp4").absolutePath

    private fun posterFile(path: String): File {
        // BigInteger(1, …) reads the digest as positive, and %032x restores leading zeros, giving
        // 32 lowercase hex digits.
        val md5 = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(path.toByteArray())))
        return File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$md5.jpg")
    }

    private fun poster(url: String, poster: Poster? = null, headers: UTSJSONObject? = null): MediaResponse =
        awaitJs { getVideoPosterByJs(posterOptions(url, poster, it, headers)) }

    /** The poster of the response: its path is the md5-named file, a JPEG of the given width. */
    private fun assertSaved(response: MediaResponse, path: String, width: Int) {
        val file = posterFile(path)
        assertEquals(listOf(0, "file://" + file.absolutePath), listOf(response.code, response.filePath))
        // FF D8 is the JPEG start marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
        // The width matches the registered frame, so the frame was saved without resizing.
        assertEquals(width, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun noFrameSavesNothingThenPosterIsSavedOnceAndServedFromCache() {
        val source = DataSource.toDataSource(activity, Uri.parse(clip))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        // With a duration but no frame, the call still succeeds, but it gives no path and writes
        // no file.
        assertEquals(listOf(0, null, false), poster(clip, Poster(1_000_000)).let { listOf(it.code, it.filePath, posterFile(clip).exists()) })
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, frame(32, 24))
        val first = poster(clip, Poster(1_000_000))
        assertSaved(first, clip, 32)
        // The source now throws, so the matching path below can only come from the poster already
        // saved.
        ShadowMediaMetadataRetriever.addException(source, IllegalArgumentException("source gone"))
        assertEquals(first.filePath, poster(clip, Poster(1_000_000)).filePath)
    }

    @Test
    fun httpWithHeadersGivesScaledFrameAndAppPathIsMadeAbsolute() {
        val http = "http://media.test/clip.mp4"
        val headers = mapOf("Referer" to "http://example.test")
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(http, headers), 500_000, 64, 48, frame(64, 48))
        // The UTSJSONObject headers must match the map of the registered source exactly, or no
        // frame is found.
        assertSaved(poster(http, Poster(500_000, 64, 48), UTSJSONObject().also { it["Referer"] = "http://example.test" }), http, 64)

        val absolute = File(activity.filesDir, "static/clip.mp4").absolutePath
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(activity, Uri.parse(absolute)), 0, frame(16, 12))
        // The relative path is resolved against filesDir. The MD5 is taken over that absolute
        // path, not over the relative one passed in.
        assertSaved(poster("static/clip.mp4", Poster(0)), absolute, 16)
    }

    @Test
    fun errorsAndDuration() {
        // An empty URL gives code 1 with the empty-URL message.
        assertEquals(listOf(1, "url 不能为空"), poster("").let { listOf(it.code, it.message) })
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(clip)), IllegalArgumentException("cannot open"))
        // The exception's own message is passed through with code 1.
        assertEquals(listOf(1, "cannot open"), poster(clip).let { listOf(it.code, it.message) })

        val http = "https://media.test/long.mp4"
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(http, mapOf()), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        val info = awaitJs<MediaResponse> { getMediaInfo(false, true, MediaRequest(http, complete = { response -> it(response) })) }
        // The duration string "1500" arrives as the number 1500. Media info writes no file.
        assertEquals(listOf(0, 1500, null), listOf(info.code, info.duration, info.filePath))
    }
}
