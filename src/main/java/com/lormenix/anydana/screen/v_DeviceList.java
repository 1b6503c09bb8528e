/*
 * Shows a list of Bluetooth devices for the user to pick, filled from three sources. Bonded
 * devices are loaded in initView. BLE scan results come through ScanCallback on Lollipop and
 * later, or LeScanCallback on earlier versions. Classic discovery runs through a broadcast
 * receiver and restarts 150 ms after each discovery finishes. Classic devices pass only if
 * checkDevicePump accepts their class and name; BLE devices pass only if clsCommon.isSNCheck
 * accepts their name. All of them go into mDevices, the list behind ListAdaper. Scanning starts in
 * initView and onResume and stops in onPause and when the view animates away. Tapping a row sends
 * a vcd_DeviceList result through mReturnData and closes the screen.
 */
package com.lormenix.anydana.screen;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.lormenix.danar.util.clsCommon;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * NewApi lint is suppressed because every Lollipop-only call is guarded by a Build.VERSION check
 * in the code.
 */
@SuppressLint("NewApi")
public class v_DeviceList extends _TitleBaseView implements View.OnClickListener {
	private _RootView mParentView = null;
	private View mRoot = null;

	private ListAdaper mListAdaper = null;
	private ListView mListContent = null;

	/**
	 * Each device can appear at most twice, once as BLE and once as classic, because
	 * BluetoothDeviceItem equality includes the BLE flag.
	 */
	private ArrayList<BluetoothDeviceItem> mDevices;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mIsRemoveView = false;		// 화면 종료 중복 처리 방지
	/**
	 * Fetched again in every startScan. It can be null, for example when Bluetooth is off, so both
	 * start and stop check it.
	 */
	private BluetoothLeScanner mBluetoothLeScanner;

	public v_DeviceList(BaseActivity activity, _RootView parentView) {
		super(activity);

		mParentView = parentView;

		View view = View.inflate( activity, R.layout.layout_device_list, null );
        // Goes through the _TitleBaseView override, so the layout lands in the content frame under
        // the title bar. It must run before setTitle and the other title setters.
        addView( view, new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));

        mRoot = view.findViewById( R.id.lay_rootview );

        mRoot.setSoundEffectsEnabled( false );
        mRoot.setOnClickListener( this );

		setTitle(R.string.str_006);
		setTitleLeftBtnImage(R.drawable.btn_back);

		setOnTitleLeftBtnClick(this);

		// init listview
		mListContent = (ListView) findViewById( R.id.listview );
		mListAdaper = new ListAdaper();
		mListContent.setAdapter(mListAdaper);

		// init bluetooth
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService( Context.BLUETOOTH_SERVICE );
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

		mDevices = new ArrayList<BluetoothDeviceItem>();

		// The no-data layout is shown whenever mDevices is empty, including between clearing the
		// list and the first results arriving.
		mListContent.setEmptyView(findViewById(R.id.lay_nodata));
	}

	@Override
	public void initView() {
		onUpdateUI();

		// Cleared so a reused instance can close again after an earlier backAction has set it.
		mIsRemoveView = false;

		// 기존에 붙어있던 리스트 삭제
		mDevices.clear();
		// The adapter is told at once that the list is empty, so no stale rows from an earlier
		// visit remain.
		mListAdaper.notifyDataSetChanged();

		// 페어링 되어있던 디바이스 추가
		Set<BluetoothDevice> setOfDevices = mBluetoothAdapter.getBondedDevices();

		if( setOfDevices.size() > 0 ){

			for( BluetoothDevice device:setOfDevices ){
				// Bonded devices go through the same pump filter as discovered ones.
				addDeviceItem( device );
			}
		}

		// Both the BLE scan and the classic discovery loop start here.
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
	public void onUpdateUI() {
		super.onUpdateUI();
	}

	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
			case R.id.img_titlebase_left:
				backAction();
				break;
		}
	}

	/**
	 * 화면 종료 처리
	 */
	private void backAction() {
		if( !mIsRemoveView ){
			// Set before posting, so repeated back presses or row taps queue only one close task.
			mIsRemoveView = true;

			post(new Runnable() {
				@Override
				public void run() {
					// If the parent cannot remove the view yet, the same Runnable reposts itself
					// every 100 ms until removeVisibleView returns true.
					if( !mParentView.removeVisibleView() ){
						postDelayed( this, 100 );
					}
				}
			});
		}
	}

	@Override
	public Animator startAnimationToGone(ANIMATION_STATE_GONE state, BaseView nextView,
			onViewAnimationEndListener l) {
		// Scanning stops before the exit animation, so no results are added while the view leaves.
		stopScan();
		return super.startAnimationToGone(state, nextView, l);
	}

	/**
	 * 백버튼 처리
	 * @return true : 소비하고 종료함, false : 시스템에 전달함.
	 */
	@Override
	public boolean onBackPressed() {
		backAction();
		// Always consumes the back key; the close itself is left to backAction.
		return true;
	}

	private void startScan(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothLeScanner != null)
				mBluetoothLeScanner.startScan( mBleScanCallback );
		} else
			mBluetoothAdapter.startLeScan( mLeScanCallback );

		// Besides the BLE scan, startScan also starts classic discovery with its receiver.
		bluetoothBTReceiver();
	}

	private void stopScan(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mBluetoothLeScanner != null)
				mBluetoothLeScanner.stopScan( mBleScanCallback );
		}
		else
			mBluetoothAdapter.stopLeScan( mLeScanCallback );

		// Also cancels discovery, drops any pending discovery restart and unregisters the
		// receiver.
		stopSearchingBtDevice();
	}

	/**
	 * 탐색된 BLE 기기를 추가한다.
	 *
	 * @param device
	 */
	private void addBleDevice(BluetoothDevice device) {
		// Devices with a null or empty name are skipped, since the serial check needs a name.
		if (device == null || device.getName() == null || device.getName().equals("")) {
			return;
		}

		// Created with isBle true, so it never equals a classic entry for the same address.
		final BluetoothDeviceItem bleItem = new BluetoothDeviceItem(device, true);
		if( clsCommon.isSNCheck( device.getName() )) {

			// The duplicate check uses BluetoothDeviceItem.equals, which compares address and the
			// BLE flag.
			// Posted so the list update and adapter refresh run on this view's UI thread,
			// whatever thread delivered the scan result.
			post(new Runnable() {
				@Override
				public void run() {
					if( !mDevices.contains( bleItem )) {
						mDevices.add( bleItem );
						mListAdaper.notifyDataSetChanged();
					}
				}
			});
		}
	}

	
	/**
	 * BLE 기기 스캔 콜백
	 */
    private ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Both scan callbacks hand the device to addBleDevice, which does the filtering and
            // duplicate check.
            addBleDevice(result.getDevice());
        }
    };
	
	/**
	 * BLE 기기 스캔 콜백
	 */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan( final BluetoothDevice device, int rssi, byte[] scanRecord ) {
			addBleDevice(device);
        }
    };
    
    private void bluetoothBTReceiver() {
		// bluetoothAdapter가 검색 중인지 확인
		if(mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// Registered on every cycle. A restart first goes through stopSearchingBtDevice, which
		// unregisters the receiver, so it is not registered twice.
		mContext.registerReceiver(mReceiver, filter);
		mBluetoothAdapter.startDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// 이미 페어링된 기기는 무시
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Bonded devices are skipped here because initView already added them.
					addDeviceItem(device);
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				// Ends this cycle and schedules the next one 150 ms later. Discovery keeps looping
				// until stopScan removes the pending restart.
				stopSearchingBtDevice();
				postDelayed( mReStartBtDeviceSearchingRun, 150 );
			}
		}
	};

	private void stopSearchingBtDevice(){
		// Removes the pending restart first, so a cycle that has just finished cannot start again
		// after stopping.
		removeCallbacks( mReStartBtDeviceSearchingRun );

		try {
			if( mBluetoothAdapter.isDiscovering() ) mBluetoothAdapter.cancelDiscovery();
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example when stop runs twice. The catch absorbs it.
			mContext.unregisterReceiver( mReceiver );
		} catch(Exception e) {}
	}

	private Runnable mReStartBtDeviceSearchingRun = new Runnable() {
		@Override
		public void run() {
			bluetoothBTReceiver();
		}
	};

	// 기기를 추가한다.
	private void addDeviceItem( BluetoothDevice device ){
		if( device != null ){

			// Created with isBle false, so it matches only earlier classic entries with the same
			// address.
			BluetoothDeviceItem btItem = new BluetoothDeviceItem( device, false );
			if( !checkDevicePump( device )) return;

			// When the device is already listed, the stored device is swapped for the new instance
			// in place rather than added again.
			if( mDevices.contains( btItem )) {
				for( BluetoothDeviceItem item:mDevices ) {
					if( item.equals( btItem )) {
						item.device = device;
					}
				}
			} else
				mDevices.add( btItem );

			// The list is changed directly, but the adapter refresh is posted to the view's queue.
			post(new Runnable() {
				@Override
				public void run() {
					mListAdaper.notifyDataSetChanged();
				}
			});
		}
	}

	private boolean checkDevicePump( BluetoothDevice device ) {
		// Only devices whose class is exactly 1292 are checked further; a device with no class is
		// rejected.
		if( device != null && device.getBluetoothClass() != null && device.getBluetoothClass().getDeviceClass() == 1292 ) {

			String strSN = device.getName();
			if( strSN == null ) strSN = "";
			// The pattern needs exactly 10 characters: three letters, five digits, two letters. A
			// name such as "ABC12345DE" passes. "ABC12345DEXY" is cut to "ABC12345DE" and also
			// passes. "AB12345CDE" fails.
			if( strSN.length() > 10 ) strSN = strSN.substring( 0, 10 );

			Pattern p = Pattern.compile( "^([a-zA-Z]{3})([0-9]{5})([a-zA-Z]{2})$" );
			return p.matcher( strSN ).matches();
		}

		return false;
	}

	class ListAdaper extends BaseAdapter {

		@Override
		public int getCount() {
			// Any exception makes the list report zero rows.
			try {
				return mDevices.size();
			} catch( Exception e ) {
				return 0;
			}
		}

		@Override
		public BluetoothDeviceItem getItem( int position ) {
			try {
				return (BluetoothDeviceItem)mDevices.get( position );
			} catch( Exception e ) {
				return null;
			}
		}

		@Override
		public long getItemId( int position ) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder holder = null;
			
			// New rows store their ViewHolder in the tag; recycled rows reuse it, so the click
			// listener is set only once per row view.
			if( convertView == null ) {
				convertView = View.inflate( mContext, R.layout.layout_device_list_item, null );
				holder = new ViewHolder( convertView );
				convertView.setTag( holder );

			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// getItem returns null when the position is out of range; setData ignores a null item.
			holder.setData( position, getItem( position ));
			
			return convertView;
		}
		
        private class ViewHolder implements View.OnClickListener {

        	/**
        	 * Replaced on each setData, so a recycled row's click uses the device it is currently
        	 * showing.
        	 */
        	private BluetoothDeviceItem item = null;
        	private TextView mTxtTitle = null;
        	private TextView mTxtSubtitle = null;

            public ViewHolder( View convertView ) {
                mTxtTitle = (TextView)convertView.findViewById( R.id.txt_title );
                mTxtSubtitle = (TextView)convertView.findViewById( R.id.txt_subtitle );

                convertView.setOnClickListener( this );

				mTxtSubtitle.setTextColor( Color.parseColor( clsTheme.getInstance( mContext ).Color_Text_01 ));

                ImageResUtil.changeBackgroundPressedColor( convertView, Color.WHITE );
            }

            @Override
            public void onClick( View v ) {
            	try {
            		if( mReturnData != null )
						mReturnData.returnData(new vcd_DeviceList( true, item.device, item.isBle ));

	            	backAction();
            	} catch( Exception e ) { e.printStackTrace(); }
            }
            
            public void setData( int position, BluetoothDeviceItem item ) {
            	if( item != null ) {
            		try {
	            		String strTitle = item.device.getName();
	            		// An empty name shows the fallback string. Longer names are cut to 10
	            		// characters, the serial length checked by checkDevicePump.
	            		if( strTitle == null || strTitle.equals("") ) strTitle = getResources().getString( R.string.str_007 );
	            		else if( strTitle.length() > 10 ) strTitle = strTitle.substring( 0, 10 );
	            		mTxtTitle.setText( strTitle );

						mTxtSubtitle.setText( item.isBle ? R.string.str_222 : R.string.str_223 );

						// Assigned only after both texts are set, so a failure leaves the earlier
						// item in place.
						this.item = item;
            		} catch( Exception e ) {}
            	}
            }
        }
	}
	/**
	 * Pairs a device with the scan type that found it. Two items are equal only when both devices
	 * are non-null, the BLE flags match and the addresses compare equal.
	 */
	private class BluetoothDeviceItem {

		private BluetoothDevice device;
		private boolean isBle;

		public BluetoothDeviceItem( BluetoothDevice device, boolean isBle ) {
			this.device = device;
			this.isBle = isBle;
		}

		@Override
		public boolean equals( Object o ) {
			if( device != null && o != null && o instanceof BluetoothDeviceItem ) {
				BluetoothDeviceItem item = (BluetoothDeviceItem)o;
				if( item.device != null && isBle == item.isBle )
					return CommonUtil.stringEquals( device.getAddress(), item.device.getAddress() );
				else
					return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Result passed back through mReturnData. The no-argument constructor yields isSelect false
	 * and a null device.
	 */
	public static class vcd_DeviceList {

		private boolean isSelect = false;
		private BluetoothDevice device;
		private boolean isBle;

		public vcd_DeviceList() {}
		public vcd_DeviceList( boolean isSelect, BluetoothDevice device, boolean isBle ) {
			this.isSelect = isSelect;
			this.device = device;
			this.isBle = isBle;
		}

		public boolean isSelect() {
			return isSelect;
		}
		public BluetoothDevice getDevice() {
			return device;
		}
		public boolean isBle() {
			return isBle;
		}
	}
}
