/*
 * Holds server endpoint addresses as mutable static strings. The repair address has a type=android
 * query appended.
 */
package com.obmetra.config;

public class ApiUrls {

	// 报修接口
	public static String repairUrl = "http://mobile.example/index.php/repair/enter.html" + "?type="
			+ "android";

	// 获取充值记录
	public static String payRecordUrl = "https://service.example/getPayRecord.html";

    // 获取通话记录
    public static String callRecordUrl = "http://service.example/callRecord.html";

}
