package com.dordetor.app.mall.util;

/**
 * 日志常量
 */
public class LogConstants {

	// 打印错误
	public final static boolean LOG_ERROR = true;

	// 打印调试信息
	public final static boolean LOG_DEBUG = true;

	// 打印一般信息
	public final static boolean LOG_INFO = true;

}
