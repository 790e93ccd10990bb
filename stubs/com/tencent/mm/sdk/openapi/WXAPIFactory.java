// Stand-in for the WeChat SDK's WXAPIFactory: billing always answers unpaid (errCode -2).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static final String RESPONSE = "wx_response";
    private static final int NOT_PAID = -2;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            // No WeChat: the app's <package>.wxapi.WXPayEntryActivity is opened with the answer.
            @Override
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(RESPONSE, NOT_PAID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            // The answer is always unpaid, whatever the intent carries.
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(RESPONSE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = NOT_PAID;
                handler.onResp(resp);
                return true;
            }
        };
    }
}
