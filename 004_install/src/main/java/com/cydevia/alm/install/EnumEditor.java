/*
 * Adds and updates option elements in an enumeration XML, finding options under the root by their
 * id attribute. addOption leaves an existing id untouched and otherwise appends a new option with
 * only the non-empty attributes and a sort order. setOptionProperty sets or removes one attribute
 * on the matching option. Both parse the opened file through getDoc and mark the editor dirty only
 * when the DOM really changes.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnumEditor extends AbstractXMLEditor {

    private static final String ENUMERATION = "enumeration";
    private static final String OPTION = "option";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String OPPOSITE_NAME = "oppositeName";
    private static final String DESCRIPTION = "description";
    private static final String ICON_URL = "iconURL";
    private static final String SORT_ORDER = "sortOrder";

    public EnumEditor() {
        super(ENUMERATION);
    }

    public void addOption(String id, String name, String oppositeName,
            String description, String iconURL, int sortOrder) throws Exception {
        // A null id is rejected up front because matching calls id.equals and the new element
        // needs an id.
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();

        List<Element> optionEls = DOMHelper.getContainedElements(rootEl, OPTION);
        Iterator<Element> it = optionEls.iterator();
        while (it.hasNext()) {
            Element optionEl = it.next();
            String optionId = DOMHelper.getAttributeValue(optionEl, ID);
            if (id.equals(optionId)) {
                return; // already exists, leave untouched
            }
        }
        // new option
        Element optionEl = DOMHelper.createChildElement(rootEl, OPTION);
        optionEl.setAttribute(ID, id);
        if (!Utils.empty(name)) {
            optionEl.setAttribute(NAME, name);
        }
        if (!Utils.empty(oppositeName)) {
            optionEl.setAttribute(OPPOSITE_NAME, oppositeName);
        }
        if (!Utils.empty(description)) {
            optionEl.setAttribute(DESCRIPTION, description);
        }
        if (!Utils.empty(iconURL)) {
            optionEl.setAttribute(ICON_URL, iconURL);
        }
        // A negative sortOrder means place last: optionEls was collected before the new element
        // was created, so with 3 existing options it becomes 4.
        if (sortOrder < 0) {
            sortOrder = optionEls.size() + 1;
        }
        optionEl.setAttribute(SORT_ORDER, String.valueOf(sortOrder));
        setDirty();
    }

    public void setOptionProperty(String id, String property, String value)
            throws Exception {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();

        List<Element> optionEls = DOMHelper.getContainedElements(rootEl, OPTION);
        Iterator<Element> it = optionEls.iterator();
        while (it.hasNext()) {
            Element optionEl = it.next();
            String optionId = DOMHelper.getAttributeValue(optionEl, ID);
            if (id.equals(optionId)) {
                // A null value removes the attribute; a value equal to the current one leaves both
                // the DOM and the dirty flag unchanged.
                if (value == null) {
                    if (optionEl.hasAttribute(property)) {
                        optionEl.removeAttribute(property);
                        setDirty();
                    }
                } else {
                    String current = DOMHelper.getAttributeValue(optionEl,
                            property);
                    if (!value.equals(current)) {
                        optionEl.setAttribute(property, value);
                        setDirty();
                    }
                }
                // Only the first option with this id is changed; an unknown id changes nothing and
                // throws nothing.
                return;
            }
        }
    }
}
