/*
 * Handles broadcasts from the push SDK. Action 10002 stores the client id in WeChatConfig, and
 * action 10001 carries a byte payload that handleReceivedMsg parses as JSON. Every parsed message
 * is inserted into MessageContentProvider as unread, with a local timestamp. Only when its mobile
 * matches the logged-in user's does it go further: coin types update the stored balances, while
 * sys_msg, order_notify and share each send their own broadcast and show a notification that opens
 * a matching screen.
 */
package com.obmetra.broadcastReceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.activity.MyFindShareActivity;
import com.obmetra.activity.SourceListActivity;
import com.obmetra.activity.SystemMessageActivity;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.WeChatConfig;
import com.obmetra.contentprovider.MessageContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.Logger;
import app.util.NotificationHelper;

/**
 * 收发个推消息
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();

        // 接收到的广播数据类型
        int action = data.getInt("action");
        Logger.logDebug(this, "onReceive() action=" + action);

        String cid = data.getString("clientid");
        Logger.logDebug(this, "clientid=" + cid);

        switch (action) {
            case 10002:
                // 保存推送 clientid
                if (cid != null) {
                    // A null clientid leaves the previously stored value unchanged.
                    WeChatConfig.pushClientId = cid;
                }
                break;
            case 10001:
                // 获取透传数据
                byte[] payload = data.getByteArray("payload");
                if (payload != null) {
                    // The bytes are decoded with the platform default charset.
                    handleReceivedMsg(context, new String(payload));
                }
                break;
            default:
                break;
        }
    }

    private void handleReceivedMsg(Context context, String msg) {
        Logger.logDebug(this, "Got Payload:" + msg);

        JSONObject jsonObject;
        try {
            // Malformed JSON is logged and the message is dropped, with nothing stored.
            jsonObject = JSONObject.parseObject(msg);
        } catch (Exception e) {
            Logger.logException(this, e);
            return;
        }

        // Covers a payload that parses to no object, such as an empty one.
        if (jsonObject == null) {
            return;
        }

        String mobile = jsonObject.getString("mobile");
        String type = jsonObject.getString("type");
        // The row is inserted before the recipient check, so messages aimed at other mobiles are
        // still stored. ShareMsgBroadcastReceiver later filters on target_mobile and MSG_IS_READ =
        // 0 when counting.
        ContentValues values = new ContentValues();
        values.put("msg_content", jsonObject.getString("value"));
        values.put("msg_type", type);
        values.put("MSG_IS_READ", 0);
        // Stores local time as text in the yyyy-MM-dd HH:mm:ss format.
        values.put("msg_received_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        values.put("target_mobile", mobile);
        values.put("target_type", jsonObject.getString("target"));
        context.getContentResolver().insert(MessageContentProvider.CONTENT_URI, values);

        // 仅处理发给当前用户的消息
        if (TextUtils.isEmpty(mobile) || !UserPrefs.getUserString(context, "user_mobile").equals(mobile)) {
            return;
        }
        // For coin messages, value becomes gold_coin and silver becomes silver_coin. A field that
        // is absent leaves its stored balance unchanged.
        if ("car_money".equals(type) || "user_money".equals(type)) {
            String temp = jsonObject.getString("value");
            if (temp != null) {
                UserPrefs.putUserString(context, "gold_coin", temp);
            }
            temp = jsonObject.getString("silver");
            if (temp != null) {
                UserPrefs.putUserString(context, "silver_coin", temp);
            }
        } else {
            if ("sys_msg".equals(type)) {
                // 通知收到系统消息
                context.sendBroadcast(new Intent("com.baixun.carslocation.receive_system_message"));

                // Each type passes its own notification id (100, 200 or 300). All three
                // PendingIntents use request code 0, but they target different activities, so they
                // stay distinct. FLAG_CANCEL_CURRENT replaces any earlier one for the same
                // activity.
                NotificationHelper notificationHelper =  new NotificationHelper(context).setNotificationId(100);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, new Intent(context, SystemMessageActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                notificationHelper.show(pendingIntent, R.mipmap.ds_ic_logo,
                        jsonObject.getString("value"), context.getString(com.melrora.myandroidutil.R.string.app_name), jsonObject.getString("value"));

            } else if ("order_notify".equals(type)) {
                context.sendBroadcast(new Intent("com.baixun.carslocation.receive_source_message"));

                NotificationHelper notificationHelper =  new NotificationHelper(context).setNotificationId(200);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, new Intent(context, SourceListActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                notificationHelper.show(pendingIntent, R.mipmap.ds_ic_logo,
                        jsonObject.getString("value"), context.getString(com.melrora.myandroidutil.R.string.app_name), jsonObject.getString("value"));

            } else if ("share".equals(type)) {
                // This broadcast carries no un_read_msg_num extra, so a ShareMsgBroadcastReceiver
                // that receives it counts unread shares from the database.
                context.sendBroadcast(new Intent("com.baixun.carslocation.receive_share_message"));

                String description = jsonObject.getString("value");
                // An empty value falls back to the stock "share commented" text for the
                // notification.
                if (TextUtils.isEmpty(description)) {
                    description = context.getString(R.string.notify_share_commented);
                }
                NotificationHelper notificationHelper =  new NotificationHelper(context).setNotificationId(300);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, new Intent(context, MyFindShareActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                notificationHelper.show(pendingIntent, R.mipmap.ds_ic_logo, description,
                        context.getString(com.melrora.myandroidutil.R.string.app_name), description);
            }
        }
    }
}
