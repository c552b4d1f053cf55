package uts.sdk.modules.dcPluginMedia

import io.dcloud.uts.UTSObject

/**
 * 封面配置
 */
open class  Poster(
	/**
	 * 视频时间点：单位微秒 us
	 * ``` 
	 * 1秒=1000毫秒
	 * 1毫秒=1000微秒：1000*1000=1,000,000us
	 * ```
	 */
	var timeUs: Number? = null,
	/**
	 * 特定宽度，不填则原始大小
	 */
	var width: Number? = null,
	/**
	 * 特定高度，不填则原始大小
	 */
	var height: Number? = null,
):	UTSObject(){}
