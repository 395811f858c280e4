package com.cydevia.alm.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;


import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

import com.cydevia.alm.projects.model.IProject;

/**
 * The web front's compiled client in headless Chromium: the workbench (com.cydevia.UI) and a wiki page
 * (com.cydevia.WIKI) load and call the GWT-RPC services with the compiled client's own serialization
 * policies. The log-in is refused by the licence; the requests run as admin, set by the test's valve.
 */
public class Part001WorkbenchTest {

    private static Tomcat tomcat;
    private static TrackerServerFixture server;
    private static IProject project;
    private static WebDriver browser;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The request valve set up below makes every request run as admin.
        tomcat = TrackerServerFixture.boot("alm-001-workbench-test");
        server = TrackerServerFixture.started();
        tomcat.getHost().getPipeline().addValve(server.asAdminValve());
        // Written before the project is made, so a project made from the empty template has task
        // as its only type.
        server.writeRepoFile("/.cydevia/projects/templates/empty/.cydevia/tracker/fields/type-enum.xml", "<enumeration><option id=\"task\"/></enumeration>");
        project = server.createProject("bench");
        server.asAdmin(() -> {
            server.inTx(() -> server.saveWorkItem(project, "B-1", "Bench top", "task"));
            return null;
        });
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
        browser = Browser.open();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Null if opening the browser failed in start().
        if (browser != null) {
            browser.quit();
        }
        tomcat.stop();
        tomcat.destroy();
    }

    /** A host page of the wiki's module in the client's war folder (served by GWTServlet under /cydevia/gwt/). */
    private static String hostPage(String module, String body) throws IOException {
        // The host page is written into the war folder, where it is served under /cydevia/gwt/.
        // The baseUrl meta points the module at its own folder.
        File war = new File(System.getProperty("alm.data"), "bundles/" + Part001Web.BUNDLE + "/war");
        Files.write(new File(war, module + ".html").toPath(), ("<!DOCTYPE html><html><head><meta name=\"gwt:property\" content=\"baseUrl=/cydevia/gwt/" + module
                + "/\"><script src=\"/cydevia/gwt/" + module + "/" + module + ".0.nocache.js\"></script></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return base + "/cydevia/gwt/" + module + ".html";
    }

    /** Waits until the condition holds (a minute at most); else fails with a screenshot of what the browser shows. */
    private static void waitFor(String what, String screenshot, BooleanSupplier condition) throws Exception {
        // Checks every 250 ms. After a minute, it saves a screenshot, the page source under
        // target/ and the browser console, then fails.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(250)) {
            if (System.currentTimeMillis() > end) {
                Browser.screenshot(browser, screenshot);
                Files.write(new File("target/" + screenshot + ".html").toPath(), browser.getPageSource().getBytes(StandardCharsets.UTF_8));
                for (LogEntry entry : browser.manage().logs().get(LogType.BROWSER)) {
                    System.out.println("browser console: " + entry);
                }
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** The text field that holds the work item's title. */
    private static WebElement titleEditor() {
        // Found by its value, so this finds the editor only while it still holds the original
        // title.
        return (WebElement) ((JavascriptExecutor) browser).executeScript(
                "return Array.prototype.find.call(document.querySelectorAll('input, textarea'), e => e.value === 'Bench top') || null");
    }

    private static String text() {
        return browser.findElement(By.tagName("body")).getText();
    }

    @Test
    public void workbench() throws Exception {
        // The list shows "id - title" for each work item.
        browser.get(base + "/cydevia/#/project/bench/workitems");
        // the navigation's topics, and the project's work items: the only one is shown in the form below the list
        waitFor("the work item list", "workbench", () -> text().contains("B-1 - Bench top"));
        Browser.screenshot(browser, "workbench");
        // the form's Edit loads the work item for editing and opens its fields' editors, the title's among them
        browser.findElement(By.xpath("//img[contains(@src, '/actions/edit.gif')]/..")).click();
        waitFor("the title's editor", "workitem-edit", () -> titleEditor() != null);
        Browser.screenshot(browser, "workitem-edit");
        // a new title, saved by the form's Save, is the work item's title in the tracker
        WebElement title = titleEditor();
        title.clear();
        title.sendKeys("Bench top, saved");
        // the editor takes in typed text after its key handler's pause (JSDelayedHandler, 300 ms after the last handling)
        Thread.sleep(1000);
        browser.findElement(By.xpath("//img[contains(@src, '/actions/save.gif')]/..")).click();
        // the confirmation dialog's green button saves
        By confirm = By.className("cydevia-EasyDialog-buttonGreen");
        // alertless() fails at once on an alert, such as a failed call, instead of waiting out the
        // minute.
        waitFor("the save's confirmation", "workitem-save", () -> alertless() && !browser.findElements(confirm).isEmpty());
        browser.findElement(confirm).click();
        // Done when the tracker holds the new title, read as admin.
        waitFor("the saved title", "workitem-saved", () -> alertless() && server.asAdmin(() -> server.trackerService.getWorkItem("bench", "B-1").getTitle()).equals("Bench top, saved"));
        Browser.screenshot(browser, "workitem-saved");
    }

    /** Whether the page shows no alert; else fails with its text. */
    private static boolean alertless() {
        try {
            // switchTo().alert() throws NoAlertPresentException when there is none, which gives
            // true. An alert's text ends up in the AssertionError, which the catch does not take.
            throw new AssertionError("the page alerts: " + browser.switchTo().alert().getText());
        } catch (NoAlertPresentException e) {
            return true;
        }
    }

    @Test
    public void wikiPage() throws Exception {
        // a wiki page as the wiki renders it: its macros are elements whose id names them (here the project's activity stream)
        String macro = "cydevia_wiki macro name=activity-stream;params=project=bench";
        // The empty inner div is the macro's only child before the client renders into it.
        browser.get(hostPage("com.cydevia.WIKI", "<script>var CYDEVIA_PAGE = {};</script><h1>Home</h1><div id=\"" + macro + "\"><div></div></div>"));
        // WikiEntry puts the macro's filter before its content, which the activity service renders
        waitFor("the activity stream", "wiki", () -> String.valueOf(((JavascriptExecutor) browser).executeScript(
                "var m = document.getElementById(arguments[0]); return m.childNodes.length > 1 ? m.lastChild.innerHTML : ''", macro)).contains("activity_stream"));
        Browser.screenshot(browser, "wiki");
    }
}
