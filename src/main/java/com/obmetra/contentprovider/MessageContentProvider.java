/*
 * Exposes one SQLite table named message through a content provider, with the database helper
 * created in onCreate and opened on each call. Writes notify observers so that message lists can
 * refresh.
 */
package com.obmetra.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obmetra.tool.MessageDbHelper;

public class MessageContentProvider extends ContentProvider {

	private MessageDbHelper dbHelper;
	public static final Uri CONTENT_URI = 
			Uri.parse("content://com.baixun.carslocation." + MessageContentProvider.class.getSimpleName() + "/" + "message");
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Observers are notified with the caller's uri even when count is zero, so every delete
		// call triggers a refresh.
		int count = db.delete("message", selection, selectionArgs);
		//修改、删除或添加数据都会通知contentObserver刷新内容，消息插入与删除不一样
		getContext().getContentResolver().notifyChange(uri, null);	
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLite returns -1 on failure, and then nothing is notified and null is returned. On
		// success the new row id is appended to CONTENT_URI, not to the incoming uri, so row 7
		// gives .../message/7.
		long rowid = db.insert("message", null, values);
		if(rowid > 0){
			uri = ContentUris.withAppendedId(CONTENT_URI, rowid);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new MessageDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The sortOrder argument is ignored, and rows always come back newest first by _id.
		return db.query("message", projection, selection, 
				selectionArgs, null, null, "_id desc");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int row = db.update("message", values, selection, selectionArgs);
		//修改、删除或添加数据都会通知contentObserver刷新内容
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}
}
