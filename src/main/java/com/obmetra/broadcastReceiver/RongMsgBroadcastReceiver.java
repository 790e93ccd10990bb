/*
 * Keeps an unread badge on one target view in step with ImManager.unreadCount, ignoring the
 * intent's contents. A count of zero hides the badge. Any other count shows it, and the badge is
 * created lazily on first need.
 */
package com.obmetra.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baixun.carslocation.R;
import com.obmetra.tool.ImManager;

import app.util.Logger;
import zxm.view.textview.BadgeView;

public class RongMsgBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created once and reused, so its margin and gravity are set only on creation. Later changes
     * to the target's layout are not picked up.
     */
    private BadgeView badgeView;
    private View targetView;

    public RongMsgBroadcastReceiver(View targetView) {
        super();
        this.targetView = targetView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 消息未读数
        int unReadMsg = ImManager.unreadCount;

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
                // 设置显示位置
                switch (targetView.getId()) {
                    case R.id.rong_message: {
                        badgeView.setBadgeMargin(150, 15, 0, 0);
                        break;
                    }
                    case R.id.chat: {
                        badgeView.setBadgeMargin(0, 5, 3, 0);
                        break;
                    }
                }
                // The cast requires the target's layout params to be FrameLayout.LayoutParams,
                // meaning the target must sit in a FrameLayout.
                badgeView.setBadgeGravity(((FrameLayout.LayoutParams) layoutParams).gravity);
            }
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeCount(unReadMsg);
        }
    }
}
