/*
 * A settings menu screen whose public handlers each take the tapped View. Two of them check
 * connectivity and start network work: an update check and a lookup of the call-centre number that
 * is passed on for dialing. The others open edit, password and recharge screens, switch the app
 * mode or account, or confirm leaving the app. There is no field state; cross-screen effects go
 * through the static AppFlags.appMode and the AppHelper calls.
 */
package com.obmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baixun.carslocation.R;
import com.obmetra.config.AppFlags;
import com.obmetra.handler.PhoneDialHandler;
import com.obmetra.tool.AppHelper;

import java.util.Timer;
import java.util.TimerTask;

import app.update.HttpGetTask;
import app.update.UpdateChecker;
import app.util.NetworkUtil;

public class ConsignorMoreSettingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ds_activity_consignor_more_setting);
		setTitle(R.string.more);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The tapped view is made unclickable for 1000 ms so repeated taps cannot start several
	 * checks. The Timer callback runs on the timer's own thread, so re-enabling is posted back to
	 * the UI thread. Cancelling the timer there ends that thread after its single task.
	 * Re-enabling happens after one second even if the update check is still running.
	 */
	public void onClick_updateApp(final View view) {
		view.setClickable(false);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						view.setClickable(true);
						timer.cancel();
					}
				});
			}
		}, 1000);
		// A network type of -1 is treated as offline, and only a toast is shown.
		if (NetworkUtil.getNetworkType(this) == -1) {
			Toast.makeText(this, R.string.request_open_net,
					Toast.LENGTH_SHORT).show();
		} else {
			UpdateChecker updateChecker = new UpdateChecker(this,
					"http://api.freight.example/data/upgrade/version.txt",
					true, false);
			updateChecker.checkUpdate();
		}
	}

	public void onClick_editData(View view) {
		startActivity(new Intent(this, ConsignorEditDataActivity.class));
	}

	public void onClick_changePassword(View view) {
		startActivity(new Intent(this, UpdatePasswordActivity.class));
	}

	public void onClick_rechargeOnline(View view) {
		startActivity(new Intent(this, GoldRechargeOnlineActivity.class));
	}

	/**
	 * Unlike the update handler, this looks up the call_centre view itself rather than using the
	 * passed view. It disables that view, then hands it with this activity to PhoneDialHandler,
	 * which receives the reply of the background request.
	 */
	public void onClick_callCentre(View view) {
		if (NetworkUtil.getNetworkType(this) == -1) {
			Toast.makeText(this, R.string.request_open_net, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		TextView callCentre = (TextView) findViewById(R.id.call_centre);
		callCentre.setClickable(false);
		String params = "?key=telphone";
		new Thread(new HttpGetTask("http://api.freight.example/getConstant.html", params, new PhoneDialHandler(this, false, callCentre))).start();
	}

	/**
	 * The global mode flag is written before the driver screen starts, so that screen sees mode 1
	 * when it is created.
	 */
	public void onClick_switchAccess(View view) {
		AppFlags.appMode = 1;
		AppHelper.startActivityClearTop(this, DriverMainActivity.class);
	}

	public void onClick_switchAccount(View view) {
		AppHelper.logoutToDriverMain(this);
	}

	/**
	 * Only the positive button logs out. The negative button fetches share constants and leaves
	 * the session as it is.
	 */
	public void onClick_stopApp(View view) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.request_share)
				.setPositiveButton(R.string.next_time,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								AppHelper.logout(ConsignorMoreSettingActivity.this);
							}
						})
				.setNegativeButton(R.string.now_share,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								AppHelper.fetchShareConstants(ConsignorMoreSettingActivity.this);
							}
						}).show();
	}
}
