/*
 * Shows a popup with one province wheel filled from the bundled JSON resource and, on OK, writes
 * the chosen province into a TextView. The first show inflates the layout, wires the OK and
 * dismiss listeners, parses the "p" names into provinces and loads the wheel. Later shows reuse
 * everything and only change the OK target and the title. selectedProvince starts at the first
 * entry and follows the wheel through onChanged. The activity window is dimmed to 0.4 while open
 * and restored to 1 on dismiss.
 */
package zxm.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.melrora.myandroidutil.R;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;
import app.util.WindowAlpha;
import zxm.func.wheel.ArrayWheelAdapter;
import zxm.func.wheel.OnWheelChangedListener;
import zxm.func.wheel.WheelView;

/**
 * 省列表选择器
 * */
public class ProvincePicker implements OnWheelChangedListener {

	private Activity activity;

	private View view;

	private PopupWindow popupWindow;

	private TextView okView;

	private TextView titleView;

	/** 省数组 */
	private String[] provinces;

	/** 当前选中的省 */
	private String selectedProvince;

	/** 可选项中默认不选的XX值 */
	private String defaultProvince = "";

	/** 选择器消失的回调 */
	private ProvincePickerDismissCallback dismissCallback;

	/** 省 */
	private WheelView provinceWheel;

	/**
	 * defaultProvince labels the "不限" entry, and null removes that entry. Choosing the label
	 * clears the target text.
	 */
	public ProvincePicker(Activity activity, String defaultProvince) {
		this.activity = activity;
		this.defaultProvince = defaultProvince;
	}

	@SuppressLint("InflateParams")
	public PopupWindow show(TextView targetView, String title) {
		// Reuse path: provinces are not reparsed, and the wheel keeps its last position. The title
		// is set here even when null.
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
				R.layout.zxm_popupwindow_picker_province, null);
		okView = (TextView) view.findViewById(R.id.popupwindow_ok);
		titleView = (TextView) view.findViewById(R.id.popupwindow_title);
		if (title != null) {
			titleView.setText(title);
		}
		// OK reads its target from its tag, so a reused popup writes into the view passed to the
		// latest show.
		okView.setTag(targetView);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v.getTag();
				// Writes the province unless it is empty or equals defaultProvince; in that case
				// the text is cleared.
				if (popupWindow != null && popupWindow.isShowing()) {
					// 解析地址
					if (!TextUtils.isEmpty(selectedProvince)
							&& (defaultProvince == null || !selectedProvince
									.equals(defaultProvince))) {
						tv.setText(selectedProvince);
					} else {
						tv.setText("");
					}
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
		JSONObject jsonCityList;
		// 省市解析
		try {
			// On a read or parse error the exception is logged and null is returned, after the
			// popup is already shown.
			jsonCityList = readCityJson();
			parseProvinces(jsonCityList);
		} catch (Exception e) {
			Logger.logException(this, e);
			return null;
		}

		// 加载省
		provinceWheel = (WheelView) view.findViewById(R.id.province);
		provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity,
				provinces));
		provinceWheel.addChangingListener(this);
		// 设置可见条目数量
		provinceWheel.setVisibleItems(5);

		// This is set by hand because onChanged fires only when the wheel moves, and it needs at
		// least one province.
		selectedProvince = provinces[0];
		return popupWindow;
	}

	public void setDismissCallback(ProvincePickerDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	/**
	 * 读取城市json数据
	 * */
	private JSONObject readCityJson() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Reads the raw resource as UTF-8 one char at a time and parses it as one JSON object
		// holding a "citylist" array.
		InputStream is = activity.getResources().openRawResource(R.raw.zxm_city);
		int ch;
		InputStreamReader isReader = new InputStreamReader(is, "UTF8");
		while ((ch = isReader.read()) != -1) {
			sb.append((char) ch);
		}
		is.close();
		return new JSONObject(sb.toString());
	}

	/**
	 * 解析省份信息
	 * */
	private void parseProvinces(JSONObject jsonCityList) throws Exception {
		JSONArray jsonProvinceList = jsonCityList.getJSONArray("citylist");
		int provincesLen = jsonProvinceList.length();
		for (int i = 0; i < provincesLen; i++) {
			JSONObject tmpProvince = jsonProvinceList.getJSONObject(i);
			String provinceName = tmpProvince.getString("p");

			// provinces is allocated only at the "不限" entry, so that entry must come first. With
			// defaultProvince null, later names shift to i-1. Example: ["不限","A"] gives [A] for
			// null, or [D,A] for default "D".
			if (provinceName.equals("不限")) {
				//不限选项
				if (defaultProvince == null) {
					provinces = new String[provincesLen - 1];
				} else {
					provinces = new String[provincesLen];
					provinces[i] = defaultProvince;
				}
			} else if (defaultProvince == null) {
				provinces[i - 1] = provinceName;
			} else {
				provinces[i] = provinceName;
			}
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == provinceWheel) {
			// 获取选择的位置
			selectedProvince = provinces[provinceWheel.getCurrentItem()];
		}
	}

	/**
	 * 弹框消失接口
	 * */
	public interface ProvincePickerDismissCallback {
		public void onDismiss();
	}
}
