/*
 * Wraps the platform LocationManager as a single shared instance that fetches one location fix and
 * hands it to a caller's callback. Each getLocation call first cancels any pending request, then
 * registers a listener kept in mLocationListener, which unregisters itself and clears that field
 * on its first fix. Because that field is shared, only one request is outstanding at a time. When
 * no usable provider is enabled, callers get null synchronously.
 */
package com.belvivo.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GetLocationUtil {
	/**
	 * Created lazily on the first getInstance call; later calls ignore their context argument and
	 * return this instance.
	 */
	private static GetLocationUtil mInstance;
	private Context mContext = null;
	private LocationManager mLocationManager = null;
	/**
	 * Listener of the pending request, or null once it has delivered a fix; cancelLocation and the
	 * listener both read it.
	 */
	private LocationListener mLocationListener = null;

	// 싱글턴 생성
	public static GetLocationUtil getInstance(Context context){
		if(mInstance == null){
			mInstance = new GetLocationUtil(context);
		}
		return mInstance;
	}

	private GetLocationUtil(Context context){
		mContext = context;
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	// 현재 위치 얻기 취소
	public void cancelLocation(){
		if(mLocationListener != null){
			try {
				// Any exception from unregistering is ignored, so cancelling never throws to the
				// caller.
				mLocationManager.removeUpdates(mLocationListener);
			} catch (Exception e) { }
		}
	}

	// 현재 위치 얻기 사용가능여부
	public boolean isProviderEnabled(){
		boolean networkEnabled = isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER);
		// True if either provider is on; for example, GPS off and network on gives true.
		return networkEnabled || gpsEnabled;
	}

	public boolean isProviderEnabled(String locationProvider){
		// Null or empty provider names report false without asking the LocationManager.
		if(locationProvider == null || locationProvider.equals("") ) return false;
		return mLocationManager.isProviderEnabled(locationProvider);
	}

	// 위치 얻기 인터페이스
	public interface GetLocationListener{
		void onGetLocationListener(Location location);
	}

	// 현재 위치 얻기 ( NETWORK_PROVIDER, GPS_PROVIDER 사용하여 빠른것으로 )
	public void getLocation(final GetLocationListener listener){
		cancelLocation();

		boolean networkEnabled = isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsEnabled = isProviderEnabled(LocationManager.GPS_PROVIDER);

		if(!gpsEnabled && !networkEnabled){
			if(listener != null){
				listener.onGetLocationListener(null);
			}
			return;
		}
		mLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				try {
					// The same listener was registered with each provider below, so unregistering
					// it here stops updates from both.
					mLocationManager.removeUpdates(mLocationListener);
				} catch (Exception e) { }
				// Clearing the field makes a later cancelLocation do nothing for this finished
				// request.
				mLocationListener = null;
				if(listener != null){
					listener.onGetLocationListener(location);
				}
			}
			@Override
			public void onProviderDisabled(String provider) { }
			@Override
			public void onProviderEnabled(String provider) { }
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }
		};

		if(networkEnabled){
			// A minimum time and distance of 0 ask for updates as often as the provider can give
			// them; only the first one is used.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);	
		}
		if(gpsEnabled){
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}
	}

	// 현재 위치 얻기 ( LocationManager 사용하여 특정 프로바이더 사용하여 처리 )
	public void getLocation(String locationProvider, final GetLocationListener listener){
		cancelLocation();

		boolean providerEnabled = isProviderEnabled(locationProvider);

		if(!providerEnabled){
			if(listener != null){
				listener.onGetLocationListener(null);
			}
			return;
		}
		mLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				try {
					mLocationManager.removeUpdates(mLocationListener);
				} catch (Exception e) { }
				mLocationListener = null;
				if(listener != null){
					listener.onGetLocationListener(location);
				}
			}
			@Override
			public void onProviderDisabled(String provider) { }
			@Override
			public void onProviderEnabled(String provider) { }
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }
		};

		// The provider name has already passed isProviderEnabled, so it is non-null, non-empty and
		// currently enabled.
		mLocationManager.requestLocationUpdates(locationProvider, 0, 0, mLocationListener);
	}
}
