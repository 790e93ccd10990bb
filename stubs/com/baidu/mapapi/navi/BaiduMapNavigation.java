// Stand-in for the Baidu map SDK's navigation launcher: there is no map app, it only records the request.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {
    private static NaviParaOption lastOption;

    public static void openBaiduMapNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException {
        lastOption = option;
    }

    // Test hook (not in the SDK): the last navigation asked for, or null.
    public static NaviParaOption getLastOption() {
        return lastOption;
    }
}
