/*
 * Turns the nodes of a parsed document tree into Word content while a module is exported: work
 * item ids, work item fields, headings, comments and images. The WIFieldVisitor base calls the
 * process methods. A field node is resolved to its work item, and addComponent picks a control
 * from the field's type: a combo box, a drop-down list, a date picker, plain text or rich text.
 * getWorkItem keeps the last loaded work item in a one-entry cache. exportImagesFromField reads
 * that cache, so an image carrying a field id needs a work item to have been loaded before it.
 * Comments are found by id among the module's comments, passed through the optional filter, and
 * their replies are handled recursively.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.alm.tracker.internal.TypeHelper;
import com.cydevia.alm.tracker.internal.url.ModuleUrlResolver;
import com.cydevia.alm.tracker.internal.url.CydeviaUrlResolver;
import com.cydevia.alm.tracker.internal.url.WorkItemUrlResolver;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleComment;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.api.IWorkItemNode;
import com.cydevia.ooxml.html.wml.WIFieldVisitor;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;
import com.cydevia.ooxml.html.wml.WmlPackage;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.internal.ReferenceType;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

class WIFieldVisitorImpl extends WIFieldVisitor {
    private IModule module;
    private IExportHelper exportHelper;
    private IExportHelper.IFormatter formatter;
    /**
     * May be null; null keeps every comment that resolves.
     */
    private ExportUtils.IFilter<ICommentBase> commentsFilter;
    
    private ITestManagementService testService;

    /**
     * One-entry cache shared by getWorkItem and exportImagesFromField, keyed by lastWorkItemId.
     */
    private IWorkItem lastWorkItem;
    private WorkItemId lastWorkItemId;

    public WIFieldVisitorImpl(IModule module, IExportHelper.Options options, IExportHelper exportHelper,
            ExportUtils.IFilter<ICommentBase> commentsFilter) {
        this.module = module;
        this.exportHelper = exportHelper;

        // Built once from the options and then used for every value and option label in this
        // visitor.
        this.formatter = exportHelper.getFormatter(options);

        this.commentsFilter = commentsFilter;

        // Member injection runs after the fields are set and fills testService through
        // setTestService. Until it runs, testService is null, and the test steps branch in
        // addComponent needs it.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestService(ITestManagementService testService) {
        this.testService = testService; 
    }

    @Override
    public void processWorkItemDiv(IWorkItemNode node) {

        WorkItemId workItemId = node.getWorkItemId();
        // A missing id aborts the export instead of writing an empty id.
        if (workItemId == null) {
            throw new RuntimeException("Work Item id is null");
        }
        // The id is written as a text field named "id" with no label.
        addTextField("id", null, workItemId.toString(), true, false);
    }

    @Override
    public void processWorkItemField(IWorkItemFieldNode node) {
        ModuleWorkItemReference ref = node.getWorkItemReference();
        // A node without a reference is skipped silently. A reference whose work item is missing
        // or unresolvable throws instead.
        if(ref == null || ref.getWorkItemId() == null) {
            return;
        }else {
            String field = node.getField();
            WorkItemId workItemId = ref.getWorkItemId();
            IWorkItem wi = getWorkItem(workItemId);
            if (wi != null && !wi.isUnresolvable()) {
                addComponent(field, wi);
            } else {
                throw new RuntimeException("Work Item is unresolvable");
            }
        }
    }

    private void addComponent(String field, IWorkItem wi) {
        // Test steps get an empty rich text control. The label is the test steps custom field's
        // name, or null when the work item has no such field.
        if ("_internal_testSteps".equals(field)) {
            ICustomField testStepsField = testService.getTestStepsCustomField(wi);
            String label = testStepsField != null ? testStepsField.getName() : null;
            addRichTextField(field, label, null, false);
        } else {
            String label = exportHelper.getFieldName(null, field);
            Object value = formatter.getValue(wi, field);
            // The outline number comes from the module, not the formatter. It is replaced before
            // format is called, so formattedValue shows the module's number.
            if ("outlineNumber".equals(field)) {
                value = module.getOutlineNumberOfWorkitem(wi);
            }
            String formattedValue = formatter.format(value, wi, field);
            IType type = getFieldType(field, wi) ;
            // Priority gets a combo box, and other enums get a drop-down list below. Both lists
            // start with the key " " mapped to NOT_SELECTED_LABEL, and a null value shows that
            // label.
            if (type instanceof IEnumType && "priority".equals(field)) {
                LinkedHashMap<String, String> listItems = new LinkedHashMap<String, String>();
                listItems.put(" ", WordExporter.NOT_SELECTED_LABEL);
                wrapAllOptions(wi, listItems, field, (IEnumType) type);
                addComboBox(field, label, (value != null ? formattedValue : WordExporter.NOT_SELECTED_LABEL), listItems);
                return;
            }

            if (type instanceof IEnumType) {
                LinkedHashMap<String, String> listItems = new LinkedHashMap<String, String>();
                listItems.put(" ", WordExporter.NOT_SELECTED_LABEL);
                wrapAllOptions(wi, listItems, field, (IEnumType) type);
                addDropDownList(field, label, (value != null ? formattedValue : WordExporter.NOT_SELECTED_LABEL),
                        listItems);

            } else if (type instanceof IPrimitiveType) {
                // The primitive kind is chosen by comparing the type name with Java class names. A
                // value whose class does not match the declared type throws.
                IPrimitiveType primitiveType = ((IPrimitiveType) type);
                String typeName = primitiveType.getTypeName();
                if (String.class.getName().equals(typeName)) {
                    if (value instanceof String || value == null) {
                        addTextField(field, label, formattedValue, false, false);
                    } else {
                        throw new RuntimeException("Invalid value type for primitive field: value=" + value
                                + ", value class=" + value.getClass().getName() + ", field=" + field);
                    }
                } else if (Text.class.getName().equals(typeName)) {
                    if (value instanceof Text || value == null) {
                        Text text = (Text) value;
                        // A null value becomes an empty Text, HTML for rich text or plain
                        // otherwise, so getContent never runs on null.
                        if (TypeHelper.isRichText(type)) {
                            if (text == null) {
                                text = Text.html("");
                            }
                            addRichTextField(field, label, text.getContent(), false);
                        } else {
                            if (text == null) {
                                text = Text.plain("");
                            }
                            addTextField(field, label, text.getContent(), false, true);
                        }
                    } else {
                        throw new RuntimeException("Invalid value type for primitive field: value=" + value
                                + ", value class=" + value.getClass().getName() + ", field=" + field);
                    }
                } else if (Date.class.getName().equals(typeName)) {
                    if (value instanceof Date || value == null) {
                        Date date = (Date) value;
                        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
                        // The picker gets the full date as an XML Schema dateTime string, or an
                        // empty string when the value is null, plus a fixed display pattern. The
                        // shown text uses the same pattern.
                        XMLGregorianCalendar xgc = wrapDateToXMLFormat(date);
                        props.put(WmlComponent.WmlComponentType.DTP.getFullDate(), xgc != null ? xgc.toXMLFormat(): "");
                        props.put(WmlComponent.WmlComponentType.DTP.getDateFormat(), "yyyy-MM-dd HH:mm");
                        
                        addDatePicker(field, label, formatDate(date, "yyyy-MM-dd HH:mm"), props);
                    } else {
                        throw new RuntimeException("Invalid value type for primitive field: value=" + value
                                + ", value class=" + value.getClass().getName() + ", field=" + field);
                    }
                } else if (DateOnly.class.getName().equals(typeName)) {
                    if (value instanceof DateOnly || value == null) {
                        DateOnly dOnly = (DateOnly) value;
                        // A DateOnly is turned into its Date, so it goes through the same XML and
                        // format helpers as a full date.
                        Date date = dOnly != null ? dOnly.getDate(): null;
                        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
                        XMLGregorianCalendar xgc = wrapDateToXMLFormat(date);
                        props.put(WmlComponent.WmlComponentType.DTP.getFullDate(), xgc != null ? xgc.toXMLFormat(): "");
                        props.put(WmlComponent.WmlComponentType.DTP.getDateFormat(), "yyyy-MM-dd");
                        
                        addDatePicker(field, label, formatDate(date, "yyyy-MM-dd"), props);
                    } else {
                        throw new RuntimeException("Invalid value type for primitive field: value=" + value
                                + ", value class=" + value.getClass().getName() + ", field=" + field);
                    }
                } else if (TimeOnly.class.getName().equals(typeName)) {
                    if (value instanceof TimeOnly || value == null) {
                        TimeOnly tOnly = (TimeOnly) value;
                        Date date = tOnly != null ? tOnly.getDate(): null;
                        String timeOnlyFormat = "HH:mm";
                        // Seconds are shown only when they are not zero. For example, 09:30:00
                        // keeps "HH:mm" and shows "09:30", while 09:30:15 switches to "HH:mm:ss"
                        // and shows "09:30:15".
                        if (date != null) {
                            GregorianCalendar cal = new GregorianCalendar();
                            cal.setTime(date);
                            Integer seconds = cal.get(Calendar.SECOND);
                            if (seconds != null && seconds != 0) {
                                timeOnlyFormat = "HH:mm:ss";
                            }
                        }
                        
                        LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
                        XMLGregorianCalendar xgc = wrapDateToXMLFormat(date);
                        props.put(WmlComponent.WmlComponentType.DTP.getFullDate(), xgc != null ? xgc.toXMLFormat(): "");
                        props.put(WmlComponent.WmlComponentType.DTP.getDateFormat(), timeOnlyFormat);
                        
                        
                        addDatePicker(field, label, formatDate(date, timeOnlyFormat), props);
                    } else {
                        throw new RuntimeException("Invalid value type for primitive field: value=" + value
                                + ", value class=" + value.getClass().getName() + ", field=" + field);
                    }
                } else if (Boolean.class.getName().equals(typeName)) {
                    LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
                    // Only a formatted value exactly equal to "true" selects YES. Anything else
                    // selects NO, including null, an empty string or "TRUE". The list always
                    // offers the two entries.
                    String val = "true".equals(formattedValue) ? WordExporter.YES : WordExporter.NO;
                    
                    props.put("true", WordExporter.YES);
                    props.put("false", WordExporter.NO);
                    
                    addDropDownList(field, label, val, props);

                } else {
                    addTextField(field, label, formattedValue, false, false);
                }
            } else if (type instanceof ReferenceType) {
                ReferenceType referenceType = (ReferenceType) type;
                String protoName = referenceType.getPrototype();
                // A reference to a TimePoint becomes a combo box listing every time point of the
                // work item's project, keyed by id, after the unselected entry.
                if ("TimePoint".equals(protoName)) {
                    ITrackerProject project = wi.getProject();
                    LinkedHashMap<String, String> timePoints = new LinkedHashMap<String, String>();
                    
                    timePoints.put(" ", WordExporter.NOT_SELECTED_LABEL);
                    wrapTimepoints(wi, project.getTimePoints(), timePoints, "timePoint");
                    addComboBox(field, label, (value != null ? formattedValue : WordExporter.NOT_SELECTED_LABEL),
                            timePoints);
                } else {
                    addTextField(field, label, formattedValue, false, false);
                }
            } else {
                // Any other type, such as an unmatched or null type, gets an empty rich text
                // control.
                addRichTextField(field, label, null, false);
            }
        }
    }

    /**
     * Looks up the type among the prototype's built-in keys first. A field that is not a built-in
     * key is taken as a custom field.
     */
    private IType getFieldType(String field, IWorkItem wi) {
        IType type = null;
        IPrototype prototype = wi.getPrototype();
        if(prototype.isKeyDefined(field)) {
            type = prototype.getKeyType(field);
        }else {
            type = wi.getCustomFieldPrototype(field).getType();
        }
        return type;
    }

    @Override
    public void processWorkItemHeading(IHeadingNode node) {
        WorkItemId workItemId = node.getWorkItemId();
        IWorkItem wi = getWorkItem(workItemId);
        if (wi != null && !wi.isUnresolvable()) {
            // The heading text is replaced with the work item title. A missing or unresolvable
            // work item leaves the heading unchanged.
            node.setContent(wi.getTitle());
        }
    }

    @Override
    public void processComment(ICommentNode node) {
        // The comment is looked up by id in the module's comment list. It is marked ignored when
        // not found, when unresolvable, or when the filter rejects it.
        IModuleComment comment = (IModuleComment) getComment(module.getComments(), node.getCommentId());
        if (comment == null || comment.isUnresolvable() || (commentsFilter != null && !commentsFilter.doFilter(comment))) {
            node.setIgnored();
            return;
        }
        processComment(node, comment);
    }

    private void processComment(ICommentNode node, IModuleComment comment) {
        IModuleComment.IImportedCommentStruct importedComment = comment.getImportedComment();

        String authorName = null;
        String initials = null;
        String content = null;
        XMLGregorianCalendar date = null;

        // Imported author data is used only when author, initials and creation date are all
        // present; otherwise the Cydevia user is used.
        if (importedComment != null && importedComment.getAuthor() != null && importedComment.getInitials() != null
                && importedComment.getCreated() != null) {
            authorName = importedComment.getAuthor();
            initials = importedComment.getInitials();
            date = wrapDateToXMLFormat(importedComment.getCreated());
        } else {
            IUser user = comment.getAuthor();
            if (user != null && !user.isUnresolvable()) {
                authorName = user.getName();
                initials = user.getInitials();
                date = wrapDateToXMLFormat(comment.getCreated());
            } else if (user != null) {
                authorName = user.getLocalId().getObjectName();
            }
        }
        // The text is reduced to plain text and escaped for HTML before the builder parses it.
        // Markup in the comment therefore shows as literal characters. A null text is passed to
        // parse as null.
        content = comment.getText() != null? EscapeChars.forHTMLTag(comment.getText().convertToPlainText().getContent(), true): null;
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        WmlPackage wmlPackage = builder.parse(content, node.getContext());

        node.setAuthorName(authorName);
        node.setInitials(initials);
        node.setDate(date);
        node.setContent(wmlPackage.getAST());
        // Each reply gets a new child node carrying its id and goes back through the public
        // processComment. The lookup, the resolvability check and the filter therefore apply to
        // replies too, and recursion is as deep as the reply nesting.
        for (Object obj : comment.getChildComments()) {
            ICommentBase child = (ICommentBase) obj;
            ICommentNode childComment = node.createChildComment();
            childComment.setCommentId(child.getId());
            processComment(childComment);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends ICommentBase> T getComment(IPObjectList comments, String commentId) {
        for (Object obj : comments) {
            T comment = (T) obj;
            if (comment.getId().equals(commentId)) {
                return comment;
            }
        }
        return null;
    }

    private void wrapAllOptions(IWorkItem wi, LinkedHashMap<String, String> map, String key, IEnumType type) {
        // When the enumeration has a control key, only the options available for the work item's
        // value of that key are listed. Otherwise all options are listed.
        IEnumeration enumeration = module.getDataSvc().getEnumerationForEnumId(type, module.getContextId());
        String controlKey = enumeration.getControlKey();
        List<IEnumOption> options = null;
        if (controlKey == null) {
            options = enumeration.getAllOptions();
        } else {
            options = enumeration.getAvailableOptions(wi.getValue(controlKey));
        }

        if (options != null) {
            String formattedValue = null;
            for (IEnumOption option : options) {
                formattedValue = formatter.format(option, wi, key);
                // The map goes from option id to formatted label in insertion order. A repeated id
                // overwrites the earlier label but keeps its position. A null options list leaves
                // the map as the caller built it.
                map.put(option.getId(), formattedValue);
            }
        }
    }

    @Override
    public void processImage(IImageNode node) {
        String imageSrc = node.getSrc();
        if (imageSrc != null) {
            // An image inside a field is exported only for test steps or rich text fields. Any
            // other image with a field id is marked skipped before anything is resolved.
            if (node.getFieldId() != null && !exportImagesFromField(node.getFieldId())) {
                node.setSkipImage();
                return;
            }
            
            // A null stream leaves the node untouched, with no name or data.
            InputStream content = CydeviaUrlResolver.getInstance().resolve(imageSrc);
            if (content != null) {
                String imageName = null;
                if (WorkItemUrlResolver.isWorkItemAttachmentUrl(imageSrc)) {
                    WorkItemUrlResolver.AttachmentInfo info = WorkItemUrlResolver.readAttachmentInfo(imageSrc);
                    if (info != null) {
                        imageName = WordExporter.createImgNameForModuleWorkItemImg(info.attachment, node.isFilePreview());
                    }
                }
                // Both URL checks run. If a URL matched both, the module attachment name would
                // win, because it is assigned last.
                if (ModuleUrlResolver.isModuleAttachmentUrl(imageSrc)) {
                    ModuleUrlResolver.AttachmentInfo info = ModuleUrlResolver.readAttachmentInfo(imageSrc);
                    if (info != null) {
                        imageName = WordExporter.createImgNameForModuleImg(info.attachment, node.isFilePreview());
                    }
                }

                if (imageName == null) {
                    // Falls back to the last path segment. For example, "a/b/pic.png" gives
                    // "pic.png", and a URL without "/" is used as it is.
                    imageName = getFileName(imageSrc);
                }

                try {
                    // The whole stream is read into memory and closed. A read failure becomes a
                    // RuntimeException that does not carry the cause.
                    byte[] data = StreamUtils.suckStreamThenClose(content);
                    node.setName(imageName);
                    node.setData(data);
                } catch (IOException e) {
                    throw new RuntimeException("Could not write image to document");
                }
            }
        }
    }

    private boolean exportImagesFromField(String fieldId) {
        if ("_internal_testSteps".equals(fieldId)) {
            return true;
        }
        // Reads the cached work item, so it judges the field against whichever item getWorkItem
        // loaded last.
        IType fieldType = lastWorkItem.getFieldType(fieldId);
        if (fieldType != null && TypeHelper.isRichText(fieldType)) {
            return true;
        }
        return false;
    }

    // Reuses the last loaded work item while the same id is requested
    private IWorkItem getWorkItem(WorkItemId id) {
        // The cached item is reused only when the id is equal. A different id first forgets the
        // old item, then loads and caches the new one.
        if (lastWorkItemId == null || !lastWorkItemId.equals(id)) {
            forgetLastWorkItem();
            lastWorkItem = module.getWorkItem(id.getProjectId(), id.getWorkItemId());
            lastWorkItemId = id;
        }
        return lastWorkItem;
    }

    /**
     * Releases the cached item with forget() but leaves both cache fields set. Being public, it
     * can also be called from outside after export.
     */
    public void forgetLastWorkItem() {
        if (lastWorkItem != null) {
            lastWorkItem.forget();
        }
    }
    
    /**
     * Copies the Calendar fields into a new XMLGregorianCalendar, using the default time zone and
     * locale. A null date gives null. A new DatatypeFactory is created on every call, and a
     * configuration failure is rethrown unchecked.
     */
    private final XMLGregorianCalendar wrapDateToXMLFormat(Date date){
        if(date != null) {
            DatatypeFactory dtf = null;
            try {
                dtf = DatatypeFactory.newInstance();
            }
            catch (DatatypeConfigurationException e) {
                throw new RuntimeException(e);
            }
            
            if(dtf != null) {
                XMLGregorianCalendar xgc = dtf.newXMLGregorianCalendar();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                xgc.setYear(cal.get(Calendar.YEAR));
                xgc.setDay(cal.get(Calendar.DAY_OF_MONTH));
                xgc.setMonth(cal.get(Calendar.MONTH) + 1); // Note: zero based
                xgc.setHour(cal.get(Calendar.HOUR_OF_DAY));
                xgc.setMinute(cal.get(Calendar.MINUTE));
                xgc.setSecond(cal.get(Calendar.SECOND));
                xgc.setMillisecond(cal.get(Calendar.MILLISECOND));
                // The offset is in minutes and includes daylight saving. For example, a zone
                // offset of 3600000 ms plus a DST offset of 3600000 ms gives 7200000 / 60000 =
                // 120.
                int t = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
                xgc.setTimezone(t);
                return xgc;
            }
        }
        return null;
    }
    
    private final void wrapTimepoints(IWorkItem wi, IPObjectList objectList, LinkedHashMap<String,String> map, String key) {
        for (Object obj : objectList) {
            ITimePoint timePoint = (ITimePoint) obj;
            // Labels are formatted with the key "timePoint" instead of the field name. The map is
            // keyed by time point id, and a repeated id overwrites the earlier label.
            String formattedValue = formatter.format(timePoint, wi, key);
            map.put(timePoint.getId(), formattedValue);
        }
        
    }
    
    private final String formatDate(Date date, String format) {
        // A new SimpleDateFormat is built on each call with the default locale and time zone. A
        // null date gives an empty string rather than formatting.
        ThreadSafeDateFormatWrapper dfw = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(format));
        return date != null ? dfw.format(date) : "";
    }

    private String getFileName(String url) {
        int idx = -1;
        if (url != null && (idx = url.lastIndexOf("/")) != -1) {
            return url.substring(idx + 1, url.length());
        }
        return url;
    }
}
