// Stand-in for the host OOXML library's callback of the HTML-to-Word builder for work item blocks, fields, headings,
// comments and images; its add* members write a field as a Word content control (tag = field id, alias = label).
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.api.IWorkItemNode;
import com.cydevia.ooxml.util.WorkItemId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.docx4j.wml.CTLock;
import org.docx4j.wml.CTSdtComboBox;
import org.docx4j.wml.CTSdtContentRun;
import org.docx4j.wml.CTSdtDate;
import org.docx4j.wml.CTSdtDropDownList;
import org.docx4j.wml.CTSdtListItem;
import org.docx4j.wml.CTSdtText;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tag;

public class WIFieldVisitor {

    private static final ObjectFactory FACTORY = new ObjectFactory();

    WmlDocumentBuilder builder;
    P target;
    WorkItemId workItemId;

    public void processWorkItemDiv(IWorkItemNode node) {
    }

    public void processWorkItemField(IWorkItemFieldNode node) {
    }

    public void processWorkItemHeading(IHeadingNode node) {
    }

    public void processComment(ICommentNode node) {
    }

    public void processImage(IImageNode node) {
    }

    protected void addTextField(String field, String label, String value, boolean readOnly, boolean multiLine) {
        CTSdtText text = FACTORY.createCTSdtText();
        if (multiLine) {
            text.setMultiLine(Boolean.TRUE);
        }
        add(field, label, readOnly, FACTORY.createSdtPrText(text), WmlDocumentBuilder.textRuns(value));
    }

    protected void addRichTextField(String field, String label, String html, boolean readOnly) {
        List<Object> runs = builder != null ? builder.inlineContent(html) : WmlDocumentBuilder.textRuns(html);
        add(field, label, readOnly, FACTORY.createSdtPrRichText(FACTORY.createSdtPrRichText()), runs);
    }

    protected void addComboBox(String field, String label, String value, LinkedHashMap<String, String> items) {
        CTSdtComboBox comboBox = FACTORY.createCTSdtComboBox();
        comboBox.getListItem().addAll(listItems(items));
        add(field, label, false, FACTORY.createSdtPrComboBox(comboBox), WmlDocumentBuilder.textRuns(value));
    }

    protected void addDropDownList(String field, String label, String value, LinkedHashMap<String, String> items) {
        CTSdtDropDownList list = FACTORY.createCTSdtDropDownList();
        list.getListItem().addAll(listItems(items));
        add(field, label, false, FACTORY.createSdtPrDropDownList(list), WmlDocumentBuilder.textRuns(value));
    }

    protected void addDatePicker(String field, String label, String value, LinkedHashMap<String, String> props) {
        CTSdtDate date = FACTORY.createCTSdtDate();
        String fullDate = props.get(WmlComponent.WmlComponentType.DTP.getFullDate());
        if (fullDate != null && !fullDate.isEmpty()) {
            try {
                date.setFullDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(fullDate));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        String format = props.get(WmlComponent.WmlComponentType.DTP.getDateFormat());
        if (format != null) {
            CTSdtDate.DateFormat dateFormat = FACTORY.createCTSdtDateDateFormat();
            dateFormat.setVal(format);
            date.setDateFormat(dateFormat);
        }
        add(field, label, false, FACTORY.createSdtPrDate(date), WmlDocumentBuilder.textRuns(value));
    }

    private static java.util.List<CTSdtListItem> listItems(Map<String, String> items) {
        java.util.List<CTSdtListItem> result = new java.util.ArrayList<CTSdtListItem>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            CTSdtListItem item = FACTORY.createCTSdtListItem();
            item.setValue(e.getKey());
            item.setDisplayText(e.getValue());
            result.add(item);
        }
        return result;
    }

    /** The label (bold, when given) and the content control after it, at the end of the current paragraph. */
    private void add(String field, String label, boolean readOnly, Object typeElement, List<Object> runs) {
        if (target == null) {
            throw new IllegalStateException("No paragraph to add field " + field + " to");
        }
        if (label != null) {
            target.getContent().add(WmlDocumentBuilder.run(label + ": ", true, false));
        }
        SdtRun sdt = FACTORY.createSdtRun();
        SdtPr pr = FACTORY.createSdtPr();
        pr.setId();
        Tag tag = FACTORY.createTag();
        tag.setVal(field);
        pr.setTag(tag);
        if (label != null) {
            SdtPr.Alias alias = FACTORY.createSdtPrAlias();
            alias.setVal(label);
            pr.getRPrOrAliasOrLock().add(FACTORY.createSdtPrAlias(alias));
        }
        if (readOnly || (builder != null && !builder.isEditable(workItemId, field))) {
            CTLock lock = FACTORY.createCTLock();
            lock.setVal(STLock.SDT_CONTENT_LOCKED);
            pr.getRPrOrAliasOrLock().add(FACTORY.createSdtPrLock(lock));
        }
        pr.getRPrOrAliasOrLock().add(typeElement);
        sdt.setSdtPr(pr);
        CTSdtContentRun content = FACTORY.createCTSdtContentRun();
        content.getContent().addAll(runs);
        sdt.setSdtContent(content);
        target.getContent().add(sdt);
        target.getContent().add(WmlDocumentBuilder.run(" ", false, false));
    }
}
