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
import android.os.ParcelUuid;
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
import com.lormenix.danar.util.xDripUtil.xDripUtil;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists nearby xDrip bridges found by a BLE scan (devices advertising the xDrip data service) and
 * returns the one tapped to the caller through mReturnData.
 */
public class v_Setting_xDrip_DeviceList extends _TitleBaseView implements View.OnClickListener {
	// 부모 화면
	private _RootView mParentView = null;

	// 화면 구성요소
	private View mRoot = null;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;

	private ListAdaper mListAdaper = null;

	private ListView mListContent = null;

	private ArrayList<BluetoothDeviceItem> mDevices;
	private boolean mIsRemoveView = false;

	private static final UUID XDRIP_SERVICE_UUID = UUID.fromString(xDripUtil.xDripDataService);

	/**
	 * API 21 and above. A result is listed only when its advertisement names the xDrip service.
	 */
	private ScanCallback mBleScanCallback = new ScanCallback() {
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onScanResult(int callbackType, ScanResult result) {
			if (result.getScanRecord() == null) return;
			List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
			if (uuids != null && uuids.contains(new ParcelUuid(XDRIP_SERVICE_UUID))) {
				addBleDevice(result.getDevice());
			}
		}
	};

	/**
	 * Below API 21. The scan itself is started with the xDrip service UUID as its filter.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			addBleDevice(device);
		}
	};

	public v_Setting_xDrip_DeviceList(BaseActivity activity, _RootView parent) {
		super(activity);
		mParentView = parent;

		// 화면 배치
		final View view = inflate(activity, R.layout.layout_device_list, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		mRoot = view.findViewById(R.id.lay_rootview);
		mRoot.setSoundEffectsEnabled(false);
		mRoot.setOnClickListener(this);

		// 타이틀
		setTitle(R.string.str_006);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);

		// 리스트뷰 설정 (setAdapter asks the adapter for its count at once, so the list exists first)
		mDevices = new ArrayList<>();
		mListContent = (ListView) findViewById(R.id.listview);
		mListAdaper = new ListAdaper();
		mListContent.setAdapter(mListAdaper);

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}

		// 검색된 장치가 없을 때 표시할 뷰
		mListContent.setEmptyView(findViewById(R.id.lay_nodata));
	}

	@Override
	public void initView() {
		onUpdateUI();
		mIsRemoveView = false;

		mDevices.clear();
		mListAdaper.notifyDataSetChanged();

		// 스캔 시작
		startScan();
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
		// No results while the screen is leaving.
		stopScan();
		return super.startAnimationToGone(listener, nextview);
	}

	/**
	 * 스캔을 시작한다.
	 */
	private void startScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner.startScan(mBleScanCallback);
		} else {
			mBluetoothAdapter.startLeScan(new UUID[]{XDRIP_SERVICE_UUID}, mLeScanCallback);
		}
	}

	/**
	 * 스캔을 종료한다
	 */
	private void stopScan() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner.stopScan(mBleScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 리스트에 BLE 장비를 추가한다
	 */
	private void addBleDevice(final BluetoothDevice device) {
		if (device == null || device.getName() == null || device.getName().equals("")) {
			return;
		}

		final BluetoothDeviceItem item = new BluetoothDeviceItem(device);
		if (mDevices.contains(item)) {
			return;
		}
		mDevices.add(item);

		post(new Runnable() {
			@Override
			public void run() {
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
			return mDevices.size();
		}

		@Override
		public BluetoothDeviceItem getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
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
			holder.setData(getItem(position));

			return convertView;
		}

		/**
		 * 리스트 홀더(제목,설명)
		 */
		private class ViewHolder implements OnClickListener {
			private BluetoothDeviceItem item = null;

			private TextView mTxtTitle = null;
			private TextView mTxtSubtitle = null;

			public ViewHolder(View root) {
				mTxtTitle = (TextView) root.findViewById(R.id.txt_title);
				mTxtSubtitle = (TextView) root.findViewById(R.id.txt_subtitle);

				root.setOnClickListener(this);

				mTxtSubtitle.setTextColor(Color.parseColor(clsTheme.getInstance(mContext).Color_Text_01));
				ImageResUtil.changeBackgroundPressedColor(root, Color.WHITE);
			}

			@Override
			public void onClick(View v) {
				// 선택된 장치 전달
				if (mReturnData != null && item != null) {
					mReturnData.returnData(new vcd_Setting_xDrip_DeviceList(true, item.device));
				}

				// 화면 닫기
				backAction();
			}

			public void setData(final BluetoothDeviceItem item) {
				mTxtTitle.setText(item.device.getName());
				mTxtSubtitle.setText(item.device.getAddress());
				this.item = item;
			}
		}
	}

	/**
	 * 블루투스 장치 아이템
	 */
	private class BluetoothDeviceItem {
		private BluetoothDevice device;

		public BluetoothDeviceItem(BluetoothDevice d) {
			this.device = d;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof BluetoothDeviceItem) {
				return CommonUtil.stringEquals(device.getAddress(), ((BluetoothDeviceItem) o).device.getAddress());
			}
			return false;
		}
	}

	/**
	 * 값전달 클래스
	 */
	public static class vcd_Setting_xDrip_DeviceList {
		private boolean isSelect = false;
		private BluetoothDevice device;

		public vcd_Setting_xDrip_DeviceList(boolean isSelect, BluetoothDevice device) {
			this.isSelect = isSelect;
			this.device = device;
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
	}
}
