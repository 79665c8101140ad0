/*
 * Turns the optional "force" and "id" parameters into a call on the shared ServiceManager. The
 * call flushes replications either for the given ids or, when no usable id is present, for all of
 * them.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;

import com.prirero.android.services.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlushReplicationsFunction extends PrireRoFunction {

    @Override
    public void execute(Fragment frg, Activity activity) {
        ServiceManager smgr = ServiceManager.getInstance();
        Map<String, Object> params = getParameters();
        // Null parameters become an empty map, so the lookups below return null instead of
        // throwing.
        if (params == null) {
            params = Collections.emptyMap();
        }

        Object forceObj = params.get("force"); // may be null, String, or Boolean
        boolean force = false;

        // Only a Boolean or a String can set force. For example, "TRUE" parses to true and "yes"
        // to false. A missing value or any other type leaves it false.
        if (forceObj instanceof Boolean) {
            force = (Boolean) forceObj;
        } else if (forceObj instanceof String) {
            force = Boolean.parseBoolean((String) forceObj);
        }

        Object id = params.get("id"); // may be null, String, or List

        // A single String id is wrapped in a one-element list and a List is passed through as it
        // is. Anything else, including a missing id, takes the flush-all path.
        if (id instanceof String) {
            ArrayList<String> list = new ArrayList<>();
            list.add((String) id);
            smgr.flushReplications(list, force);
        } else if (id instanceof List) {
            smgr.flushReplications((List<String>) id, force);
        } else {
            smgr.flushReplications(force);
        }
    }
}
