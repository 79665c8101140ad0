/*
 * Builds a new status snapshot on each call, filling an AppInfoAndDeviceStatus with Wi‑Fi SSID and
 * BSSID, IP address, locale, device id, app version and device name.
 */
package com.prirero.android.helpers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.dto.issueInfo;

import java.util.Locale;

public final class StatusHelper {
  
    private StatusHelper() {
    }
    
    @JsonProperty("app_manifest")
    public static issueInfo.AppInfoAndDeviceStatus getAppInfoAndDeviceStatus() {
    	issueInfo.AppInfoAndDeviceStatus appInfoAndDeviceStatus = new issueInfo.AppInfoAndDeviceStatus();
    	appInfoAndDeviceStatus.wifiSsid = NetworkHelper.getWifiSsid();
    	appInfoAndDeviceStatus.wifiBssid = NetworkHelper.getWifiBsid();
    	// For a default locale of en_US, the language is "en", while the next line stores "en_US".
    	appInfoAndDeviceStatus.systemLanguage = Locale.getDefault().getLanguage();
    	appInfoAndDeviceStatus.systemLocale = Locale.getDefault().toString();
    	appInfoAndDeviceStatus.deviceId = PrireRoApplication.getInstance().getDeviceUdid();
    	appInfoAndDeviceStatus.version = PrireRoApplication.getInstance().getAppVersion();
    	appInfoAndDeviceStatus.ipAddress = NetworkHelper.getIpAddress();
    	appInfoAndDeviceStatus.device = DeviceHelper.getDeviceLongName();
    	return appInfoAndDeviceStatus;
    }
}
