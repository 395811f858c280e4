package com.cydevia.alm.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * The program's start: reads the settings, boots the host stand-in, joins each part to it and serves
 * HTTP on 127.0.0.1 until stopped.
 * Settings come from the properties file named by -Dalm.config (default alm.properties); a -D setting wins.
 */
public final class Main {

    private static final Logger log = Logger.getLogger(Main.class);

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        boot().getServer().await();
    }

    /** Reads the settings, joins the parts to the host stand-in and starts serving; returns the running server. */
    static Tomcat boot() throws Exception {
        loadSettings();
        File data = new File(System.getProperty("alm.data", "data")).getAbsoluteFile();
        data.mkdirs();
        System.setProperty("alm.data", data.getPath());
        int port = Integer.parseInt(System.getProperty("alm.port", "8080"));

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(data, "tomcat").getPath());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        Context web = tomcat.addContext("", new File(data, "tomcat").getPath());

        start(web);

        tomcat.start();
        log.info("Serving on http://127.0.0.1:" + connector.getLocalPort() + "/ with data in " + data);
        return tomcat;
    }

    /** Joins every part to the host stand-in; tests call this too. */
    static void start(Context web) {
        Part006.start(web);
        Part002.start(web);
        Part009.start(web);
        Part009Documents.start(web);
        Part009Import.start(web);
        Part009Activity.start(web);
        Part009Security.start(web);
        PartOthers.start(web);
        Part005.start(web);
        Part003.start(web);
        Part001Rpc.start(web);
        // the host's boot writes its status once every part is joined (job activities are published from then on)
        try {
            Files.write(new File(System.getProperty("alm.data", "data"), "status.txt").toPath(), "Started OK\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void loadSettings() throws IOException {
        File file = new File(System.getProperty("alm.config", "alm.properties"));
        if (!file.isFile()) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
    }
}
