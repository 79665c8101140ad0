package com.prirero.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The sample event loaded from the app's start against the stand-in server, for the background
 * services' tests. Each test class holds one test: the app keeps its Application in static fields,
 * as one Android process does, so one activation is made per test JVM.
 */
public abstract class ServicesEventBase {

    protected static final String EID = "demo2026";

    protected StandInServer mServer;
    protected PrireRoActivity mActivity;
    protected Application mApp;

    @Before
    public void startEvent() throws Exception {
        mServer = StandIn.start();
        mActivity = AppDriver.activateSampleEvent();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }
}
