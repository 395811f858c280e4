package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.internal.SecurityService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The portal's page at /cydevia/ in headless Chromium: the log-in page refuses admin (a wrong password before the
 * licence check, the right one at it); with a session the test sets up itself (admin's principal and subject, set by a
 * valve of its own, as GwtRpc does), the page loads the workbench's nocache.js.
 */
public class Part001StartPageTest {

    private static TrackerServerFixture server;
    private static WebDriver browser;
    private static String base;
    /** Whether the valve puts admin's session on the requests. */
    private static volatile boolean loggedIn;
    /** The status and the bytes written of each request's answer, by its URI. */
    private static final Map<String, long[]> answers = new ConcurrentHashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        server = TrackerServerFixture.start("alm-001-start-page-test");
        Files.write(new File(System.getProperty("alm.data"), "users.properties").toPath(), "admin=secret\n".getBytes(StandardCharsets.ISO_8859_1));
        IProjectService projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
        server.asAdmin(() -> {
            server.inTx(() -> {
                IUser admin = projectService.createUser("admin");
                admin.setName("Administrator");
                admin.save();
            });
            return null;
        });
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        server.tomcat.setConnector(connector);
        Context web = (Context) server.tomcat.getHost().findChildren()[0];
        Subject admin = ((SecurityService) server.securityService).createSubject("admin");
        web.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                if (loggedIn) {
                    request.setUserPrincipal((Principal) () -> "admin");
                    IOException[] failure = new IOException[1];
                    server.securityService.doAsUser(admin, (PrivilegedAction<Void>) () -> {
                        try {
                            getNext().invoke(request, response);
                        } catch (IOException | ServletException e) {
                            failure[0] = new IOException(e);
                        }
                        return null;
                    });
                    if (failure[0] != null) {
                        throw failure[0];
                    }
                } else {
                    getNext().invoke(request, response);
                }
                answers.put(request.getRequestURI(), new long[] { response.getStatus(), response.getContentWritten() });
            }
        });
        server.tomcat.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
        browser = Browser.open();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (browser != null) {
            browser.quit();
        }
        server.tomcat.stop();
    }

    @Test
    public void logInIsRefusedAndASessionGetsTheWorkbench() throws Exception {
        browser.get(base + "/cydevia/");
        Browser.screenshot(browser, "start-page-log-in");
        assertEquals(Localization.getString("login.invalidPasswordOrLoginname"), logIn("admin", "wrong"));
        assertEquals(LicenseSecurityManager.NO_LICENSE_MESSAGE, logIn("admin", "secret"));
        Browser.screenshot(browser, "start-page-log-in-refused");

        loggedIn = true;
        browser.get(base + "/cydevia/");
        String script = "/cydevia/gwt/com.cydevia.UI/com.cydevia.UI." + GWTServlet.getJsTimestamp() + ".nocache.js";
        long deadline = System.currentTimeMillis() + 30000;
        while (!answers.containsKey(script) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        long[] answer = answers.get(script);
        assertTrue("the page loads " + script + ": " + answers.keySet(), answer != null);
        assertEquals(200, answer[0]);
        assertTrue("the script is served", answer[1] > 0);
    }

    /** Posts the log-in form; the refusal the page shows. */
    private static String logIn(String user, String password) throws InterruptedException {
        browser.findElement(By.name("username")).clear();
        browser.findElement(By.name("username")).sendKeys(user);
        browser.findElement(By.name("password")).sendKeys(password);
        WebElement submit = browser.findElement(By.id("submit"));
        submit.click();
        // the answer is a new page: wait until the posted one is gone
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                submit.isDisplayed();
            } catch (StaleElementReferenceException e) {
                break;
            }
        }
        return browser.findElement(By.id("message")).getText();
    }
}
