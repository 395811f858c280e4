package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/** Part 005 at the start: the OSLC service provider catalog is served as RDF/XML; an unknown project's provider is not found. */
public class Part005Test {

    @Test
    public void servesTheOslcCatalog() throws Exception {
        // A new temporary data directory on each run, so no data of an earlier run is read.
        System.setProperty("alm.data", Files.createTempDirectory("alm-data").toString());
        // Port 0 lets the connector take a free port; the port in use is read back with
        // getLocalPort.
        System.setProperty("alm.port", "0");
        Tomcat tomcat = Main.boot();
        try {
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
            // Set after boot because the port is only known then; the catalog's rdf:about is
            // expected to start with this base.
            System.setProperty("alm.baseURL", base);
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "cydevia/oslc/services/catalog").openConnection();
            connection.setRequestProperty("Accept", "application/rdf+xml");
            assertEquals(200, connection.getResponseCode());
            assertEquals("2.0", connection.getHeaderField("OSLC-Core-Version"));
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(body, body.contains("<oslc:ServiceProviderCatalog rdf:about=\"" + base + "cydevia/oslc/services/catalog\">"));
            assertTrue(body, body.contains("<oslc:domain rdf:resource=\"http://open-services.net/ns/cm#\"/>"));

            HttpURLConnection unknown = (HttpURLConnection) new URL(base + "cydevia/oslc/services/projects/noSuchProject").openConnection();
            unknown.setRequestProperty("Accept", "application/rdf+xml");
            assertEquals(404, unknown.getResponseCode());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
