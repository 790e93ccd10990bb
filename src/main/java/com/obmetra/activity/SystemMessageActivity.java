/*
 * Shows the current user's system messages from the local message content provider and lets a long
 * press delete one. onCreate marks them read, broadcasts a zero unread count, starts loader 20 and
 * registers for the system-message broadcast; every load result goes through bindMessages into the
 * cursor adapter. Deleting a row and each incoming broadcast both restart the same loader, so the
 * list is requeried rather than edited in place.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.baixun.carslocation.R;
import com.obmetra.config.UserPrefs;
import com.obmetra.contentprovider.MessageContentProvider;

import zxm.view.listview.FootLoadListView;

public class SystemMessageActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, FootLoadListView.LoadListener{

	private FootLoadListView listView;
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_footloadlistview);
		setTitle(R.string.system_message);
		
		initList();
		
		//更新数据库
		ContentValues values = new ContentValues();
		values.put("MSG_IS_READ", 1);
		getContentResolver().update(MessageContentProvider.CONTENT_URI, values, "msg_type=? and target_mobile=?", new String[]{"sys_msg", UserPrefs.getUserString(this, "user_mobile")});
		
		//更新UI
		Intent intent = new Intent("com.baixun.carslocation.receive_system_message");
		intent.putExtra("un_read_msg_num", 0);
		sendBroadcast(intent);
		
		//查询数据库并加载列表
		getLoaderManager().initLoader(20, null, this);
		
		//注册广播接收器
		registerReceiver(refreshReceiver, new IntentFilter("com.baixun.carslocation.receive_system_message"));
	}

	private void initList() {
		// The _id column is bound to a msg_id view so the long-press handler can read the row id
		// back from the view.
		adapter = new SimpleCursorAdapter(this, R.layout.ds_item_system_msg, null, new String[]{"_id","msg_received_time","msg_content"}, new int[]{R.id.msg_id,R.id.msg_time,R.id.msg_content}, 0);
		listView = (FootLoadListView) findViewById(R.id.footloadlistview);
		listView.setOnLoadListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The delete matches _id against this text and then restarts loader 20, which must
				// be the same id given to initLoader.
				final String messageId = ((TextView)view.findViewById(R.id.msg_id)).getText().toString();
				new AlertDialog.Builder(SystemMessageActivity.this).setTitle(R.string.query_delete_this_msg).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//删除数据库中的该条信息
						getContentResolver().delete(MessageContentProvider.CONTENT_URI, "_id=?" , new String[]{messageId});
						
						//刷新列表
						getLoaderManager().restartLoader(20, null, SystemMessageActivity.this);
					}
				}).show();
				return false;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only sys_msg rows for the mobile number stored in user prefs; the null sort
		// order leaves ordering to the provider.
		return new CursorLoader(this, MessageContentProvider.CONTENT_URI, new String[]{"_id","msg_received_time","msg_content"}, "msg_type=? and target_mobile=?", new String[]{"sys_msg", UserPrefs.getUserString(this, "user_mobile")}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		bindMessages(loader, cursor);
	}


	@Override
	public void onLoadMore() {
		//No need to load more
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the old cursor when the loader resets so the adapter no longer reads from it.
		adapter.swapCursor(null);
		listView.restartLoading();
	}


	@Override
	public void onScrollEnd(int firstVisibleItemPosition, int lastVisibleItemPosition) {
		
	}
	
	public void bindMessages(Loader<Cursor> loader, Cursor data) {
		// All messages arrive in one query, so the footer is finished and stopped at once, and
		// onLoadMore has nothing to fetch.
		adapter.swapCursor(data);
		listView.finishLoad(true, null);
		listView.setStopFootLoad(true);
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any system-message broadcast triggers a requery so newly stored messages appear.
			getLoaderManager().restartLoader(20, null, SystemMessageActivity.this);
		}
	};
}
