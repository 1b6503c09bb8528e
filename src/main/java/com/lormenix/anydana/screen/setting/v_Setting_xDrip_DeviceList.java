package com.lormenix.anydana.screen.setting;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.xDripUtil.xDripUtil;
import com.lormenix.poctech.cgms.POCTechBleUtil;

import java.util.UUID;

/**
 * Lists nearby xDrip bridges found by a BLE scan (devices advertising the xDrip data service) as
 * v_Setting_Sensor_DeviceList lists sensors, and returns the one tapped to the caller through
 * mReturnData as a vcd_Setting_Sensor_DeviceList.
 */
public class v_Setting_xDrip_DeviceList extends v_Setting_Sensor_DeviceList {
	private static final UUID XDRIP_SERVICE_UUID = UUID.fromString(xDripUtil.xDripDataService);

	public v_Setting_xDrip_DeviceList(BaseActivity activity, _RootView parent) {
		super(activity, parent);
	}

	@Override
	protected boolean isListed(byte[] scanRecord) {
		return POCTechBleUtil.advertisesService(scanRecord, XDRIP_SERVICE_UUID);
	}

	/**
	 * A bridge's name is not a serial: it is shown whole.
	 */
	@Override
	protected int nameLength() {
		return Integer.MAX_VALUE;
	}
}
