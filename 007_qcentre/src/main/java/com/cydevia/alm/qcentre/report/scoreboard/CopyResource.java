/*
 * Copies the scripts, stylesheet, chart movies and images that a generated report needs from the
 * classpath into subfolders of a destination directory. copy decides which groups to write from
 * which subfolders already exist, and copyResourceFromJar performs each single copy, streaming the
 * resource into a file at the same relative path. A folder that already exists is taken as filled
 * and is not written again. HTMLUtility reads DEFAULT_CSS_FILE and IMAGE_MINIMIZE from the
 * constants here.
 */
package com.cydevia.alm.qcentre.report.scoreboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyResource {
    /** Location of images folder */
    public static final String RIA_IMAGES = "/cydevia/ria/images/";
    /** Location of css folder */
    public static final String RIA_CSS = "/cydevia/ria/css/";
    /** Location of javascript folder */
    public static final String RIA_JS = "/cydevia/ria/javascript/pa/";    

    /** Javascript directory name */
    protected static final String JAVASCRIPT_FOLDER = "js";    
    /** Image directory name */
    public static final String IMAGE_FOLDER = "images";
    /** CSS directory name */
    public static final String CSS_FOLDER = "css";
    /** Charts directory name */
    public static final String CHARTS_FOLDER = "Charts";
    
    /** CSS file name */
    public static final String DEFAULT_CSS_FILE = RIA_CSS + "processaudit.css";
    
    /** High level image */
    public static final String HIGH_LEVEL_IMAGE = "level_error.gif";
    /** Normal level image */
    public static final String NORMAL_LEVEL_IMAGE = "level_warning.gif";
    /** Low level image */
    public static final String LOW_LEVEL_IMAGE = "file.gif";
    /** minus image name */
    public static final String IMAGE_MINUS = "control/toggle_minus.gif";
    /** plus image name */
    public static final String IMAGE_PLUS = "control/toggle_plus.gif";
    /** how to fix image name */
    public static final String IMAGE_HOW_TO_FIX = "howToFix.jpg";
    /** Image for error log */
    public static final String IMAGE_ERROR_LOG = "error_log.gif";
    /** Image for to minimize portlet */
    public static final String IMAGE_MINIMIZE = "control/minimize_portlet.gif";
    /** Image for to maximize portlet */
    public static final String IMAGE_MAXIMAZE = "control/mimaximize_portlet.gif";
    /** Help image name */
    public static final String IMAGE_HELP = "control/help.gif";
    
    /** Image for down arrow */
    public static final String IMAGE_DOWN_ARROW = "down_arrow.jpg";
    
    /** Component representation */
    public static final String IMAGE_ARTIFACT_COMPONENT = "artifact_component.gif";

    /** Package representation */
    public static final String IMAGE_ARTIFACT_PACKAGE = "artifact_package.gif";
    
    /** Type representation */
    public static final String IMAGE_ARTIFACT_TYPE = "artifact_type.gif";    
    
    /** Method representation */
    public static final String IMAGE_ARTIFACT_METHOD = "artifact_method.gif";    

    /** Image for violations */
    public static final String IMAGE_VIOLATION = "Violation.gif";
    
    /** Image for violations list */
    public static final String IMAGE_VIOLATION_LIST = "ViolationsList.gif";
    
    /** Image for No violations */
    public static final String IMAGE_NO_VIOLATION = "NoViolation.gif";
    
    /** Image for list of no violations */
    public static final String IMAGE_N0_VIOLATION_LIST = "NoViolationsList.gif";
    
    /**
     * Propagates whatever copyResourceFromJar throws. A resource missing from the classpath aborts
     * the copy with an IllegalArgumentException, and files copied before it stay in place.
     */
    public static void copy(File destinationDir) throws Exception {
        File jsOutputDir = new File(destinationDir, JAVASCRIPT_FOLDER);
        File cssOutputDir = new File(destinationDir, CSS_FOLDER);
        File flashOutputDir = new File(destinationDir, CHARTS_FOLDER);
        File imagesDir = new File(destinationDir, IMAGE_FOLDER);

        // The images folder is created up front because neither copy group below depends on it.
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }

        // The four scripts are copied only when the js folder did not exist, so rerunning against
        // the same destination leaves existing scripts untouched.
        if (!jsOutputDir.exists()) {
            jsOutputDir.mkdirs();
                CopyResource
                    .copyResourceFromJar("toggle.js", jsOutputDir);
                CopyResource.copyResourceFromJar(
                    "selection.js", jsOutputDir);
                CopyResource.copyResourceFromJar(
                    "resize.js", jsOutputDir);
                CopyResource.copyResourceFromJar(
                    "highlight.js", jsOutputDir);

        }

        // The stylesheet, chart movies and all images are copied only when neither the css folder
        // nor the Charts folder exists. If either one is present, this whole group is skipped,
        // images included.
        if (!cssOutputDir.exists()
            && !flashOutputDir.exists()) {
            destinationDir.mkdir();
            cssOutputDir.mkdir();
            // DEFAULT_CSS_FILE is an absolute classpath path, so the file lands at that same
            // nested path under the css folder rather than directly inside it.
            copyResourceFromJar(DEFAULT_CSS_FILE, cssOutputDir);
            
            // The Charts folder is not created here; copyResourceFromJar makes it before writing.
            copyResourceFromJar("FC_2_3_MSLine_2.swf", flashOutputDir);
            copyResourceFromJar("FC_2_3_Radar.swf", flashOutputDir);
      
            copyResourceFromJar("local_title.gif", imagesDir);

            
            copyResourceFromJar(HIGH_LEVEL_IMAGE, imagesDir);
            copyResourceFromJar(NORMAL_LEVEL_IMAGE, imagesDir);
            copyResourceFromJar(LOW_LEVEL_IMAGE, imagesDir);        
            copyResourceFromJar(IMAGE_MINUS, imagesDir);
            copyResourceFromJar(IMAGE_PLUS, imagesDir);
            copyResourceFromJar(IMAGE_ERROR_LOG, imagesDir);
           
            copyResourceFromJar(IMAGE_HOW_TO_FIX, imagesDir);
            copyResourceFromJar(IMAGE_MINIMIZE, imagesDir);
            copyResourceFromJar(IMAGE_MAXIMAZE, imagesDir);
            copyResourceFromJar(IMAGE_HELP, imagesDir);
            copyResourceFromJar(IMAGE_DOWN_ARROW, imagesDir);
            copyResourceFromJar(IMAGE_ARTIFACT_PACKAGE, imagesDir);
            copyResourceFromJar(IMAGE_ARTIFACT_TYPE, imagesDir);
            copyResourceFromJar(IMAGE_ARTIFACT_METHOD, imagesDir);
            copyResourceFromJar(IMAGE_ARTIFACT_COMPONENT, imagesDir);
            copyResourceFromJar(IMAGE_VIOLATION, imagesDir);
            copyResourceFromJar(IMAGE_VIOLATION_LIST, imagesDir);
            copyResourceFromJar(IMAGE_NO_VIOLATION, imagesDir);
            copyResourceFromJar(IMAGE_N0_VIOLATION_LIST, imagesDir);
        }
    }

    /**
     * Class.getResourceAsStream looks up a name without a leading slash relative to this class's
     * package, and a name starting with a slash from the classpath root. The target file keeps the
     * same relative path under destinationDir.
     */
    private static void copyResourceFromJar(String toCopy, File destinationDir) throws IOException {
        byte[] buf = new byte[1024];
        InputStream in = null;
        FileOutputStream out = null;
        int n;

        destinationDir.mkdirs();

        try {
            in = CopyResource.class.getResourceAsStream(toCopy);

            if (in == null) {
                throw new IllegalArgumentException(
                        "Resource " + toCopy + " does not exist in this package.");
            }

            File target = new File(destinationDir, toCopy);
            // Needed for names that contain folders, such as control/toggle_minus.gif, which lands
            // in a control subfolder.
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);

            // Copies in 1 KB chunks; n is the count actually read, so a short final read writes
            // only that many bytes.
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }

        } finally {
            // Close failures are ignored, so an exception raised by the copy itself is the one
            // that propagates.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
