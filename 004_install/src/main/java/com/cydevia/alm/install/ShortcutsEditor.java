/*
 * Edits an XML document whose root holds shortcut elements, each identified by its name attribute.
 * getShortcutElement and addShortcut scan the root's shortcut children by that name, so names act
 * as keys and addShortcut never writes a second element with a name that is already present.
 * updateShortcutsFormat rewrites older shortcuts in place, moving location data out of the scope
 * attribute into pagePath and, in some cases, shortening scope to a project reference. Methods
 * that change the document call the inherited setDirty, and the nested Shortcut class carries the
 * attribute values for a new element.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShortcutsEditor extends AbstractXMLEditor {

    private static final String SHORTCUTS = "shortcuts";
    private static final String SHORTCUT = "shortcut";
    
    /**
     * Attribute names written by addShortcut, one for each Shortcut field and in the same order;
     * updateShortcutsFormat also reads and writes pagePath, icon, name and tab through them.
     */
    private static final String NAME = "name";
    private static final String PAGE_PATH = "pagePath";
    private static final String QUERY = "query";
    private static final String SORTING = "sorting";
    private static final String RESOLUTION = "resolution";
    private static final String PERSONAL = "personal";
    private static final String COLUMNS = "columns";
    private static final String ICON = "icon";
    private static final String COL_PERSONAL = "col_personal";
    private static final String COL_QUERY = "col_query";
    private static final String COL_RESOLUTION = "col_resolution";
    private static final String COL_MODE = "col_mode";
    private static final String TAB = "tab";
    private static final String REV_COUNT = "rev_count";
    private static final String FORM_MODE = "form_mode";
    private static final String TABLE_MODE = "table_mode";

    public ShortcutsEditor() {
        super(SHORTCUTS);
    }
    
    /**
     * Returns the first shortcut child of the root whose name attribute equals name exactly, or
     * null if none matches; name must not be null because equals is called on it.
     */
    public Element getShortcutElement(String name) throws Exception{
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> shortcutEls = DOMHelper.getContainedElements(rootEl, SHORTCUT);
        for (Element shortcutEl : shortcutEls) {
            String shortcutName = DOMHelper.getAttributeValue(shortcutEl, NAME);
            if (name.equals(shortcutName)) {
                return shortcutEl;
            }
        }
        return null;
        
    }
    
    /**
     * Returns without change when a shortcut with the same name exists, so calling it twice with
     * one name leaves the first element and its attributes untouched and flags nothing; otherwise
     * it appends a new element.
     */
    public void addShortcut(Shortcut shortcut) throws Exception {
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> shortcutEls = DOMHelper.getContainedElements(rootEl, SHORTCUT);
        for (Element shortcutEl : shortcutEls) {
            String shortcutName = DOMHelper.getAttributeValue(shortcutEl, NAME);
            if (shortcut.name.equals(shortcutName)) {
                return;
            }
        }
        // Every Shortcut field is handed to setNonEmptyAttribute under its matching attribute
        // name, one call per field.
        Element shortcutEl = DOMHelper.createChildElement(rootEl, SHORTCUT);
        setNonEmptyAttribute(shortcutEl, NAME, shortcut.name);
        setNonEmptyAttribute(shortcutEl, PAGE_PATH, shortcut.pagePath);
        setNonEmptyAttribute(shortcutEl, QUERY, shortcut.query);
        setNonEmptyAttribute(shortcutEl, SORTING, shortcut.sorting);
        setNonEmptyAttribute(shortcutEl, RESOLUTION, shortcut.resolution);
        setNonEmptyAttribute(shortcutEl, PERSONAL, shortcut.personal);
        setNonEmptyAttribute(shortcutEl, COLUMNS, shortcut.columns);
        setNonEmptyAttribute(shortcutEl, ICON, shortcut.icon);
        setNonEmptyAttribute(shortcutEl, COL_PERSONAL, shortcut.colPersonal);
        setNonEmptyAttribute(shortcutEl, COL_QUERY, shortcut.colQuery);
        setNonEmptyAttribute(shortcutEl, COL_RESOLUTION, shortcut.colResolution);
        setNonEmptyAttribute(shortcutEl, COL_MODE, shortcut.colMode);
        setNonEmptyAttribute(shortcutEl, TAB, shortcut.tab);
        setNonEmptyAttribute(shortcutEl, REV_COUNT, shortcut.revCount);
        setNonEmptyAttribute(shortcutEl, FORM_MODE, shortcut.formMode);
        setNonEmptyAttribute(shortcutEl, TABLE_MODE, shortcut.tableMode);
        setDirty();
    }

    /**
     * Only elements whose values match one of the cases below are changed; others are left as they
     * are. Converted elements end up with a pagePath such as modules/... or documents/..., which
     * none of the branches test for, so a second run changes nothing further.
     */
    public void updateShortcutsFormat() throws Exception {
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> shortcutEls = DOMHelper.getContainedElements(rootEl, SHORTCUT);
        for (Element shortcutEl : shortcutEls) {
            String perspective = DOMHelper.getAttributeValue(shortcutEl, "perspective");
            String pagePath = DOMHelper.getAttributeValue(shortcutEl, PAGE_PATH);
            String scope = DOMHelper.getAttributeValue(shortcutEl, "scope");

            // The repository perspective is handled before the scope check, so it is converted
            // even without a scope attribute: perspective is dropped and pagePath becomes
            // repository/browser.
            if ("repository".equals(perspective)) {
                shortcutEl.removeAttribute("perspective");              
                shortcutEl.setAttribute(PAGE_PATH, "repository/browser");
                setDirty();
            }else{                
                if(scope == null){
                    //skip shortcuts without scope
                    continue;
                }
                // Example: scope document/Demo/modules/Req gives pagePath modules/Req, and scope
                // is kept. A scope that does not match the pattern leaves the element unchanged.
                if("module".equals(pagePath)){
                    Pattern p = Pattern.compile("document/[^/]*/(modules.*)");
                    Matcher matcher = p.matcher(scope);
                    if (matcher.matches()){
                        String pagePathValue = matcher.group(1);
                        shortcutEl.setAttribute(PAGE_PATH, pagePathValue);
                        setDirty();    
                    }                    
                } else if("home".equals(pagePath)){
                    // Example: scope doc_folder/Demo/modules/Req gives pagePath modules/Req and
                    // scope project/Demo.
                    Pattern p = Pattern.compile("doc_folder/([^/]*)/(modules.*)");
                    Matcher matcher = p.matcher(scope);
                    if (matcher.matches()){
                        String projectName = matcher.group(1);
                        String pagePathValue = matcher.group(2);
                        shortcutEl.setAttribute(PAGE_PATH, pagePathValue);
                        shortcutEl.setAttribute("scope", "project/"+projectName);
                        setDirty();    
                    }                    
                }else if("overview".equals(pagePath)){
                    // Both scope prefixes are accepted and the part from documents on becomes
                    // pagePath; only a doc_folder scope is shortened, e.g.
                    // doc_folder/Demo/documents/Spec gives scope project/Demo, while
                    // document/Demo/documents/Spec keeps its scope.
                    Pattern p = Pattern.compile("(doc_folder|document)/([^/]*)/(documents.*)");
                    Matcher matcher = p.matcher(scope);
                    if (matcher.matches()){
                        String type = matcher.group(1);
                        String projectName = matcher.group(2);
                        String pagePathValue = matcher.group(3);
                        shortcutEl.setAttribute(PAGE_PATH, pagePathValue);
                        if("doc_folder".equals(type)){
                            shortcutEl.setAttribute("scope", "project/"+projectName);
                        }
                        setDirty();    
                    }                    
                }else if("workitems".equals(pagePath)){
                    // Group 3 takes the rest of the scope starting at modules or documents, e.g.
                    // document/Demo/documents/Spec gives pagePath documents/Spec.
                    Pattern p = Pattern.compile("(doc_folder|document)/([^/]*)/((modules|documents).*)");
                    Matcher matcher = p.matcher(scope);
                    if (matcher.matches()){
                        String type = matcher.group(1);
                        String projectName = matcher.group(2);
                        String pagePathValue = matcher.group(3);
                        shortcutEl.setAttribute(PAGE_PATH, pagePathValue);
                        if("doc_folder".equals(type)){
                            shortcutEl.setAttribute("scope", "project/"+projectName);                            
                            // For a doc_folder scope every attribute other than pagePath, scope,
                            // icon and name is then removed from the element, so query, sorting,
                            // column and similar settings are dropped.
                            Map<String, String> attributes = DOMHelper.getAttributes(shortcutEl);
                            attributes.keySet().removeAll(Arrays.asList(new String[]{PAGE_PATH, "scope", ICON, NAME}));
                            for (String attributeName : attributes.keySet()){
                                shortcutEl.removeAttribute(attributeName);
                            }
                        } else {
                            // A document scope keeps all its other attributes and gets tab set to
                            // table.
                            shortcutEl.setAttribute(TAB, "table");
                        }
                        setDirty();    
                    }                    
                }
            }
        }
    }    

    /**
     * Value holder for addShortcut: the constructor fills only name, pagePath and tab, and the
     * other public fields stay null until the caller assigns them.
     */
    public static class Shortcut {
        public String name;
        public String pagePath;
        public String query;
        public String sorting;
        public String resolution;
        public String personal;
        public String columns;
        public String icon;
        public String colPersonal;
        public String colQuery;
        public String colResolution;
        public String colMode;
        public String tab;
        public String revCount;
        public String formMode;
        public String tableMode;

        public Shortcut(String name, String pagePath, String tab) {
            this.name = name;
            this.pagePath = pagePath;
            this.tab = tab;
        }
        
    }
}
