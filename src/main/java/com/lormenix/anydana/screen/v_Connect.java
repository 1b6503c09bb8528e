/*
 * Runs the pump-connection screen, showing either a prompt to pick a device or the remembered
 * device with a connect button, depending on the stored device name preference. Before it lists
 * devices or connects, it posts a block check to a web service through one Volley queue. When the
 * network fails, it falls back to a local block table and a stored authorization expiry. Bluetooth
 * results arrive through two BTCommUtil listeners, registered when the view resumes or finishes
 * animating in and removed when it animates away. A successful connection stores the device's
 * address, mode and normalized name and opens the main view. On start it also fetches a notice,
 * refreshes the block table and, when a device is saved, checks authorization.
 */
package com.lormenix.anydana.screen;

import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.popup.common.p_Done;
import com.lormenix.anydana.popup.common.p_Notice;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.clsAlert;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen view that handles its own clicks and those of the title's right button. Connection state
 * is read back from preferences on each use rather than kept in fields.
 */
public class v_Connect   extends _TitleBaseView implements View.OnClickListener {
	/**
	 * Root view used to open child views and popups, and as the backdrop for progress indicators.
	 */
	private _RootView mParentView = null;
	private View mRoot = null;

	private View mViewPumpimage = null;
	private View mViewPumpprogress = null;

	private TextView mTxtConnectstate = null;
	private TextView mTxtConnectdevice = null;
	private Button mBtnConnect = null;
	private Button mBtnSelectdevice = null;

	/**
	 * Compared with the stored theme name in onUpdateUI; colors are applied only when this is null
	 * or differs.
	 */
	private String mCurrentTheme = null;
	/**
	 * The one queue for every request here. Only the select-device block check is tagged
	 * "BlockCheck", so only it can be cancelled by the timeout runnable.
	 */
	private RequestQueue mRequestQueue = null;
	/**
	 * Created on the constructing thread and used only for the 3-second block-check timeout.
	 */
	private Handler mHandler = new Handler();

	public v_Connect(BaseActivity activity, _RootView parent) {
		super(activity);
		mParentView = parent;

		View view = View.inflate(activity, R.layout.layout_conncet, null);
		addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mRoot = view.findViewById(R.id.lay_rootview);
		// onClick has no case for the root id, so a tap on the background is taken by this
		// listener and does nothing, without a click sound.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		setTitle(R.string.str_001);
		setTitleRightBtnImage(R.drawable.search_device);
		// Attached here, but onUpdateUI removes it again when no device is stored.
		setOnTitleRightBtnClick(this);

		mViewPumpimage = findViewById(R.id.view_pumpimage);
		mViewPumpprogress = findViewById(R.id.view_pumpprogress);
		mTxtConnectstate = (TextView)findViewById(R.id.txt_connectstate);
		mTxtConnectdevice = (TextView)findViewById(R.id.txt_connectdevice);
		mBtnConnect = (Button) findViewById(R.id.btn_connect);
		mBtnSelectdevice = (Button) findViewById(R.id.btn_selectdevice);

		ImageResUtil.changeBackgroundPressed(mBtnConnect);
		ImageResUtil.changeBackgroundPressedColor(mBtnSelectdevice, 0x7F000000, 0xB2000000);

		mBtnConnect.setOnClickListener(this);
		mBtnSelectdevice.setOnClickListener(this);

		// Volley
		mRequestQueue = Volley.newRequestQueue(mContext);
	}

	@Override
	public void initView() {
		onUpdateUI();

		showNoticePopup();
		blockList();

		String tConnectDeviceName = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME");
		if(tConnectDeviceName != null && !tConnectDeviceName.equals("")) {
			checkAuth(false);
		}
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();

		String tConnectDeviceName = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME");
		// A missing or empty name selects the no-device layout. The title button is made
		// transparent and its listener removed, so the invisible button cannot start a block
		// check.
		if(tConnectDeviceName == null || "".equals(tConnectDeviceName) == true) {
			mTxtConnectstate.setText(R.string.str_002);
			mTxtConnectdevice.setText("");

			mBtnConnect.setVisibility(View.GONE);
			mBtnSelectdevice.setVisibility(View.VISIBLE);

			mViewPumpprogress.setVisibility(View.GONE);

			mViewPumpimage.setBackgroundResource(R.drawable.device_search);

			setTitleRightBtnAlpha(0.0f);
			setOnTitleRightBtnClick(null);

		}else{
			mTxtConnectstate.setText(R.string.str_003);
			mTxtConnectdevice.setText(tConnectDeviceName);

			mBtnConnect.setVisibility(View.VISIBLE);
			mBtnSelectdevice.setVisibility(View.GONE);

			mViewPumpprogress.setVisibility(View.VISIBLE);

			mViewPumpimage.setBackgroundResource(R.drawable.device_icon);

			setTitleRightBtnAlpha(1.0f);
			setOnTitleRightBtnClick(this);

		}

		// A missing theme preference defaults to "Blue".
		String tThemeName = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
		if(mCurrentTheme == null || mCurrentTheme.equals(tThemeName) == false) {
			mRoot.setBackgroundColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Bg));

			mBtnConnect.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.e(TAG, "onPause");

	}

	@Override
	public void onResume() {
		super.onResume();

		Log.e(TAG, "onResume");

		// Also registered in onAnimationComplete; both listeners are removed in
		// startAnimationToGone.
		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);		//블루투스 리스너 등록
		BTCommUtil.getInstance(mContext).addPasskeyGetListener(mPasskeyGetListener);

	}

	@Override
	public void onClick(View view) {
		// The title's right button and the select-device button share the same block check, which
		// ends in the device list unless the device is blocked.
		switch (view.getId()) {
			case R.id.img_titlebase_right:   //블록여부 확인용
			case R.id.btn_selectdevice:        //장치선택
				StringRequest sr = new StringRequest(Request.Method.POST, "http://api.pumpservice.example/service/app_block_check.jsp",
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {

								boolean result = false;
								// Cancelling the pending timeout stops it from later hiding the
								// progress and showing the network-error popup on top of this
								// result.
								mHandler.removeCallbacks(mBlockCheckProgressTimeOut);
								mActivity.hideProgress();
								try {
									JSONObject jobject = new JSONObject(response);
									// getInt throws when RESULT is missing or not numeric, which
									// lands in the catch with result still false.
									result = (jobject.getInt("RESULT") == 1 ? true : false);
									if(result){
										//블록대상
										blockList();
										showBlockPopup(R.string.str_719);
									}else{
										//정상인 경우 장치선택(호출)
										showDeviceList();
									}
								} catch (Exception e) {
									e.printStackTrace();
									// An unreadable answer counts as "not blocked"; a blocked device gets no list.
									if(!result) showDeviceList();
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mHandler.removeCallbacks(mBlockCheckProgressTimeOut);
								mActivity.hideProgress();

								// Only a NoConnectionError whose message mentions ENETUNREACH or
								// UnknownHostException counts as no network. Any other failure,
								// such as a server error, still opens the device list.
								if(error instanceof NoConnectionError) {
									if(error.getMessage().contains("ENETUNREACH") || error.getMessage().contains("UnknownHostException")) {
										// 네트워크가 되지 않는 경우
										showErrorNetworkPopup();
									}else{
										showDeviceList();
									}
								}else{
									showDeviceList();
								}

							}
						}
				){
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("DEVICEUNIQUEKEY",CommonUtil.getDeviceUuid(mContext));
						// If reading package info throws, the empty catch returns only what was
						// put before the failure, including the key added above the try.
						try {
							PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
							// Reading with default "" makes the check cover a missing key as well,
							// so SERIALNUMBER is "-" whenever no device name is stored.
							params.put("SERIALNUMBER",   ("".equals(PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME", ""))?"-":PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME")));
							params.put("APK_VERSION_CODE", "" + pInfo.versionCode);  //버전코드
							params.put("APK_VERSION_NAME",  pInfo.versionName);  // 버전명
							params.put("DEVICEUNIQUEKEY",  CommonUtil.getDeviceUuid(mContext));
							params.put("DEVICE",  "Android");

						} catch (Exception e) {
						}

						return params;
					}
				};

				// Logs the default retry policy's counters before the request is queued, so the
				// retry count is the starting value.
				Log.e(TAG, "error ::: Current Retry Count = " + sr.getRetryPolicy().getCurrentRetryCount() + " TimeOut = " + sr.getRetryPolicy().getCurrentTimeout());

				sr.setTag("BlockCheck");

				// Order matters: progress is shown, then the request is queued, then a 3-second
				// timer is armed that cancels the tagged request and reports a network error if no
				// answer has arrived.
				mActivity.showRotateProgress(mActivity.getString(R.string.str_724));
				mRequestQueue.add(sr);
				mHandler.postDelayed(mBlockCheckProgressTimeOut, 3*1000); //time : 3초

				break;
			case R.id.btn_connect:			// 기계연결
				// Connecting needs Bluetooth on and a stored address; with no stored address the
				// click does nothing.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// Is Bluetooth enabled?
				if (!(mBluetoothAdapter.isEnabled())) {
					//블루투스 비활성 상태
					Toast.makeText(mContext, mActivity.getString(R.string.str_723), Toast.LENGTH_SHORT).show();
					return;
				}


				final String tConnectDeviceAddress = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
				if(tConnectDeviceAddress != null && !tConnectDeviceAddress.equals("")){
					// 연결 방식 (1: BLE, 2: BT)
					final int connectMode= (PrefUtil.getInstance(mContext).getBoolean("PREF_KEY_CONNECT_DEVICE_IS_BLE", true) == false ? BTCommUtil.CONNECT_STATE_BT : BTCommUtil.CONNECT_STATE_BLE) ;

					// 블럭 요청(Block)
					StringRequest connectRequest = new StringRequest(Request.Method.POST, "http://api.pumpservice.example/service/app_block_check.jsp",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									boolean result = false;

									try {
										JSONObject jobject = new JSONObject(response);
										result = (jobject.getInt("RESULT") == 1 ? true : false);

										if(result){
											mActivity.hideProgress();
											//블록대상
											blockList();
											showBlockPopup(R.string.str_717);
										}else{
											// 연결을 요청
											pumpConnect(connectMode,tConnectDeviceAddress, null );
										}

									} catch (Exception e) {
										e.printStackTrace();

										// Exception 인경우 연결 요청
										pumpConnect(connectMode,tConnectDeviceAddress, null );

									}


								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// The local table is the one blockList last filled. Each row's
									// value is compared with both the stored device name and this
									// phone's UUID, whatever the row's type, so a block takes
									// effect offline too.
									boolean result = false;

									// 오류가 발생한 경우 자신의 디바이스를 확인
									DBAdapter dba = new DBAdapter(mContext);
									JSONArray ar_Result =dba.GET_BLOCK_ALL();
									if (ar_Result.length() !=0){
										String d_serial = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME");
										String d_uuid = CommonUtil.getDeviceUuid(mContext);

										for(int i=0 ;i< ar_Result.length();i++  ){
											try {
												JSONObject ObjRow = ar_Result.getJSONObject(i);
												String s_value = ObjRow.getString("value");
												if (s_value.equals(d_serial) || s_value.equals(d_uuid) ){
													result = true;
													break;
												}
											} catch (JSONException e) {
												// A malformed row is skipped and the loop goes on
												// with the next one.
												e.printStackTrace();
											}
										}

										if(result){
											//블록대상
											mActivity.hideProgress();
											showBlockPopup(R.string.str_717);
											return;
										}


									}


									if(error instanceof NoConnectionError) {
										if(error.getMessage().contains("ENETUNREACH") || error.getMessage().contains("UnknownHostException")) {
											//네트워크가 되지 않는경우

											long tExpired = PrefUtil.getInstance(mContext).getLong("PREF_KEY_AUTH_EXPIRED", 0L);
											tExpired = tExpired / 1000L;
											long now = System.currentTimeMillis() / 1000L;
											if(tExpired > 0) {
												if(now <= tExpired){
													// 인증 유효기간 내이면 연결을 요청
													pumpConnect(connectMode,tConnectDeviceAddress, null );
												}else{
													// 인증 유효기간 초과
													mActivity.hideProgress();
													showAuthPopup();
												}

											}else{
												// 인증 정보가 없는 상태
												mActivity.hideProgress();
												showAuthPopup();

											}


										}else{
											// 연결을 요청
											pumpConnect(connectMode,tConnectDeviceAddress, null);
										}

									}else{
										//ResError 인경우는 연결을 요청
										pumpConnect(connectMode,tConnectDeviceAddress, null);
									}

								}
							}
					){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();

							try {
								PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
								// Unlike the select-device request, no "-" is put in for a missing
								// name here.
								params.put("SERIALNUMBER",   PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME"));
								params.put("APK_VERSION_CODE", "" + pInfo.versionCode);  //버전코드
								params.put("APK_VERSION_NAME",  pInfo.versionName);  // 버전명
								params.put("DEVICEUNIQUEKEY",  CommonUtil.getDeviceUuid(mContext));
								params.put("DEVICE",  "Android");

							} catch (Exception e2) {
								e2.printStackTrace();
							}

							return params;
						}
					};

					// The progress uses the parent view as its backdrop; it is hidden only by a
					// block result, an auth popup, or the Bluetooth listener.
					mActivity.showRotateProgress(mContext.getString(R.string.str_236), mParentView);

					mRequestQueue.add(connectRequest);



				}


				break;

		}
	}

	@Override
	public void onAnimationComplete() {
		super.onAnimationComplete();
		onUpdateUI();

		BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);		//블루투스 리스너 등록
		BTCommUtil.getInstance(mContext).addPasskeyGetListener(mPasskeyGetListener);
	}

	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE state,
											BaseView nextView,
											final onViewAnimationEndListener listener) {
		BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);		//블루투스 리스너 해제
		BTCommUtil.getInstance(mContext).removePasskeyGetListener(mPasskeyGetListener);

		return super.startAnimationToGone(state, nextView, listener);
	}

	/**
	 * PasskeyGet 응답이 제한 시간 내에 오지 않을시 접속 종료 처리
	 */
	private Runnable mPasskeyGetTimeoutRun = new Runnable() {
		@Override
		public void run() {
			clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_272), null);

			// Clears any other pending posting of itself so the alert is not shown twice.
			removeCallbacks(mPasskeyGetTimeoutRun);
			mActivity.hideProgress();
			MainActivity.setDisconnectNoAlert();
			BTCommUtil.getInstance(mContext).disconnect();
		}
	};

	/**
	 * 블록 체크 Progress Timeout 처리
	 */
	private Runnable mBlockCheckProgressTimeOut = new Runnable() {
		@Override
		public void run() {

						mActivity.hideProgress();

						mRequestQueue.cancelAll("BlockCheck");

						showErrorNetworkPopup();
		}
	};


	/**
	 * Passkey 요청 확인 리스너( onPasskeyGetListener )
	 */
	private BTCommUtil.onPasskeyGetListener mPasskeyGetListener = new BTCommUtil.onPasskeyGetListener() {
		@Override
		public void onPasskeyGetConfirm() {
			post(new Runnable() {
				@Override
				public void run() {
					mActivity.hideProgress();

					p_OkCancel.showPopup(mActivity, mParentView, "PASSCODEGET_CONFIRM", new BasePopup.onPopupActionListener() {
						@Override
						public void onPopupAction(int state, Object object) {
							// State 1 goes on with the passkey request; any other state drops the
							// connection without an alert.
							if(state == 1) {
								mActivity.showRotateProgress(mContext.getString(R.string.str_271), mParentView);

								//시리얼 번호 검증은 20초 이상이 되면 접속 종료 처리
								removeCallbacks(mPasskeyGetTimeoutRun);
								postDelayed(mPasskeyGetTimeoutRun, 20*1000l);

								BTCommUtil.getInstance(mContext).Exec_PasskeyRequest();

							}else{
								MainActivity.setDisconnectNoAlert();
								BTCommUtil.getInstance(mContext).disconnect();
							}
						}
					}, mContext.getString(R.string.str_270));
				}
			});

		}

		@Override
		public void onPasskeyGetOk() {
			removeCallbacks(mPasskeyGetTimeoutRun);
		}
	};


	/**
	 * 블루투스 응답자 처리( onBTCommListener )
	 */
	private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
		@Override
		public void onBTResponseData(DanaR_Packet_Base mResPacket) {
			if(mResPacket != null) {
				if(mResPacket instanceof DanaR_Packet_Bolus_Get_Bolus_Option) {
					BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);		//블루투스 리스너 해제

					post(new Runnable() {
						@Override
						public void run() {
							mParentView.addVisibleView(Const.ChildViewKey.v_Main, ANIMATION_STATE_VISIBLE.IN_UP, null);

							// Created inside a runnable posted to this view, so it runs on the UI
							// thread. It hides the progress and asks for the password 5 seconds
							// after the main view is opened.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mActivity.hideProgress();
									mActivity.showPassword(true);
								}
							}, 5000l);
						}
					});
				}
			}
		}

		@Override
		public void onBTConnect(final boolean mSuccess, boolean mIsBusyState, final boolean mIsErrorState, final boolean mIsUpdateState, BluetoothDevice device, boolean mIsBleMode) {
			// Branches are tried in order: success with a device, then busy, error and update
			// failures, then any other failure.
			if(mSuccess == true && device != null) {
				// When Const.mPassword equals "1234", the new connection is dropped at once and an
				// alert is shown; the device is not saved.
				if(Const.mPassword.equals("1234")) {
					post(new Runnable() {
						@Override
						public void run() {
							mActivity.hideProgress();

							MainActivity.setDisconnectNoAlert();
							BTCommUtil.getInstance(mContext).disconnect();

							clsAlert.Exec_Alert(mContext, null, mContext.getString(R.string.str_262), null);
						}
					});
				}else{
					String tDeviceName = device.getName();
					// Names are normalized to the form used as SERIALNUMBER. A BLE name of 8
					// characters such as "ABC12345" gets "00" after its third character and
					// becomes "ABC0012345". A classic name longer than 10 characters such as
					// "ABC1234567XY" is cut to "ABC1234567".
					if(mIsBleMode == true) {
						if(tDeviceName != null && tDeviceName.length() == 8) {
							String tDeviceName1 = tDeviceName.substring(0, 3);
							String tDeviceName2 = tDeviceName.substring(3);
							tDeviceName = tDeviceName1 + "00" + tDeviceName2;
						}
					}else{
						if(tDeviceName != null && tDeviceName.length() > 10) {
							tDeviceName = tDeviceName.substring(0, 10);
						}
					}

					// Saved before the mode split so both paths persist the address, mode and name
					// that the connect button and the requests read later.
					PrefUtil.getInstance(mContext).put("PREF_KEY_CONNECT_DEVICE_IS_BLE", mIsBleMode);
					PrefUtil.getInstance(mContext).put("PREF_KEY_CONNECT_DEVICE_ADDRESS", device.getAddress());
					PrefUtil.getInstance(mContext).put("PREF_KEY_CONNECT_DEVICE_NAME", tDeviceName);

					// BLE goes straight to the main view. Classic Bluetooth first sends a bolus
					// option request and finishes in onBTResponseData.
					if(mIsBleMode == true) {
						BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);		//블루투스 리스너 해제

						post(new Runnable() {
							@Override
							public void run() {
								mActivity.hideProgress();
								mParentView.addVisibleView(Const.ChildViewKey.v_Main, ANIMATION_STATE_VISIBLE.IN_UP, null);
								mActivity.showPassword(true);
							}
						});
					}else{
						Log.d(TAG, "BT");

						DanaR_Packet_Bolus_Get_Bolus_Option mReqPacket = new DanaR_Packet_Bolus_Get_Bolus_Option();
						BTCommUtil.getInstance(mContext).writeBTComm(mReqPacket);
					}
				}
			}else if(mSuccess == false && mIsBusyState == true) {
				// Busy, error and update failures each hide the progress, disconnect without the
				// usual alert, and show their own p_Done popup.
				post(new Runnable() {
					@Override
					public void run() {
						mActivity.hideProgress();

						MainActivity.setDisconnectNoAlert();
						BTCommUtil.getInstance(mContext).disconnect();

						p_Done.showPopup(mActivity, mParentView, "PUMP BUSY", null, mContext.getString(R.string.str_205), mContext.getString(R.string.str_206));
					}
				});
			}else if(mSuccess == false && mIsErrorState == true) {
				post(new Runnable() {
					@Override
					public void run() {
						mActivity.hideProgress();

						MainActivity.setDisconnectNoAlert();
						BTCommUtil.getInstance(mContext).disconnect();

						p_Done.showPopup(mActivity, mParentView, "PUMP ERROR", null, mContext.getString(R.string.str_205), mContext.getString(R.string.str_274));
					}
				});
			}else if(mSuccess == false && mIsUpdateState == true) {
				post(new Runnable() {
					@Override
					public void run() {
						mActivity.hideProgress();

						MainActivity.setDisconnectNoAlert();
						BTCommUtil.getInstance(mContext).disconnect();

						p_Done.showPopup(mActivity, mParentView, "PUMP UPDATE", null, mContext.getString(R.string.str_224), mContext.getString(R.string.str_225));
					}
				});
			}else{
				// For any other failure, an open passkey confirm prompt is closed with an alert,
				// and the progress is hidden in every case.
				post(new Runnable() {
					@Override
					public void run() {
						if(mActivity.isShowPopup()) {
							View v = mActivity.getLastPopupView();
							if(v != null && v instanceof p_OkCancel) {
								String id = ((p_OkCancel)v).getPopupId();
								if(id != null && id.equals("PASSCODEGET_CONFIRM")) {
									clsAlert.Exec_Alert(mContext, mContext.getString(R.string.str_286), mContext.getString(R.string.str_139), null);
									mParentView.closePopupView(null);
								}
							}
						}

						mActivity.hideProgress();
					}
				});
			}
		}
	};

	/**
	 * Opens the device list with a callback. When a device was chosen, the parent view is captured
	 * as a bitmap and used as the progress backdrop; that progress is shown only if connect
	 * returns true.
	 */
	private void showDeviceList() {
		mParentView.addVisibleView(Const.ChildViewKey.v_DeviceList, null, new ReturnData() {
			@Override
			public void returnData(Object mData) {
				if (mData != null && mData instanceof v_DeviceList.vcd_DeviceList) {
					v_DeviceList.vcd_DeviceList tData = (v_DeviceList.vcd_DeviceList) mData;
					if (tData.isSelect()) {
						final int connectMode = (tData.isBle() == false ? BTCommUtil.CONNECT_STATE_BT : BTCommUtil.CONNECT_STATE_BLE);
						final BluetoothDevice mDevice = tData.getDevice();
						final Bitmap bitmap;
						{
							View view = mParentView;
							// The drawing cache is enabled just for the capture. createBitmap
							// copies it, so the cache can be turned off right away.
							view.setDrawingCacheEnabled(true);
							bitmap = Bitmap.createBitmap(view.getDrawingCache());
							view.setDrawingCacheEnabled(false);
						}

						if (BTCommUtil.getInstance(mContext).connect(connectMode, mDevice.getAddress())) {
							post(new Runnable() {
								@Override
								public void run() {
									// Clears the first-authorization flag once a connection
									// attempt has started.
									PrefUtil.getInstance(mContext).put("PREF_KEY_AUTH_FIRST", false);

									mActivity.showRotateProgress(mContext.getString(R.string.str_236), bitmap);

								}
							});
						}
					}
				}
			}
		}, ANIMATION_STATE_VISIBLE.IN_LEFT, null);

	}



	/**
	 * RESULT 0 stores the expiry from DATA. RESULT 16 or 32 clears the stored device, the passkey
	 * and the first-authorization flag, then redraws the no-device layout. Other results are
	 * ignored.
	 */
	private void checkAuth(final boolean pIsLog) {


		StringRequest sr = new StringRequest(Request.Method.POST, "http://api.pumpservice.example/service/authcheck.jsp",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject sendobj = new JSONObject(response);

							int result = sendobj.getInt("RESULT");
							if(result == 0) {
								//정상
								JSONObject jobj = sendobj.getJSONObject("DATA");
								long expiredTime = jobj.getLong("EXPIRED");

								PrefUtil.getInstance(mContext).put("PREF_KEY_AUTH_EXPIRED", expiredTime);

							}else if(result == 16 || result == 32) {

								PrefUtil.getInstance(mContext).put("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
								PrefUtil.getInstance(mContext).put("PREF_KEY_CONNECT_DEVICE_NAME", "");
								PrefUtil.getInstance(mContext).put("PREF_KEY_PASSKEY", "");
								PrefUtil.getInstance(mContext).put("PREF_KEY_AUTH_FIRST", false);

								onUpdateUI();

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only no-network failures are handled; any other error passes silently.
						if(error instanceof NoConnectionError) {
							if(error.getMessage().contains("ENETUNREACH") || error.getMessage().contains("UnknownHostException")) {
								// 네트워크 실패시 유효기간을 계산하여 만료 3일 전부터 남은 기간 알림, 만료 후에는 인증 팝업 표시

								long tExpired = PrefUtil.getInstance(mContext).getLong("PREF_KEY_AUTH_EXPIRED", 0L);
								tExpired = tExpired / 1000L;
								// 259200 seconds is 3 × 24 × 3600. For example, an expiry at
								// second 1,000,000 warns from second 740,800; at now 900,000 the
								// popup says (1,000,000 − 900,000) / 86,400 = 1 day. When now
								// equals the expiry exactly, neither branch shows anything.
								long warTime = 259200L ; // 3일
								long tWarning =  tExpired - warTime;
								long now = System.currentTimeMillis() / 1000L;
								if(tExpired > 0) {
									if(now >= tWarning && now < tExpired) {
										showExpiredPopup(now, tExpired);
									}else if(now > tExpired){
										showAuthPopup();
									}
								}else{
									showAuthPopup();
								}
							}
						}

					}
				}
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				try {
					PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);

					params.put("SERIALNUMBER",   PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_NAME"));
					params.put("APK_VERSION_CODE", "" + pInfo.versionCode);  //버전코드
					params.put("APK_VERSION_NAME",  pInfo.versionName);  // 버전명
					params.put("DEVICEUNIQUEKEY",  CommonUtil.getDeviceUuid(mContext));
					params.put("DEVICE",  "Android");

					if(pIsLog){
						params.put("IS_LOG", "Y");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return params;
			}
		};

		mRequestQueue.add(sr);
	}

	/**
	 * On RESULT 0 the local table is emptied before inserting, so it mirrors the latest list; an
	 * empty DATA array leaves it empty. Any other result or failure keeps the previous table for
	 * offline checks. An exception partway through the loop leaves only the rows inserted so far.
	 */
	private void blockList() {
		StringRequest sr = new StringRequest(Request.Method.GET, "http://api.pumpservice.example/service/app_block_list.jsp",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject sendobj = new JSONObject(response);
							if(sendobj.getInt("RESULT") == 0) {
								DBAdapter dba = new DBAdapter(mContext);
								dba.DELETE_BLOCK_ALL();

								//정상
								JSONArray jobj = sendobj.getJSONArray("DATA");
								if (!(jobj.length() <1) ){
									// type: "0" = serial, 그 외 = uuid
									for (int i = 0; i < jobj.length() ; i ++){
										JSONObject ArrayRow  = jobj.getJSONObject(i);
										String s_type  ="uuid";
										if (ArrayRow.getString("type").equals("0")){
											s_type ="serial";
										}
										// The value is read from the field whose name equals the
										// type, so a row must hold the field its type names.
										String s_value    = ArrayRow.getString(s_type);
										Log.d(TAG, "Type = "+s_type+" Value = "+ s_value);
										dba.PUT_BLOCK_DATA(s_type,s_value);
									}
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});

		mRequestQueue.add(sr);
	}


	/**
	 * Every call in this view passes a null bitmap, so here it only starts the connection, and the
	 * caller's progress stays shown.
	 */
	private void pumpConnect(final int connectMode,  final String mDeviceAddress, final Bitmap bitmap ){
		if (BTCommUtil.getInstance(mContext).connect(connectMode, mDeviceAddress)) {
			post(new Runnable() {
				@Override
				public void run() {
					if(bitmap != null)
					mActivity.showRotateProgress(mContext.getString(R.string.str_236), bitmap);

				}
			});
		}

	}


	private void showExpiredPopup(long now, long tExpired) {
		// 만료까지 남은 일수
		long tDate = (tExpired - now)/60/60/24;
		String mMsg = mContext.getString(R.string.str_711, tDate);


		// The listener does nothing, so the popup only informs.
		p_OkCancel.showPopup(mActivity, mParentView, "Expired_Popup", new BasePopup.onPopupActionListener() {
			@Override
			public void onPopupAction(int state, Object object) {
			}
		}, mMsg, mActivity.getString(R.string.str_133), null);
	}

	private void showAuthPopup() {
		// Passes a null listener, so closing the popup triggers nothing here.
		p_OkCancel.showPopup(mActivity, mParentView, "Auth_Popup", null, mActivity.getString(R.string.str_712), mActivity.getString(R.string.str_133), null);
	}

	private void showBlockPopup(int mResourceNo) {
		p_OkCancel.showPopup(mActivity, mParentView, "Block_Popup", new BasePopup.onPopupActionListener() {
			@Override
			public void onPopupAction(int state, Object object) {
			}
		}, mActivity.getString(mResourceNo), mActivity.getString(R.string.str_133), null);
	}

	private void showNoticePopup() {
		// The query carries the default locale's language code, such as "en".
		String mURL = "http://api.pumpservice.example/service/app_notice.jsp" + "?LANGAGE=" + Locale.getDefault().getLanguage();

		StringRequest sr = new StringRequest(Request.Method.GET, mURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject sendobj = new JSONObject(response);
							if(sendobj.getInt("RESULT") == 0) {
								//정상
								JSONObject jobj = sendobj.getJSONObject("DATA");

								int lastNoticeId = PrefUtil.getInstance(mContext).getInt("PREF_KEY_LAST_NOTICE_ID");

								final int noticeId = jobj.getInt("id");
								// A notice is shown only when its id differs from the stored one.
								// The id is saved only when the popup returns state 0, so with any
								// other state the same notice appears again on the next start.
								if(noticeId != lastNoticeId) {
									String title = jobj.getString("title");
									String content = jobj.getString("content");

									p_Notice.showPopup(mActivity, mParentView, "Notice_Popup", new BasePopup.onPopupActionListener() {
										@Override
										public void onPopupAction(int state, Object object) {
											if(state == 0) {
												PrefUtil.getInstance(mContext).put("PREF_KEY_LAST_NOTICE_ID", noticeId);
											}
										}
									}, title, content);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});

		mRequestQueue.add(sr);
	}

	private void showErrorNetworkPopup() {
		// Shown both by the 3-second timeout and by a no-network error on the select-device check;
		// its listener does nothing.
		p_OkCancel.showPopup(mActivity, mParentView, "Error_Network", new BasePopup.onPopupActionListener() {
			@Override
			public void onPopupAction(int state, Object object) {
			}
		}, mActivity.getString(R.string.str_718), mActivity.getString(R.string.str_133), null);
	}
}
