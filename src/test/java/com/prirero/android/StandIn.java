package com.prirero.android;

import com.prirero.android.api.DirectoryService;

import standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in server (stubs/standin) with its sample event, started in-process on a free port,
 * and the app's directory-service override pointed at it.
 */
public final class StandIn {

    public static final String SAMPLE_CODE = "DEMO2026";

    private StandIn() {
    }

    public static StandInServer start() throws Exception {
        File work = Files.createTempDirectory("standin").toFile();
        StandInServer server = new StandInServer(0, new File("stubs/standin/sample"), work);
        server.start();
        DirectoryService.setCustomDsUrl(server.getDirectoryServiceUrl());
        return server;
    }
}
