/*
 * Connects the app to the RongIM messaging SDK for the logged-in user and feeds it group and
 * member details fetched from the server. init keeps one instance holding the application context
 * and calls fetchToken on every call; the token reply reaches tokenHandler, which calls connect.
 * Once connected, the registered providers return null at once and start a background request.
 * groupInfoHandler and groupUserInfoHandler then push the replies into RongIM's caches. Unread
 * group-message counts are kept in the static unreadCount and announced by broadcast.
 */
package com.obmetra.tool;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.update.HttpGetTask;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;

public class ImManager {
    /**
     * Always the application context, set once by init, so the singleton holds no Activity.
     */
    private Context context;

    private static ImManager instance;

    /**
     * 未读消息数量
     */
    public static int unreadCount = 0;

    public static void init(Context context) {
        if (instance == null) {
            instance = new ImManager(context.getApplicationContext());
        }

        // Runs even when the instance already exists, so each init call requests a new token and
        // connects again.
        instance.fetchToken();
    }

    private ImManager(Context context) {
        this.context = context;
    }

    public void fetchToken() {
        String token = UserPrefs.getUserToken(context);
        // With no user token, no request is made and nothing connects.
        if (token.isEmpty()) {
            return;
        }
        new Thread(new HttpGetTask("https://im.vehicle-service.example/getRongToken.html", "?token=" +
                token, tokenHandler)).start();
    }


    /**
     * Like the other Handler fields, this one binds to the Looper of the thread that constructs
     * the instance. init must therefore run on a thread with a Looper, such as the main thread,
     * and all replies are handled there.
     */
    private Handler tokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
             /* 融云Token获取的结果：
                     * status 是否成功的状态字段, msg 成功时的返回值, data 融云返回的 token. */
            String response = msg.obj.toString();

            if ("url_request_exception".equals(response)) {
                // 连接失败，不处理
            } else {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    String status = jsonObject.getString("status");
                    String msgFlag = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if ("1".equals(status) && "success".equals(msgFlag)) {
                        connect(context, data);
                    }
                } catch (Exception ex) {
                    AppHelper.reportException(response, ex);
                }
            }
        }
    };

    private void connect(Context context, String token) {

        // The callbacks show a short toast for an invalid token or a connection error and do not
        // retry.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {

            @Override
            public void onSuccess(Object o) {
                // The success value is cast to String and treated as the connected user id.
                onConnected((String) o);
            }

            @Override
            public void onTokenIncorrect() {
                Toast.makeText(ImManager.this.context, R.string.report_rong_im_token_invalid, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Toast.makeText(ImManager.this.context, R.string.report_rong_im_connect_fail, Toast.LENGTH_SHORT)
                        .show();
            }

            public void onConnected(String userId) {

                // 融云连接成功, 设置群信息提供者
                RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
                    @Override
                    public Group getGroupInfo(final String groupId) {

                        // getGroupInfo returns null right away. The request started here later
                        // reaches groupInfoHandler, which fills RongIM's group cache with the
                        // result.
                        new Thread(new HttpGetTask("http://im.vehicle-service.example/getGroup.html",
                                "?id=" + groupId, groupInfoHandler)).start();

                        return null;
                    }
                }, true);

                // 融云连接成功, 设置群成员信息提供者
                RongIM.setGroupUserInfoProvider(new RongIM.GroupUserInfoProvider() {
                    @Override
                    public GroupUserInfo getGroupUserInfo(final String groupId, final String userId) {

                        // This is the com.obmetra.http HttpGetTask, which also takes the groupId;
                        // groupUserInfoHandler reads the group id back out of the response text.
                        new Thread(new com.obmetra.http.HttpGetTask("http://im.vehicle-service.example/getUserInfo.html",
                                "?id=" + userId, groupUserInfoHandler, groupId)).start();

                        return null;
                    }
                }, true);

                //注册未读消息数量监听
                RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new RongIM.OnReceiveUnreadCountChangedListener() {

                    @Override
                    public void onMessageIncreased(int count) {
                        // Counts GROUP conversations only. unreadCount is stored before the
                        // broadcast, so receivers see the new value.
                        unreadCount = count;
                        context.sendBroadcast(new Intent("com.baixun.carslocation.receive_rong_message"));
                    }
                }, Conversation.ConversationType.GROUP);

            }

        });

    }

    private Handler groupInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /* 群数据返回的结果：
             * status 是否成功的状态字段, msg 成功时的返回值, data 群数据. */
            String response = msg.obj.toString();
            if ("url_request_exception".equals(response)) {
                // 连接失败，不处理
            } else {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    String status = jsonObject.getString("status");
                    String msgFlag = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if ("1".equals(status) && "success".equals(msgFlag)) {
                        // data is a JSON array, and only its first element is used; an empty array
                        // ends in the catch block and is reported.
                        JSONObject item = JSONArray.parseArray(data).getJSONObject(0);

                        Group group = new Group(item.getString("group_id"), item.getString
                                ("group_name"), null);

                        RongIM.getInstance().refreshGroupInfoCache(group);
                    }
                } catch (Exception ex) {
                    AppHelper.reportException(response, ex);
                }
            }
        }
    };

    private Handler groupUserInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /* 群成员数据返回的结果：
             * status 是否成功的状态字段, msg 成功时的返回值, data 群成员数据. */
            String response = msg.obj.toString();
            if ("url_request_exception".equals(response)) {
                // 连接失败，不处理
            } else {
                try {
                    // The text before "___SPLIT_LINE___" is parsed as the JSON reply, and the text
                    // after it is used as the group id: "{...}___SPLIT_LINE___g7" gives "g7".
                    // Without the marker, responses[1] throws and the reply is reported.
                    String[] responses = response.split("___SPLIT_LINE___");
                    JSONObject jsonObject = JSONObject.parseObject(responses[0]);
                    String status = jsonObject.getString("status");
                    String msgFlag = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if ("1".equals(status) && "success".equals(msgFlag)) {
                        JSONObject item = JSONArray.parseArray(data).getJSONObject(0);

                        // GroupUserInfo takes the group id, the user id and the name shown for
                        // that member in the group.
                        GroupUserInfo groupUserInfo = new GroupUserInfo(responses[1], item
                                .getString("id"), item.getString("username"));

                        RongIM.getInstance().refreshGroupUserInfoCache(groupUserInfo);
                    }
                } catch (Exception ex) {
                    AppHelper.reportException(response, ex);
                }
            }
        }
    };

}
