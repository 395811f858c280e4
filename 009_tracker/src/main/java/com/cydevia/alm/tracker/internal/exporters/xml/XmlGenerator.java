/*
 * Serializes a collection of tracker work items into SAX events: a workItems root with, for each
 * item, its built-in fields and its custom fields. generateXML walks each item and calls
 * serializeFieldMap and serializeValue, which recurse through nested objects, structures and lists
 * and pick element names and formats by the Java class of each value and by the field type.
 * Rich-text values are cleaned into XHTML and sent through an identity transformer into the same
 * handler. All output goes through one XMLBuilder, where attributes are added before the
 * startElement call of the element that carries them.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.alm.tracker.Formatter;
import com.cydevia.alm.tracker.exporter.IXmlGenerator;
import com.cydevia.alm.tracker.internal.model.ImageReference;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IModuleAttachment;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Holds only the SAX-capable transformer factory, so one instance can serve repeated generateXML
 * calls.
 */
public class XmlGenerator implements IXmlGenerator {
    /**
     * Output sink that discards every byte; it gives the HTML tidier an error stream whose
     * messages are thrown away.
     */
    private static final class DumpOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // ignore
        }
    }

    /**
     * Forwards the SAX events of a transformed HTML fragment into the builder's handler. It drops
     * document, prefix-mapping and locator events, so embedding a fragment does not start or end
     * the outer document. It places every element in the XHTML namespace.
     */
    private static final class XhtmlContentHandler implements ContentHandler {
        private final ContentHandler delegate;

        private XhtmlContentHandler(ContentHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            delegate.characters(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            //ignore

        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // The incoming namespace URI is replaced with the XHTML one, so end tags match the
            // start tags rewritten in startElement.
            delegate.endElement("http://www.w3.org/1999/xhtml", localName, name);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            //ignore
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            delegate.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            delegate.processingInstruction(target, data);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            //ignore
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            delegate.skippedEntity(name);
        }

        @Override
        public void startDocument() throws SAXException {
            //ignore
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
            // Attributes are passed on unchanged; only the element namespace is forced to XHTML.
            delegate.startElement("http://www.w3.org/1999/xhtml", localName, name, atts);
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            //ignore
        }
    }

    private static final Logger LOG = Logger.getLogger(XmlGenerator.class);

    /**
     * The '|' separates the time from the RFC 822 zone (such as +0100), so formatXmlTime can split
     * them and insert a colon into the offset.
     */
    private static final DateFormat timeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("HH:mm:ss.SSS|Z"));
    /**
     * Same layout as timeFormat with a leading ISO date and a 'T' separator. Both formats are
     * static and are shared by all instances.
     */
    private static final DateFormat dateTimeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS|Z"));

    private SAXTransformerFactory transformerFactory;

    /**
     * Fails at construction if the platform factory cannot act as a SAXTransformerFactory, because
     * serializeHtml needs a Transformer that writes to a SAXResult.
     */
    public XmlGenerator() {
        final TransformerFactory temp = TransformerFactory.newInstance();
        if (!temp.getFeature(SAXTransformerFactory.FEATURE)) {
            throw new RuntimeException("Initilization Error: TransformerFactory doesn't support SAX.");
        }
        transformerFactory = (SAXTransformerFactory) temp;
    }

    /**
     * Each item's built-in fields come first, then its custom fields, each under its own container
     * element. After the item is written it is not used again, and forget() is called on it.
     */
    @Override
    public void generateXML(Collection<IWorkItem> workItems, ContentHandler contentHandler) throws SAXException {
        final XMLBuilder xmlBuilder = new XMLBuilder(contentHandler);
        xmlBuilder.startElement("workItems");
        for (IWorkItem workItem : workItems) {
            xmlBuilder.startElement("workItem");
            xmlBuilder.startElement("fields");
            serializeFieldMap(xmlBuilder, new PObjectFieldMap(workItem), workItem);
            xmlBuilder.endElement();
            xmlBuilder.startElement("customFields");
            serializeCustomFields(workItem, xmlBuilder);
            xmlBuilder.endElement();
            xmlBuilder.endElement();
            workItem.forget();
        }
        xmlBuilder.endElement();
        // end() is called once after the root element is closed, so the builder finishes the
        // document only after all items are written.
        xmlBuilder.end();
    }

    /**
     * Custom fields are written in the order that getCustomFieldsList returns them.
     */
    private void serializeCustomFields(IWorkItem workItem, XMLBuilder xmlBuilder) throws SAXException {
        Collection<String> fieldNames = new TreeSet<String>();
        Collection<String> customFieldsList = workItem.getCustomFieldsList();
        fieldNames.addAll(customFieldsList);
        for (String fieldName : customFieldsList) {
            serializeCustomField(workItem, fieldName, xmlBuilder);
        }
    }

    /**
     * A field whose value is null writes no element at all. Otherwise a field element with the
     * field name as its id holds a single child, whose name shows the kind of value.
     */
    private void serializeCustomField(IWorkItem workItem, String fieldName, XMLBuilder xmlBuilder) throws SAXException {
        final ICustomField customField = workItem.getCustomFieldPrototype(fieldName);
        final IType type = customField.getType();
        Object value = workItem.getValue(fieldName);
        if (value != null) {
            xmlBuilder.addAttribute("id", fieldName);
            xmlBuilder.startElement("field");
            String containerName = getCustomFieldValueName(type, value);
            serializeValue(xmlBuilder, containerName, value, type, workItem);
            xmlBuilder.endElement();
        }
    }

    /**
     * The order of the checks matters because value classes are tested before the field type. An
     * enum value is a single IEnumOption and gives "enum". A multi-enum value is a collection, so
     * it reaches the IListType branch, where an enum item type gives "multi-enum" and any other
     * item type gives "unknown-list-type".
     */
    private String getCustomFieldValueName(IType type, Object value) {
        String containerName;
        if (value instanceof Text) {
            containerName = "text";
        } else if (value instanceof Integer) {
            containerName = "integer";
        } else if (value instanceof Float) {
            containerName = "float";
        } else if (value instanceof Date) {
            containerName = "date-time";
        } else if (value instanceof IEnumOption) {
            containerName = "enum";
        } else if (type instanceof IListType) {
            IListType listType = (IListType) type;
            if (IEnumType.class.isAssignableFrom(listType.getItemType().getClass())) {
                containerName = "multi-enum";
            } else {
                containerName = "unknown-list-type";
            }
        } else if (value instanceof DateOnly) {
            containerName = "date";
        } else if (value instanceof TimeOnly) {
            containerName = "time";
        } else if (value instanceof DurationTime) {
            containerName = "duration";
        } else if (value instanceof String) {
            containerName = "string";
        } else if (value instanceof Boolean) {
            containerName = "boolean";
        } else if(value instanceof Currency) {
            containerName = "currency";
        } else if(value instanceof ITestSteps) {
            containerName = "testSteps";
        } else {
            containerName = "unknown-type";
        }
        return containerName;
    }

    /**
     * Field names go into a TreeSet, so they are written in alphabetical order and without
     * duplicates. Some fields are dropped for certain object types by the name of the type, so
     * that, for example, a nested comment does not repeat its project and work item.
     */
    private void serializeFieldMap(XMLBuilder xmlBuilder, IFieldMap fieldMap, IWorkItem workItem) throws SAXException {
        final String typeName = fieldMap.getTypeName();
        Collection<String> fieldNames = new TreeSet<String>();
        fieldNames.addAll(fieldMap.getKeys());
        if ("Project".equals(typeName)) {
            fieldNames.remove("projectGroup");
        } else if ("Attachment".equals(typeName)) {
            fieldNames.remove("content");
            fieldNames.remove("id");
            fieldNames.remove("project");
            fieldNames.remove("workItem");
        } else if ("Comment".equals(typeName)) {
            fieldNames.remove("childComments");
            fieldNames.remove("id");
            fieldNames.remove("project");
            fieldNames.remove("workItem");
        } else if ("WorkRecord".equals(typeName)) {
            fieldNames.remove("id");
            fieldNames.remove("project");
            fieldNames.remove("workItem");
        } else if ("TimePoint".equals(typeName)) {
            fieldNames.remove("project");
            fieldNames.remove("groupEntity");
            fieldNames.remove("workItem");
        } else if ("Category".equals(typeName)) {
            fieldNames.remove("project");
        } else if ("Revision".equals(typeName)) {
            fieldNames.remove("repositoryName");
        }
        for (String fieldName : fieldNames) {
            Object objectValue = fieldMap.getValue(fieldName);
            // A linked work item with no value for a field is written as false instead of being
            // omitted.
            if ("LinkedWorkItem".equals(typeName) && objectValue == null) {
                objectValue = Boolean.FALSE;
            }
            // When the owning work item has a revision, the revision is appended to an
            // attachment's URL as a query parameter. For example, revision 42 turns .../file.png
            // into .../file.png?p=42. A value that is not a URL is left unchanged.
            if ("Attachment".equals(typeName)) {
                if ("url".equals(fieldName)) {
                    if (!ObjectUtils.emptyString(workItem.getRevision())) {
                        if (objectValue instanceof URL) {
                            try {
                                objectValue = new URL(objectValue.toString() + "?p=" + workItem.getRevision());
                            } catch (MalformedURLException e) {
                                //ignore, it supposed to be a valid URL
                            }
                        }
                    }
                }
            }
            if (objectValue != null) {
                if ("Comment".equals(typeName)) {
                    // A parent comment is written only as its id, and continue skips the generic
                    // serializeValue call for this field.
                    if ("parentComment".equals(fieldName)) {
                        IComment parentComment = (IComment)objectValue;
                        if (parentComment != null) {
                            xmlBuilder.startElement("parentComment");
                            xmlBuilder.writeChracters(parentComment.getId().toString());
                            xmlBuilder.endElement();
                        }
                        continue;
                    }
                }
                IType type = fieldMap.getFieldType(fieldName);
                serializeValue(xmlBuilder, fieldName, objectValue, type, workItem);
            }
        }

    }

    /**
     * Dispatches on the value. An enum option becomes an element whose details are in attributes.
     * A work item becomes an empty element whose attributes reference it by work item id and
     * project id; its fields are not expanded. Any other resolvable persistent object except a
     * module is expanded recursively as a field map. Other values get an element whose content
     * depends on the field type or the class of the value.
     */
    private void serializeValue(XMLBuilder xmlBuilder, String elementName, Object objectValue, IType type, IWorkItem workItem) throws SAXException {
        if (objectValue != null) {
          if (objectValue instanceof IEnumOption) {
              serializeEnumOption(xmlBuilder, elementName, objectValue);
          } else if (objectValue instanceof IWorkItem) {
              IWorkItem workItemValue = (IWorkItem) objectValue;
              IObjectId objectId = workItemValue.getObjectId();
              xmlBuilder.addAttribute("workItemId", objectId.getLocalId().getObjectName());
              xmlBuilder.addAttribute("projectId", objectId.getContextId().getContextName());
              xmlBuilder.startElement(elementName);
              xmlBuilder.endElement();
          } else if (objectValue instanceof IPObject && !(objectValue instanceof IModule)) {
              final IPObject pobject = (IPObject) objectValue;
              // An unresolvable object only logs a warning and writes no element, so the field
              // does not appear in the output.
              if (!pobject.isUnresolvable()) {
                  xmlBuilder.startElement(elementName);
                  serializeFieldMap(xmlBuilder, new PObjectFieldMap(pobject), workItem);
                  xmlBuilder.endElement();
              } else {
                  LOG.warn("Ignoring unresolvable object " + pobject);
              }
          } else {
              xmlBuilder.startElement(elementName);
              // The field type is checked before the value class, so a primitive-typed field
              // always goes through serializePrimitiveType.
              if (type instanceof IPrimitiveType) {
                  serializePrimitiveType(xmlBuilder, elementName, objectValue, workItem);
              } else if (type instanceof IListType) {
                  serializeListType(xmlBuilder, elementName, objectValue, type, workItem);
              } else if (objectValue instanceof IModule) {
                  IModule module = (IModule) objectValue;
                  // A module is written by its id only, not expanded like other persistent
                  // objects.
                  xmlBuilder.writeChracters(module.getId());
              } else if (objectValue instanceof IPObject) {
                  final IPObject pobject = (IPObject) objectValue;
                  if (!pobject.isUnresolvable()) {
                      serializeFieldMap(xmlBuilder, new PObjectFieldMap(pobject), workItem);
                  } else {
                      LOG.warn("Ignoring unresolvable object " + pobject);
                  }
              } else if (objectValue instanceof IStructure) {
                  // Structured values have no persistent object behind them, so StructFieldMap
                  // exposes their fields to the same serializeFieldMap routine.
                  serializeFieldMap(xmlBuilder, new StructFieldMap((IStructure) objectValue), workItem);
              } else {
                  LOG.warn("Ignoring unsupported type: " + type.getClass().getName());
              }

              xmlBuilder.endElement();
          }
        }
    }

    /**
     * Each item gets an element whose name comes from the list's item type. For example, a
     * reference prototype "WorkItem" gives "workItem", and enum items give "option". Each item is
     * then serialized recursively with the item type, so lists of enums, references or structures
     * reuse the single-value logic.
     */
    private void serializeListType(XMLBuilder xmlBuilder, String elementName, Object objectValue, IType type,
            IWorkItem workItem) throws SAXException {
        IListType listType = (IListType) type;
        final IType elementType = listType.getItemType();
        final String typeName;
        if (elementType instanceof IStructType) {
            IStructType structType = (IStructType) elementType;
            typeName = firstToLower(structType.getStructTypeId());
        } else if (elementType instanceof IReferenceType) {
            IReferenceType referenceType = (IReferenceType) elementType;
            typeName = firstToLower(referenceType.getPrototype());
        } else if (elementType instanceof IEnumType) {
            typeName = "option";
        } else {
            LOG.warn(String.format("Using default item name for unsupported list item type: %s, field: %s (%s)", elementType, elementName,
                    workItem.getUri().toString()));
            typeName = "item";
        }
        // A list-typed field must hold a Collection. Any other value stops the whole export with a
        // RuntimeException.
        if (objectValue instanceof Collection) {
            Collection<?> collection = (Collection<?>)objectValue;
            for (Object itemValue : collection) {
                serializeValue(xmlBuilder, typeName, itemValue, elementType, workItem);
            }
        } else {
            throw new RuntimeException("INTERNAL ERROR: Value of list type was not an collection.");
        }
    }

    /**
     * Lowercases only the first character, so "TimePoint" becomes "timePoint". The value must be
     * non-empty, since charAt(0) throws on an empty string.
     */
    private String firstToLower(String value) {
        char first = Character.toLowerCase(value.charAt(0));
        return first + value.substring(1);
    }

    /**
     * Id, optional name, default flag and sequence number become attributes of the element. Each
     * extra property becomes a property child element, with the property key as its id and the
     * value's string form as its text. Property keys must be Strings because of the cast.
     */
    private void serializeEnumOption(XMLBuilder xmlBuilder, String elementName, Object objectValue) throws SAXException {
        final IEnumOption enumOption = (IEnumOption) objectValue;
        xmlBuilder.addAttribute("id", enumOption.getId());
        String name = enumOption.getName();
        if (name != null) {
            xmlBuilder.addAttribute("name", enumOption.getName());
        }
        xmlBuilder.addAttribute("isDefault", String.valueOf(enumOption.isDefault()));
        xmlBuilder.addAttribute("sequenceNumber", String.valueOf(enumOption.getSequenceNumber()));
        xmlBuilder.startElement(elementName);
        Properties properties = enumOption.getProperties();
        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            xmlBuilder.addAttribute("id", (String) property.getKey());
            xmlBuilder.startElement("property");
            xmlBuilder.writeChracters(property.getValue().toString());
            xmlBuilder.endElement();
        }
        xmlBuilder.endElement();
    }

    private void serializePrimitiveType(XMLBuilder xmlBuilder, String elementName, Object objectValue, IWorkItem workItem)
            throws SAXException {
        // HTML text goes under an html element and plain text under a plain element; both are
        // nested inside the field element that the caller opened.
        if (objectValue instanceof Text) {
            Text text = (Text) objectValue;
            if (text.isHtml()) {
                serializeHtml(xmlBuilder, text, workItem);
            } else {
                xmlBuilder.startElement("plain");
                xmlBuilder.writeChracters(text.getContent());
                xmlBuilder.endElement();
            }
        } else {
            String value = null;
            if (objectValue instanceof Date) {
                Date date = (Date) objectValue;
                // Dates use the full date-time pattern. For example, a date at 12:30:45.123 in
                // zone +0100 becomes 2024-01-05T12:30:45.123+01:00.
                value = formatXmlTime(date, dateTimeFormat);
            } else if (objectValue instanceof String || objectValue instanceof Boolean || objectValue instanceof DateOnly
                    || objectValue instanceof DurationTime || objectValue instanceof Integer || objectValue instanceof Float
                    || objectValue instanceof Currency || objectValue instanceof Long || objectValue instanceof URL
                    || objectValue instanceof URI) {
                value = objectValue.toString();
            } else if (objectValue instanceof ILocation) {
                // A location is written by its path rather than by its string form.
                value = ((ILocation) objectValue).getLocationPath();
            } else if (objectValue instanceof TimeOnly) {
                value = formatXmlTime(((TimeOnly) objectValue).getDate(), timeFormat);
            } else {
                LOG.error(String.format("Unknown primitive type: %s, field: %s (%s)", objectValue.getClass().getName(), elementName,
                        workItem.getUri().toString()));
                // An unknown class is still written, through toString, after an error is logged,
                // so the export does not stop.
                value = objectValue.toString();
            }
            xmlBuilder.writeChracters(value);
        }
    }

    /**
     * The html element is always written; it stays empty when the transformed content is empty.
     * Non-empty content is tidied into a DOM, stripped of prefixed attributes, has its document
     * image links rewritten, and then only the children of the first body element are streamed
     * into the output.
     */
    private void serializeHtml(XMLBuilder xmlBuilder, Text text, IWorkItem workItem) throws SAXException {
        xmlBuilder.startElement("html");
        // The rich text is first passed through Formatter.transformRichTextValue, and only its
        // content is tidied.
        String content = Formatter.transformRichTextValue(workItem, text, false).getContent();
        if (!ObjectUtils.emptyString(content)) {

            // Tidy is set to produce bare XHTML without a doctype, to wrap loose text in
            // paragraphs and to keep its messages quiet. Its error stream goes to a sink that
            // discards everything.
            Tidy tidy = new Tidy();
            tidy.setXHTML(true);
            tidy.setDocType("omit");
            tidy.setEncloseText(true);
            tidy.setAltText("image");
            tidy.setDropProprietaryAttributes(true);
            tidy.setMakeClean(true);
            tidy.setQuiet(true);
            tidy.setMakeBare(true);
            tidy.setInputEncoding("UTF-8");
            tidy.setErrout(new PrintWriter(new DumpOutputStream()));
            final Document doc;
            try {
                // The content is encoded as UTF-8 to match the input encoding that Tidy was given
                // above.
                doc = tidy.parseDOM(new ByteArrayInputStream(content.getBytes("UTF-8")), null);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("INTERNAL ERROR: Failed to load UTF-8 charset.", e);
            }

            // Prefixed attributes are removed before the images are processed and before any node
            // is transformed.
            cleanDOM(doc.getDocumentElement());
            processModuleImages(doc.getDocumentElement(), workItem);

            final Element htmlElement = doc.getDocumentElement();
            NodeList bodyElementList = htmlElement.getElementsByTagName("body");

            if (bodyElementList.getLength() >= 1) {
                final Node bodyNode = bodyElementList.item(0);
                if(bodyElementList.getLength() > 1) {
                    LOG.warn("Found multiple <body> nodes for html text " + content);
                }
                //found body, we can write body contents
                final Transformer transformer;
                try {
                    // newTransformer() without a stylesheet gives an identity transform, so each
                    // body element is copied as SAX events into the wrapping handler.
                    transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                } catch (TransformerConfigurationException e1) {
                    throw new RuntimeException("INTERNAL ERROR: Failed to load transformer.", e1);
                }

                final ContentHandler delegate = xmlBuilder.getContentHandler();
                final SAXResult result = new SAXResult(new XhtmlContentHandler(delegate));
                NodeList bodyContent = bodyNode.getChildNodes();
                // Element children are each transformed between startXhtml and endXhtml calls.
                // Text, CDATA and comment nodes are all CharacterData, so their values are written
                // as plain characters. Other node kinds are dropped.
                for (int i = 0; i < bodyContent.getLength(); i++) {
                    final Node node = bodyContent.item(i);
                    if(node instanceof Element) {
                        try {
                            xmlBuilder.startXhtml();
                            transformer.transform(new DOMSource(node), result);
                            xmlBuilder.endXhtml();
                        } catch (TransformerException e) {
                            throw new RuntimeException("INTERNAL ERROR: Failed to append text content.", e);
                        }
                    } else if(node instanceof CharacterData){
                        xmlBuilder.writeChracters(node.getNodeValue());
                    }
                }
            } else {
                LOG.error("No <body> node found for html text " + content);
            }
        }
        xmlBuilder.endElement();
    }

    /**
     * Each img src is parsed as a document image reference. When it parses and the work item's
     * module has an attachment with that id, src is replaced by the attachment's external URL. In
     * every other case src is left as it was.
     */
    private void processModuleImages(Element documentEl, IWorkItem workItem) {
        NodeList imgEls = documentEl.getElementsByTagName("img");
        for (int i = 0; i < imgEls.getLength(); i++) {
            Element imgEl = (Element) imgEls.item(i);
            String url = imgEl.getAttribute("src");
            ImageReference imageReference = ImageReference.fromString(url, ImageReference.Type.DOCUMENT);
            if (imageReference != null) {
                IModule module = workItem.getModule();
                IModuleAttachment attachment = module != null ? module.getAttachment(imageReference.getAttachmentId().getId()) : null;
                if (attachment != null) {
                    imgEl.setAttribute("src", attachment.getURL().toExternalForm());
                }
            }
        }

    }

    /**
     * Walks the element tree depth-first and removes every attribute whose name contains a colon,
     * such as xmlns:o or xml:lang. An unprefixed attribute such as class is kept.
     */
    private void cleanDOM(Element parent) {
        NodeList childNodes = parent.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode instanceof Element) {
                Element element = (Element) childNode;
                // Remove namespace attributes
                NamedNodeMap attributes = element.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Attr attribute = (Attr) attributes.item(j);
                    int colIndex = attribute.getName().indexOf(':');
                    if (colIndex != -1) {
                        element.removeAttributeNode(attribute);
                        // the attribute map is live, so stay on the same index
                        j--;
                    }
                }
                cleanDOM(element);
            }
        }
    }

    /**
     * Splits the formatted text at the '|' and rewrites a five-character zone as an offset with a
     * colon. For example, 12:30:45.123|+0100 becomes 12:30:45.123+01:00. If the zone part has any
     * other length, only the part before the '|' is kept.
     */
    private String formatXmlTime(Date date, DateFormat format) {
        String value = format.format(date);
        String[] parts = value.split("\\|");
        String timeZonePart = parts[1];
        if (timeZonePart.length() == 5) {
            value = parts[0] + timeZonePart.substring(0, 3) + ":" + timeZonePart.substring(3, 5);
        } else {
            value = parts[0];
        }
        return value;
    }

}
