package com.lormenix.anydana.screen.setting;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.xDripUtil.xDripUtil;

import java.util.UUID;

/**
 * Lists nearby xDrip bridges found by a BLE scan (devices advertising the xDrip data service) as
 * v_Setting_Sensor_DeviceList lists sensors, and returns the one tapped to the caller through
 * mReturnData as a vcd_Setting_Sensor_DeviceList.
 */
public class v_Setting_xDrip_DeviceList extends v_Setting_Sensor_DeviceList {
	// 16-bit form of the xDrip data service UUID
	private static final int XDRIP_SERVICE_16 = (int) (UUID.fromString(xDripUtil.xDripDataService).getMostSignificantBits() >>> 32) & 0xFFFF;

	public v_Setting_xDrip_DeviceList(BaseActivity activity, _RootView parent) {
		super(activity, parent);
	}

	/**
	 * Listed when one of the advertisement's 16-bit service UUID lists (AD types 0x02, 0x03) holds
	 * the xDrip data service.
	 */
	@Override
	protected boolean isListed(byte[] scanRecord) {
		for (int i = 0; scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
			int end = Math.min(i + (scanRecord[i] & 0xFF), scanRecord.length - 1);
			int type = scanRecord[i + 1] & 0xFF;
			for (int j = i + 2; (type == 0x02 || type == 0x03) && j + 1 <= end; j += 2) {
				if (((scanRecord[j] & 0xFF) | (scanRecord[j + 1] & 0xFF) << 8) == XDRIP_SERVICE_16) return true;
			}
		}
		return false;
	}
}
