/*
 * Reads a "menu" XML configuration into a tree of Item objects, made of separators and items that
 * can have nested children. parseConfig starts at the menu element, and parseChildElements and
 * parseItem call each other recursively down the tree. When a repository service is available, the
 * raw file text is also kept as UTF-8 in Data.xmlContent. writeLocation works the other way,
 * serialising a DOM Document and writing it to the repository location.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CreateLinkWIMenuDatahandler extends PDIDataHandler {

    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(CreateLinkWIMenuDatahandler.class);

    private static final String TAG_MENU = "menu";
    private static final String TAG_SEPARATOR = "separator";
    private static final String TAG_ITEM = "item";

    protected static final String ATTR_LABEL = "label";
    protected static final String ATTR_ROLE = "role";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_PROJECT = "project";
    protected static final String ATTR_MODULE = "module";
    protected static final String ATTR_DOCUMENT = "document";
    protected static final String ATTR_LIVE_DOC = "liveDoc";
    protected static final String ATTR_IN_SAME_CONTAINER = "inSameContainer";
    protected static final String ATTR_CHILD_IN_MODULE = "childInModule";
    /* Older name of ATTR_CHILD_IN_MODULE, still read as a fallback. */
    protected static final String ATTR_CHILD_IN_DOCUMENT = "childInDocument";
    protected static final String ATTR_TITLE_PREFIX = "titlePrefix";
    protected static final String ATTR_TITLE_SUFFIX = "titleSuffix";
    protected static final String ATTR_COPY_FIELDS = "copyFields";

    public static class Item {

        public boolean separator; // only for "separator" elements

        public String label; // for "item" elements
        public String role;
        public String type;
        public String project;
        public String module;
        public String liveDoc;
        public boolean inSameContainer;
        public boolean childInModule;
        public String titlePrefix;
        public String titleSuffix;
        public LinkedHashSet<String> copyFields;

        public List<Item> children;

    }

    public static class Data {
        public List<Item> items;
        public String xmlContent;
    }

    @Override
    public Object parseConfig(Document doc, ILocation location, IRepositoryService repositoryService) {
        // A null document yields null rather than an empty Data, so callers must handle both.
        if (doc == null) {
            return null;
        }

        Data data = new Data();
        Element root = DOMHelper.getContainedElement(doc, TAG_MENU);
        data.items = parseChildElements(root);

        // Without a repository service, xmlContent stays null. If reading fails, the error is
        // logged and the parsed items are still returned without the text.
        if (repositoryService != null) {
            IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
            InputStream content = conn.getContent(location);
            try {
                data.xmlContent = new String(StreamUtils.suckStreamThenClose(content), "UTF-8");
            } catch (IOException e) {
                logger.error("INTERNAL ERROR", e);
            }
        }
        return data;
    }

    private List<Item> parseChildElements(Element parent) {
        List<Item> result = new ArrayList<Item>();

        // Only "separator" and "item" tags produce entries. Any other tag is skipped silently, and
        // document order is kept.
        List<Element> elements = DOMHelper.getContainedElements(parent);
        for (Element element : elements) {
            String tagName = element.getTagName();

            if (TAG_SEPARATOR.equals(tagName)) {
                Item item = new Item();
                item.separator = true;
                result.add(item);
            } else if (TAG_ITEM.equals(tagName)) {
                Item item = parseItem(element);
                if (item != null) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    private Item parseItem(Element element) {
        Item result = new Item();

        result.label = DOMHelper.getAttributeValue(element, ATTR_LABEL);
        result.role = DOMHelper.getAttributeValue(element, ATTR_ROLE);
        result.type = DOMHelper.getAttributeValue(element, ATTR_TYPE);

        // older configurations use "childInDocument" instead of "childInModule"
        String childInModule = DOMHelper.getAttributeValue(element, ATTR_CHILD_IN_MODULE);
        if (childInModule == null) {
            childInModule = DOMHelper.getAttributeValue(element, ATTR_CHILD_IN_DOCUMENT);
        }
        // Boolean.valueOf yields true only for "true" in any letter case. A null value or any
        // other text gives false.
        result.childInModule = Boolean.valueOf(childInModule);

        // An item is dropped when label, role and type are all null or whitespace and
        // childInModule is false. For example, <item project="x"/> is discarded, and so are its
        // nested children, because they are not parsed yet.
        if (isEmpty(result.label) && isEmpty(result.role) && isEmpty(result.type)
                && !(result.childInModule)) {
            return null; // just ignore
        }

        result.project = DOMHelper.getAttributeValue(element, ATTR_PROJECT);

        // older configurations use "document" instead of "module"
        String module = DOMHelper.getAttributeValue(element, ATTR_MODULE);
        // The "document" attribute is consulted only when the "module" lookup returns null.
        if (module == null) {
            module = DOMHelper.getAttributeValue(element, ATTR_DOCUMENT);
        }
        result.module = module;

        result.liveDoc = DOMHelper.getAttributeValue(element, ATTR_LIVE_DOC);
        result.inSameContainer = Boolean.valueOf(DOMHelper.getAttributeValue(element, ATTR_IN_SAME_CONTAINER));
        result.titlePrefix = DOMHelper.getAttributeValue(element, ATTR_TITLE_PREFIX);
        result.titleSuffix = DOMHelper.getAttributeValue(element, ATTR_TITLE_SUFFIX);
        result.copyFields = stringToSet(DOMHelper.getAttributeValue(element, ATTR_COPY_FIELDS));

        List<Item> childItems = parseChildElements(element);
        // children stays null rather than an empty list when an item has no separator or item
        // children.
        if (childItems.size() > 0) {
            result.children = childItems;
        }
        return result;
    }

    private boolean isEmpty(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Splits on commas, trims each part and drops empty parts. Duplicates collapse while
     * first-seen order is kept, so " a, b ,,a" gives {a, b}. If nothing remains, the result is
     * null, as it is for null input.
     */
    private LinkedHashSet<String> stringToSet(String str) {
        if (str == null) {
            return null;
        }

        String[] splitted = str.split(",");
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (String string : splitted) {
            if (string != null) {
                string = string.trim();
                if (string.length() > 0) {
                    result.add(string);
                }
            }
        }

        if (result.size() == 0) {
            result = null;
        }

        return result;
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
        // Here data must be a DOM Document. A serialisation failure is wrapped in a
        // RuntimeException before anything is written to the repository.
        Document d = (Document) data;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location)
                .setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }

}
