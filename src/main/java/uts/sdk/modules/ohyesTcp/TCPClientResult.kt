package uts.sdk.modules.ohyesTcp

/**
 * TCP客户端数据
 */
data class TCPClientResult(
	val code: Int,
	val data: String,
	val error: String
)
