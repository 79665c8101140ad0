/*
 * Base for the services tests: the StandIn rule wraps each test, so its server is up before
 * startEvent activates the sample event through AppDriver and keeps the resulting activity and
 * Application for the subclass.
 */
package com.prirero.android;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/**
 * The sample event loaded from the app's start against the stand-in server, for the background
 * services' tests. Each test class holds one test: the app keeps its Application in static fields,
 * as one Android process does, so one activation is made per test JVM.
 */
public abstract class ServicesEventBase {

    protected static final String EID = "demo2026";

    @Rule
    public final StandIn mStandIn = new StandIn();
    protected PrireRoActivity mActivity;
    protected Application mApp;

    @Before
    public void startEvent() throws Exception {
        mActivity = AppDriver.activateSampleEvent();
        mApp = RuntimeEnvironment.getApplication();
    }
}
