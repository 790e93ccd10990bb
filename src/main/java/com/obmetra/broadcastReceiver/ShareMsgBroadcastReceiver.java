/*
 * Shows the number of unread share messages as a badge on one target view. The count comes from
 * the intent's un_read_msg_num extra or, when that is absent, from the message database. A count
 * of zero hides the badge, and any other count shows it, with the badge created lazily on first
 * need.
 */
package com.obmetra.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.contentprovider.MessageContentProvider;

import app.util.Logger;
import zxm.view.textview.BadgeView;

public class ShareMsgBroadcastReceiver extends BroadcastReceiver {
    /**
     * Null until the first non-zero count. After that it is reused, so the position set at
     * creation stays fixed.
     */
    public BadgeView badgeView;
    private View targetView;

    public ShareMsgBroadcastReceiver(View targetView) {
        super();
        this.targetView = targetView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 分享消息未读数
        int unReadMsg = intent.getIntExtra("un_read_msg_num", -1);
        // -1 marks a missing extra, because any real count is zero or more.
        if (unReadMsg == -1) {
            // 未传入时查询本地数据库
            Cursor cursor = context.getContentResolver().query(MessageContentProvider.CONTENT_URI, null,
                    "msg_type=? and target_mobile=? and MSG_IS_READ=?", new String[] {
                            "share", UserPrefs.getUserString(context, "user_mobile"), "0"}, null);
            // Counts unread share rows for the logged-in mobile, which PushBroadcastReceiver
            // inserts with MSG_IS_READ 0. A null cursor counts as zero, and the cursor is closed
            // once counted.
            unReadMsg = cursor != null ? cursor.getCount() : 0;
            if (cursor != null) {
                cursor.close();
            }
        }

        if (unReadMsg == 0) {
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
        } else {
            if (badgeView == null) {
                badgeView = new BadgeView(context);
                // 设置BadgeView的显示目标
                badgeView.setTargetView(targetView);

                ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
                Logger.logDebug(this, "-----" + layoutParams);

                // Margins depend on the target's id; the find target uses a negative top margin to
                // lift the badge. Any other id keeps BadgeView's defaults.
                switch (targetView.getId()) {
                    case R.id.main_find: {
                        badgeView.setBadgeMargin(65, 2, 0, 0);
                        break;
                    }
                    case R.id.find: {
                        badgeView.setBadgeMargin(0, -75, 3, 0);
                        break;
                    }
                }

                // 设置显示位置
                badgeView.setBadgeGravity(((FrameLayout.LayoutParams) layoutParams).gravity);
            }
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeCount(unReadMsg);
        }
    }
}
