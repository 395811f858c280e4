/*
 * Turns a form layout XML document into a tree of layout sections and writes such documents back
 * to the repository. parseConfig treats the root element as a vertical container, and parseGeneric
 * dispatches each child element by tag name to a parser that may recurse back into parseGeneric.
 * One readOnlyIds set is created per parse and passed down through every call. parseField adds to
 * it, and the result is stored in the SourceLayout. validate reuses parseConfig without a
 * repository service and turns any exception into a localized message.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ExtensionSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.GridSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.PanelSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.SourceLayout;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * parses layout files
 */
public final class LayoutDataHandler extends PDIDataHandler {
    private static final Logger logger = Logger.getLogger(LayoutDataHandler.class);

    @Override
    public Object parseConfig(Document layoutDoc, ILocation location, IRepositoryService repositoryService) {
        // A LinkedHashSet keeps read-only ids in the order they are first seen and drops repeats,
        // so a field marked read-only in two places is listed once.
        LinkedHashSet<String> readOnlyIds = new LinkedHashSet<String>();
        SourceLayout config = null;
        if (layoutDoc != null) {
            // The child elements of the root become the rows of the root vertical section,
            // whatever the root's own tag name is.
            VerticalSection rootSection = parseVerticalSection(layoutDoc.getDocumentElement(), readOnlyIds);
            logger.assertLog(rootSection != null, "Root section was null!");
            config = new SourceLayout(rootSection, readOnlyIds, location.toString());
            if (logger.isDebugEnabled()) {
                logger.debug(location.toString()+" parsed read only field from layout: " + readOnlyIds);
            }
            // validate passes null here, so xmlContent is left unset. Otherwise the stored bytes
            // at the location are decoded as UTF-8. An IOException is only logged, and the parsed
            // config is still returned without xmlContent.
            if (repositoryService != null) {
                IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
                InputStream content = conn.getContent(location);
                try {
                    config.xmlContent = new String(StreamUtils.suckStreamThenClose(content), "UTF-8");
                } catch (IOException e) {
                    logger.error("INTERNAL ERROR", e);
                }

            }
        }
        // Null when no document was given.
        return config;
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext aContext) {
        // The data must be a DOM Document. It is serialized fully into memory first, so a
        // serialization failure throws before the repository content is touched.
        Document d = (Document) data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        aContext.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }

    public HorizontalSection parseHorizontal(Element horizontal, Set readOnlyIds) {
        String justifiedAsString = DOMHelper.getAttributeValue(horizontal, "justify");
        // new Boolean(String) is true only for "true" in any letter case. A missing attribute or
        // any other value gives a non-justified section.
        boolean justified = new Boolean(justifiedAsString).booleanValue();
        ArrayList<ILayoutSection> rows = new ArrayList<ILayoutSection>();
        DOMHelper.ElementIterator iterator = new DOMHelper.ElementIterator(horizontal);
        while (iterator.hasNext()) {
            Element section = (Element) iterator.next();
            // Children go through parseGeneric, so any known element kind can be nested inside a
            // horizontal section.
            rows.add(parseGeneric(section, readOnlyIds));
        }
        return new HorizontalSection(justified, rows);
    }

    public VerticalSection parseVerticalSection(Element parent, Set readOnlyIds) {
        ArrayList<ILayoutSection> rows = new ArrayList<ILayoutSection>();
        DOMHelper.ElementIterator iterator = new DOMHelper.ElementIterator(parent);
        while (iterator.hasNext()) {
            Element section = (Element) iterator.next();
            rows.add(parseGeneric(section, readOnlyIds));
        }
        return new VerticalSection(rows);
    }

    /**
     * An unknown tag throws, which aborts the whole layout parse. For example, a "table" element
     * goes to parseTable and a "section" element goes to parseSection.
     */
    public ILayoutSection parseGeneric(Element section, Set readOnlyIds) {
        String type = DOMHelper.getTagName(section);
        if ("field".equals(type)) {
            return parseComplexField(section, readOnlyIds);
        } else if ("panel".equals(type)) {
            return parsePanel(section, readOnlyIds);
        } else if ("section".equals(type)) {
            return parseSection(section, readOnlyIds);
        } else if ("table".equals(type)) {
            return parseTable(section, readOnlyIds);
        } else if ("vertical".equals(type)) {
            return parseVerticalSection(section, readOnlyIds);
        } else if ("horizontal".equals(type)) {
            return parseHorizontal(section, readOnlyIds);
        } else if ("extension".equals(type)) {
            // Extensions get no readOnlyIds, so nothing inside an extension element is scanned for
            // read-only fields.
            return parseExtension(section);
		} else {
            throw new IllegalArgumentException("Element type " + type + " is unknown, please check layout configuration");
        }
    }

    private ILayoutSection parseExtension(Element section) {
        // The attributes are copied into a LinkedHashMap, so removing "id" below changes only this
        // map and keeps the order of the remaining entries. Those entries become the extension's
        // parameters. Example: id=" x " a="1" gives id "x" and parameters {a=1}.
        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>(DOMHelper.getAttributes(section));
        if(attributes.get("id") == null){
            throw new IllegalArgumentException(Localization.getString("administration.workItems.formLayout.extensionIdMissing"));
        }
        String extenstionId = attributes.remove("id").trim();
        return new ExtensionSection(extenstionId, attributes);
	}

	private BackgroundSection parseSection(Element section, Set readOnlyIds) {
        // Every child element of a section is read as a field, whatever its tag name is, so only
        // its id and readOnly attributes matter.
        ArrayList<String> fields = parseFields(section, readOnlyIds);
        return new BackgroundSection(fields);
    }

    private ArrayList<String> parseFields(Element section, Set readOnlyIds) {
        ArrayList<String> fields = new ArrayList<String>();
        DOMHelper.ElementIterator iterator = new DOMHelper.ElementIterator(section);
        while (iterator.hasNext()) {
            Element field = (Element) iterator.next();
            fields.add(parseField(field, readOnlyIds));
        }
        return fields;
    }

    /**
     * The returned id is trimmed, and it is the trimmed id that goes into readOnlyIds. Example:
     * id=" status " readOnly="TRUE" returns "status" and adds "status" to the set.
     */
    private String parseField(Element fieldElement, Set readOnlyIds) {
        String fieldId = DOMHelper.getAttributeValue(fieldElement, "id");
        if(fieldId == null){
            throw new IllegalArgumentException(Localization.getString("administration.workItems.formLayout.fieldIdMissing"));
        }
        fieldId = fieldId.trim();
        String readOnlyStr = DOMHelper.getAttributeValue(fieldElement, "readOnly");
        // Boolean.valueOf gives false for a missing attribute, so fields are editable unless they
        // are marked otherwise.
        boolean readOnly = Boolean.valueOf(readOnlyStr).booleanValue();
        if (readOnly) {
            readOnlyIds.add(fieldId);
        }
        return fieldId;
    }

    private ComplexFieldSection parseComplexField(Element field, Set readOnlyIds) {
        return new ComplexFieldSection(parseField(field, readOnlyIds));
    }

    private PanelSection parsePanel(Element panel, Set readOnlyIds) {
        // A panel without a description fails the parse with a localized message. Its child
        // elements are read as plain fields, just as in a section.
        String description =  DOMHelper.getAttributeValue(panel, "description");
        if(description == null){
            throw new IllegalArgumentException(Localization.getString("administration.workItems.formLayout.panelDescriptionMissing"));
        }
        ArrayList<String> fields = parseFields(panel, readOnlyIds);
        return new PanelSection(description.trim(), fields);
    }

    /**
     * Each child of the table is a row, and each grandchild is a cell that is parsed as a vertical
     * section. Cells can therefore hold any layout elements. Example: two row elements with three
     * cell elements each give a 2×3 grid.
     */
    public GridSection parseTable(Element table, Set readOnlyIds) {
        ArrayList<ArrayList<ILayoutSection>> rows = new ArrayList<ArrayList<ILayoutSection>>();
        DOMHelper.ElementIterator iterator = new DOMHelper.ElementIterator(table);
        while (iterator.hasNext()) {
            Element row = (Element) iterator.next();
            ArrayList<ILayoutSection> cols = new ArrayList<ILayoutSection>();
            DOMHelper.ElementIterator cellIterator = new DOMHelper.ElementIterator(row);
            while (cellIterator.hasNext()) {
                Element col = (Element) cellIterator.next();
                cols.add(parseVerticalSection(col, readOnlyIds));
            }
            rows.add(cols);
        }
        return new GridSection(rows);
    }

    @Override
    public String validate(ILocation location, Object data, IDataHandlerContext aContext) {
        // A null repository service means validation never reads stored content. Returning null
        // signals a valid document.
        try {
            parseConfig((Document)data, location, null);
            return null;
        } catch (Exception e) {
            logger.error(Localization.getString("administration.message.errorDuringParsingDocument"), e);
            // The message is the localized error text, the localized colon, a space, and the cause
            // message taken from the exception.
            return Localization.getString("administration.message.errorDuringParsingDocument") + Localization.getString("definition.colon") + " " + ExceptionUtils.getCauseMessage(e);
        }
    }
}
