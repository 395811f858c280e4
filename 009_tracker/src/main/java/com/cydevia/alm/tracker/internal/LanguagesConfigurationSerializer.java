/*
 * Converts a LanguagesConfiguration to XML and back. The root languages element holds language
 * elements, and the default one is marked default="true". Each language has an optional label and
 * a workItemTypes list. Each workItemType entry carries an id, or default="true" for the fallback,
 * plus optional titleField and descriptionField. On read, non-default languages are numbered by
 * document order, which matches the ids that addLanguageDefinition would assign.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.LanguagesConfiguration.Language;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration.Type;
import com.cydevia.alm.tracker.model.ILanguageDefinition;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LanguagesConfigurationSerializer {

    private static final String EL_LANGUAGES = "languages";

    private static final String ATTR_DEFAULT = "default";

    private static final String EL_LANGUAGE = "language";

    private static final String EL_LABEL = "label";

    private static final String EL_TITLE_FIELD = "titleField";

    private static final String EL_DESCRIPTION_FIELD = "descriptionField";

    private static final String EL_WORK_ITEM_TYPE = "workItemType";

    private static final String ATTR_ID = "id";

    private static final String EL_WORK_ITEM_TYPES = "workItemTypes";
    
    /**
     * Writes the default language first and the numbered ones after it in list order, so reading
     * the output back gives the same ids 1..n. Every definition must be a Language because of the
     * casts.
     */
    public void serialize(LanguagesConfiguration config, OutputStream out) throws Exception {
        Document doc = DOMHelper.createDocument();
        Element topElem = doc.createElement(EL_LANGUAGES);
        doc.appendChild(topElem);
        if(config.getDefaultLanguageDefinition() != null) {
            Element defaultLanguageElem = appendLanguageElem(topElem, (Language) config.getDefaultLanguageDefinition());
            defaultLanguageElem.setAttribute(ATTR_DEFAULT, Boolean.toString(true));
        }
        for (ILanguageDefinition languageDefinition : config.languageDefinitions) {
            appendLanguageElem(topElem, (Language) languageDefinition);
        }
        DOMHelper.writeDocument(doc, out);
    }

    /**
     * Omits the label element when the label is null, which reads back as null. It returns the
     * element so the caller can add the default attribute.
     */
    private Element appendLanguageElem(Element parentElem, Language languageConfiguration) {
        Element langElem = DOMHelper.createChildElement(parentElem, EL_LANGUAGE);
        if(languageConfiguration.getLabel() != null) {
            DOMHelper.createChildElementWithTextValue(langElem, EL_LABEL, languageConfiguration.getLabel());
        }
        appendTypes(langElem, languageConfiguration);
        return langElem;
    }

    /**
     * When the map is empty no workItemTypes element is written; on read, its absence leaves the
     * map empty, so the round trip matches.
     */
    private void appendTypes(Element parentElem, Language languageConfiguration) {
        if(languageConfiguration.typeDefinitions.isEmpty()) {
            return;
        }
        Element typesElem = DOMHelper.createChildElement(parentElem, EL_WORK_ITEM_TYPES);
        for (Entry<String, Type> typeDefinitionEntry : languageConfiguration.typeDefinitions.entrySet()) {
            appendTypeElem(typesElem, typeDefinitionEntry.getKey(), typeDefinitionEntry.getValue());
        }
    }

    /**
     * Entries whose value is null are dropped, so they do not survive a round trip. The null key
     * is written as default="true" rather than as an id.
     */
    private void appendTypeElem(Element parentElem, String type, Type typeDefinition) {
        if(typeDefinition == null) {
            return;
        }
        Element typeElem = DOMHelper.createChildElement(parentElem, EL_WORK_ITEM_TYPE);
        if(type != null) {
            typeElem.setAttribute(ATTR_ID, type);
        }
        else {
            typeElem.setAttribute(ATTR_DEFAULT, Boolean.toString(true));
        }
        if(typeDefinition.titleField != null) {
            DOMHelper.createChildElementWithTextValue(typeElem, EL_TITLE_FIELD, typeDefinition.titleField);
        }
        if(typeDefinition.descriptionField != null) {
            DOMHelper.createChildElementWithTextValue(typeElem, EL_DESCRIPTION_FIELD, typeDefinition.descriptionField);
        }
    }

    /**
     * languageIndex advances only for non-default languages, so a default element in between takes
     * no number. For the order A, default, B, A gets "1" and B gets "2". If several elements are
     * marked default, each later one replaces the earlier.
     */
    public LanguagesConfiguration deserialize(InputStream input, boolean isGlobal) throws Exception {
        LanguagesConfiguration config = new LanguagesConfiguration(isGlobal);
        Document doc = DOMHelper.parseDocument(input, null);
        List<Element> languageElems = DOMHelper.getContainedElements(doc.getDocumentElement(), EL_LANGUAGE);
        int languageIndex = 1;
        for (Element languageElem : languageElems) {
            Language languageDefinition = parseLanguageElem(languageElem, languageIndex);
            if(languageDefinition.getId() == null) {
                config.defaultLanguageDefinition = languageDefinition;
            }
            else {
                config.languageDefinitions.add(languageDefinition);
                languageIndex++;
            }
        }
        return config;
    }

    private Language parseLanguageElem(Element languageElem, int languageIndex) {
        // Uses false as the fallback when reading the default attribute; any element not read as
        // default gets the running index as its id.
        boolean isDefaultLanguage = ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(languageElem, ATTR_DEFAULT), false);
        Language language = isDefaultLanguage ? new Language() : new Language(String.valueOf(languageIndex));
        language.label = DOMHelper.getElementValue(languageElem, EL_LABEL, null);
        Element typesElem = DOMHelper.getContainedElement(languageElem, EL_WORK_ITEM_TYPES);
        parseTypesElem(language, typesElem);
        return language;
    }

    /**
     * A missing workItemTypes element leaves the language's type map empty.
     */
    private void parseTypesElem(Language language, Element typesElem) {
        if(typesElem == null) {
            return;
        }
        List<Element> typeElems = DOMHelper.getContainedElements(typesElem, EL_WORK_ITEM_TYPE);
        for (Element typeElem : typeElems) {
            parseTypeElem(language, typeElem);
        }
    }

    /**
     * The default attribute is checked before the id, so an element with both goes under the null
     * key. A repeated id overwrites the earlier entry, and the map keeps document order.
     */
    private void parseTypeElem(Language language, Element typeElem) {
        String titleField = DOMHelper.getElementValue(typeElem, EL_TITLE_FIELD, null);
        String descriptionField = DOMHelper.getElementValue(typeElem, EL_DESCRIPTION_FIELD, null);
        Type type = new Type(titleField, descriptionField);
        if(ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(typeElem, ATTR_DEFAULT), false)) {
            language.typeDefinitions.put(null, type);
        }
        else {
            String id = DOMHelper.getAttributeValue(typeElem, ATTR_ID);
            language.typeDefinitions.put(id, type);
        }
    }
}
