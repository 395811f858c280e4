/*
 * Reads and writes nested table-configuration data as XML through one XStream instance that is set
 * up in the instance initializer. processConfig turns a data object into UTF-8 bytes headed by an
 * XML declaration, and processData parses a stream back into objects. The security setup rejects
 * every type except the nested data classes, ArrayList, String, primitives and null, so a document
 * naming any other class fails to load. The data model nests contexts, each holding named
 * configurations, and each configuration holds column and sort-column entries that share one
 * implementation class.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Table config data handler. It uses xstream and supports storing of multiple contexts and configurations.
 */
public class TableConfigurationsDataHandler extends AbstractDataHandler {

    /**
     * Shared by reading and writing, so every setting made in the initializer below applies to
     * both directions.
     */
    private XStream xstream = new XStream(new DomDriver());

    {
        // Without references, the XML carries no reference paths, and an object that appears twice
        // is written out in full each time.
        xstream.setMode(XStream.NO_REFERENCES);
        // Applies the alias, attribute and implicit-collection annotations so the XML uses names
        // such as workitems-table-configurations instead of class names.
        xstream.processAnnotations(TableConfigurationsData.class);
        // Adding NONE clears all earlier permissions, so it must come first and the allowances
        // after it build the whitelist.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // Any new class stored in the data must be listed here, or reading a document that
        // contains it fails.
        xstream.allowTypes(new Class[] {
                TableConfigurationsData.class,
                TableConfigurationsData.ContextConfiguration.class,
                TableConfigurationsData.Configuration.class,
                TableConfigurationsData.ColumnsImpl.class,
                ArrayList.class,
                String.class });
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // This handler does not combine configurations, so every merge request throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The writer encodes as UTF-8 to match the encoding named in the declaration written next.
        Writer writer = new OutputStreamWriter(baos, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xstream.toXML(data, writer);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        // use this class's loader while deserializing so the data classes can be resolved
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            // The returned object is whatever the root element maps to, normally a
            // TableConfigurationsData, and the caller casts it.
            return xstream.fromXML(content);
        } finally {
            // Runs even when parsing throws, so the thread's original loader is always restored.
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * The root object, whose context entries are written directly under the root element because
     * the list is implicit.
     */
    @XStreamAlias("workitems-table-configurations")
    public static class TableConfigurationsData {

        @XStreamAlias("context-configurations")
        @XStreamImplicit
        public List<ContextConfiguration> contextConfigurations = new ArrayList<ContextConfiguration>();

        @XStreamAlias("context-configuration")
        public static class ContextConfiguration {
            @XStreamAsAttribute
            public String context;

            @XStreamImplicit
            public List<Configuration> configurations = new ArrayList<Configuration>();

            /**
             * Two contexts are equal when their names match by StringUtils.areEqual and their
             * configuration lists hold equal entries in the same order.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                if (obj instanceof ContextConfiguration) {
                    ContextConfiguration contextConfiguration = (ContextConfiguration)obj;
                    if (StringUtils.areEqual(context, contextConfiguration.context) &&
                            configurations.equals(contextConfiguration.configurations)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }

        @XStreamAlias("configuration")
        public static class Configuration {

            @XStreamAsAttribute
            public String name;

            /**
             * This field has no alias, so its entries are written inside an element named after
             * the field.
             */
            private List<ColumnsImpl> columns = new ArrayList<ColumnsImpl>();

            @XStreamAlias("sort-by")
            private List<ColumnsImpl> sortColumns = new ArrayList<ColumnsImpl>();

            /**
             * Only objects made by newColumnInstance can be added, because any other Column
             * implementation fails the cast.
             */
            public void addColumn(Column column) {
                columns.add((ColumnsImpl)column);
            }

            /**
             * Returns a new list each call, so adding to or removing from it leaves the
             * configuration unchanged.
             */
            public List<Column> getColumns() {
                List<Column> result = new ArrayList<Column>();
                for (ColumnsImpl column : columns) {
                    result.add(column);
                }
                return result;
            }

            public void addSortColumn(SortColumn sortColumn) {
                sortColumns.add((ColumnsImpl)sortColumn);
            }

            public List<SortColumn> getSortedColumns() {
                List<SortColumn> result = new ArrayList<SortColumn>();
                for (SortColumn sortColumn : sortColumns) {
                    result.add(sortColumn);
                }
                return result;
            }

            /**
             * Keeps the name and empties both lists in place.
             */
            public void clearAllColumnsExceptConfigName() {
                if (columns != null) {
                    columns.clear();
                }
                if (sortColumns != null) {
                    sortColumns.clear();
                }
            }

            /**
             * Column order matters, because List.equals compares the entries position by position.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                if (obj instanceof Configuration) {
                    Configuration configuration = (Configuration)obj;
                    if (columns.equals(configuration.columns) && sortColumns.equals(configuration.sortColumns) &&
                            StringUtils.areEqual(name, configuration.name)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }

        /**
         * Leaves descending null, so one ColumnsImpl type can serve as a plain column without a
         * sort direction.
         */
        public static Column newColumnInstance(String id, Integer width) {
            ColumnsImpl newInstance = new ColumnsImpl();
            newInstance.id = id;
            newInstance.width = width;
            return (Column)newInstance;
        }

        /**
         * Leaves width null, the mirror case of newColumnInstance.
         */
        public static SortColumn newSortColumnInstance(String id, Boolean descending) {
            ColumnsImpl newInstance = new ColumnsImpl();
            newInstance.id = id;
            newInstance.descending = descending;
            return (SortColumn)newInstance;
        }

        private interface CommonColumnsInterface {
            public String getId();
        }

        public static interface SortColumn extends CommonColumnsInterface {
            public Boolean getDescending();
        }

        public static interface Column extends CommonColumnsInterface {
            public Integer getWidth();
        }

        /**
         * One class implements both roles, so a column has null descending and a sort column has
         * null width.
         */
        @XStreamAlias("column")
        private static class ColumnsImpl implements Column, SortColumn {
            @XStreamAsAttribute
            private String id;

            @XStreamAsAttribute
            private Boolean descending;

            @XStreamAsAttribute
            private Integer width;

            public String getId() {
                return id;
            }

            public Boolean getDescending() {
                return descending;
            }

            public Integer getWidth() {
                return width;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                if (obj instanceof ColumnsImpl) {
                    ColumnsImpl columns = (ColumnsImpl)obj;
                    // All three fields take part, so a column and a sort column with the same id
                    // are still unequal when one direction or width differs.
                    if (StringUtils.areEqual(id, columns.id) && JSSharedUtil.areEqual(descending, columns.descending) &&
                            JSSharedUtil.areEqual(width, columns.width)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof TableConfigurationsData) {
                TableConfigurationsData tableConfigurations = (TableConfigurationsData)obj;
                // Equal when both hold equal contexts in the same order.
                return contextConfigurations.equals(tableConfigurations.contextConfigurations);
            }
            return false;
        }
    }
}
