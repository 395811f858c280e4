/*
 * Stores announcements as an RSS feed in the repository configuration named by FEED_CONF for each
 * context, using the ROME syndication classes. Reading parses the configuration document into a
 * feed and maps its entries to Announcement objects sorted newest first. Adding reads the same
 * feed, or starts a new one, appends one entry and writes the whole feed back. Feed parse and
 * output errors from the public methods are wrapped in AnnouncementsException.
 */
package com.cydevia.alm.portal.web.announcements.internal.server.core.impl;

import com.cydevia.alm.portal.web.announcements.server.core.AnnouncementsException;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncement;
import com.cydevia.alm.portal.web.announcements.server.core.IAnnouncementsProvider;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class AnnouncementsProvider implements IAnnouncementsProvider {
    /**
     * Looked up once when the class is loaded and shared by every instance, both for reading and
     * for saving the feed document.
     */
    private static IRepositoryConfigService configService;
    static {
        configService = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    }
    public static final String FEED_CONF = "announcements";
    
    /**
     * Returns the shared empty array when the context has no stored feed, so this method does not
     * return null.
     */
    public IAnnouncement[] getItems(IContextId contextId) throws AnnouncementsException {
        SyndFeed feed;
        try {
            feed = readFeed(contextId);
        } catch (FeedException e) {
            throw new AnnouncementsException(e);
        }
        
        if (feed == null) {
            return NO_ITEMS;
        }
        
        List entries = feed.getEntries();
        return getItems(entries);
        
    }
    
    
    /**
     * Returns null when the configuration holds no document; otherwise returns the parsed feed
     * with its encoding set to UTF-8.
     */
    private SyndFeed readFeed(IContextId contextId) throws FeedException {
        Document doc = (Document)configService.getReadConfiguration(FEED_CONF, contextId).getData();
        
        if (doc == null) {
            return null;
        }
        
        SyndFeedInput input = new SyndFeedInput();
        SyndFeed feed = input.build(doc);
        feed.setEncoding("UTF-8");
        
        return feed;
    }


    /**
     * Sets UTF-8 only when the feed has no encoding, then converts the feed to a W3C document and
     * saves it under the same configuration name that readFeed uses.
     */
    private void writeFeed(SyndFeed feed, IContextId contextId) throws FeedException {
        String encoding = feed.getEncoding();
        
        if (encoding == null) {
            encoding = "UTF-8";
            feed.setEncoding(encoding);
        }
        
        SyndFeedOutput output = new SyndFeedOutput();
        
        Document doc = output.outputW3CDom(feed);
        
        configService.saveConfiguration(FEED_CONF, contextId, doc);
        
    }


    /**
     * Each entry's author field holds the author id written by addNews, and its description value
     * becomes the announcement text.
     */
    private IAnnouncement[] getItems(List entries) {
        List items = new ArrayList(entries.size());
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            SyndEntry entry = (SyndEntry)iter.next();
            String title = entry.getTitle();
            String author = entry.getAuthor();
            Date date = entry.getPublishedDate();
            SyndContent descContent = entry.getDescription();
            String description = descContent.getValue();
            
            items.add(new Announcement(title, description, author, date));
        }
        Collections.sort(items, itemsComparator);
        return (IAnnouncement[])items.toArray(new IAnnouncement[items.size()]);
    }
    
    
    
    /**
     * The new entry is appended to the feed that was read, so existing entries are kept and the
     * full list is saved back. A context without a feed gets a fresh RSS 2.0 feed with a fixed
     * title, link and description before its first entry.
     */
    public void addNews(IContextId contextId, IAnnouncement item) throws AnnouncementsException {
        SyndFeed feed;
        try {
            feed = readFeed(contextId);
            
            if (feed == null) {
                feed = new SyndFeedImpl();
                feed.setFeedType("rss_2.0");
                feed.setTitle("Cydevia");
                feed.setLink("Cydevia");
                feed.setDescription("Cydevia");
            }
            
            
            SyndEntryImpl entry = new SyndEntryImpl();
            
            
            entry.setAuthor(item.getAuthorId());
            entry.setTitle(item.getTitle());
            entry.setPublishedDate(item.getDate());

            SyndContentImpl description = new SyndContentImpl();
            description.setType("text/plain");
            description.setValue(item.getDescription());
            entry.setDescription(description);
            
            feed.getEntries().add(entry);
            
            writeFeed(feed, contextId);
            
        } catch (FeedException e) {
            throw new AnnouncementsException(e);
        }
    }







    /**
     * Orders newer dates first, and a missing date counts as time zero. Example: dates at 1000 ms
     * and 2000 ms give a diff of 1000, so compare returns 1 and the 2000 ms item comes first.
     */
    private static final class ItemsComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            IAnnouncement i1 = (IAnnouncement)o1;
            IAnnouncement i2 = (IAnnouncement)o2;
            
            Date date1 = i1.getDate();
            Date date2 = i2.getDate();
            
            long time1 = date1 != null ? date1.getTime() : 0;
            long time2 = date2 != null ? date2.getTime() : 0;
            
            long diff = time2 - time1;            
            
            return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
        }
    }
    
    private static final IAnnouncement[] NO_ITEMS = new IAnnouncement[0];
    
    private static final Comparator itemsComparator = new ItemsComparator();
    
}
