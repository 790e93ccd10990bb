/*
 * Shows a popup with one wheel over a caller-supplied string array and, on OK, writes the selected
 * string into a TextView. The first show builds the popup and the wheel; later shows reuse them
 * and only change the OK target and the title. The activity window is dimmed to 0.4 while open and
 * restored to 1 on dismiss.
 */
package zxm.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import app.util.WindowAlpha;
import zxm.func.wheel.ArrayWheelAdapter;
import zxm.func.wheel.OnWheelChangedListener;
import zxm.func.wheel.WheelView;

/**
 * 单列wheel选择器
 * */
public class SingleWheelPicker implements OnWheelChangedListener {

	private Activity activity;

	private View view;

	private PopupWindow popupWindow;

	private TextView okView;

	private TextView titleView;

	/** xx数组 */
	private String[] values;

	/** 当前选中的值 */
	private String selectedValue;

	/** 选择器消失的回调 */
	private SingleWheelDismissCallback dismissCallback;

	/** 选项 */
	private WheelView wheel;

	/**
	 * values must hold at least one string, since the first show selects values[0].
	 */
	public SingleWheelPicker(Activity activity, String[] values) {
		this.activity = activity;
		this.values = values;
	}

	@SuppressLint("InflateParams")
	public PopupWindow show(TextView targetView, String title) {
		// Reuse path: selectedValue and the wheel position are kept from the last showing, and the
		// title is set even when null.
		if (popupWindow != null) {
			okView.setTag(targetView);
			if (titleView != null) {
				titleView.setText(title);
			}
			popupWindow.showAsDropDown(targetView);
			WindowAlpha.setAlpha(activity, 0.4f);
			return popupWindow;
		}
		view = activity.getLayoutInflater().inflate(
				R.layout.zxm_popupwindow_picker_x, null);
		okView = (TextView) view.findViewById(R.id.popupwindow_ok);
		titleView = (TextView) view.findViewById(R.id.popupwindow_title);
		if (title != null) {
			titleView.setText(title);
		}
		// The target view rides in OK's tag, so a reused popup writes into the view from the
		// latest show call.
		okView.setTag(targetView);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v.getTag();
				if (popupWindow != null && popupWindow.isShowing()) {
					tv.setText(selectedValue);
					popupWindow.dismiss();
				}
			}
		});
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowAlpha.setAlpha(activity, 1f);
				if (dismissCallback != null) {
					dismissCallback.onDismiss();
				}
			}
		});
		popupWindow.showAsDropDown(targetView);
		WindowAlpha.setAlpha(activity, 0.4f);
		// 加载选项
		wheel = (WheelView) view.findViewById(R.id.x);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, values));
		wheel.addChangingListener(this);
		// 设置可见条目数量
		wheel.setVisibleItems(5);

		// This is set by hand because onChanged fires only when the wheel moves.
		selectedValue = values[0];
		return popupWindow;
	}

	public void setDismissCallback(SingleWheelDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// newValue is the wheel's new index into values.
		selectedValue = values[newValue];
	}

	/**
	 * 弹框消失接口
	 * */
	public interface SingleWheelDismissCallback {
		public void onDismiss();
	}
}
