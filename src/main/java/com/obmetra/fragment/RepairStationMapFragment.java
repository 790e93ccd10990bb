/*
 * Shows a Baidu map centred on the user's position and lays repair stations from a web service
 * over it as markers, each tied to a card in a swipeable popup. A location broadcast sets
 * currentLocation and calls refreshStations. Its background HTTP GET returns to stationsHandler,
 * which builds one card view and one marker per station and starts icon downloads that come back
 * through bitmapHandler. markers, markerViews and stations are shared by these handlers and by the
 * marker and page listeners, and they are linked by reversed indexes. The petrol button runs a
 * nearby POI search instead, and its results take over marker clicks until the next station
 * refresh. Which layer is on is kept in the button drawables: a grey repair or petrol icon means
 * that layer is off.
 */
package com.obmetra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchOption;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baixun.carslocation.R;
import com.d.PoiOverlayManager;
import com.obmetra.activity.RepairStationDetailActivity;
import com.obmetra.activity.RepairStationListActivity;
import com.obmetra.activity.WebpageActivity;
import com.obmetra.config.ApiUrls;
import com.obmetra.config.LocationState;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import app.update.HttpGetTask;
import app.update.ImageTask;
import app.util.NetworkUtil;
import app.util.ScreenUtil;

public class RepairStationMapFragment extends Fragment implements
		OnGetPoiSearchResultListener {

	private Activity activity;
	private View rootView;
	private MapView mapView;
	private BaiduMap baiduMap;
	private TextView locationText;
	
	private ImageView repairStationButton;
	private PoiSearch poiSearch;
	private ImageView petrolStationButton;
	/**
	 * Set from a location broadcast that carries an address and cleared by the origin button;
	 * while it is null the station buttons only show a toast and refreshStations returns early.
	 */
	private LatLng currentLocation;
	private ProgressBar loadingBar;
	
	/**
	 * True until a broadcast with a non-empty address has centred the map; the origin button sets
	 * it true again, and so does onResume without a network, so the next broadcast re-centres and
	 * reloads.
	 */
	private boolean needsLocate = true;
	
	private PopupWindow popupWindow;
	private View popupContentView;
	private ViewPager viewPager;
	/**
	 * Station records from the last successful response, replaced as a whole each time; card pages
	 * index it directly, markers in reverse.
	 */
	private JSONArray stations;
	private PagerAdapter pagerAdapter;
	
	/**
	 * markers[k] is the marker for stations[n-1-k] of n, in the order they were added; cleared in
	 * refreshStations together with the map overlays it refers to.
	 */
	private List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Card views in station order, so page j shows stations[j]; the pager adapter's getCount reads
	 * this size directly.
	 */
	private List<View> markerViews = new ArrayList<View>();
	/**
	 * Kept so refreshStations can reinstall it after onGetPoiResult has pointed marker clicks at
	 * the POI overlay.
	 */
	private OnMarkerClickListener stationMarkerListener;

	/**
	 * Runs on each address broadcast; the guard returns when mapView was nulled in onDestroy, when
	 * the fragment is being removed or when the activity is finishing.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mapView == null || isRemoving() || activity.isFinishing()) {
				return;
			}
			if (needsLocate) {
				// An empty location address leaves needsLocate true, so the next broadcast tries again.
				if (TextUtils.isEmpty(LocationState.locationAddress)) {
					locationText.setText(R.string.driver_lacate_fail);
				} else {
					locationText.setText(getString(R.string.current_location) + LocationState.locationAddress);
					currentLocation = new LatLng(LocationState.locationLatitude, LocationState.locationLongitude);
					// Centres on the position at zoom 14 with an animation, then marks the fix as
					// taken before loading stations around it.
					MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(
							new MapStatus.Builder().target(currentLocation).zoom(14.0f).build());
					baiduMap.animateMapStatus(msu);
					needsLocate = false;
					refreshStations();
				}
			}
		}
	};

	/**
	 * Receives a downloaded marker icon; msg.what is the marker's position k in markers, and the
	 * matching record is stations[n-k-1].
	 */
	private Handler bitmapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRemoving() || activity.isFinishing()) {
				return;
			}
			// The failure string or an empty marker list means there is no icon to apply, so
			// nothing happens.
			if ("url_request_exception".equals(msg.obj.toString())
					|| markers.size() == 0) {
				// 请求失败或尚无标记，不更新图标
			} else {
				Bitmap distanceBitmap = (Bitmap) msg.obj;
				if (distanceBitmap == null) {
					return;
				}
				// Scales the bitmap by screen density, so a 30x40 px image at density 2 becomes
				// 60x80 and keeps its size on screen.
				Matrix matrix = new Matrix();
				float density = ScreenUtil.getDensity(activity);
				matrix.postScale(density, density);
				distanceBitmap = Bitmap.createBitmap(distanceBitmap, 0, 0, distanceBitmap.getWidth(),
						distanceBitmap.getHeight(), matrix, true);
				// Worked: with n=3, what=0 is markers[0], which was added for stations[2], and
				// 3-0-1 gives 2.
				JSONObject station = stations.getJSONObject(stations.size() - msg.what - 1);
				// Stations with default 1 keep the plain downloaded icon; the others get their
				// short title painted on it.
				if (station.getIntValue("default") != 1) {
					Canvas canvas;
					// A Canvas needs a mutable bitmap; an immutable one throws
					// IllegalStateException and is replaced by a mutable ARGB_8888 copy.
					try {
			            canvas = new Canvas(distanceBitmap);
			        } catch (IllegalStateException e) {
			            distanceBitmap = distanceBitmap.copy(Bitmap.Config.ARGB_8888, true);
			            canvas = new Canvas(distanceBitmap);
			        }
			        canvas.drawColor(Color.TRANSPARENT);
			        Paint paint = new Paint();
			        paint.setColor(Color.parseColor(station.getString("color")));
			        paint.setTextSize(ScreenUtil.dp2px(activity, 11));
			        paint.setAntiAlias(true);
			        String shortTitle = station.getString("shorttitle");
			        if (shortTitle != null) {
			        	// Text starts 10 px from the left, with its baseline at two thirds of the
			        	// height after integer division: height 45 gives 15*2 = 30.
			        	canvas.drawText(shortTitle, 10, distanceBitmap.getHeight() / 3 * 2, paint);
			        }
			        canvas.save(Canvas.ALL_SAVE_FLAG); 
			        canvas.restore();
				}
				// Only the icon changes; the marker keeps its position and its extra info.
				markers.get(msg.what).setIcon(BitmapDescriptorFactory.fromBitmap(distanceBitmap));
			}
		}
	};

	/**
	 * Handles the station list response on the main thread. Only status "1" with msg "success"
	 * loads stations; status "1" with another msg shows data as the error, any other status shows
	 * msg, and a parse failure shows the network error and reports the raw response.
	 */
	private Handler stationsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRemoving() || activity.isFinishing()) {
				return;
			}
			loadingBar.setVisibility(View.GONE);
			String resultString = msg.obj.toString();
			if ("url_request_exception".equals(resultString)) {
				AppHelper.showErrorDialog(
						getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
			} else {
				try {
					JSONObject jsonObject = JSONObject.parseObject(resultString);
					String status = jsonObject.getString("status");
					String msgString = jsonObject.getString("msg");
					if ("1".equals(status)) {
						String dataString = jsonObject.getString("data");
						if ("success".equals(msgString)) {
							// The bright repair icon marks the station layer as on, which the
							// marker listener and the buttons test for.
							repairStationButton.setImageDrawable(getResources().
									getDrawable(R.drawable.ds_ic_34));
							stations = JSONArray.parseArray(dataString);
							// A late icon of an earlier load is dropped: its position points into
							// other markers.
							final JSONArray loadedStations = stations;
							Handler iconHandler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (stations == loadedStations) {
										bitmapHandler.handleMessage(msg);
									}
								}
							};
							// i counts down from n-1, so cards are added for stations 0..n-1 while
							// markers are added for n-1..0; with n=3 the first pass builds the
							// card for stations[0] and the marker for stations[2] with index 2.
							for (int i = stations.size() - 1; i >= 0; i--) {
								JSONObject station = stations.getJSONObject(stations.size() - i - 1);
								View popupView = activity.getLayoutInflater().
										inflate(R.layout.ds_item_repair_station, null);
								// The station id kept in the tag is what the detail screen
								// receives when the card is tapped.
								popupView.setTag(station.getString("id"));
								popupView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(activity, RepairStationDetailActivity.class);
										intent.putExtra("repair_station_id", v.getTag().toString());
										startActivity(intent);
									}
								});
								TextView listTextView = (TextView) popupView.findViewById(R.id.text_list);
								listTextView.setVisibility(View.VISIBLE);
								listTextView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(activity, RepairStationListActivity.class);
										startActivity(intent);
									}
								});
								String title = station.getString("title");
								if (title != null) {
									((TextView) popupView.findViewById(R. id.name)).setText(title);
								}
								String address = station.getString("address");
								if (address != null) {
									((TextView) popupView.findViewById(R. id.address)).setText(address);
								}
								String distance = station.getString("distance");
								if (distance != null) {
									((TextView) popupView.findViewById(R. id.distance)).setText(distance);
								}
								String image = station.getString("img");
								if (!TextUtils.isEmpty(image)) {
									AppHelper.displayImageWithOptions(activity, image, 
											(ImageView) popupView.findViewById(R. id.pic));
								}
								markerViews.add(popupView);
								// From here station is stations[i], the record for the marker, not
								// the one the card above was built from.
								station = stations.getJSONObject(i);
								// lat and lng arrive as strings; a non-numeric value throws into
								// the catch below and leaves the markers added so far on the map.
								MarkerOptions option = new MarkerOptions()
										.position(new LatLng(Double.parseDouble(station.getString("lat")), 
												Double.parseDouble(station.getString("lng"))))
										.zIndex(9)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ds_ic_35));
								Marker marker = (Marker) baiduMap.addOverlay(option);
								Bundle bundle = new Bundle();
								// i is also the page that holds this station's card, so a marker
								// click can open the popup on it.
								bundle.putInt("index", i);
								marker.setExtraInfo(bundle);
								markers.add(marker);
								String markerIcon = station.getString("mark");
								if (!TextUtils.isEmpty(markerIcon)) {
									// The id stations.size()-i-1 is this marker's position in
									// markers and comes back as msg.what in bitmapHandler.
									new Thread(new ImageTask(markerIcon, "", stations.size() - i - 1,
											iconHandler)).start();
								}
							}
							// Setting the adapter again makes an existing pager rebuild its pages
							// from the new markerViews; before the first marker click there is no
							// pager yet.
							if (pagerAdapter != null) {
								viewPager.setAdapter(pagerAdapter);
							}
						} else {
							AppHelper.showErrorDialog(dataString, activity);
						}
					} else {
						AppHelper.showErrorDialog(msgString, activity);
					}
				} catch (Exception e) {
					AppHelper.showErrorDialog(
							getString(com.melrora.myandroidutil.R.string.report_net_error), activity);
					AppHelper.reportException(resultString, e);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registers for address broadcasts before requesting a location, so the first fix reaches
		// locationReceiver.
		activity = getActivity();
		rootView = inflater.inflate(R.layout.ds_fragment_map, null);
		initViews();
		activity.registerReceiver(locationReceiver, new IntentFilter("com.baixun.carslocation.notify_new_address"));
		LocationHelper.requestLocation(activity);
		return rootView;
	}

	private void initViews() {
		mapView = ((MapView) rootView.findViewById(R.id.bmapView));
		mapView.showZoomControls(false);
		baiduMap = mapView.getMap();
		// Shows the user's own position dot in normal mode, with direction enabled and the default
		// icon.
		baiduMap.setMyLocationConfigeration(
				new MyLocationConfiguration(LocationMode.NORMAL, true, null));
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setOnMarkerClickListener(stationMarkerListener = new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// A grey repair icon means the station layer is off, so the click is consumed
				// without opening a popup.
				if (repairStationButton.getDrawable()
						.getCurrent().getConstantState()
						.equals(getResources().
								getDrawable(R.drawable.ds_ic_34_gray)
								.getCurrent().getConstantState())) {
					return true;
				}
				marker.setToTop();
				// The popup, pager and adapter are built on the first marker click and reused
				// afterwards.
				if (popupWindow == null) {
					// 初始化弹窗相关的设置
					popupContentView = activity.getLayoutInflater().
							inflate(R.layout.ds_popup_viewpager, null);
					// Width is the screen minus 20 dp; together with the 10 dp left offset used
					// when showing, this leaves 10 dp on each side.
					popupWindow = new PopupWindow(popupContentView,
							ScreenUtil.getScreenWidth(activity) - ScreenUtil.dp2px(activity, 20), 
							(int) getResources().getDimension(R.dimen.viewpager_height));
					// PopupWindow needs a background set for an outside touch to dismiss it.
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.setOutsideTouchable(true);
					viewPager = (ViewPager) popupContentView.findViewById(R.id.viewpager);
					viewPager.setOnPageChangeListener(new OnPageChangeListener() {
						@Override
						public void onPageSelected(int newPosition) {
							// Page p maps back to markers[n-p-1], the marker for stations[p],
							// which is raised above the others.
							int overIndex = markers.size() - newPosition - 1;
							markers.get(overIndex).setToTop();
						}
						@Override
						public void onPageScrollStateChanged(int arg0) { }
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) { }
					});
					pagerAdapter = new PagerAdapter() {
						@Override
						public boolean isViewFromObject(View arg0, Object arg1) {
							return arg0 == arg1;
						}
						@Override
						public int getCount() {
							return markerViews.size();
						}
						@Override
						public void destroyItem(View container, int position, Object object) {
							// The bounds checks cover pages the pager still holds after
							// markerViews was cleared or shrank.
							if (position >= markerViews.size()) {
								return;
							}
							((ViewPager) container).removeView(markerViews.get(position));
						}
						@Override
						public Object instantiateItem(View container, int position) {
							if (position >= markerViews.size()) {
								return null;
							}
							((ViewPager) container).addView(markerViews.get(position), 0);
							return markerViews.get(position);
						}
					};
					viewPager.setAdapter(pagerAdapter);
					Bundle extraInfo = marker.getExtraInfo();
					// A marker without extra info, such as the user's own marker added in
					// refreshStations, is consumed with no popup.
					if (extraInfo == null) {
						return true;
					}
					int index = extraInfo.getInt("index", -1);
					if (index == -1) {
						return true;
					}
					viewPager.setCurrentItem(index);
					popupWindow.showAtLocation(popupContentView, Gravity.BOTTOM
							| Gravity.LEFT, ScreenUtil.dp2px(activity, 10),
							ScreenUtil.dp2px(activity, 55));
					return true;
				} else { // 弹窗已经实例化过
					Bundle extraInfo = marker.getExtraInfo();
					if (extraInfo == null) {
						return true;
					}
					int index = extraInfo.getInt("index", -1);
					if (index == -1) {
						return true;
					}
					viewPager.setCurrentItem(index);
					popupWindow.showAtLocation(popupContentView, Gravity.BOTTOM
							| Gravity.LEFT, ScreenUtil.dp2px(activity, 10),
							ScreenUtil.dp2px(activity, 55));
					return true;
				}
			}
		});
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
		locationText = (TextView) rootView.findViewById(R.id.location);
		petrolStationButton = (ImageView) rootView.findViewById(R.id.petrol_station);
		repairStationButton = (ImageView) rootView.findViewById(R.id.repair_station);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loading);
		rootView.findViewById(R.id.join).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, WebpageActivity.class);
				intent.putExtra("target_url", ApiUrls.repairUrl);
				startActivity(intent);
			}
		});
		// With a location known, clears the map and toggles. When the layer is off, it turns
		// petrol off and reloads stations, and the bright icon returns only once the response
		// succeeds. When the layer is on, it greys itself and leaves the map empty.
		repairStationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentLocation != null) {
					baiduMap.clear();
					if (repairStationButton.getDrawable()
							.getCurrent().getConstantState()
							.equals(getResources().
									getDrawable(R.drawable.ds_ic_34_gray)
									.getCurrent().getConstantState())) {
						petrolStationButton.setImageDrawable(getResources().
								getDrawable(R.drawable.ds_ic_18_gray));
						refreshStations();
					} else {
						repairStationButton.setImageDrawable(getResources().
								getDrawable(R.drawable.ds_ic_34_gray));
					}
				} else {
					Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Mirrors the repair button: when off, it greys the repair icon and searches for petrol
		// stations within 10,000 m of the user; the result arrives in onGetPoiResult, which lights
		// this button.
		petrolStationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentLocation != null) {
					baiduMap.clear();
					if (petrolStationButton.getDrawable()
							.getCurrent().getConstantState()
							.equals(getResources().
									getDrawable(R.drawable.ds_ic_18_gray)
									.getCurrent().getConstantState())) {
						repairStationButton.setImageDrawable(getResources().
								getDrawable(R.drawable.ds_ic_34_gray));
						poiSearch.searchNearby(new PoiNearbySearchOption()
						.keyword("加油站").location(currentLocation).radius(10000));
					} else {
						petrolStationButton.setImageDrawable(getResources().
								getDrawable(R.drawable.ds_ic_18_gray));
					}
				} else {
					Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Drops the current fix so both station buttons wait, and sets needsLocate again so the
		// next broadcast re-centres and reloads stations.
		rootView.findViewById(R.id.origin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				locationText.setText(R.string.locating);
				currentLocation = null;
				needsLocate = true;
				LocationHelper.requestLocation(activity);
			}
		});
		rootView.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.fetchShareConstants(activity);
			}
		});
		rootView.findViewById(R.id.subtract).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapStatusUpdate msu = MapStatusUpdateFactory.zoomOut();
				baiduMap.animateMapStatus(msu);
			}
		});
		rootView.findViewById(R.id.add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MapStatusUpdate msu = MapStatusUpdateFactory.zoomIn();
				baiduMap.animateMapStatus(msu);
			}
		});
	}
	
	/**
	 * Needs a network (type -1 is treated as none) and a location; otherwise it shows a toast or
	 * returns.
	 */
	public void refreshStations() {
		if (NetworkUtil.getNetworkType(activity) == -1) {
			Toast.makeText(activity, R.string.request_open_net, Toast.LENGTH_SHORT).show();
		} else {
			if (currentLocation == null) {
				return;
			}
            loadingBar.setVisibility(View.VISIBLE);
            // Clearing the lists and the map together keeps marker positions, card pages and
            // station indexes aligned for the coming response.
            markers.clear();
            baiduMap.clear();
            // Reinstalls the station listener in case a POI search replaced it.
            baiduMap.setOnMarkerClickListener(stationMarkerListener);
            markerViews.clear();
            petrolStationButton.setImageDrawable(getResources().
            		getDrawable(R.drawable.ds_ic_18_gray));
            // Adds the user's own marker with no extra info, so the popup listener ignores clicks
            // on it.
            baiduMap.addOverlay(new MarkerOptions().
            		position(currentLocation).
            		icon(BitmapDescriptorFactory.
            			fromResource(R.drawable.ds_ic_26)));
    		baiduMap.setMapStatus(MapStatusUpdateFactory.
    				newLatLng(currentLocation));
    		// Worked: at longitude 116.4 and latitude 39.9 the query is
    		// ?lng=116.4&lat=39.9&page=1; only the first page is requested.
    		String params = "?lng=" + currentLocation.longitude
    				+ "&lat=" + currentLocation.latitude + "&page=1";
    		// The response arrives in stationsHandler on the main thread.
    		new Thread(new HttpGetTask(
    				"http://api.carservice.example/getStation.html", 
    				params, stationsHandler)).start();
		}
	}

	/**
	 * The MapView has to be told of the fragment's pause, resume and destroy.
	 */
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Without a network, the next broadcast is allowed to re-centre the map and reload.
		if (NetworkUtil.getNetworkType(activity) == -1) {
			locationText.setText(R.string.locating_for_what);
			needsLocate = true;
		}
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters first so no broadcast reaches a destroyed map; mapView is nulled so the
		// receiver's guard returns early.
		activity.unregisterReceiver(locationReceiver);
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		poiSearch.destroy();
		super.onDestroy();
	}

	/**
	 * Turns a tap on a petrol station POI into a detail search.
	 */
	private class RepairStationPoiOverlay extends PoiOverlayManager {

		public RepairStationPoiOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public boolean onPoiClick(int index) {
			super.onPoiClick(index);
			// index is the position in this overlay's POI result list.
			final PoiInfo poiInfo = this.getPoiResult().getAllPoi().get(index);
			poiSearch.searchPoiDetail(new PoiDetailSearchOption().poiUid(poiInfo.uid));
			return true;
		}
	}

	@Override
	public void onGetPoiDetailResult(final PoiDetailResult detailResult) {
		// For a successful detail result, asks whether to navigate to the named place; OK passes
		// its address and coordinates to AppHelper.navigateTo.
		if (detailResult != null
				&& detailResult.error == SearchResult.ERRORNO.NO_ERROR) {
			new AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_title)
			.setMessage(detailResult.getName() + ": " + detailResult.getAddress()
					+ "\n" + getString(R.string.quest_navigation))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppHelper.navigateTo(activity, detailResult.getAddress(), detailResult.getLocation().latitude,
							detailResult.getLocation().longitude);
				}
			})
			.setNegativeButton(R.string.no_thanks, null).show();

		} else {
			Toast.makeText(activity, R.string.sorry_no_result, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		if (poiResult != null
				&& poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
			RepairStationPoiOverlay overlay = new RepairStationPoiOverlay(baiduMap);
			// Marker clicks go to the POI overlay until refreshStations hands them back to the station popup.
			baiduMap.setOnMarkerClickListener(overlay);
			overlay.setPoiResult(poiResult);
			overlay.addOverlays();
			petrolStationButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ds_ic_18));
			List<PoiInfo> poiInfos = overlay.getPoiResult().getAllPoi();
			// The bounds include every POI in the result, so the map zooms out to show them all.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < poiInfos.size(); i++) {
				builder.include(poiInfos.get(i).location);
			}
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		} else {
			Toast.makeText(activity, R.string.sorry_no_result, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
		// do nothing
	}
}
