package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.model.IProject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** OSLC with a project: the work item previews come from 001's WorkItemPreviewProvider, which UIModule binds, for a reader of the work item. */
public class Part001OslcTest {

    @Test
    public void servesTheCatalogAndAWorkItemWithItsPreview() throws Exception {
        Tomcat tomcat = TrackerServerFixture.boot("alm-part001-oslc");
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
            System.setProperty("alm.baseURL", base);
            TrackerServerFixture server = TrackerServerFixture.started();
            IProject project = server.createProject("p1");
            server.asAdmin(() -> {
                server.inTx(() -> server.saveWorkItem(project, "WI-1", "Engine stalls", "defect"));
                return null;
            });
            String services = base + "cydevia/oslc/services/";

            String catalog = get(services + "catalog", "application/rdf+xml");
            assertTrue(catalog, catalog.contains("<oslc:ServiceProvider rdf:about=\"" + services + "projects/p1\">"));
            String rdf = get(services + "projects/p1/workitems/WI-1", "application/rdf+xml");
            assertTrue(rdf, rdf.contains("Engine stalls"));
            String json = get(services + "projects/p1/workitems/WI-1", "application/json");
            assertTrue(json, json.contains("Engine stalls"));
            // the preview is rendered for a reader of the work item, whom the host's portal authenticates; no one can log in
            // here (the licence), so the test runs the requests from now on as admin, as after a log-in
            ((Context) tomcat.getHost().findChildren()[0]).getPipeline().addValve(server.asAdminValve());
            String preview = get(services + "projects/p1/workitems/WI-1/smallPreview", "text/html");
            assertTrue(preview, preview.contains("/cydevia/oslcPreview.css") && preview.contains(">Status:</td>") && preview.contains("Engine stalls"));
        } finally {
            // Stopped and destroyed even when an assertion fails, so the port and the server's
            // state are released.
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private static String get(String url, String accept) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", accept);
        // Any status but 200 fails with the URL as the message. The body is read as UTF-8.
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
