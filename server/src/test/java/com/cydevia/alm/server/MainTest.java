package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;

/** The start: the parts are joined to the host stand-in and the server answers on 127.0.0.1. */
public class MainTest {

    @Test
    public void bootsServesAndRegistersTheParts() throws Exception {
        // A fresh temporary data directory, so no data from an earlier run is read.
        System.setProperty("alm.data", Files.createTempDirectory("alm-data").toString());
        // Port 0 lets the system pick a free port, which is why the real one is read back from the
        // connector.
        System.setProperty("alm.port", "0");
        Tomcat tomcat = Main.boot();
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            // 404 shows that the server answers even though nothing is served at the root.
            assertEquals(404, connection.getResponseCode());

            assertNotNull(PlatformContext.getPlatform().lookupService(IProjectService.class));
            IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
            for (String jobName : new String[] { "project.management", "master.build", "build.build", "build.deploy", "build.clean", "index.refresher" }) {
                assertNotNull(jobName, jobService.getJobUnitRepository().getJobUnitFactory(jobName));
            }
        } finally {
            // In finally, so a failed assertion still stops the server and frees the port.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
