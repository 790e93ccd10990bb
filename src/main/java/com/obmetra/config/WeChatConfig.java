package com.obmetra.config;

/*
* 微信 AppID 及推送 clientid
 */
public class WeChatConfig {

    public static String wxAppId = "YOUR_WECHAT_APP_ID";//在微信开发平台注册应用的APPID
    public static String pushClientId = "";//推送 clientid，收到后被修改
}
