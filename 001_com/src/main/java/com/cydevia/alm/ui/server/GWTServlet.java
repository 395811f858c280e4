/*
 * Serves the GWT web application's files from the war folder of the com.cydevia.alm.ui bundle.
 * service sends .nocache.js requests through serveJavascript, which strips the generated segment
 * from the name, and everything else through serveResource. serveResource sets a content type,
 * builds CSS on demand, and streams other files only when their canonical path lies within the war
 * folder. CSS comes from a development SCSS compiler loaded by reflection, or from precompiled
 * files once that class is known to be absent. The war location and the compiler-absent flag are
 * static and shared by all requests.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GWTServlet extends HttpServlet {
    @NotNull
    private static final Logger logger = Logger.getLogger(GWTServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Cached war folder path, filled on first use by getFilesLocation.
     */
    private static String location;
    @NotNull
    private static final String gwtAppPrefix = "/cydevia/gwt";
    @NotNull
    private static final String gwtNocacheSuffix = ".nocache.js";
    /**
     * Set once the development compiler class is not found, so later requests skip the class
     * lookup and go straight to precompiled CSS.
     */
    private static boolean developmentScssCompilerNotFound;

    /**
     * Assumes every request URI starts with /cydevia/gwt; the prefix is cut by length without
     * checking.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ClassCastException {
        String uri = request.getRequestURI();
        String relativeUri = uri.substring(gwtAppPrefix.length());
        if (uri.endsWith(gwtNocacheSuffix)) {
            serveJavascript(request, response, relativeUri);
        } else {
            serveResource(request, response, relativeUri);
        }
    }

    private void serveResource(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull String uri) {
        try {
            // The content type is set before any body bytes are written. Extensions that
            // setContentType does not list leave it unset.
            setContentType(uri, response);
            // Any name ending in "css", including ".scss", is built as CSS rather than read as a
            // file.
            if (uri.endsWith("css")) {
                serveCss(request, response, uri);
            } else {
                File file = getFile(uri);
                // A file outside the war folder is logged as not found rather than served.
                if (file.exists() && isInsideFilesLocation(file)) {
                    copyResource(new FileInputStream(file), response.getOutputStream());
                } else {
                    logger.warn("Could not find file: " + file.getAbsolutePath() + ", resource will be ignored.");
                }
            }
        } catch (Exception ex) {
            // Exceptions stop here, so the request just ends. A client abort anywhere in the cause
            // chain is not logged.
            if (ExceptionUtils.findException(ex, ClientAbortException.class) == null) {
                logger.error("Error serving resource.", ex);
            }
        }
    }

    @NotNull
    private File getFile(@NotNull String uri) {
        return new File(getFilesLocation() + uri);
    }

    private static boolean isInsideFilesLocation(@NotNull File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so "war/../secret" resolves outside the
        // base and fails. Appending the separator keeps a sibling such as "war2" from passing a
        // plain prefix test against "war".
        String base = new File(getFilesLocation()).getCanonicalPath();
        String path = file.getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(basePrefix);
    }

    private void serveCss(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull String uri) throws Exception {
        ScssPermutation permutation = createPermutation(request, uri);
        OutputStream outputStream = response.getOutputStream();
        serveCssImpl(permutation, outputStream);
    }

    private static void serveCssImpl(@NotNull ScssPermutation permutation, @NotNull OutputStream outputStream) throws Exception,
            FileNotFoundException, IOException {
        if (!serveCssInDevelopment(permutation, outputStream)) { // in the production we use precompiled SCSS
            // The precompiled file is the permutation's file name plus ".css" under
            // war/gwt/cydevia.
            InputStream is = new FileInputStream(BundleHelper.getPath("com.cydevia.alm.ui", "war/gwt/cydevia") + permutation.getPermutationFileName() + ".css");
            copyResource(is, outputStream);
        }
    }

    @NotNull
    private static ScssPermutation createPermutation(@NotNull HttpServletRequest request, @NotNull String uri) {
        // A uri with no slash gives lastIndexOf -1, so the whole uri is used as the file name.
        String fileName = uri.substring(uri.lastIndexOf('/') + 1);
        String userAgent = request.getHeader("user-agent");
        return new ScssPermutation(fileName, userAgent, isCompactMode(request));
    }

    private static boolean isCompactMode(@NotNull HttpServletRequest request) {
        String compactModeParam = request.getParameter("compactMode");
        // A compactMode request parameter overrides the user's setting. Any value other than
        // "true" (ignoring case) means false.
        return compactModeParam == null ? getCompactUIMode() : Boolean.parseBoolean(compactModeParam);
    }

    private static boolean serveCssInDevelopment(@NotNull ScssPermutation permutation, @NotNull OutputStream outputStream) throws Exception {
        if (developmentScssCompilerNotFound) {
            return false;
        }

        try {
            final Class<?> clazz = Class.forName("com.cydevia.alm.server.util.scss.CydeviaScssCompiler");
            final Method method = clazz.getMethod("serveCssInDevelopment", ScssPermutation.class, OutputStream.class);
            // The method is static, hence the null target. Only ClassNotFoundException falls back
            // to precompiled CSS; a missing method or a failure inside the compiler propagates to
            // the caller.
            method.invoke(null, permutation, outputStream);
            return true;
        } catch (ClassNotFoundException e) {
            developmentScssCompilerNotFound = true;
            return false;
        }
    }

    /**
     * Builds the CSS without a request, so no user agent and non-compact mode. Throws for paths
     * outside war/gwt/cydevia and returns null if generation fails.
     */
    @Nullable
    public static String getCssFileContent(@NotNull String filePath) {
        if (filePath.startsWith("war/gwt/cydevia")) {

            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            ScssPermutation permutation = new ScssPermutation(fileName, null, false);

            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096)) {
                serveCssImpl(permutation, outputStream);
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                return outputStream.toString();
            } catch (Exception e) {
                logger.error("Error processing file: " + filePath, e);
            }
        } else {
            throw new IllegalArgumentException("file path must start with war/gwt/cydevia, but is: " + filePath);
        }

        return null;
    }

    /**
     * Reads in 64 KiB chunks until end of stream. It always closes the output and then the input,
     * even if reading or writing fails, so callers must not reuse either stream.
     */
    public static void copyResource(@NotNull InputStream is, @NotNull OutputStream os) throws IOException {
        try {
            try {
                final byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    private void serveJavascript(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull String uri) {
        int idx = -1, noCacheIdx = uri.indexOf(gwtNocacheSuffix), prev = 0;
        // nocache suffix is always the last part
        // generated part is always right before this suffix
        // find the dot that is closest to nocache suffix without overlapping
        while ((idx = uri.indexOf(".", idx + 1)) < noCacheIdx) {
            prev = idx;
        }
        uri = uri.substring(0, prev) + gwtNocacheSuffix;
        serveResource(request, response, uri);
    }

    private static void setContentType(@NotNull String uri, @NotNull HttpServletResponse response) {
        if (uri.endsWith(".js")) {
            response.setContentType("text/javascript");
        } else if (uri.endsWith(".html")) {
            response.setContentType("text/html");
        } else if (uri.endsWith(".png")) {
            response.setContentType("image/png");
        } else if (uri.endsWith("css")) {
            response.setContentType("text/css");
        }
    }

    @NotNull
    public static String getJsTimestamp() {
        String buildNumber = BootPlugin.getCydeviaBuildNumber();
        if (!ObjectUtils.emptyString(buildNumber)) {
            // Dots become underscores, so build "3.2.1" yields "3_2_1".
            return buildNumber.replaceAll("\\.", "_");
        }
        // Without a build number, the nocache script's last-modified time in milliseconds is used,
        // or 0 if that file does not exist.
        return String.valueOf(new File(getFilesLocation() + "com.cydevia.UI/com.cydevia.UI.nocache.js").lastModified());
    }

    public static boolean getCompactUIMode() {
        // Only the exact stored value "yes" turns the mode on; null or any other value means off.
        return "yes".equals(UICustomizationDataProvider.getUserDataValue("compact_ui"));
    }

    public static boolean getHighContrastUIMode() {
        return "yes".equals(UICustomizationDataProvider.getUserDataValue("high_contrast"));
    }

    @NotNull
    private static String getFilesLocation() {
        if (GWTServlet.location == null) {
            GWTServlet.location = BundleHelper.getPath("com.cydevia.alm.ui", "war/");
        }
        return GWTServlet.location;
    }

}
