/*
 * A JUnit rule: before each test it starts a StandInServer, after it stops it. start can also be
 * called alone; it points DirectoryService's custom URL at the server, so code lookups go there
 * from then on.
 */
package com.prirero.android;

import com.prirero.android.api.DirectoryService;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in server (stubs/standin) with its sample event, started in-process on a free port,
 * and the app's directory-service override pointed at it; as a rule, for the length of each test.
 */
public final class StandIn extends ExternalResource {

    public static final String SAMPLE_CODE = "DEMO2026";

    private StandInServer mServer;

    @Override
    protected void before() throws Exception {
        mServer = start();
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public StandInServer server() {
        return mServer;
    }

    public static StandInServer start() throws Exception {
        File work = Files.createTempDirectory("standin").toFile();
        // The sample path is relative, so tests have to run from the project root; each start gets
        // its own new temporary work folder.
        StandInServer server = new StandInServer(0, new File("stubs/standin/sample"), work);
        server.start();
        DirectoryService.setCustomDsUrl(server.getDirectoryServiceUrl());
        return server;
    }
}
