// Stand-in for the host's context of one export into a document: the properties read while objects are written into
// it (hours a day for durations shown as hours, the current tree level), kept per thread while the context is open.
package com.cydevia.usdp.persistence;

public class ExportContext implements AutoCloseable {

    private static final ThreadLocal<Properties> PROPERTIES = new ThreadLocal<Properties>();

    public ExportContext() {
        PROPERTIES.set(new Properties());
    }

    public static Properties getProperties() {
        Properties properties = PROPERTIES.get();
        if (properties == null) {
            properties = new Properties();
            PROPERTIES.set(properties);
        }
        return properties;
    }

    @Override
    public void close() {
        PROPERTIES.remove();
    }

    /** The export's properties. */
    public static class Properties {
        /** Hours a day when durations are written as hours; null: durations as they are. */
        public Integer convertDurationsDayHours;
        /** Depth of the work item being written in the exported tree, 0 for a root. */
        public int treeLevel;
    }
}
