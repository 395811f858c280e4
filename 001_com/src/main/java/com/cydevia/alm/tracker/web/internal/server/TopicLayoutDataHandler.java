/*
 * Reads the topic layout XML into a TopicLayoutConfig and writes DOM documents back to the
 * repository. parseConfig walks the elements recursively: "topics" and "projects" are descended
 * into, each "topic" becomes a TopicPredefinedPage with its trimmed id, and any other tag is
 * logged. Afterwards the file's text is read as UTF-8 into xmlContent. writeLocation serializes a
 * Document and replaces the content at the given location.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TopicLayoutDataHandler extends PDIDataHandler {
    private static final Logger logger = Logger.getLogger(TopicLayoutDataHandler.class);
    
    private static final String TAG_ROOT = "topics";
    private static final String TAG_PROJECT = "projects";
    private static final String TAG_TOPIC = "topic";
    private static final String ATR_ID = "id";
    
    /**
     * Shared between parseConfig and parseNodes; each parseConfig call with a document replaces it
     * with a new list before parsing.
     */
    private List rootElements;

    @Override
    public Object parseConfig(Document doc, ILocation location, IRepositoryService repositoryService)
    {
        if (doc != null)
        {
            rootElements = new ArrayList();
            
            // A parse error is only logged, so the config is still built from the entries added
            // before the failure.
            try {
                parseNodes(doc.getChildNodes(), null);
            } catch (Exception ex) {
                logger.error("Error when parsing topic PDI config file " + LocationUtils.getLocationString(location) + ": " + ex);
            }
        }
        else
        {
            // A null document gives an empty config whose xmlContent is never set.
            logger.warn("No (or invalid) document with Topics configuration found!");
            return new TopicLayoutConfig(new ArrayList());
        }
        
        TopicLayoutConfig topicLayoutConfig = new TopicLayoutConfig(rootElements);
        
        // Raw content is read only when a repository service is supplied. Without one, or after an
        // IOException, xmlContent stays null.
        if (repositoryService != null) {
            IRepositoryReadOnlyConnection conn = repositoryService.getReadOnlyConnection(location);
            InputStream content = conn.getContent(location);
            try {
                topicLayoutConfig.xmlContent = new String(StreamUtils.suckStreamThenClose(content), "UTF-8"); 
            } catch (IOException e) {
                logger.error("INTERNAL ERROR", e);
            }
        } 
        return topicLayoutConfig;
    }
    
    @SuppressWarnings("unchecked")
    private void parseNodes(NodeList list, TopicFolder parent) {
        for (int i = 0; i < list.getLength(); i++) {
            // Text, comment and other non-element nodes are skipped.
            if (list.item(i) instanceof Element) {
                Element element = (Element)list.item(i);
                
                String tagName = DOMHelper.getTagName(element);
                
                if (TAG_ROOT.equals(tagName) || TAG_PROJECT.equals(tagName)) {
                    // Nesting is flattened: topics inside "projects" are added to the same root
                    // list with no parent, which keeps the TopicLayoutConfig parent check
                    // satisfied.
                    parseNodes(element.getChildNodes(), null);
                } else if (TAG_TOPIC.equals(tagName)) {
                    TopicPredefinedPage page = new TopicPredefinedPage(DOMHelper.getTrimmedAttributeValue(element, ATR_ID));
                    rootElements.add(page);
                } else {
                    logger.warn("Error in Topic PDI config file. Illegal tag " + tagName);
                }
            }
        }       
    }

    @Override
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context)
    {
        // data must be a DOM Document. A serialization failure is rethrown unchecked before the
        // repository is touched, so the stored content is then left as it was.
        Document d = (Document)data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            DOMHelper.writeDocument(d, baos);
        } catch (Exception e) {
            throw new RuntimeException("[Unexpected problem]", e);
        }

        context.getRepositoryService().getConnection(location).setContent(location, new ByteArrayInputStream(baos.toByteArray()));
    }
}
