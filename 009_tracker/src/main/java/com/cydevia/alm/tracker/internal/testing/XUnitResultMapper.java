/*
 * Chooses the result enum id for a finished xUnit testcase from the tag of its failure or error
 * element and that element's text. At construction, each system property named
 * "testsFileProcessor.xunit.detailsPattern.<tag>.<resultId>" is read by handleProperty, which
 * compiles its value as a regex and files it under tag and pattern. getResultEnumId returns passed
 * when there is no tag. Otherwise it returns the id of a pattern that matches the whole text, or
 * falls back to the configured error or failed id.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.core.util.ObjectUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class XUnitResultMapper {
    private static Logger log = Logger.getLogger(XUnitResultMapper.class);
    private static final String PROPERTY_PREFIX = "testsFileProcessor.xunit.detailsPattern."; //$NON-NLS-1$
    private TestsConfiguration configuration;
    /**
     * Stays null until the first valid mapping is added; getResultEnumId then behaves as if no tag
     * had any patterns.
     */
    private Map<String, Map<Pattern, String>> mappings;

    public XUnitResultMapper(TestsConfiguration configuration) {
        this.configuration = configuration;
        readMappings();
    }
    
    /**
     * matches() needs the pattern to cover the entire details text. Without (?s), a dot does not
     * match line breaks, so a pattern like ".*Timeout.*" fails on a multi-line stack trace.
     */
    public String getResultEnumId(String detailsTag, String details) {
        if (detailsTag == null) {
            return configuration.getResultPassedEnumId();
        }
        if (mappings != null) {
            Map<Pattern, String> patterns = mappings.get(detailsTag);
            if (patterns != null) {
                // Null details are treated as empty text, so a pattern such as ".*" still matches
                // an empty failure body.
                details = details != null ? details : ""; //$NON-NLS-1$
                // The patterns of a tag are tried in HashMap iteration order and the first match
                // wins, so overlapping patterns have no defined priority.
                for (Map.Entry<Pattern, String> entry : patterns.entrySet()) {
                    Pattern pattern = entry.getKey();
                    String resultEnumId = entry.getValue();
                    if (pattern.matcher(details).matches()) {
                        return resultEnumId;
                    }
                }
                // Any tag other than "error", including "failure", falls back to the failed id.
                return "error".equals(detailsTag) ? configuration.getResultErrorEnumId() //$NON-NLS-1$
                        : configuration.getResultFailedEnumId();
            }
        }
        return "error".equals(detailsTag) ? configuration.getResultErrorEnumId() //$NON-NLS-1$
                : configuration.getResultFailedEnumId();
    }

    private void readMappings() {
        // Only system properties are read, and only once per mapper; later changes take effect
        // only for mappers built afterwards.
        Properties properties = System.getProperties();
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = properties.getProperty(name);
            handleProperty(name, value);
        }
    }

    /**
     * The property name is split at the first dot after the prefix. For example,
     * "...detailsPattern.failure.my.id" yields the tag "failure" and the result id "my.id".
     */
    public void handleProperty(String name, String value) {
        if (name.startsWith(PROPERTY_PREFIX)) {
            String suffix = name.substring(PROPERTY_PREFIX.length());
            String detailsTag = null;
            String resultEnumId = null;
            int index = suffix.indexOf('.');
            if (index >= 0) {
                detailsTag = suffix.substring(0, index);
                resultEnumId = suffix.substring(index + 1);
            }
            // A suffix with no dot, or with the dot at its start or end, leaves the tag or the id
            // empty, so the property is skipped with a warning.
            if (ObjectUtils.emptyString(detailsTag) || ObjectUtils.emptyString(resultEnumId)) {
                log.warn("Ignoring xUnit result mapping " //$NON-NLS-1$
                        + name + ": property name is invalid"); //$NON-NLS-1$
                return;
            }
            if (ObjectUtils.emptyString(value)) {
                log.warn("Ignoring xUnit result mapping " //$NON-NLS-1$
                        + name + ": value is empty"); //$NON-NLS-1$
                return;
            }
            Pattern detailsPattern = null;
            try {
                // An invalid regex only logs a warning; the other mappings still load.
                detailsPattern = Pattern.compile(value);
            } catch (PatternSyntaxException e) {
                log.warn("Ignoring xUnit result mapping " //$NON-NLS-1$
                        + name + ": value is not a valid regex: " + e.getMessage()); //$NON-NLS-1$
                return;
            }
            addMapping(detailsTag, detailsPattern, resultEnumId);
        }
    }

    /**
     * Both map levels are created on demand, so a later property with an existing tag adds its
     * pattern to that tag's map.
     */
    private void addMapping(String detailsTag, Pattern detailsPattern, String resultEnumId) {
        if (mappings == null) {
            mappings = new HashMap<String, Map<Pattern,String>>();
        }
        Map<Pattern, String> patternsMap = mappings.get(detailsTag);
        if (patternsMap == null) {
            patternsMap = new HashMap<Pattern, String>();
            mappings.put(detailsTag, patternsMap);
        }
        patternsMap.put(detailsPattern, resultEnumId);
    }
}
