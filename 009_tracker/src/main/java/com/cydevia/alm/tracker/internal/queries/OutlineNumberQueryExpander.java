/*
 * Expands outlineNumber:value terms in WorkItem queries by searching the WorkItem-OutlineNumbers
 * index, and reorders WorkItem results when the sort starts with outlineNumber. Expansion replaces
 * each term with WatchedByQueryExpander.createWIQuery over the matching items. Sorting asks the
 * same index to order the found URIs by module, heading number and work item number. The data
 * service must be set first.
 */
package com.cydevia.alm.tracker.internal.queries;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.IQueryExpander;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutlineNumberQueryExpander implements IQueryExpander {

    private IDataService dataService;

    private final Pattern pattern = Pattern.compile("\\boutlineNumber:[^\\s\\)]*");

    public void setDataService(IDataService dataService) {
        this.dataService = dataService;
    }

    public String expandQuery(String index, String query) {
        if (!"WorkItem".equals(index) || query == null) {
            return query;
        }
        StringBuffer buff = new StringBuffer();
        int idx = 0;
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            buff.append(query.substring(idx, matcher.start()));
            buff.append(transformQuery(matcher.group()));
            idx = matcher.end();
        }
        buff.append(query.substring(idx, query.length()));
        return buff.toString();
    }

    private String transformQuery(String part) {
        String outlineNumber = part.substring(part.indexOf(':') + 1);
        String query = "outlineNumber:" + outlineNumber;
        // The same term is searched unsorted on the dedicated index, and the matches replace it in
        // the query.
        IPObjectList<?> items = dataService.searchInstances("WorkItem-OutlineNumbers", query, null);
        return WatchedByQueryExpander.createWIQuery(items);
    }

    public List<SubterraURI> sortResult(String index, List<SubterraURI> result, String sort) {
        // Fewer than two results need no ordering; another index or a null sort keeps the given
        // order.
        if (!"WorkItem".equals(index) || sort == null || result.size() < 2) {
            return result;
        }
        String[] fields = sort.trim().split(" ");
        // Only the first space-separated sort field is checked, and a leading ~ on it is carried
        // onto every key used below.
        if (!fields[0].equals("outlineNumber") && !fields[0].equals("~outlineNumber")) {
            return result;
        }
        StringBuilder query = new StringBuilder("SUBTERRA_URI:(");
        for (Iterator<SubterraURI> i = result.iterator(); i.hasNext();) {
            query.append('"').append(i.next()).append('"');
            if (i.hasNext()) {
                query.append(" OR ");
            }
        }
        query.append(")");
        String sortKey = fields[0].startsWith("~") ? "~module ~headingNumber ~wiNumber" : "module headingNumber wiNumber";
        IPObjectList<?> items = dataService.searchInstances("WorkItem-OutlineNumbers", query.toString(), sortKey);
        @SuppressWarnings("unchecked")
        List<SubterraURI> uris = items.getUrisList();
        // The index order comes first, and results the index did not return are appended in their
        // original order. Example: result [a,b,c] with index answer [c,a] gives [c,a,b].
        Set<SubterraURI> r = new LinkedHashSet<SubterraURI>(uris);
        r.addAll(result);
        return new ArrayList<SubterraURI>(r);
    }

}
