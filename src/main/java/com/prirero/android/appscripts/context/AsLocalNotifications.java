/*
 * Lets scripts show a local notification at once. The script's info object is copied into a plain
 * map, its urls list and notification group id are converted to Java types, and the map is passed
 * to the notification service.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

public class AsLocalNotifications extends AsScriptableObject {
    private static final long serialVersionUID = -6392418988346946773L;

    @SuppressWarnings("unused")
    @JSFunction
    public void presentNow(NativeObject nativeNotificationInfo) {
        Map<String, Object> notificationInfo = new HashMap<String, Object>();
        notificationInfo.putAll(nativeNotificationInfo);

        // convert Urls value
        List<String> urls = new ArrayList<String>();
        // The urls entry must be a list. Each element is coerced to a string, so the service
        // receives a List<String>.
        for (Object url : (List<Object>) notificationInfo.get("urls")) {
            urls.add(CouchTyper.toString(url));
        }
        notificationInfo.put("urls", urls);

        // convert Long notification_group_id value
        Long notificationGroupId = CouchTyper.toLong(notificationInfo.get("notification_group_id"));
        // The long group id is narrowed to an int id, because displayNotification takes an
        // Integer.
        Integer integerNotificationGroupId = NumberUtils.longIdToIntId(notificationGroupId);

        mSmgr.getNotificationService().displayNotification(integerNotificationGroupId, notificationInfo);
    }
}
