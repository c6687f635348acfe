/*
 * String keys shared by the app: session id, login name and password, the response result and its
 * code, plus the storefront goods list and the consignment publisher ranking.
 */
package com.dordetor.app.mall.util;

/**
 * 参数常量
 */
public class Constants {

	public final static String SESSIONID = "sessionid"; // sessionid
	public final static String USERNAME = "username"; // 登录用户名
	public final static String USERPWD = "userpwd"; // 登录密码
	public final static String RESULT = "result"; // 返回参数
	public final static String RESULTCODE = "resultCode"; // 返回参数代码

	public final static String INDEXGOODSINFO = "indexGoodsIndex"; // 微店首页商品列表
	public final static String DXSRANK = "dxsrank"; // 代销商品发布商列表
	
}
