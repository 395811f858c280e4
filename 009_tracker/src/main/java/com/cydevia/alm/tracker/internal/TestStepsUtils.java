/*
 * Converts test steps between an HTML table inside rich text and the ITestSteps structure, and
 * finds the steps of a work item. Reading picks the first table whose first row holds th or td
 * cells. That row yields the column keys, and each later row with visible content yields one step
 * made of cell inner HTML. Writing emits a table whose header cells carry ids of the form
 * testStepKey: plus the key id, which the reader turns back into keys, so both directions depend
 * on that prefix. Lookup prefers a test-steps custom field and otherwise parses the rendered
 * description.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.TextExtractor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStepsUtils {
    public static final String TYPE_ID = "struct:TestSteps";
    /**
     * Id given to generated tables; reading does not look for it and finds tables by their header
     * row instead.
     */
    public static final String CYDEVIA_TESTSTEPS_TABLE = "cydevia_teststeps_table";
    private static final String STYLE = "style";
    private static final String TABLE_STYLE = "margin: auto;" +
            "empty-cells: show;" +
            "border-collapse: collapse;" +
            "border: 1px solid #CCCCCC;";
    private static final String TH_STYLE = "white-space: nowrap; height: 12px;" +
            "text-align: left;" +
            "vertical-align: top;" +
            "font-weight: bold;" +
            "background-color: #F0F0F0;" +
            "border: 1px solid #CCCCCC;" +
            "padding: 5px;";
    private static final String TD_STYLE = "height: 12px;" +
            "text-align: left;" +
            "vertical-align: top;" +
            "line-height: 18px;" +
            "border: 1px solid #CCCCCC;" +
            "padding: 5px;";
    private static final String ID = "id";
    /**
     * Prefix of header cell ids; the text after it is the column key id, read back by
     * getKeyFromElementId.
     */
    private static final String ID_PREFIX = "testStepKey:";

    /**
     * Returns null in every failure case: no headed table, no keys, no row with content, or any
     * exception, which is logged at info level and not rethrown.
     */
    public static ITestSteps fromHtml(IWorkItem testCase, String steps) {
        try {
            Element firstTable = getFirstTableWithHeader(steps);
            if (firstTable == null) {
                return null;
            }

            List<String> testStepsValueIds = getTableKeys(firstTable);
            if (testStepsValueIds.isEmpty()) {
                return null;
            }

            return parseTestStepsFromTable(testCase, firstTable, testStepsValueIds);
        } catch (Exception ex) {
            Logger.getLogger(TestStepsUtils.class).info(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Same as toHtml(testSteps, false), so the table itself stays editable.
     */
    @Deprecated
    public static String toHtml(ITestSteps testSteps) {
        return toHtml(testSteps, false);
    }

    /**
     * Same as toHtml(keys, false): an editable table with the header and one blank row.
     */
    @Deprecated
    public static String toHtml(List<ITestStepKeyOpt> keys) {
        return toHtml(keys, false);
    }

    /**
     * Throws IllegalArgumentException for null; renders the header from the keys and one row per
     * stored step.
     */
    public static String toHtml(ITestSteps testSteps, boolean readOnly) {
        if (testSteps == null) {
            throw new IllegalArgumentException("'testSteps' cannot be null");
        }

        return toHtml(testSteps.getKeys(), testSteps.getSteps(), readOnly);
    }

    /**
     * Renders only the header and, because the step list is empty, one placeholder row with a
     * &nbsp; cell per key.
     */
    public static String toHtml(List<ITestStepKeyOpt> keys, boolean readOnly) {
        if (keys == null) {
            throw new IllegalArgumentException("'keys' cannot be null");
        }

        return toHtml(keys, Collections.<ITestStep>emptyList(), readOnly);
    }

    /**
     * Returns an empty string when there are no keys. Header cells show the key name, or the id
     * when the name is null, and get a title from the key's description property; step values are
     * appended as their HTML content unchanged.
     */
    private static String toHtml(List<ITestStepKeyOpt> keys, List<ITestStep> steps, boolean readOnly) {
        if (keys.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // x counts all keys and y counts those whose width ends in px; if any column lacks a pixel
        // width the table gets width:80%. E.g. widths 100px, 200px and 30% give x=3, y=2, so 80%
        // is added.
        int x = 0;
        int y = 0;
        String tableWidth = "";
        for (ITestStepKeyOpt key: keys) {
            if (key.getColumnWidth() != null && !key.getColumnWidth().isEmpty() && key.getColumnWidth().endsWith("px")) {
                y++;
            }
            x++;
        }

        if (x != y) {
            tableWidth = "width:80%;";
        }
        Map<String, String> attrs = new HashMap<>();
        attrs.put(ID, CYDEVIA_TESTSTEPS_TABLE);
        attrs.put(STYLE, TABLE_STYLE+tableWidth);
        // readOnly marks only the table element as non-editable; header cells are
        // contenteditable=false in either case.
        if (readOnly) {
            attrs.put("contenteditable", "false");
        }
        sb.append(StartTag.generateHTML("table", attrs, false));

        sb.append(StartTag.generateHTML("tr", Collections.<String, String>emptyMap(), false));
        for (ITestStepKeyOpt key: keys) {
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put(ID, getElementIdFromKey(key.getId()));
            attributes.put("contenteditable", "false");
            String style = TH_STYLE;
            String width = key.getColumnWidth();
            if (!ObjectUtils.emptyString(width)) {
                style = style + "width: "+width+";";
            }
            attributes.put(STYLE, style);
            String description = key.getProperty("description");
            if (!ObjectUtils.emptyString(description)) {
                attributes.put("title", description);
            }
            sb.append(StartTag.generateHTML("th", attributes, false));
            String name = key.getName();
            if (name == null) {
                name = key.getId();
            }
            sb.append(name);
            sb.append(EndTag.generateHTML("th"));
        }
        sb.append(EndTag.generateHTML("tr"));

        // Each step becomes a row with one td per value; the cell count follows the step's values,
        // not the number of keys.
        for (ITestStep step: steps) {
            sb.append(StartTag.generateHTML("tr", Collections.<String, String>emptyMap(), false));
            for (Text value: step.getValues()) {
                sb.append(StartTag.generateHTML("td", Collections.singletonMap(STYLE, TD_STYLE), false));
                sb.append(value.getContent());
                sb.append(EndTag.generateHTML("td"));
            }
            sb.append(EndTag.generateHTML("tr"));
        }
        // With no steps a single row of &nbsp; cells is still emitted; reading it back drops that
        // row because its cells count as blank.
        if (steps.isEmpty()) {
            sb.append(StartTag.generateHTML("tr", Collections.<String, String>emptyMap(), false));
            for (int i = 0; i < keys.size(); i++) {
                sb.append(StartTag.generateHTML("td", Collections.singletonMap(STYLE, TD_STYLE), false));
                sb.append("&nbsp;");
                sb.append(EndTag.generateHTML("td"));
            }
            sb.append(EndTag.generateHTML("tr"));
        }
        sb.append(EndTag.generateHTML("table"));

        return sb.toString();
    }

    /**
     * Cuts the source span of the first headed table out of the text and keeps the rest; returns
     * the text unchanged if no table qualifies. getAllElements yields every table in document
     * order, nested ones included.
     */
    public static String removeFirstTableWithHeader(String text){
        Source source = new Source(text);
        for (Element table: source.getAllElements("table")) {
            if (hasTableHeader(table)) {
                return text.substring(0, table.getBegin()) + text.substring(table.getEnd());
            }
        }
        return text;
    }

    public static Element getFirstTableWithHeader(String steps) {
        if (steps == null) {
            return null;
        }
        Source source = new Source(steps);
        return getFirstTableWithHeaderFromDoc(source);
    }

    public static Element getFirstTableWithHeaderFromDoc(Source source) {
        if (source == null) {
            return null;
        }
        for (Element table: source.getAllElements("table")) {
            if (hasTableHeader(table)) {
                return table;
            }
        }
        return null;
    }

    /**
     * A table is headed when its first row contains at least one th or, failing that, one td, so
     * any table whose first row has cells qualifies.
     */
    private static boolean hasTableHeader(Element table) {
        List<Element> tableRows = getTableRows(table);
        if (!tableRows.isEmpty()) {
            List<Element> tableTHs = getTableHeaders(tableRows);
            return !tableTHs.isEmpty();
        }
        return false;
    }

    /**
     * Uses the first row's th cells, falling back to its td cells when it has no th.
     */
    private static List<Element> getTableHeaders(List<Element> rows) {
        List<Element> ths = rows.get(0).getAllElements("th");
        if (ths.isEmpty()) {
            ths = rows.get(0).getAllElements("td");
        }
        return ths;
    }

    /**
     * Rows are the table's child elements; a lone tbody child is unwrapped, otherwise the child
     * elements themselves are returned as rows.
     */
    private static List<Element> getTableRows(Element table) {
        List<Element> rows = table.getChildElements();
        if (rows.size() == 1 && "tbody".equals(rows.get(0).getName())) {
            rows = rows.get(0).getChildElements();
        }
        return rows;
    }

    /**
     * Each header cell's key is the id text after the testStepKey: prefix, or the cell's plain
     * text when the id is absent or lacks the prefix.
     */
    public static List<String> getTableKeys(Element table) {
        List<Element> rows = getTableRows(table);
        List<String> keys = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        if (!rows.isEmpty()) {
            List<Element> ths = getTableHeaders(rows);
            for (Element th: ths) {
                String content = getContent(th);
                String key = getKeyFromElementId(th.getAttributeValue(ID));
                if (key == null) {
                    key = content;
                }
                keys.add(key);
                contents.add(content);
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                // check if it has duplicates
                keys.set(i, null);
                int ix = keys.indexOf(key);
                keys.set(i, key);
                if (ix >= 0) {
                    for (int j = 0; j < keys.size(); j++) {
                        if (key.equals(keys.get(j))) {
                            keys.set(j, contents.get(j));
                        }
                    }
                }
            }
        }

        return new ArrayList<>(keys);
    }

    private static String getKeyFromElementId(String elementId) {
        if (elementId != null && elementId.startsWith(ID_PREFIX)) {
            return elementId.substring(ID_PREFIX.length());
        }
        return null;
    }

    private static String getElementIdFromKey(String keyId) {
        return ID_PREFIX+keyId;
    }

    /**
     * Skips the header row and turns each later row with at least one non-blank cell into a step
     * of cell inner HTML. A cell is non-blank when it has text, an image, or an element of the
     * test-parameter or link class. Returns null when no row qualifies; values per step are not
     * matched against the number of keys.
     */
    public static ITestSteps parseTestStepsFromTable(IWorkItem testCase, Element firstTable, List<String> testStepsValueIds) {
        List<Object> steps = new ArrayList<>();

        List<Element> tableRows = getTableRows(firstTable);
        if (tableRows.size() > 1) {
            for (Element row: tableRows.subList(1, tableRows.size())) {
                List<Element> childNodes = row.getChildElements();
                if (!childNodes.isEmpty()) {
                    boolean atLeastOneChildIsNotEmpty = false;
                    List<String> step = new ArrayList<>();
                    for (int j = 0; j < childNodes.size(); j++) {
                        Element child = childNodes.get(j);
                        atLeastOneChildIsNotEmpty |= !getContent(child).isEmpty()
                                || containsImage(child) || containsTestParameter(child)
                                || containsLiveLink(child);
                        step.add(getHTMLContent(child));
                    }
                    if (atLeastOneChildIsNotEmpty) {
                        steps.add(createTestStep(step));
                    }
                }
            }
        }

        return !steps.isEmpty() ? createTestSteps(testCase, testStepsValueIds, steps) : null;
    }

    private static String getContent(Segment segment) {
        TextExtractor textExtractor = segment.getTextExtractor();
        textExtractor.setConvertNonBreakingSpaces(true);
        // Non-breaking spaces count as blank, so a cell holding only &nbsp;, as emitted for the
        // empty row, is treated as empty.
        return textExtractor.toString().replace('\u00a0', ' ').trim();
    }

    /**
     * Inner HTML: the raw source between the end of the start tag and the start of the end tag, so
     * markup is kept; for <td><b>x</b></td> this gives <b>x</b>.
     */
    private static String getHTMLContent(Element element) {
        return element.getSource().toString().substring(element.getBegin() + element.getStartTag().length(), element.getEnd() - element.getEndTag().length());
    }

    private static boolean containsImage(Element element) {
        return !element.getAllElements("img").isEmpty();
    }

    private static boolean containsTestParameter(Element element) {
        return !element.getAllElementsByClass("cydevia-rte-testParameter").isEmpty();
    }

    private static boolean containsLiveLink(Element element) {
        return !element.getAllElementsByClass("cydevia-rte-link").isEmpty();
    }

    /**
     * Builds a one-entry map whose values entry holds each string wrapped as HTML Text.
     */
    public static Object createTestStep(List<String> values) {

        List<Text> step = new ArrayList<>(values.size());
        for (String val : values) {
            step.add(Text.html(val));
        }
        
        return Collections.singletonMap("values", step);
    }

    /**
     * Puts the keys and steps into a map and has the work item's data service create a TestSteps
     * structure from it for this work item.
     */
    public static ITestSteps createTestSteps(IWorkItem testCase, List<String> valueIds, List<Object> steps) {
        Map<String, Object> testStepsData = new HashMap<>(2);
        testStepsData.put("keys", valueIds);
        testStepsData.put("steps", steps);
        return (ITestSteps)testCase.getDataSvc().createStructureForTypeId(testCase, "TestSteps", testStepsData);
    }

    /**
     * Uses only the key ids together with an empty step list.
     */
    public static ITestSteps createEmptyTestSteps(IWorkItem testCase, List<ITestStepKeyOpt> keys) {
        List<String> keyIds = new ArrayList<>();
        for (ITestStepKeyOpt key : keys) {
            keyIds.add(key.getId());
        }
        return createTestSteps(testCase, keyIds, Collections.emptyList());
    }

    /**
     * Walks the work item's custom field names in list order and returns the prototype of the
     * first one whose type TypeHelper reports as test steps; null for an unresolvable item or when
     * none matches.
     */
    public static ICustomField getTestStepsCustomField(IWorkItem testCase) {
        if (testCase.isUnresolvable()) {
            return null;
        }
        Iterator iterator = testCase.getCustomFieldsList().iterator();

        String cfName;
        ICustomField cf;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            cfName = (String)iterator.next();
            cf = testCase.getCustomFieldPrototype(cfName);
        } while(!TypeHelper.isTestSteps(cf.getType()));

        return cf;
    }

    /**
     * Same search over the custom fields defined for work items of the given type in the context,
     * obtained from the platform's ICustomFieldsService, so no work item is needed.
     */
    public static ICustomField getTestStepsCustomField(IContextId ctxId, ITypeOpt wiType) {
        ICustomFieldsService cfService = (ICustomFieldsService)PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        Iterator iterator = cfService.getDefinedCustomFields("WorkItem", ctxId, wiType).iterator();

        ICustomField cf;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            cf = (ICustomField)iterator.next();
        } while(!TypeHelper.isTestSteps(cf.getType()));

        return cf;
    }

    /**
     * The custom field wins; only when it gives null is the description rendered and parsed for a
     * headed table.
     */
    public static ITestSteps getTestStepsFromCFOrDesc(IWorkItem testCase) {
        if (testCase.isUnresolvable()) {
            return null;
        }
        ITestSteps testSteps = getTestStepsFromCF(testCase);
        return testSteps == null ? fromHtml(testCase, testCase.renderDescription(testCase.getDescription(), null).getContent()) : testSteps;
    }

    @Nullable
    public static ITestSteps getTestStepsFromDesc(@NotNull IWorkItem testCase) {
        if (testCase.isUnresolvable()) {
            return null;
        }
        return fromHtml(testCase, testCase.renderDescription(testCase.getDescription(), null).getContent());
    }

    /**
     * Returns the field's value cast to ITestSteps, or null when the item has no test-steps field.
     */
    public static ITestSteps getTestStepsFromCF(IWorkItem testCase) {
        if (testCase.isUnresolvable()) {
            return null;
        }
        ICustomField testSteps = getTestStepsCustomField(testCase);
        return testSteps != null ? (ITestSteps)testCase.getCustomField(testSteps.getId()) : null;
    }
}
