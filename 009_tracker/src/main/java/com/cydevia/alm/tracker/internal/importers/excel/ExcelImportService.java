/*
 * Serializes Excel import configurations to and from XML with XStream, wraps a configuration as an
 * import template, parses workbooks into ExcelDocument instances and runs work-item imports
 * through WorkItemImporter. The XStream instance is set up once in the constructor and shared by
 * readConfiguration and writeConfiguration. importWorkItems first checks whether any field rule
 * targets test steps and, if one does, asks the tracker policy before importing.
 * canImportFieldOfType tells which field types a mapping can target.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.importer.IImportTemplate;
import com.cydevia.alm.tracker.importer.IWorkItemImportResult;
import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.excel.ExcelImportConfiguration;
import com.cydevia.alm.tracker.importer.excel.ExcelImportContext;
import com.cydevia.alm.tracker.importer.excel.IExcelImportService;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ExcelImportService implements IExcelImportService {

    /**
     * Defaults to 20 unless the system property sets another number. It is handed to each document
     * at parse time, so changing it affects only documents parsed later.
     */
    private int maxValuesCount = Integer.getInteger("com.cydevia.excelImport.maxValuesCount", 20); //$NON-NLS-1$
    private XStream xstream = new XStream(new DomDriver());
    private IConditionsRegistry conditionsRegistry;

    public ExcelImportService() {
        // Without references, an object reached twice is written twice instead of as a
        // back-reference in the XML.
        xstream.setMode(XStream.NO_REFERENCES);
        // Security is switched to an allow list, so apart from the basic types XStream permits by
        // default, only types in the configuration's package and its subpackages can be read.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { ExcelImportConfiguration.class.getPackage().getName() + ".**" }); //$NON-NLS-1$
        // Aliases give short element names in the XML instead of full class names; renaming one
        // would stop XML written with the old name from being read.
        xstream.alias("excelImportConfiguration", ExcelImportConfiguration.class); //$NON-NLS-1$
        xstream.alias("workItemRule", ExcelImportConfiguration.WorkItemRule.class); //$NON-NLS-1$
        xstream.alias("cellCondition", ExcelImportConfiguration.CellCondition.class); //$NON-NLS-1$
        xstream.alias("fieldRule", ExcelImportConfiguration.FieldRule.class); //$NON-NLS-1$
        xstream.alias("map", LinkedHashMap.class); //$NON-NLS-1$
        // Implicit collections write cellConditions entries as repeated elements directly inside
        // the condition, with no wrapping list element.
        xstream.addImplicitCollection(ExcelImportConfiguration.RuleCondition.class, "cellConditions"); //$NON-NLS-1$
        xstream.addImplicitCollection(ExcelImportConfiguration.TestStepsRowCondition.class, "cellConditions"); //$NON-NLS-1$
    }

    public void setConditionsRegistry(IConditionsRegistry conditionsRegistry) {
        this.conditionsRegistry = conditionsRegistry;
    }

    public int getMaxValuesCount() {
        return maxValuesCount;
    }

    public void setMaxValuesCount(int maxValuesCount) {
        this.maxValuesCount = maxValuesCount;
    }

    @Override
    public ExcelImportConfiguration readConfiguration(InputStream xmlIn) {
        // xstream loads classes using the class loader from the thread context,
        // so this class's loader is set for the time of reading
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return (ExcelImportConfiguration) xstream.fromXML(xmlIn);
        } finally {
            // The loader is restored in finally, so the caller's loader is back even when parsing
            // fails.
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    @Override
    public void writeConfiguration(ExcelImportConfiguration configuration, OutputStream xmlOut) {
        // This changes the passed configuration: mapping entries whose value is null are removed
        // before writing.
        removeNullMappings(configuration);
        try {
            // Text is encoded as UTF-8; every Java platform must support UTF-8, so the catch is
            // not expected to run.
            xstream.toXML(configuration, new OutputStreamWriter(xmlOut, "UTF-8")); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void removeNullMappings(ExcelImportConfiguration configuration) {
        if (configuration.getWorkItemRules() == null) {
            return;
        }
        for (ExcelImportConfiguration.WorkItemRule workItemRule : configuration.getWorkItemRules()) {
            if (workItemRule.getFieldRules() == null) {
                continue;
            }
            for (ExcelImportConfiguration.FieldRule fieldRule : workItemRule.getFieldRules()) {
                LinkedHashMap<String, String> mapping = fieldRule.getMapping();
                if (mapping != null) {
                    Collection<String> uselessKeys = new ArrayList<String>();

                    // Keys are gathered first and removed afterwards, since removing entries while
                    // iterating the key set would throw a ConcurrentModificationException.
                    for (String value : mapping.keySet()) {
                        if (mapping.get(value) == null) {
                            uselessKeys.add(value);
                        }
                    }

                    mapping.keySet().removeAll(uselessKeys);
                }
            }
        }

    }

    @Override
    public IImportTemplate createImportTemplate(final ExcelImportConfiguration configuration) {
        // The template has no name, label or context id. Its content is serialized anew on each
        // getContent call, so later edits to the configuration show up and null mappings are
        // stripped from it each time.
        return new IImportTemplate() {

            @Override
            public String getName() {
                return null;
            }

            @Override
            public String getLabel() {
                return null;
            }

            @Override
            public IContextId getContextId() {
                return null;
            }

            @Override
            public InputStream getContent() {
                ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
                writeConfiguration(configuration, xmlOut);
                return new ByteArrayInputStream(xmlOut.toByteArray());
            }

        };
    }

    @Override
    public IExcelImportService.IExcelDocument parseDocument(InputStream input) {
        // The current maxValuesCount is fixed into the document here.
        return new ExcelDocument(input, maxValuesCount);
    }

    @Override
    @NotNull
    public IWorkItemImportResult importWorkItems(
            @NotNull
            IExcelImportService.IExcelDocument excelDocument, @NotNull
    ExcelImportConfiguration configuration, @NotNull
    ExcelImportContext context) {
        Objects.requireNonNull(configuration, "configuration is null");

        // Test-step imports need an extra policy check, which is made only when a field rule maps
        // a test step field.
        if (importsTestSteps(configuration)) {
            ITrackerPolicy trackerPolicy = context.getProject().getTrackerService().getTrackerPolicy();

            trackerPolicy.checkCanUseExcelImportOfTestSteps();
        }

        // Each call builds its own importer and FieldNameProvider; only the conditions registry is
        // shared between calls.
        WorkItemImporter importer = new WorkItemImporter(excelDocument, configuration, context, new FieldNameProvider(), conditionsRegistry);
        return importer.importWorkItems();
    }

    /**
     * Returns true at the first field rule whose non-empty field name ExportField maps to a test
     * step field; null rule lists, null field-rule lists and empty field names are skipped.
     */
    private boolean importsTestSteps(ExcelImportConfiguration configuration) {
        List<ExcelImportConfiguration.WorkItemRule> rules = configuration.getWorkItemRules();

        if (rules == null) {
            return false;
        }

        for (ExcelImportConfiguration.WorkItemRule rule : rules) {
            if (rule.getFieldRules() != null) {
                for (ExcelImportConfiguration.FieldRule fieldRule : rule.getFieldRules()) {
                    if (!ObjectUtils.emptyString(fieldRule.getField())) {
                        ExportField exportField = ExportField.fromString(fieldRule.getField());

                        if (exportField.isTestStepField()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean canImportFieldOfType(IType fieldType) {
        // Accepted types are primitives other than test steps, single and multi enums, multi
        // references to Comment, single or multi references to Category and User, and lists of
        // Hyperlink or LinkedWorkItem structs; all other types return false.
        if ((TypeHelper.isPrimitive(fieldType) && !TypeHelper.isTestSteps(fieldType)) || TypeHelper.isEnumSingle(fieldType) || TypeHelper.isEnumMulti(fieldType) || TypeHelper
                .isMultiReference(fieldType, "Comment") //$NON-NLS-1$
                || TypeHelper.isMultiReference(fieldType, "Category") || TypeHelper.isReference(fieldType, "Category") // a reference to a category //$NON-NLS-1$ //$NON-NLS-2$
                || TypeHelper.isMultiReference(fieldType, "User") || TypeHelper.isReference(fieldType, "User") //$NON-NLS-1$ //$NON-NLS-2$
                || TypeHelper.isListOfStruct(fieldType, "Hyperlink") //$NON-NLS-1$
                || TypeHelper.isListOfStruct(fieldType, "LinkedWorkItem")) { //$NON-NLS-1$
            return true;
        }

        return false;
    }
}
