/*
 * Process-wide wrapper around TelephonyManager that reads SIM, line and network operator details
 * and derives device and operator identifiers. getInstance creates the single instance from the
 * first Context it receives. Most getters forward directly to TelephonyManager, while getDeviceId
 * and getUniqueId chain several fallbacks and take a Context on each call.
 */
package com.melvera.redkangaroo.teacher.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	public enum OperatorType {
		CHINA_MOBILE, CHINA_UNICOM, CHINA_TELECOM, OTHERS
	}

	/**
	 * Created lazily under the class lock in getInstance and never reset.
	 */
	private static DeviceInfo sInstance = null;

	private TelephonyManager telephonyManager;
	/**
	 * Set as a side effect of getOperatorType; getSubscriberId queries the manager afresh instead
	 * of reading this field.
	 */
	private String subscriberId = null;

	private DeviceInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 获取实例对象
	public static final synchronized DeviceInfo getInstance(Context context) {
		// Synchronized, so concurrent first calls cannot build two instances; Contexts passed
		// after the first call are not used.
		if (null == sInstance) {
			sInstance = new DeviceInfo(context);
		}
		return sInstance;
	}

	// 获取手机号
	public String getPhoneNumber() {
		return telephonyManager.getLine1Number();
	}

	// 获取SIM卡提供商的国家代码
	public String getSimCountryCode() {
		return telephonyManager.getSimCountryIso();
	}

	// SIM卡的序列号
	public String getSimSerial() {
		return telephonyManager.getSimSerialNumber();
	}

	public int getSimState() {
		return telephonyManager.getSimState();
	}

	public String getNetworkOperator() {
		return telephonyManager.getNetworkOperator();
	}

	public String getNetworkOperatorName() {
		return telephonyManager.getNetworkOperatorName();
	}

	public String getSimOperator() {
		return telephonyManager.getSimOperator();
	}

	// IMEI，获取失败时使用MAC地址
	public String getDeviceId(Context context) {
		// Tries the standard device id first, then two calls made by reflection for SIM slot 1,
		// then the Wi-Fi MAC with its colons removed, and finally the literal "unknown". Each step
		// runs only when the previous one left the id null or empty.
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null || deviceId.length() == 0) {
			// The method is invoked by name with the int argument 1; a null or empty result moves
			// on to the next fallback.
			deviceId = (String) ReflectUtils.invokeMethod(telephonyManager, "getDeviceIdGemini",
					new Class[] { int.class }, new Object[] { 1 });
		}
		if (deviceId == null || deviceId.length() == 0) {
			Object multisimutils = ReflectUtils.invokeStaticMethod("android.provider.MultiSIMUtils",
					"getDefault", new Class[] { Context.class }, new Object[] { context });
			if (multisimutils != null) {
				deviceId = (String) ReflectUtils.invokeMethod(multisimutils, "getDeviceId", new Class[] { int.class },
						new Object[] { 1 });
			}
		}
		if (deviceId == null || deviceId.length() == 0) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifiManager.getConnectionInfo().getMacAddress();
			if (mac == null) {
				deviceId = "unknown";
			} else {
				deviceId = mac.replace(":", "");
			}
		}
		return deviceId;
	}

	public String getUniqueId(Context context) {
		String uniqueId = getDeviceId(context);
		// The SIM serial is used only when getDeviceId ends with an empty string, which happens
		// when the MAC address it reads is empty.
		if (uniqueId == null || uniqueId.length() < 1) {
			uniqueId = telephonyManager.getSimSerialNumber();
		}
		return uniqueId;
	}

	public OperatorType getOperatorType() {
		subscriberId = telephonyManager.getSubscriberId();
		// The operator is chosen by subscriber id prefix: 46000, 46002 and 46007 give
		// CHINA_MOBILE; 46001 and 46006 give CHINA_UNICOM; 46003 and 46005 give CHINA_TELECOM. Any
		// other id, or no id at all, gives OTHERS.
		if (subscriberId == null) {
			return OperatorType.OTHERS;
		}
		if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")
				|| subscriberId.startsWith("46007")) {
			return OperatorType.CHINA_MOBILE;
		} else if (subscriberId.startsWith("46001") || subscriberId.startsWith("46006")) {
			return OperatorType.CHINA_UNICOM;
		} else if (subscriberId.startsWith("46003") || subscriberId.startsWith("46005")) {
			return OperatorType.CHINA_TELECOM;
		} else {
			return OperatorType.OTHERS;
		}
	}

	public String getSubscriberId() {
		return telephonyManager.getSubscriberId();
	}
}
