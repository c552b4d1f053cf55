package uts.sdk.modules.dcPluginMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 获取视频或音频基本数据
 */
open class MediaRequest(
	@JsonNotNull
	/**
	 * url 地址：可以是网络视频路径
	 * ``` 
	 * "http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8"
	 * "http://abc.com/abc.mp4"
	 * ```
	 */
	var url: String,
	/**
	 * 提取参数--封面
	 */
	var poster: Poster? = null,
	/**
	 * http 时生效，可自定义请求头
	 * ```
	 * {
	 *  "Referer":"http://abc.com"
	 * }
	 * ```
	 */
	var headers: UTSJSONObject? = null,
	/**
	 * 提取完成回调
	 */
	var complete: ((response: MediaResponse) -> Unit)
) : UTSObject()
