/*
 * Gets a video's poster frame, its duration, or both, on the "io" dispatcher, and sends the result
 * back through callBack on the "main" dispatcher. Posters are cached as JPEG files in the app's
 * external Pictures folder, named by the MD5 of the video's path. When a poster already exists,
 * getMediaInfo reuses it without opening a MediaMetadataRetriever. Otherwise, savePoster writes
 * the frame to a temporary file and renames it onto the cache path.
 */
package uts.sdk.modules.dcPluginMedia

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.parseInt
import io.dcloud.uts.replace
import io.dcloud.uts.toString_number_nullable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Asks only for the poster, never for the duration.
 */
val getVideoPoster: (request: MediaRequest) -> Unit
	= ({
		request: MediaRequest ->
		getMediaInfo(true, false, request)
	});

// 计算字符串的 MD5 十六进制值，失败时返回空串
fun getHash(input: String): String {
	try {
		var md5 = MessageDigest.getInstance("MD5");
		val hash = md5.digest(input.toByteArray()) // 计算摘要
		val hexString = StringBuilder()
		for (i in hash.indices) {
			// Pads single hex digits, so byte 0x0A becomes "0a" rather than "a", and the 16 bytes
			// always give 32 characters.
			val hex = (hash[i].toInt() and 0xff).toString(16);
			if (hex.length == 1) {
				hexString.append("0");
			}
			hexString.append(hex);
		}
		return hexString.toString();
	} catch (err : Throwable) {
		console.log(err)
		return ""
	}
}

// 获取临时文件
fun getFile(context: Context, url: String): File {
	val parsedUrl = Uri.parse(url)
	val scheme = parsedUrl.scheme
	var path = url
	// Anything other than http, https or file is turned into an absolute path before hashing, so
	// the cache name follows the resolved location.
	if (arrayOf("http", "https", "file").contains(scheme) == false) {
		path = UTSAndroid.convert2AbsFullPath(url)
	}
	val hash = getHash(path);
	var externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
	return File(externalFilesDir, "${hash}.jpg")
}

// 回调
fun callBack(request: MediaRequest, response: MediaResponse) {
	// The request's complete callback always runs on the main dispatcher, even though the work
	// runs on io.
	UTSAndroid.getDispatcher("main").async({ _ ->
		request.complete(response)
	}, null)
}
// 保存封面
fun savePoster(retriever: MediaMetadataRetriever, target: File, poster: Poster?) {
	// With no poster settings, timeUs is -1 and the size is 0 by 0, which falls back to the
	// unscaled getFrameAtTime.
	val timeUs = poster?.timeUs?.toLong() ?: -1L
	val width = poster?.width?.toInt() ?: 0
	val height = poster?.height?.toInt() ?: 0
	// Scaling needs API 27 or later and both width and height above zero.
	var bitmap: Bitmap? = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && width > 0 && height > 0) {
		retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC, width, height)
	} else {
		retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
	})
	var filePath = target.absolutePath
	// Writes to a .tmp sibling first, so a half-written image never sits at the .jpg path that
	// getMediaInfo treats as a cache hit.
	var tmpFilePath = filePath.replace(".jpg", ".tmp");
	var tmpFile: File? = File(tmpFilePath);

	var fos = FileOutputStream(tmpFile);
	try {
		bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	} catch (err : Throwable) {
		console.log(err)
		tmpFile?.deleteOnExit()
		// Nulling the temp file skips the rename, so a failed write, or no frame at all (a null
		// bitmap), never becomes the .jpg.
		tmpFile = null
	}
	try {
		fos.close()
	} catch (err : Throwable) {
		console.log(err)
	}
	try {
		bitmap?.recycle()
	} catch (err : Throwable) {
		console.log(err)
	}
	// 重命名文件
	tmpFile?.renameTo(target)
}
/**
 * 获取视频海报或者总时长
 * poster:是否获取封面
 * duration:是否获取总时长
 * request:请求参数
 */
fun getMediaInfo(poster: Boolean, duration: Boolean, request: MediaRequest) {
	UTSAndroid.getDispatcher("io").async(fun(arg: Any?) {
		val url = request.url
		// An empty url fails at once with code 1.
		if (url == "") {
			callBack(request, MediaResponse(1, message="url 不能为空"));
			return;
		}
		val context = UTSAndroid.getAppContext()
		if (context == null) {
			callBack(request, MediaResponse(1, message = "context 上下文不存在"));
			return
		}
		val response = MediaResponse(0);
		val file = getFile(context,url);
		// On a cache hit with no duration wanted, returns early. If duration is also wanted, it
		// goes on, and savePoster rewrites the poster.
		if (poster && file.exists()) {
			response.filePath = "file://" + file.absolutePath;
			if (!duration) {
				response.code = 0;
				callBack(request, response)
				return
			}
		}

	    var retriever = MediaMetadataRetriever()
		try {
			val parsedUrl = Uri.parse(request.url)
			val scheme = parsedUrl.scheme
			if (arrayOf("http", "https").contains(scheme)) {
				var headers = Map<String, String>();
				// Header values are turned into strings before being passed to the http(s) data
				// source.
				request.headers?.toMap()?.forEach({ value, key, _ ->
					headers.set(key, value.toString_number_nullable())
				});
				console.log(headers);
				retriever.setDataSource(request.url, headers)
			} else if (scheme == "file") {
				var uri = request.url.replace("file://", "");
				retriever.setDataSource(context, UTSAndroid.getFileProviderUri(File(uri)))
			} else {
				retriever.setDataSource(context, Uri.parse(UTSAndroid.convert2AbsFullPath(request.url)))
			}
			if (poster) {
				savePoster(retriever, file, request.poster)
				if (file.exists()) {
					response.filePath = "file://" + file.absolutePath;
				}
			}
			if (duration) {
				// METADATA_KEY_DURATION is given as a string of milliseconds.
				response.duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "")
			}
			response.code = 0;
			callBack(request, response)
		} catch(err:Throwable){
			console.log(err)
			callBack(request, MediaResponse(1, message = err.message))
		} finally {
			try {
				// Runs on every path once the retriever exists, so it is released after success or
				// failure.
				retriever.release()
			} catch (err:Throwable) {
				console.log(err)
			}
		}
	}, null)
}
// js 提供
/**
 * 获取视频封面
 */
fun getVideoPosterByJs(request:MediaRequestJSONObject){
	// Wraps the JS request in a MediaRequest whose completion forwards the response to the JS
	// complete callback.
	getVideoPoster(MediaRequest(request.url, request.poster, request.headers, { response ->
		request.complete(response)
	}));
}
