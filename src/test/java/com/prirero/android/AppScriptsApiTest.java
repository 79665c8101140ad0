/*
 * Runs one script through AppScriptsTest.runScript against the activated sample event and checks
 * each field of the map it passes to its callback. The script sets timers and cancels one of them.
 * Only inside its latest timer does it ask the event's node for the participant name, so the
 * callback fires once, after all timers and the request. Each assertion then pins one runtime
 * helper: timer order, module caching, translation, template rendering, localized month names,
 * settings, event id, device facts and the node's response body.
 */
package com.prirero.android;

import com.prirero.android.utils.AndroidUDID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules scripts rest on: timers, modules, the event helpers of the context object, the
 * device facts and a request to the event's node.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsApiTest {

    /**
     * The 300 ms timer must stay the latest one, because it builds the result. By then the 10 ms
     * timer has pushed 'early', and the cleared 30 ms timer never pushes. 'sync' is pushed before
     * any timer fires, since timers only run after the function returns, which gives
     * "sync,early,late".
     */
    private static final String SCRIPT = "function (context, params, callback) {"
            + "  var event = context.event, order = [];"
            + "  var cancelled = setTimeout(function () { order.push('cancelled'); }, 30);"
            + "  clearTimeout(cancelled);"
            + "  setTimeout(function () {"
            + "    order.push('late');"
            + "    event.node.request('pid/' + event.pid + '/participant-name', function (error, response) {"
            + "    callback(error, {"
            + "      order: order.join(','),"
            + "      sameModule: require('lib/greeting') === require('lib/greeting'),"
            + "      banner: require('lib/welcome').banner(params.name),"
            + "      tr: event.i18n.tr('home.title', 'fr'),"
            + "      trFallback: event.i18n.tr('menu.agenda', 'fr'),"
            + "      rendered: event.mustache.render('{{greeting}}, {{name}}!', {greeting: 'Hello', name: params.name}),"
            + "      month: event.datetime.format(new Date(2026, 4, 15, 12), 'MMMM', null, 'fr'),"
            + "      language: event.settings.get('language'),"
            + "      eid: event.eid,"
            + "      device: [context.device.id, context.device.locale, context.device.type].join(' '),"
            + "      participant: response.body.fname + ' ' + response.body.lname"
            + "    });"
            + "    });"
            + "  }, 300);"
            + "  setTimeout(function () { order.push('early'); }, 10);"
            + "  console.log('timers set');"
            + "  order.push('sync');"
            + "}";

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void timersModulesAndEventHelpersFollowTheirRules() throws Exception {
        // Activation must come first, because the script reads context.event and the node request
        // goes through that event.
        AppDriver.activateSampleEvent();

        Object result = AppScriptsTest.runScript(SCRIPT, Collections.<String, Object>singletonMap("name", "Ada"));

        assertTrue("script outcome: " + result, result instanceof Map);
        Map<?, ?> checks = (Map<?, ?>) result;
        assertEquals("sync,early,late", checks.get("order"));
        assertEquals(true, checks.get("sameModule"));
        assertEquals("WELCOME, ADA!", checks.get("banner"));
        assertEquals("Conférence démo", checks.get("tr"));
        assertEquals("Agenda", checks.get("trFallback"));
        assertEquals("Hello, Ada!", checks.get("rendered"));
        // The Date constructor counts months from zero, so month 4 is the fifth month, which the
        // French locale names "mai".
        assertEquals("mai", checks.get("month"));
        assertEquals("en", checks.get("language"));
        assertEquals("demo2026", checks.get("eid"));
        // The device field joins id, locale and type with single spaces, so the expected value is
        // built on the Java side from the same sources.
        assertEquals(AndroidUDID.getUdid() + " " + Locale.getDefault() + " phone", checks.get("device"));
        assertEquals("Dana Demo", checks.get("participant"));
    }
}
