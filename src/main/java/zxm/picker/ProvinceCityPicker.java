/*
 * Shows a popup with two linked wheels, province and city, filled from a bundled JSON resource,
 * and writes the choice into a TextView when OK is tapped. The first show builds the popup, parses
 * the data into provinces and citiesByProvince, loads the province wheel and calls
 * updateCityWheel. Later shows reuse the popup and the data and only retarget OK. Moving the
 * province wheel refills the city wheel, and selectedProvince and selectedCity track both wheels
 * for the OK handler. The activity window is dimmed to 0.4 while open and restored to 1 on
 * dismiss.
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.Logger;
import app.util.WindowAlpha;
import zxm.func.wheel.ArrayWheelAdapter;
import zxm.func.wheel.OnWheelChangedListener;
import zxm.func.wheel.WheelView;

/**
 * 省市列表选择器
 * */
public class ProvinceCityPicker implements OnWheelChangedListener {

	private Activity activity;

	private View view;

	private PopupWindow popupWindow;

	private TextView okView;

	private TextView titleView;

	/** 省数组 */
	private String[] provinces;

	/** 市区数组 <省,市区> */
	private Map<String, String[]> citiesByProvince = new HashMap<String, String[]>();

	/** 当前选中的省 */
	private String selectedProvince;

	/** 当前选中的市区 */
	private String selectedCity;

	/** 可选项中默认不选的XX值 */
	private String defaultProvince = "";
	/**
	 * Each default is the label given to the JSON "不限" entry at that level. A null default removes
	 * that entry from the wheel. Picking an entry equal to its default counts as no choice at that
	 * level.
	 */
	private String defaultCity = "";

	/** 选择器消失的回调 */
	private ProvinceCityDismissCallback dismissCallback;

	/** 省 */
	private WheelView provinceWheel;

	/** 市 */
	private WheelView cityWheel;

	public ProvinceCityPicker(Activity activity, String defaultProvince) {
		// The one value labels the placeholder on both the province and the city wheel, so null
		// drops the "不限" entry from both.
		this(activity, defaultProvince, defaultProvince);
	}

	public ProvinceCityPicker(Activity activity, String defaultProvince,
			String defaultCity) {
		this.activity = activity;
		this.defaultProvince = defaultProvince;
		this.defaultCity = defaultCity;
	}

	@SuppressLint("InflateParams")
	public PopupWindow show(TextView targetView, String title) {
		// Reuse path: the data and wheels stay as they were, so the wheels keep their last
		// positions. Only the OK target and the title change, and the title is set here even when
		// null.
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
				R.layout.zxm_popupwindow_picker_province_city, null);
		okView = (TextView) view.findViewById(R.id.popupwindow_ok);
		titleView = (TextView) view.findViewById(R.id.popupwindow_title);
		if (title != null) {
			titleView.setText(title);
		}
		// The target view rides in OK's tag, so a reused popup writes into whichever view the
		// latest show call passed.
		okView.setTag(targetView);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v.getTag();
				// The province and city are joined by a space. Only the province is written when
				// the city is empty or equals defaultCity, and the text is cleared when the
				// province is empty or equals defaultProvince. Example with both defaults "D":
				// choosing P and D writes "P".
				if (popupWindow != null && popupWindow.isShowing()) {
					// 解析地址
					if (!TextUtils.isEmpty(selectedProvince)
							&& (defaultProvince == null || !selectedProvince
									.equals(defaultProvince))) {
						if (!TextUtils.isEmpty(selectedCity)
								&& (defaultCity == null || !selectedCity
										.equals(defaultCity))) {
							tv.setText(selectedProvince + " " + selectedCity);
						} else {
							tv.setText(selectedProvince);
						}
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
			// A read or parse failure is logged and null is returned, with the popup already
			// showing.
			jsonCityList = readCityJson();
			parseCities(jsonCityList);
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

		// 加载市
		cityWheel = (WheelView) view.findViewById(R.id.city);
		cityWheel.addChangingListener(this);
		cityWheel.setVisibleItems(5);

		// This must follow the province adapter, since it reads that wheel's current item to fill
		// the city wheel and set both selections.
		updateCityWheel();

		return popupWindow;
	}

	public void setDismissCallback(ProvinceCityDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	/**
	 * 读取城市json数据
	 * */
	private JSONObject readCityJson() throws Exception {
		// Decodes the raw resource as UTF-8 one char at a time and parses the whole text as one
		// object of the form {"citylist":[{"p":province,"c":[{"n":city}]}]}.
		StringBuffer sb = new StringBuffer();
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
	 * 解析城市信息
	 * */
	private void parseCities(JSONObject jsonCityList) throws Exception {
		// provinces is allocated only when the "不限" entry is met, so that entry must come first.
		// With defaultProvince null, every later name shifts down one slot. Example:
		// ["不限","A","B"] gives [A,B] for null, or [D,A,B] for default "D".
		JSONArray jsonProvinceList = jsonCityList.getJSONArray("citylist");
		int provincesLen = jsonProvinceList.length();
		for (int i = 0; i < provincesLen; i++) {
			JSONObject tmpProvince = jsonProvinceList.getJSONObject(i);
			String provinceName = tmpProvince.getString("p");

			if (provinceName.equals("不限")) {
				//不限选项
				if (defaultProvince == null) {
					provinces = new String[provincesLen - 1];
					continue;
				} else {
					provinces = new String[provincesLen];
					provinces[i] = defaultProvince;
				}
			} else if (defaultProvince == null) {
				provinces[i - 1] = provinceName;
			} else {
				provinces[i] = provinceName;
			}

			// 有的省不包含市区
			JSONArray jsonCityArray;
			try {
				// A province without a "c" array stays in provinces but gets no map entry, so its
				// city wheel shows one empty item.
				jsonCityArray = tmpProvince.getJSONArray("c");
			} catch (Exception e) {
				continue;
			}
			int cityLen = jsonCityArray.length();
			String[] cities = new String[cityLen];
			for (int j = 0; j < cityLen; j++) {
				String cityName = jsonCityArray.getJSONObject(j).getString("n");
				// Cities follow the same shift: with defaultCity null, the array is reallocated
				// one shorter and later names move to j-1.
				if (cityName.equals("不限")) {
					if (defaultCity == null) {
						cities = new String[cityLen - 1];
					} else {
						cities[j] = defaultCity;
					}
				} else if (defaultCity == null) {
					cities[j - 1] = cityName;
				} else {
					cities[j] = cityName;
				}
			}
			// Arrays are keyed by province name, so for a repeated name the last parsed province
			// wins.
			if (defaultProvince == null) {
				citiesByProvince.put(provinces[i - 1], cities);
			} else {
				citiesByProvince.put(provinces[i], cities);
			}
		}
	}

	/**
	 * 更新市选择框
	 * */
	private void updateCityWheel() {
		// 获取选择的位置
		selectedProvince = provinces[provinceWheel.getCurrentItem()];
		// With no entry, the fallback makes selectedCity "", so OK writes just the province.
		String[] cities = citiesByProvince.get(selectedProvince);
		if (cities == null) {
			cities = new String[] { "" };
		}
		cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, cities));
		cityWheel.setCurrentItem(0);
		selectedCity = cities[0];
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == provinceWheel) {
			updateCityWheel();
		} else if (wheel == cityWheel) {
			// 重置选择市集合
			String[] cities = citiesByProvince.get(selectedProvince);
			if (cities == null) {
				cities = new String[] { "" };
			}
			// 获取选择的位置
			selectedCity = cities[cityWheel.getCurrentItem()];
		}
	}

	/**
	 * 弹框消失接口
	 * */
	public interface ProvinceCityDismissCallback {
		public void onDismiss();
	}
}
