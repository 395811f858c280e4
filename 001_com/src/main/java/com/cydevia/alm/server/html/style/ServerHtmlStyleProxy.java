/*
 * Parses an element's style attribute once, at construction, into a mutable map of property
 * values. It reuses earlier parse results through a cache that all instances share, keyed by the
 * raw attribute string. getProperty, setProperty and clearProperty work only on that map. The
 * element changes only when a caller passes a full style string to setAttributeStyle, and
 * isSomePropertyDefined reads the attribute, not the map.
 */
package com.cydevia.alm.server.html.style;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.style.HtmlStyleProxy;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Proxy for reading and manipulation values in style attribute of @see Element
 */
public class ServerHtmlStyleProxy implements HtmlStyleProxy {

    private static final String STYLE = "style";

    /**
     * Bounded cache of parsed styles; the synchronized wrapper serializes each get and put made by
     * proxies on any thread.
     */
    static final class Cache {

        private Cache() {
        }

        private static final int sizeOfCache = 1000;
        private static final int maxLengthOfElement = 1000;
        /**
         * The map keeps insertion order, so once a put brings the size to 1001 the entry inserted
         * earliest is evicted; reads do not refresh an entry.
         */
        private final Map<String, StrictMap<String, String>> delegate = Collections.synchronizedMap(new LinkedHashMap<String, StrictMap<String, String>>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, StrictMap<String, String>> eldest) {
                if (size() > sizeOfCache) {
                    return true;
                }
                return false;
            }
        });

        @Nullable
        public StrictMap<String, String> get(@Nullable String style) {
            // Returning a fresh copy keeps setProperty calls on one proxy from changing the cached
            // result that other proxies receive.
            StrictMap<String, String> value = delegate.get(style);
            if (value != null) {
                //we have to return independant copy
                return new StrictMapImpl<String, String>(value);
            }
            return null;
        }

        public void put(@NotNull String key, @NotNull StrictMap<String, String> value) {
            // Style strings longer than 1000 characters are not cached and are parsed again for
            // every proxy.
            if (key.length() <= maxLengthOfElement) {
                delegate.put(key, value);
            }
        }
    }

    @NotNull
    private static final Cache cache = new Cache();

    @NotNull
    private final StrictMap<String, String> properties;
    @NotNull
    private final Element element;

    public ServerHtmlStyleProxy(Element element) {
        this.element = element;
        String value = element.getAttributeValue(STYLE);
        // A missing or blank attribute yields an empty map and bypasses the cache.
        if (StringUtils.isEmptyTrimmed(value)) {
            properties = new StrictMapImpl<String, String>();
        } else {
            StrictMap<String, String> cachedProperties = cache.get(value);
            if (cachedProperties != null) {
                properties = cachedProperties;
            } else {
                StrictMap<String, String> parsedProperties = new StyleParser().parse(value);
                // The cache gets its own copy because parsedProperties becomes this proxy's
                // editable map.
                cache.put(value, new StrictMapImpl<String, String>(parsedProperties));
                properties = parsedProperties;
            }
        }
    }

    @Override
    public String getProperty(@NotNull String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(@NotNull String name, @Nullable String value) {
        properties.put(name, value);
    }

    @Override
    public void clearProperty(@NotNull String name) {
        properties.remove(name);
    }

    @Override
    public void setAttributeStyle(@NotNull String style) {
        if (StringUtils.isEmptyTrimmed(style)) {
            Attribute attribute = element.getAttribute(STYLE);
            if (attribute != null) {
                element.removeAttribute(attribute);
            }
        } else {
            element.addAttribute(new Attribute(STYLE, style));
        }
    }

    @Override
    public boolean isSomePropertyDefined() {
        Attribute style = element.getAttribute(STYLE);
        return style != null && !StringUtils.isEmptyTrimmed(style.getValue());
    }
}
