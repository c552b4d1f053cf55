/*
 * Holds JS-side request fields; getVideoPosterByJs copies url, poster and headers into a
 * MediaRequest.
 */
package uts.sdk.modules.dcPluginMedia

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 获取视频或音频基本数据
 */
open class MediaRequestJSONObject : UTSJSONObject() {
	lateinit var url: String
	
	var poster: Poster? = null
	
	var headers: UTSJSONObject? = null
	
	lateinit var complete: UTSCallback
}
