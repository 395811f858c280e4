// Stand-in for the host's boot plug-in: the product's name, edition, version and build, read from System properties.
package com.cydevia.core.boot;

public final class BootPlugin {

    private BootPlugin() {
    }

    /** System property alm.build; added to resource URLs so that browsers reload them after an update. */
    public static String getCydeviaBuildNumber() {
        return System.getProperty("alm.build", getCydeviaVersion());
    }

    /** System property alm.productId, e.g. "alm". */
    public static String getCydeviaProductId() {
        return System.getProperty("alm.productId", "alm");
    }

    /** System property alm.productLink: the product's web page, empty when not set. */
    public static String getCydeviaProductLink() {
        return System.getProperty("alm.productLink", "");
    }

    /** System property alm.productName. */
    public static String getCydeviaProductName() {
        return System.getProperty("alm.productName", "ALM");
    }

    /** The product name for HTML pages (special characters escaped). */
    public static String getCydeviaProductNameHtml() {
        return getCydeviaProductName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** System property alm.version. */
    public static String getCydeviaVersion() {
        return System.getProperty("alm.version", "1.0");
    }

    /** System property alm.versionName, the version when not set. */
    public static String getCydeviaVersionName() {
        return System.getProperty("alm.versionName", getCydeviaVersion());
    }

    /** Whether this is the requirements edition of the product (System property alm.edition = "requirements"). */
    public static boolean isRequirements() {
        return "requirements".equalsIgnoreCase(System.getProperty("alm.edition"));
    }
}
