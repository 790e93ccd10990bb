/*
 * Opens the sharing page through the WebpageActivity base, with the user's token and last known
 * location in the URL. It then marks this user's share messages as read and broadcasts an unread
 * count of 0.
 */
package com.obmetra.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.contentprovider.MessageContentProvider;

//我的共享：共享网站（带token和位置）的WebpageActivity（含back_activity），打开时把共享消息标为已读
public class MyFindShareActivity extends WebpageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is put on the intent before super.onCreate, so it is already present while the
        // base class's onCreate runs.
        getIntent().putExtra("target_url", "https://share.freightapp.example/?token=" + UserPrefs.getUserToken(this)
                + "&lat=" + LocationState.locationLatitude + "&lng=" + LocationState.locationLongitude);
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_find_share);

        //更新数据库
        ContentValues values = new ContentValues();
        values.put("MSG_IS_READ", 1);
        getContentResolver().update(MessageContentProvider.CONTENT_URI, values, "msg_type=? and target_mobile=?", new String[]{"share", UserPrefs.getUserString(this, "user_mobile")});

        //更新UI
        Intent intent = new Intent("com.baixun.carslocation.receive_share_message");
        // Receivers of this action get 0 as the unread count, matching the rows just marked read.
        intent.putExtra("un_read_msg_num", 0);
        sendBroadcast(intent);
    }
}
