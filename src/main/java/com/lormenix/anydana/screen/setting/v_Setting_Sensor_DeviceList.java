/*
 * Lists Bluetooth LE sensors found nearby and hands the one the user taps back to whoever opened
 * the screen. initView clears the list and starts scanning. onResume starts the scan again, and
 * onPause or the exit animation stops it. Each scan result passes through isListed, then
 * addBleDevice, which posts a duplicate-checked add to the UI thread. ListAdaper shows names cut
 * to nameLength. A row tap sends a vcd_Setting_Sensor_DeviceList through mReturnData and calls
 * backAction, which retries removing the screen every 100 ms until it succeeds.
 */
package com.lormenix.anydana.screen.setting;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseView;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;
import com.lormenix.danar.util.clsTheme;
import com.lormenix.poctech.cgms.POCTechBleUtil;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;

public class v_Setting_Sensor_DeviceList extends _TitleBaseView implements View.OnClickListener {
	// 부모 화면
	private _RootView mParentView = null;

	// 화면 구성요소
	private View mRoot = null;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Fetched again on every start and stop because getBluetoothLeScanner can return null, for
	 * example while Bluetooth is off.
	 */
	private BluetoothLeScanner mBluetoothLeScanner;

	private ListAdaper mListAdaper = null;

	private ListView mListContent = null;

	/**
	 * Backs ListAdaper; it is changed only in initView and in runnables posted by addBleDevice, so
	 * every change happens on the UI thread.
	 */
	private ArrayList<BluetoothDeviceItem> mDevices;
	/**
	 * Makes backAction post its removal runnable only once per showing; initView resets it when
	 * the screen is reused.
	 */
	private boolean mIsRemoveView = false;

	/**
	 * Used only on API 21 and above. A result is listed only when isListed accepts its raw
	 * scan record.
	 */
	private ScanCallback mBleScanCallback = new ScanCallback() {
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onScanResult(int callbackType, ScanResult result) {
			// The raw advertisement bytes are all that isListed inspects; the device name is
			// checked later, in addBleDevice.
			byte[] arr = result.getScanRecord().getBytes();
			if (isListed(arr)) {
				addBleDevice(result.getDevice());
			}
		}
	};

	/**
	 * Used only below API 21. It applies the same isListed filter to the raw scan record.
	 */
	private android.bluetooth.BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (isListed(scanRecord)) {
				addBleDevice(device);
			}
		}
	};

	/**
	 * Whether a device with this raw scan record is listed: a sensor that POCTechBleUtil accepts.
	 */
	protected boolean isListed(byte[] scanRecord) {
		return POCTechBleUtil.checkDevice(scanRecord);
	}

	/**
	 * How much of a listed device's name is shown: a sensor's serial, ten characters.
	 */
	protected int nameLength() {
		return 10;
	}

	/**
	 * Only builds the views and obtains the adapter; no scan runs until initView or onResume calls
	 * startScan.
	 */
	public v_Setting_Sensor_DeviceList(BaseActivity activity, _RootView parent) {
		super(activity);
		mParentView = parent;

		// 화면 배치
		final View view = inflate(activity, R.layout.layout_device_list, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		mRoot = view.findViewById(R.id.lay_rootview);
		// The root sends clicks to onClick, where its id falls to the default branch, so a tap on
		// empty space does nothing and plays no click sound.
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		// 타이틀
		setTitle(R.string.str_006);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		// 리스트뷰 설정
		mListContent = (ListView) findViewById(R.id.listview);
		mListAdaper = new ListAdaper();
		mListContent.setAdapter(mListAdaper);

		// 스캔을 취할 수 있는 BluetoothAdapter
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// BluetoothLeScanner 접근
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}

		mDevices = new ArrayList<>();

		// 검색된 장치가 없을 때 표시할 뷰
		mListContent.setEmptyView(findViewById(R.id.lay_nodata));
	}

	@Override
	public void initView() {
		onUpdateUI();
		mIsRemoveView = false;

		// Results from an earlier showing are dropped, and the notify lets the list fall back to
		// the lay_nodata empty view at once.
		mDevices.clear();
		mListAdaper.notifyDataSetChanged();

		// 스캔 시작
		startScan();
	}

	@Override
	public void onUpdateUI() {
		super.onUpdateUI();
	}

	@Override
	public void onResume() {
		super.onResume();

		startScan();
	}

	@Override
	public void onPause() {
		super.onPause();

		stopScan();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 뒤로
			case R.id.img_titlebase_left:
				backAction();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		backAction();
		return true;
	}

	/**
	 * The first call sets mIsRemoveView and posts a runnable; later calls do nothing. The runnable
	 * posts itself again after 100 ms each time removeVisibleView returns false, until removal
	 * succeeds.
	 */
	private void backAction() {
		if (!mIsRemoveView) {
			mIsRemoveView = true;

			// 뷰 삭제
			post(new Runnable() {
				@Override
				public void run() {
					if (!mParentView.removeVisibleView()) {
						postDelayed(this, 100);
					}
				}
			});
		}
	}

	@Override
	public Animator startAnimationToGone(onViewAnimationEndListener listener, BaseView nextview) {
		// Stopping here keeps scan callbacks from adding rows while the screen animates away.
		stopScan();
		return super.startAnimationToGone(listener, nextview);
	}

	/**
	 * 스캔을 시작한다.
	 */
	private void startScan() {
		// On API 21 and above the BluetoothLeScanner path is used and skipped when no scanner is
		// available; below 21 the older adapter call is used with mLeScanCallback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothLeScanner != null) {
				mBluetoothLeScanner.startScan(mBleScanCallback);
			}
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	/**
	 * 스캔을 종료한다
	 */
	private void stopScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothLeScanner != null) {
				mBluetoothLeScanner.stopScan(mBleScanCallback);
			}
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 리스트에 BLE 장비를 추가한다
	 *
	 * @param device
	 */
	private void addBleDevice(final BluetoothDevice device) {
		// Devices with no name or an empty name are never added, so each listed row normally has a
		// name to show.
		if (device == null || device.getName() == null || device.getName().equals("")) {
			return;
		}

		final BluetoothDeviceItem item = new BluetoothDeviceItem(device, true);

		// Duplicates are detected through BluetoothDeviceItem.equals, which compares address and
		// isBle. isBle is always true here.
		// The list is updated and the adapter notified through post so both happen on the view's
		// UI thread.
		post(new Runnable() {
			@Override
			public void run() {
				// A sensor advertises many times; the second report with the same address matches
				// an existing item here and is ignored.
				if (mDevices.contains(item)) {
					return;
				}
				mDevices.add(item);
				mListAdaper.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 리스트 아답터
	 */
	class ListAdaper extends BaseAdapter {
		@Override
		public int getCount() {
			try {
				return mDevices.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public BluetoothDeviceItem getItem(int position) {
			try {
				return mDevices.get(position);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the list has no stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflate(mContext, R.layout.layout_device_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// getItem returns null for an out-of-range position, and setData then leaves the
			// recycled row's old text in place.
			holder.setData(position, getItem(position));

			return convertView;
		}

		/**
		 * 리스트 홀더(제목,설명)
		 */
		private class ViewHolder implements OnClickListener {
			// 선택된 장치
			private BluetoothDeviceItem item = null;

			// 뷰
			private TextView mTxtTitle = null;
			private TextView mTxtSubtitle = null;

			/**
			 * The holder is also the row's click listener, so a tap uses whichever item setData
			 * stored last.
			 */
			public ViewHolder(View root) {
				mTxtTitle = (TextView) root.findViewById(R.id.txt_title);
				mTxtSubtitle = (TextView) root.findViewById(R.id.txt_subtitle);

				root.setOnClickListener(this);

				mTxtSubtitle.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
				ImageResUtil.changeBackgroundPressedColor(root, Color.WHITE);
			}

			@Override
			public void onClick(View v) {
				// The selection is sent first and the screen closed second. If setData never
				// stored an item, the dereference throws, the catch logs it, and the screen stays
				// open.
				try {
					// 선택된 장치 전달
					if (mReturnData != null) {
						mReturnData.returnData(new vcd_Setting_Sensor_DeviceList(true, item.device, item.isBle));
					}

					// 화면 닫기
					backAction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void setData(int position, final BluetoothDeviceItem item) {
				if (item == null) {
					return;
				}

				try {
					// 장치 이름
					String title = item.device.getName();

					// Names longer than nameLength are cut: with ten, the twelve-character name
					// "ABCDEFGHIJKL" shows as "ABCDEFGHIJ".
					if (title == null || title.equals("")) {
						title = getResources().getString(R.string.str_007);
					} else if (title.length() > nameLength()) {
						title = title.substring(0, nameLength());
					}

					mTxtTitle.setText(title);
					mTxtSubtitle.setText("");

					this.item = item;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 블루투스 장치 아이템
	 */
	private class BluetoothDeviceItem {
		private BluetoothDevice device;
		private boolean isBle;

		public BluetoothDeviceItem(BluetoothDevice d, boolean b) {
			this.device = d;
			this.isBle = b;
		}

		@Override
		public boolean equals(Object o) {
			if (device != null && o != null && o instanceof BluetoothDeviceItem) {
				BluetoothDeviceItem item = (BluetoothDeviceItem) o;
				// Two items match when both devices are non-null, isBle agrees, and
				// CommonUtil.stringEquals finds the same address.
				return item.device != null && isBle == item.isBle && CommonUtil.stringEquals(device.getAddress(), item.device.getAddress());
			}
			return false;
		}
	}

	/**
	 * 값전달 클래스
	 */
	public static class vcd_Setting_Sensor_DeviceList {

		/**
		 * Built only by a row click, always with isSelect true, together with that row's device
		 * and isBle.
		 */
		private boolean isSelect = false;
		private BluetoothDevice device;
		private boolean isBle;

		public vcd_Setting_Sensor_DeviceList(boolean isSelect, BluetoothDevice device, boolean isBle) {
			this.isSelect = isSelect;
			this.device = device;
			this.isBle = isBle;
		}

		/**
		 * 선택 여부
		 */
		public boolean isSelect() {
			return isSelect;
		}

		public BluetoothDevice getDevice() {
			return this.device;
		}

		public boolean isBle() {
			return this.isBle;
		}
	}
}
