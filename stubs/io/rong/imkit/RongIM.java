// Stand-in for the Rong IM SDK's RongIM: token check against the backend replacement, group caches, unread count.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;

public class RongIM {
    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface GroupUserInfoProvider {
        GroupUserInfo getGroupUserInfo(String groupId, String userId);
    }

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }

    private static RongIM instance = new RongIM();
    private static Context context;
    private static GroupInfoProvider groupInfoProvider;
    private static boolean cacheGroupInfo;
    private static GroupUserInfoProvider groupUserInfoProvider;
    private static boolean cacheGroupUserInfo;

    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<String, GroupUserInfo> groupUsers = new HashMap<String, GroupUserInfo>();
    private OnReceiveUnreadCountChangedListener unreadListener;
    private List<Conversation.ConversationType> unreadTypes;
    private int unreadCount;
    private Conversation.ConversationType subConversationList;

    // A new process starts with a new SDK: no providers, caches, listener or counts.
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        instance = new RongIM();
        groupInfoProvider = null;
        groupUserInfoProvider = null;
    }

    public static RongIM getInstance() {
        return instance;
    }

    // The token check runs on its own thread; the callback runs on the main looper.
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = null;
                boolean answered = false;
                try {
                    InputStream in = new URL("https://im.vehicle-service.example/rongCheckToken.html?token="
                            + URLEncoder.encode(token, "UTF-8")).openStream();
                    JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                    answered = true;
                    // Unlike the SDK, no IM connection is made and the token is only checked over
                    // HTTP. A reply that parses but lacks status "1" and msg "success" gives
                    // onTokenIncorrect. A network or JSON failure gives CONNECT_FAILED.
                    if ("1".equals(json.optString("status")) && "success".equals(json.optString("msg"))) {
                        userId = json.getString("data");
                    }
                } catch (Exception e) {
                    answered = false;
                }
                final String connectedUser = userId;
                final boolean tokenChecked = answered;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectedUser != null) {
                            callback.onSuccess(connectedUser);
                        } else if (tokenChecked) {
                            callback.onTokenIncorrect();
                        } else {
                            callback.onError(RongIMClient.ErrorCode.CONNECT_FAILED);
                        }
                    }
                });
            }
        }).start();
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        groupInfoProvider = provider;
        cacheGroupInfo = isCacheGroupInfo;
    }

    public static void setGroupUserInfoProvider(GroupUserInfoProvider provider, boolean isCacheGroupUserInfo) {
        groupUserInfoProvider = provider;
        cacheGroupUserInfo = isCacheGroupUserInfo;
    }

    public void refreshGroupInfoCache(Group group) {
        groups.put(group.getId(), group);
    }

    public void refreshGroupUserInfoCache(GroupUserInfo info) {
        groupUsers.put(info.getGroupId() + "/" + info.getUserId(), info);
    }

    // What the SDK's screens ask for: the cache, else the provider.
    public Group getGroupInfo(String groupId) {
        Group group = groups.get(groupId);
        if (group == null && groupInfoProvider != null) {
            group = groupInfoProvider.getGroupInfo(groupId);
            if (group != null && cacheGroupInfo) {
                refreshGroupInfoCache(group);
            }
        }
        return group;
    }

    public GroupUserInfo getGroupUserInfo(String groupId, String userId) {
        GroupUserInfo info = groupUsers.get(groupId + "/" + userId);
        if (info == null && groupUserInfoProvider != null) {
            info = groupUserInfoProvider.getGroupUserInfo(groupId, userId);
            if (info != null && cacheGroupUserInfo) {
                refreshGroupUserInfoCache(info);
            }
        }
        return info;
    }

    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
            Conversation.ConversationType... types) {
        unreadListener = listener;
        unreadTypes = Arrays.asList(types);
    }

    // Test hook (not in the SDK): messages arrive in a conversation of the given type.
    public void receiveMessages(Conversation.ConversationType type, int count) {
        if (unreadListener != null && unreadTypes.contains(type)) {
            unreadCount += count;
            unreadListener.onMessageIncreased(unreadCount);
        }
    }

    /**
     * Only records the type for getStartedSubConversationList and ignores the context. The SDK
     * would open the conversation list screen, but no activity is started here.
     */
    public void startSubConversationList(Context context, Conversation.ConversationType type) {
        subConversationList = type;
    }

    // Test hook (not in the SDK): the type of the last conversation list asked for, or null.
    public Conversation.ConversationType getStartedSubConversationList() {
        return subConversationList;
    }
}
