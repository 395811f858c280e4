/*
 * Fills one row of a round-trip Excel sheet with the field values of a single work item. For each
 * column, setCell resolves the header to a field, reads the value and rewrites its rich-text
 * markup: comment spans and caption spans become brace markers, and test iterations get an
 * iteration label. It then writes the value through a type-specific setter that also builds the
 * cell's StyleKey. Every column's cell is registered with the document's ChangesHandler whether it
 * is mapped or not, and finishRow closes the work item there only when this provider was built for
 * the item's last row. Some setters also register a validation context with the document's
 * ValidationHandler.
 */
package com.cydevia.alm.tracker.internal.roundtrip.excel.exporter;

import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.exporter.ExportObjectPrototype;
import com.cydevia.alm.tracker.internal.exporter.IExportObject;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ChangesHandler;
import com.cydevia.alm.tracker.internal.roundtrip.excel.RoundTripSmlDocument;
import com.cydevia.alm.tracker.internal.roundtrip.excel.StyleMap.StyleKey;
import com.cydevia.alm.tracker.internal.roundtrip.excel.StyleMap.StyleType;
import com.cydevia.alm.tracker.internal.roundtrip.excel.UniqueWorkItemId;
import com.cydevia.alm.tracker.internal.roundtrip.excel.ValidationHandler;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.ooxml.sml.SmlCell;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemRowDataProvider extends AbstractRowDataProvider {
    /**
     * Replacement for caption spans in editable cells. appendReplacement drops the backslashes, so
     * a data-sequence value of "Figure" becomes "{caption:Figure}". Locked cells get "#" instead,
     * as chosen in getCaptionReplacement.
     */
    private static final String CAPTION_REPLACEMENT = "\\{caption:$1\\}";
    /**
     * Unescaped braces come out literally here too. Group 1 is the signed number from the id, so
     * id="cydevia-comment:-5" becomes "{comment:-5}".
     */
    private static final String COMMENT_REPLACEMENT = "{comment:$1}";

    /**
     * Supplies each field's type, and the value of every field except outlineNumber, which the
     * formatter computes.
     */
    private IExportObject exportObject;
    private IWorkItem workItem;
    /**
     * When true, the id cell gets a preview hyperlink, but only if the item is readable.
     */
    private boolean idAsHyperlink;
    private ExcelRoundTripExportCommand.Report report;
    private ILogger log;
    /**
     * Type given to the "_cydevia" column, which holds the UniqueWorkItemId string rather than an
     * export field.
     */
    private IPrimitiveType stringType;
    private ValidationHandler validationHandler;
    private ChangesHandler changesHandler;
    /**
     * Only the provider for the item's final row reports the item finished in finishRow, so
     * earlier rows of the same item must pass false.
     */
    private boolean lastRowOfWorkItem;
    /**
     * Zero-based test iteration index, or -1 when the row is not a test iteration. It is shown to
     * users as iteration + 1.
     */
    private int iteration;

    public WorkItemRowDataProvider(IExportObject exportObject, IWorkItem workItem, int level, RoundTripSmlDocument rtDocument, IExportHelper.Options formattingOptions,
            IExportHelper exportHelper, boolean idAsHyperlink, ExcelRoundTripExportCommand.Report report, ILogger log, boolean lastRowOfWorkItem,
            int iteration) {
        super(level, rtDocument, formattingOptions, exportHelper);
        this.exportObject = exportObject;
        this.workItem = workItem;
        // Both handlers come from rtDocument, so every provider of the same document writes into
        // the same validation and change state.
        this.validationHandler = rtDocument.getValidationHandler();
        this.changesHandler = rtDocument.getChangesHandler();
        this.idAsHyperlink = idAsHyperlink;
        this.report = report;
        this.log = log;
        this.stringType = TypeFactory.getInstance().getPrimitiveType(String.class);
        this.lastRowOfWorkItem = lastRowOfWorkItem;
        this.iteration = iteration;
    }

    /**
     * A header that resolves to no field, or to a field without a type, leaves the cell untouched.
     * The id is written even when the item is unreadable. Other fields stay null in that case and
     * reach the type setter as null, where, for example, a boolean becomes false.
     */
    public void setCell(SmlCell cell, int tableRowIdx, int tableColumnIdx, String header) {
        boolean mapped = false;
        boolean canRead = workItem.can().read();
        Object value = null;

        IType type = null;
        String field = columnMap.getFieldId(header, workItem);
        if (field != null) {
            // "_cydevia" is a pseudo-column that does not go through exportObject at all.
            if (field.equals("_cydevia")) {
                mapped = true;
                value = new UniqueWorkItemId(workItem).toString();
                type = stringType;
            } else {
                type = exportObject.getType(field);
                if (type != null) {
                    mapped = true;
                    if ("id".equals(field)) {
                        value = transformValue(field, type, workItem.getId());
                    } else if (canRead) {
                        // The lock state decides how captions and comment markers are rendered, as
                        // described in decorateValue.
                        value = getValue(field, type, cell.isLocked());
                    }
                }
            }
        }

        // do not set anything in not mapped ones
        if (mapped) {
            StyleKey styleKey = setCell(cell, value, type, header, field, tableColumnIdx, canRead);
            setCellStyle(cell, styleKey);
        }

        // Registration happens for every column, mapped or not, so the changes handler sees the
        // whole row.
        boolean isTestRecordCell = ExportObjectPrototype.TEST_RECORD_FIELDS.contains(field);
        changesHandler.registerCell(workItem, iteration, level, cell, header, mapped, isTestRecordCell);

    }

    @Nullable
    private Object getValue(@NotNull String field, @NotNull IType type, boolean cellLocked) {
        Object value = null;
        // outlineNumber is derived by the formatter instead of being read from the export object.
        if ("outlineNumber".equals(field)) {
            value = formatter.getValue(workItem, field);
        } else {
            value = exportObject.getValue(field);
        }
        return decorateValue(field, type, value, cellLocked);
    }

    /**
     * Runs in a fixed order: comment markers first (unlocked description cells only), then
     * captions in any HTML Text value, then the iteration label.
     */
    @Nullable
    private Object decorateValue(@NotNull String field, @NotNull IType type, @Nullable Object value, boolean cellLocked) {
        // prepare comment markup
        if ("description".equals(field) && !cellLocked) {
            value = transformCommentsInDescription(value);
        }
        // prepare caption markup
        value = transformCaptions(value, cellLocked);
        value = transformValue(field, type, value);
        return value;
    }

    @Nullable
    private Object transformValue(@NotNull String field, @NotNull IType type, @Nullable Object value) {
        // Append the iteration label for test iterations
        if (iteration != -1) {
            String iterationLabelField = rtDocument.getPropertiesHandler().getFieldForIterationLabel();
            if (iterationLabelField.equals(field) && type instanceof IPrimitiveType) {
                IPrimitiveType pType = (IPrimitiveType) type;
                if (String.class.getName().equals(pType.getTypeName())) {
                    String valueStr = (String) value;
                    if (valueStr == null) {
                        valueStr = "";
                    }
                    // With a null or empty value, the cell gets just the iteration label. With
                    // iteration 2 and value "Login", it gets "Login", the localized separator,
                    // then the numIteration text built with "3".
                    if (!ObjectUtils.emptyString(valueStr)) {
                        String testRecordTitleSeparator = Localization.getString("core.testing.iterations.testRecordTitleSeparator");
                        valueStr = valueStr + " " + testRecordTitleSeparator + " ";
                    }
                    valueStr = valueStr + Localization.getString("core.testing.iterations.numIteration", new String[] { String.valueOf(iteration + 1) });
                    value = valueStr;
                }
            }
        }
        return value;
    }

    private static Object transformCommentsInDescription(@Nullable Object value) {
        // Plain text and non-Text values pass through unchanged. HTML always comes back as a new
        // Text.html with the rewritten content.
        if (!(value instanceof Text)) {
            return value;
        }
        Text description = (Text) value;
        if (!description.isHtml()) {
            return value;
        }
        String content = description.getContent();
        // Paired form, open tag plus close tag. The lazy [^<]+? parts keep the match inside one
        // span and stop it reaching into the next tag. The span's text is kept after the marker:
        // rendering reads a self-closing marker as an open tag around the text that follows it.
        // This runs before the self-closing form below.
        content = substitute(content, "<span[^<]+?id=\"cydevia-comment:(-?[0-9]+)\"?[^<]+?>([^<]*?)</span>", COMMENT_REPLACEMENT + "$2");
        content = substitute(content, "<span[^<]+?id=\"cydevia-comment:(-?[0-9]+)\"?[^<]+?/>", COMMENT_REPLACEMENT);
        return Text.html(content);
    }

    /**
     * useSharpReplacement is the cell's lock state: locked cells show "#" where a caption was, and
     * editable cells get the "{caption:...}" marker.
     */
    @Nullable
    private static Object transformCaptions(@Nullable Object value, boolean useSharpReplacement) {
        if (!(value instanceof Text)) {
            return value;
        }

        Text richText = (Text) value;
        if (!richText.isHtml()) {
            return value;
        }

        String content = richText.getContent();

        // Unlike the paired comment form, the inner text is dropped. For example, <span class="c"
        // data-sequence="Figure">3</span> becomes "{caption:Figure}" or "#".
        content = substitute(content, "<span[^<]+?data-sequence=\"([^\"]+)\"?[^<]+?>[^<]*?</span>", getCaptionReplacement(useSharpReplacement));
        content = substitute(content, "<span[^<]+?data-sequence=\"([^\"]+)\"?[^<]+?/>", getCaptionReplacement(useSharpReplacement));

        return Text.html(content);
    }

    @NotNull
    private static String getCaptionReplacement(boolean useSharpReplacement) {
        return useSharpReplacement ? "#" : CAPTION_REPLACEMENT;
    }

    /**
     * Compiles the pattern on each call and matches it case-insensitively. appendReplacement reads
     * "$n" in the replacement as group n and a backslash as an escape, while group text is
     * inserted as is. appendTail copies everything after the last match, so content with no match
     * comes back unchanged.
     */
    private static String substitute(@NotNull String content, @NotNull String pattern, @NotNull String replacement) {
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, replacement);
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    private void handlePortalLink(SmlCell cell, String field, boolean canRead, @NotNull StyleKey styleKey) {
        // All three conditions must hold. The StyleKey is flagged so the cell is styled as a
        // hyperlink.
        if (canRead && "id".equals(field) && idAsHyperlink) {
            String previewLink = exportHelper.getPreviewLink(workItem);
            cell.setHyperlink(previewLink);
            styleKey.hyperlink(true);
        }
    }

    /**
     * Called after a row's cells are set. Only the provider for the item's last row closes the
     * work item in the changes handler, for its iteration.
     */
    @Override
    public void finishRow() {
        // only at the end
        if (lastRowOfWorkItem) {
            changesHandler.finishWorkItem(workItem, iteration);
        }
    }
    
    @NotNull
    private StyleKey setCell(@NotNull SmlCell cell, Object value, IType type, String header, String field, int tableColumnIdx, boolean canRead) {
        // The style key gets its header, its secondary flag, its indentation and any hyperlink
        // before the value is written. Each setter then adds its type and returns it.
        StyleKey styleKey = new StyleKey(header).secondary(isSecondaryStyle());

        // set indentation if necessary
        handleIndentation(tableColumnIdx, styleKey);

        // set hyperlink if necessary
        handlePortalLink(cell, field, canRead, styleKey);

        // Primitive types are matched by fully qualified class name. A primitive type not listed
        // here falls through to the fallback below.
        if (type instanceof IPrimitiveType) {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String typeName = primitiveType.getTypeName();
            if (Integer.class.getName().equals(typeName)) {
                return setIntegerValue(cell, value, styleKey);
            }
            if (DurationTime.class.getName().equals(typeName)) {
                return setDurationValue(cell, value, field, styleKey);
            }
            if (String.class.getName().equals(typeName)) {
                return setStringValue(cell, value, field, styleKey);
            }
            if (Text.class.getName().equals(typeName)) {
                return setTextValue(cell, value, field, styleKey);
            }
            if (Date.class.getName().equals(typeName)) {
                return setDateValue(cell, value, styleKey);
            }
            if (DateOnly.class.getName().equals(typeName)) {
                return setDateOnlyValue(cell, value, styleKey);
            }
            if (TimeOnly.class.getName().equals(typeName)) {
                return setTimeOnlyValue(cell, value, styleKey);
            }
            if (Boolean.class.getName().equals(typeName)) {
                return setBooleanValue(cell, value, styleKey);
            }
            if (Currency.class.getName().equals(typeName)) {
                return setCurrencyValue(cell, value, styleKey);
            }
            if (Float.class.getName().equals(typeName)) {
                return setFloatValue(cell, value, styleKey);
            }
        }

        // for enum do smarter
        if (type instanceof IEnumType) {
            // The value must be an IEnumOption or null, because the cast is unchecked here.
            return setEnumValue(cell, (IEnumOption) value, styleKey);

        }

        // time points are shown by name
        if (type instanceof IReferenceType) {
            IReferenceType refType = (IReferenceType) type;
            String prototype = refType.getPrototype();
            if ("TimePoint".equals(prototype)) {
                return setTimePointValue(cell, (ITimePoint) value, styleKey);
            }
        }

        // A multi-reference to comments is written by CommentsSaver straight from the work item,
        // and the passed value is ignored.
        if (TypeHelper.isMultiReference(type, "Comment")) {
            new CommentsSaver(formatter, report, log).saveComments(cell, workItem);
            return styleKey;
        }
        // fallback
        Object valueAdj = formatter.getValue(workItem, field);
        cell.setString(formatter.format(valueAdj, workItem, field));
        return styleKey;
    }

    /**
     * Writes the name of a resolvable time point. It uses the id when the point is unresolvable or
     * has no name, and a null label when there is no time point.
     */
    @NotNull
    private StyleKey setTimePointValue(@NotNull SmlCell cell, @Nullable ITimePoint timePoint, @NotNull StyleKey styleKey) {
        String label = null;
        if (timePoint != null) {
            if (!timePoint.isUnresolvable()) {
                label = timePoint.getName();
            }
            if (label == null) {
                label = timePoint.getId(); // always have something
            }
        }
        cell.setString(label);
        validationHandler.registerValidationContext(workItem.getProject(), workItem.getType());
        return styleKey;
    }

    @NotNull
    private StyleKey setEnumValue(@NotNull SmlCell cell, @Nullable IEnumOption option, @NotNull StyleKey styleKey) {
        String label = null;
        if (option != null) {
            label = getLabel(option);
        }
        cell.setString(label);
        // Unlike the boolean and time point setters, this one registers the validation context
        // only when the persistence policy can read the item.
        if (workItem.getDataSvc().getPersistencePolicy().canReadInstance(workItem)) {
            validationHandler.registerValidationContext(workItem.getProject(), workItem.getType());
        }
        return styleKey;
    }

    @NotNull
    private String getLabel(@NotNull IEnumOption option) {
        // Heading-type options show a localized heading label instead of their own name.
        if (ModuleManager.isHeadingType(option)) {
            return Localization.getString("core.abstractTransformer.label.heading");
        }
        String label = option.getName();
        if (label == null) {
            label = option.getId();
        }
        return label;
    }

    @NotNull
    private StyleKey setBooleanValue(@NotNull SmlCell cell, @Nullable Object value, @NotNull StyleKey styleKey) {
        // A null value is written as the false constant, so unreadable or unset booleans are never
        // blank.
        boolean b = value != null ? (Boolean) value : false;
        cell.setString(b ? AllowedValuesProvider.BOOLEAN_TRUE : AllowedValuesProvider.BOOLEAN_FALSE);
        validationHandler.registerValidationContext(workItem.getProject(), workItem.getType());
        return styleKey;
    }

    @NotNull
    private StyleKey setIntegerValue(@NotNull SmlCell cell, @Nullable Object value, @NotNull StyleKey styleKey) {
        // The INTEGER style is applied even when the value is null.
        styleKey.type(StyleType.INTEGER);
        Integer intValue = (Integer) value;
        cell.setInteger(intValue);
        return styleKey;
    }

    @NotNull
    private StyleKey setDurationValue(@NotNull SmlCell cell, @Nullable Object value, String field, @NotNull StyleKey styleKey) {
        String stringValue = formatter.format(value, workItem, field);
        // In decimal mode the formatter's string is parsed with Double.valueOf, so it must be a
        // plain number: "2.5" becomes 2.5 with the DURATION_HOURS style, and an empty or null
        // string gives null. Otherwise the formatted string is kept with the DURATION style.
        if (formattingOptions.useDecimalDurations) {
            styleKey.type(StyleType.DURATION_HOURS);

            Double doubleValue = null;
            if (!ObjectUtils.emptyString(stringValue)) {
                doubleValue = Double.valueOf(stringValue);
            }
            cell.setDouble(doubleValue);
        } else {
            styleKey.type(StyleType.DURATION);
            cell.setString(stringValue);
        }
        return styleKey;
    }

    @NotNull
    private StyleKey setStringValue(@NotNull SmlCell cell, @Nullable Object value, String field, @NotNull StyleKey styleKey) {
        String stringValue = (String) value;
        // The setter receives the trim option and a "projectId/id" locator together with the field
        // and the logger.
        cell.setString(stringValue, formattingOptions.trimTooLongReadOnlyContent, workItem.getProjectId() + "/" + workItem.getId(), field, log);
        return styleKey;
    }

    @NotNull
    private StyleKey setTextValue(@NotNull SmlCell cell, @Nullable Object value, String field, @NotNull StyleKey styleKey) {
        cell.setText((Text) value, formattingOptions.trimTooLongReadOnlyContent, workItem.getProjectId() + "/" + workItem.getId(), field, log);
        return styleKey;
    }

    @NotNull
    private StyleKey setCurrencyValue(@NotNull SmlCell cell, @Nullable Object value, @NotNull StyleKey styleKey) {
        Currency currency = (Currency) value;
        if (currency != null) {
            // A null currency clears the cell rather than writing 0.
            cell.setDouble(currency.getValue().doubleValue());
        } else {
            cell.clear();
        }
        return styleKey;
    }

    @NotNull
    private StyleKey setFloatValue(@NotNull SmlCell cell, @Nullable Object value, @NotNull StyleKey styleKey) {
        Float floatValue = (Float) value;
        // A null float also clears the cell. A non-null one is widened to double before it is
        // written.
        if (floatValue != null) {
            cell.setDouble(floatValue.doubleValue());
        } else {
            cell.clear();
        }
        return styleKey;
    }

}
