/*
 * Shows a popup with three linked wheels, province, city and area, filled from the bundled JSON
 * resource, and writes the chosen path into a TextView on OK. The first show builds the popup and
 * parses the data into provinces, citiesByProvince and areasByCity. It then loads the province
 * wheel and calls updateCityWheel, which calls updateAreaWheel, so each level resets the levels
 * below it to their first item. onChanged sends each wheel's movement into that same chain, and
 * the selected fields it keeps are what the OK handler reads. Later shows reuse the popup and data
 * and only retarget OK.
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
 * 省市区列表选择器
 * */
public class RegionPicker implements OnWheelChangedListener {

	private Activity activity;

	private View view;

	private PopupWindow popupWindow;

	private TextView okView;

	private TextView titleView;

	/** 省数组 */
	private String[] provinces;

	/** 市区数组 <省,市区> */
	private Map<String, String[]> citiesByProvince = new HashMap<String, String[]>();

	/** 区域数组 <市,区域> */
	private Map<String, String[]> areasByCity = new HashMap<String, String[]>();

	/** 当前选中的省份 */
	private String selectedProvince;

	/** 当前选中的市 */
	private String selectedCity;

	/** 当前选中的区域 */
	private String selectedArea;

	/** 可选项中默认不选的XX值 */
	private String defaultProvince = "";
	private String defaultCity = "";
	/**
	 * Each default labels the JSON "不限" entry at its level, and null drops that entry. A pick
	 * equal to its default counts as no choice at that level.
	 */
	private String defaultArea = "";

	/** 选择器消失的回调 */
	private RegionPickerDismissCallback dismissCallback;

	/** 省 */
	private WheelView provinceWheel;

	/** 市 */
	private WheelView cityWheel;

	/** 区 */
	private WheelView areaWheel;

	public RegionPicker(Activity activity, String defaultProvince) {
		// The one value becomes the placeholder label for all three levels.
		this(activity, defaultProvince, defaultProvince, defaultProvince);
	}

	public RegionPicker(Activity activity, String defaultProvince,
			String defaultCity, String defaultArea) {
		this.activity = activity;
		this.defaultProvince = defaultProvince;
		this.defaultCity = defaultCity;
		this.defaultArea = defaultArea;
	}

	@SuppressLint("InflateParams")
	public PopupWindow show(TextView targetView, String title) {
		// Reuse path: nothing is reparsed, and all three wheels keep their last positions. The
		// title is set here even when null.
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
				R.layout.zxm_popupwindow_picker_region, null);
		okView = (TextView) view.findViewById(R.id.popupwindow_ok);
		titleView = (TextView) view.findViewById(R.id.popupwindow_title);
		if (title != null) {
			titleView.setText(title);
		}
		// OK finds its target in its tag, so a reused popup writes into the view from the latest
		// show.
		okView.setTag(targetView);
		okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v.getTag();
				// The text is built level by level and stops at the first level that is empty or
				// equals its default. Example with "D" as every default: P, C, X writes "P C X";
				// P, C, D writes "P C"; P, D, anything writes "P"; D first writes "".
				if (popupWindow != null && popupWindow.isShowing()) {
					// 解析地址
					if (!TextUtils.isEmpty(selectedProvince)
							&& (defaultProvince == null || !selectedProvince
									.equals(defaultProvince))) {
						if (!TextUtils.isEmpty(selectedCity)
								&& (defaultCity == null || !selectedCity
										.equals(defaultCity))) {
							if (!TextUtils.isEmpty(selectedArea)
									&& (defaultArea == null || !selectedArea
											.equals(defaultArea))) {
								tv.setText(selectedProvince + " " + selectedCity
										+ " " + selectedArea);
							} else {
								tv.setText(selectedProvince + " " + selectedCity);
							}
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
			jsonCityList = readCityJson();
			// Failures while reading or parsing are logged and null is returned, with the popup
			// already showing.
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

		areaWheel = (WheelView) view.findViewById(R.id.area);
		areaWheel.addChangingListener(this);
		areaWheel.setVisibleItems(5);

		// This must come after the province adapter is set, since it fills the city and area
		// wheels and sets all three selections.
		updateCityWheel();

		return popupWindow;
	}

	public void setDismissCallback(RegionPickerDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	/**
	 * 读取城市json数据
	 * */
	private JSONObject readCityJson() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Reads the raw resource as UTF-8 one char at a time and parses it as one object.
		// "citylist" holds provinces with "p" and "c", cities with "n" and "a", and areas with
		// "s".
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
		JSONArray jsonProvinceList = jsonCityList.getJSONArray("citylist");
		int provincesLen = jsonProvinceList.length();
		for (int i = 0; i < jsonProvinceList.length(); i++) {
			JSONObject tmpProvince = jsonProvinceList.getJSONObject(i);
			String provinceName = tmpProvince.getString("p");

			// At each level the array is allocated only at the "不限" entry, so that entry must come
			// first. With a null default, every later name shifts down one slot. Example:
			// ["不限","A","B"] gives [A,B] for null, or [D,A,B] for default "D".
			if (provinceName.equals("不限")) {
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
				// A province without cities stays in provinces but gets no map entry. Its city and
				// area wheels then each show one empty item.
				jsonCityArray = tmpProvince.getJSONArray("c");
			} catch (Exception e) {
				continue;
			}
			int cityLen = jsonCityArray.length();
			String[] cities = new String[cityLen];
			for (int j = 0; j < cityLen; j++) {
				JSONObject tmpCity = jsonCityArray.getJSONObject(j);
				String cityName = tmpCity.getString("n");

				if (cityName.equals("不限")) {
					if (defaultCity == null) {
						cities = new String[cityLen - 1];
						continue;
					} else {
						cities[j] = defaultCity;
					}
				} else if (defaultCity == null) {
					cities[j - 1] = cityName;
				} else {
					cities[j] = cityName;
				}

				// 有的市不包含区县
				JSONArray jsonAreaList;
				try {
					// A city without areas gets no areasByCity entry, so its area wheel shows one
					// empty item and selectedArea becomes "".
					jsonAreaList = tmpCity.getJSONArray("a");
				} catch (Exception e) {
					continue;
				}
				int areaLen = jsonAreaList.length();
				String[] areas = new String[areaLen];
				for (int k = 0; k < areaLen; k++) {
					String areaName = jsonAreaList.getJSONObject(k).getString(
							"s");
					if (areaName.equals("不限")) {
						if (defaultArea == null) {
							areas = new String[areaLen - 1];
						} else {
							areas[k] = defaultArea;
						}
					} else if (defaultArea == null) {
						areas[k - 1] = areaName;
					} else {
						areas[k] = areaName;
					}
				}
				// Areas are keyed by city name alone, so same-named cities in different provinces
				// share the entry of the last one parsed.
				if (defaultCity == null) {
					// j-1因为第一个不限项被跳过
					areasByCity.put(cities[j - 1], areas);
				} else {
					areasByCity.put(cities[j], areas);
				}
			}
			if (defaultProvince == null) {
				citiesByProvince.put(provinces[i - 1], cities);
			} else {
				citiesByProvince.put(provinces[i], cities);
			}
		}
	}

	/**
	 * 更新区域选择框
	 * */
	private void updateAreaWheel(String[] cities) {
		// 获取选择的位置
		if (cities == null) {
			// Null means the caller has no array at hand, so the cities are looked up from
			// selectedProvince with the same one-empty-item fallback.
			cities = citiesByProvince.get(selectedProvince);
			if (cities == null) {
				cities = new String[] { "" };
			}
		}
		// When updateCityWheel passes its array, the index read here matches the list the city
		// wheel has just been given.
		selectedCity = cities[cityWheel.getCurrentItem()];
		String[] areas = areasByCity.get(selectedCity);
		if (areas == null) {
			areas = new String[] { "" };
		}
		areaWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, areas));
		areaWheel.setCurrentItem(0);
		selectedArea = areas[0];
	}

	/**
	 * 更新市选择框
	 * */
	private void updateCityWheel() {
		// 获取选择的位置
		selectedProvince = provinces[provinceWheel.getCurrentItem()];
		String[] cities = citiesByProvince.get(selectedProvince);
		if (cities == null) {
			cities = new String[] { "" };
		}
		cityWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, cities));
		cityWheel.setCurrentItem(0);
		// Passes the array just shown, because a fallback array is never stored in the map.
		updateAreaWheel(cities);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == provinceWheel) {
			updateCityWheel();
		} else if (wheel == cityWheel) {
			updateAreaWheel(null);
		} else if (wheel == areaWheel) {
			// The area name is taken at newValue. A city with no areas leaves the selection as "".
			String[] areas = areasByCity.get(selectedCity);
			if (areas == null) {
				selectedArea = "";
			} else {
				selectedArea = areasByCity.get(selectedCity)[newValue];
			}
		}

	}

	/**
	 * 弹框消失接口
	 * */
	public interface RegionPickerDismissCallback {
		public void onDismiss();
	}
}
