package com.cydevia.alm.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

/** Headless Chromium, as the web front's tests drive it (the machine's chromedriver and chromium). */
final class Browser {

    private Browser() {
    }

    /** A new headless browser with a profile of its own, its window 1280x900. */
    static WebDriver open() throws IOException {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // Each browser gets a new temporary profile, so cookies and sessions never carry over
        // between tests; the folder is not removed afterwards. The disable flags keep the browser
        // off outside services.
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--user-data-dir=" + Files.createTempDirectory("chromium-profile"));
        // the console's messages, which the tests print when a page fails
        LoggingPreferences logs = new LoggingPreferences();
        logs.enable(LogType.BROWSER, Level.ALL);
        // chromedriver reads the log settings under this capability name.
        options.setCapability("goog:loggingPrefs", logs);
        ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build();
        WebDriver driver = new ChromeDriver(service, options);
        // A fixed size keeps layouts and screenshots alike from run to run.
        driver.manage().window().setSize(new Dimension(1280, 900));
        return driver;
    }

    /** Saves what the browser shows as target/screenshots/<name>.png. */
    static void screenshot(WebDriver driver, String name) throws IOException {
        File shot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
        File target = new File("target/screenshots", name + ".png");
        // The folder may not exist yet. A rerun overwrites an earlier shot of the same name.
        target.getParentFile().mkdirs();
        Files.copy(shot.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
