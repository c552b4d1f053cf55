package uts.sdk.modules.dcPluginMedia

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSObject

/**
 * Code is 0 on success and 1 on failure, with message filled in.
 */
open class MediaResponse (
	@JsonNotNull
	var code: Number,
	
	/**
	 * 封面路径（URI地址）
	 */
	var filePath: String? = null,
	/**
	 * 总时长--单位：毫秒
	 */
	var  duration:Number? = null,
	/**
	 * 如果错误则填充错误信息
	 */
	var message: String? = null,
	/**
	 * 如果错误则填充错误信息
	 */
	var e: UTSError? = null
) : UTSObject()
