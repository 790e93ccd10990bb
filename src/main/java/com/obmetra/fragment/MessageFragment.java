package com.obmetra.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.obmetra.activity.BlackboardActivity;
import com.obmetra.activity.SourceListActivity;
import com.obmetra.activity.SystemMessageActivity;
import com.obmetra.config.UserPrefs;
import com.obmetra.broadcastReceiver.RongMsgBroadcastReceiver;
import com.obmetra.contentprovider.MessageContentProvider;
import com.obmetra.tool.AppHelper;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import app.update.HttpGetTask;
import zxm.view.textview.BadgeView;

/**
 * 消息中心Fragment
 */
public class MessageFragment extends Fragment {
	
	private Activity activity;
	private View rootView;
	private TextView systemMessageView,rongMessageView,sourceMessageView,blackboardView,messageText;
	// 系统消息广播
	private BroadcastReceiver systemMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int msgCount = intent.getIntExtra("un_read_msg_num", -1);
			if (msgCount == -1) {
				Cursor c = activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, 
						null, "msg_type=? and target_mobile=? and MSG_IS_READ=?", 
						new String[] { "sys_msg", UserPrefs.getUserString(activity, "user_mobile"),"0" }, null);
				if(c != null) {
					msgCount = c.getCount();
					c.close();
				}else {
					msgCount = 0;
				}
			}
			if(msgCount == 0) {
				if(systemBadge != null) {
					systemBadge.setVisibility(View.GONE);
				}
			}else {
				if(systemBadge == null) {
					systemBadge = new BadgeView(activity);
					systemBadge.setTargetView(systemMessageView);
					systemBadge.setBadgeGravity(Gravity.CENTER);
				}
				systemBadge.setVisibility(View.VISIBLE);
				systemBadge.setBadgeCount(msgCount);
			}
		}
	};
	private BadgeView systemBadge,sourceBadge;
	// 融云消息广播
	private BroadcastReceiver rongReceiver;
	// 货源消息广播
	private BroadcastReceiver sourceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int msgCount = intent.getIntExtra("un_read_msg_num", -1);
			if (msgCount == -1) {
				Cursor c = activity.getContentResolver().query(MessageContentProvider.CONTENT_URI, 
						null, "msg_type=? and target_mobile=? and MSG_IS_READ=?", 
						new String[] { "order_notify", UserPrefs.getUserString(activity, "user_mobile"),"0" }, null);
				if(c != null){
					msgCount = c.getCount();
					c.close();
				}else {
					msgCount = 0;
				}
			}
			if(msgCount == 0) {
				if(sourceBadge != null) {
					sourceBadge.setVisibility(View.GONE);
				}
			}else {
				if(sourceBadge == null) {
					sourceBadge = new BadgeView(activity);
					sourceBadge.setTargetView(sourceMessageView);
					sourceBadge.setBadgeGravity(Gravity.CENTER);
				}
				sourceBadge.setVisibility(View.VISIBLE);
				sourceBadge.setBadgeCount(msgCount);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		rootView = inflater.inflate(R.layout.ds_fragment_message, null);
		initViews();
		rongReceiver = new RongMsgBroadcastReceiver(rongMessageView);
		
		activity.registerReceiver(systemMessageReceiver, new IntentFilter("com.baixun.carslocation.receive_system_message"));
		activity.registerReceiver(sourceReceiver, new IntentFilter("com.baixun.carslocation.receive_source_message"));
		activity.registerReceiver(rongReceiver, new IntentFilter("com.baixun.carslocation.receive_rong_message"));
		activity.sendBroadcast(new Intent("com.baixun.carslocation.receive_source_message"));
		activity.sendBroadcast(new Intent("com.baixun.carslocation.receive_rong_message"));
		activity.sendBroadcast(new Intent("com.baixun.carslocation.receive_system_message"));
		new Thread(new HttpGetTask("http://service.example/getConstant.html", "?key=servicealert", alertHandler)).start();
		return rootView;
	}
	
	private void initViews() {
		systemMessageView = (TextView) rootView.findViewById(R.id.system_message);
		systemMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SystemMessageActivity.class);
				startActivity(intent);
			}
		});
		
		sourceMessageView = (TextView) rootView.findViewById(R.id.source_message);
		sourceMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SourceListActivity.class);
				startActivity(intent);
			}
		});
		
		blackboardView = (TextView) rootView.findViewById(R.id.blackboard);
		blackboardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BlackboardActivity.class);
				startActivity(intent);
			}
		});
		
		rongMessageView = (TextView) rootView.findViewById(R.id.rong_message);
		rongMessageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RongIM.getInstance() != null)
					RongIM.getInstance().startSubConversationList(activity, Conversation.ConversationType.GROUP);
			}
		});
		
		messageText = (TextView) rootView.findViewById(R.id.text);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activity.unregisterReceiver(systemMessageReceiver);
		activity.unregisterReceiver(sourceReceiver);
		activity.unregisterReceiver(rongReceiver);
	}
	
	// 服务提示
	private Handler alertHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isRemoving() || activity.isFinishing()) {
				return;
			}
			String result = msg.obj.toString();
			if("url_request_exception".equals(result)) {
				return;
			}
			try {
				JSONObject object = JSONObject.parseObject(result);
				String status = object.getString("status");
				String msgResult = object.getString("msg");
				if("1".equals(status)) {
					if("success".equals(msgResult)) {
						messageText.setText(Html.fromHtml(object.getString("data")));
					}
				}
			} catch (Exception e) {
				AppHelper.reportException(result, e);
			}
		}
	};
}
