/*
 * Turns a hyperlink URL into a typed SmartHyperlink. A URL that is not under this server's cydevia
 * base becomes an ExternalLink. Otherwise the text after the base is split into a trailing '#'
 * fragment, a decoded path and decoded parameters, shortcuts are expanded, and each link type from
 * LinkTypeEnum is asked in turn to claim the result. The set of candidate instances is shared
 * state that parse rebuilds on every call, and the link returned is the candidate that accepted.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.impl.URLPartEncoderServer;
import com.cydevia.portal.internal.shared.navigation.URLHashParser;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkParser {

    /**
     * Holds one fresh candidate per LinkTypeEnum constant and is refilled by initialize() before
     * each parse.
     */
    @NotNull
    private final StrictHashSet<SmartHyperlinkBase> urlParsers = new StrictHashSet<SmartHyperlinkBase>();
    
    @NotNull
    private InternalReadOnlyTransaction transaction;
    @Nullable
    private String currentProjectId;
    
    public LinkParser(@NotNull InternalReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        this.transaction = transaction;
        this.currentProjectId = currentProjectId;
    }

    @NotNull
    public SmartHyperlink parse(@NotNull String hyperlinkUrl) {
        // Rebuilding first means candidates touched by an earlier parse are never offered again.
        this.initialize();
        return parseInternal(hyperlinkUrl);
    }

    @NotNull
    private SmartHyperlinkBase parseInternal(@NotNull String hyperlinkUrl) {
        SmartHyperlinkBase hyperlink = null;

        // Null means the URL is not under the cydevia base, and it is treated as external.
        String hashPart = getCydeviaUrl(hyperlinkUrl);
        if(hashPart != null) {
            // Example: "/project/P/wiki/x#sec" gives the hash "sec" and leaves
            // "/project/P/wiki/x". The fragment is cut off only when a non-blank one was found.
            String hash = getHashFromHashPart(hashPart);
            if(hash != null) {
                hash = decode(hash);
                hashPart = removeHashFromHashPart(hashPart);
            }
            
            URLHashParser hashPathParser = new URLHashParser();
            StrictList<String> pathParts = decode(hashPathParser.parsePath(hashPart));
            StrictMap<String, String> parameters = decode(hashPathParser.parseParameters(hashPart));
            // Runs before the loop, so every candidate sees the same expanded path and parameters.
            transaction.navigationHelper().expandShortcut(pathParts, parameters);
            
            // Iteration order follows the hash set, not the enum order. CydeviaLink accepts every
            // path, so which type claims a link is not fixed by declaration order.
            for (SmartHyperlinkBase urlParser : urlParsers) {
                // Each parser gets its own copies because parseUrl may remove entries;
                // CydeviaLink takes off the project prefix, for example.
                StrictMap<String, String> parametersClone = new StrictMapImpl<String, String>();
                parametersClone.putAll(parameters);
                if(urlParser.parseUrl(new StrictListImpl<String>(pathParts), parametersClone)) {
                    // The fragment is attached before initialize() runs on the accepted link.
                    urlParser.hash = hash;
                    urlParser.initialize();
                    return urlParser;
                }
            }
            
            // Only reached when no type accepts the link. CydeviaLink always returns true, so
            // this needs a parser set without it.
            throw new IllegalStateException("no url parser found for given url: " + hyperlinkUrl);
        } else {
            // Anything outside the base URL is kept as given, as an external link.
            hyperlink = new ExternalLink(this.transaction, hyperlinkUrl);
            hyperlink.initialize();
            return hyperlink;
        }
    }

    @NotNull
    private String removeHashFromHashPart(@NotNull String hashPart) {
        int idx = hashPart.lastIndexOf('#');
        return idx != -1 ? hashPart.substring(0, idx) : hashPart;
    }

    @Nullable
    protected String getHashFromHashPart(@NotNull String hashPart) {
        String hash = null;
        // lastIndexOf picks the final '#', so for "a#b#c" the hash is "c"; a blank tail yields
        // null.
        int idx = hashPart.lastIndexOf('#');
        if (idx != -1 && !StringUtils.isEmptyTrimmed(hash = hashPart.substring(idx + 1))) {
            return hash;
        }
        return null;
    }

    @NotNull
    private String decode(String value) {
        return new URLPartEncoderServer().decodeURLPart(value);
    }
    
    @NotNull
    private StrictList<String> decode(@NotNull List<String> parts) {
        StrictList<String> result = new StrictListImpl<String>();
        URLPartEncoderServer urlEncoder = new URLPartEncoderServer();
        for (String part : parts) {
            result.add(urlEncoder.decodeURLPart(part));
        }
        return result;
    }

    @NotNull
	private StrictMap<String, String> decode(@NotNull Map<String, String> parameters) {
    	StrictMap<String, String> result = new StrictMapImpl<String, String>();
        URLPartEncoderServer urlEncoder = new URLPartEncoderServer();
		// If two raw keys decode to the same string, the entry put last wins.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			result.put(urlEncoder.decodeURLPart(entry.getKey()), urlEncoder.decodeURLPart(entry.getValue()));
		}
        return result;
	}

	private void initialize() {
        // Clearing first drops the instances from any earlier parse; a link already returned to a
        // caller stays valid through the caller's own reference.
        urlParsers.clear();
        for (LinkTypeEnum linkType : LinkTypeEnum.values()) {
        	urlParsers.add((SmartHyperlinkBase)linkType.createInstance(this.transaction, currentProjectId));
        }
	}

    @Nullable
    private String getCydeviaUrl(@NotNull String hyperlinkUrl) {
        String cydeviaBaseUrl = this.getCydeviaBaseUrl();
        
        cydeviaBaseUrl = cydeviaBaseUrl.replace("https://", "http://");
        hyperlinkUrl = hyperlinkUrl.replace("https://", "http://");
        
        if (hyperlinkUrl.startsWith(cydeviaBaseUrl + "/#")) {
            return hyperlinkUrl.substring(cydeviaBaseUrl.length() + 2);
        } else if (hyperlinkUrl.startsWith(cydeviaBaseUrl + "/redirect")) {
            // The 9 skipped characters are "/redirect", and whatever follows is parsed as the hash
            // part.
            return hyperlinkUrl.substring(cydeviaBaseUrl.length() + 9);
        } else if (hyperlinkUrl.equals(cydeviaBaseUrl + "/") || hyperlinkUrl.equals(cydeviaBaseUrl)) {
            // The bare base, with or without a trailing slash, maps to an empty hash part.
            return "";
        }
        return null;
    }
    
    @NotNull
    private String getCydeviaBaseUrl() {
        return this.getBaseUrl() + "cydevia";
    }

    @NotNull
    private String getBaseUrl() {
        // With no base.url set, the base becomes "/cydevia", so only relative links can match.
        String baseUrl = this.transaction.context().config().getString("base.url", "");
        return this.normalizeBaseUrl(baseUrl);
    }

    @NotNull
    private String normalizeBaseUrl(@NotNull String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
    
}
