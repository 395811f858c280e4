/*
 * Client-side rich page whose id, project and space are stored in the inherited key/value map.
 * Public fields hold the name, title, space, space title and other display data. Label and tooltip
 * both come from richPageNameWithSpace, a field the map does not hold, so myClone and
 * cloneForRendering copy it by hand after copying the map values. Rendering writes the label as
 * plain text, and the table hooks open and close a full-width table.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIListObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class JSRichPage extends JSUIListObject implements IsSerializable
{
    public static final String ICON_URL = "/cydevia/ria/images/topicIconsSmall/richpage.png";

    public static final String PROTO = "RichPage";

    public static final String KEY_UPDATED = "updated";

    public static final String KEY_NAME = "pageName";
    public static final String KEY_ID = "id";
    public static final String KEY_PROJECT = "project";
    public static final String KEY_SPACE = "space";
    public static final String KEY_TITLE = "title";

    /**
     * These public fields are not copied by myClone or cloneForRendering, which carry over only
     * the map values and richPageNameWithSpace.
     */
    public String updatedAgo;
    public String name;
    @Nullable
    public String title;
    public String urlHash;
    public String space;

    public @Nullable
    String spaceTitle;

    /**
     * Source of getLabel and getTooltip; until it is set, both return null.
     */
    private String richPageNameWithSpace;


    /**
     * Cache of the rendering keys, built on first use and shared by all instances.
     */
    private static List<String> renderingIds;

    /**
     * Returns a fresh copy, namely ["id", "pageName"], so a caller can change its list without
     * altering the cache.
     */
    private static List getFieldIdsForRenderingStatic()
    {
        if (renderingIds == null)
        {
            renderingIds = new ArrayList<String>();
            renderingIds.add(KEY_ID);
            renderingIds.add(KEY_NAME);
        }
        return new ArrayList<String>(renderingIds);
    }

    public JSRichPage()
    {
    }

    public JSRichPage(String uri, Map values)
    {
        super(uri, values);
    }

    public static String getProjectIdFromSubteraURI(String uri)
    {
        return JSUIObject.getProjectIdFromSubteraURI(uri, PROTO);
    }

    public static String getIDFromSubteraURI(String uri)
    {
        return JSUIObject.getIDFromSubteraURI(uri, PROTO);
    }

    public boolean isModified()
    {
        return false;
    }

    /**
     * Returns a JSRichPage carrying the copied values and the label.
     */
    public Object cloneForRendering()
    {
        JSRichPage result = new JSRichPage();
        copyForRendering(result);
        result.setRichPageNameWithSpace(this.richPageNameWithSpace);
        return result;
    }

    @Override
    public List getFieldIdsForRendering()
    {
        return getFieldIdsForRenderingStatic();
    }

    @Override
    public String getPrototypeName()
    {
        return PROTO;
    }

    @Override
    public String getLabel()
    {
        return richPageNameWithSpace;
    }

    public String getId()
    {
        return (String)getValue(KEY_ID);
    }

    public JSProject getProject()
    {
        return (JSProject)getValue(KEY_PROJECT);
    }

    /**
     * Reads the space from the map, not from the public space field; the two are stored separately
     * and may differ.
     */
    public String getSpace()
    {
        return (String)getValue(KEY_SPACE);
    }

    /**
     * Prefers the title and falls back to the name; the result is null if both are null.
     */
    public String getTitleOrName()
    {
        if (title != null)
        {
            return title;
        }
        return name;
    }

    /**
     * Same fallback for the space: spaceTitle first, then the public space field.
     */
    public String getSpaceTitleOrName()
    {
        if (spaceTitle != null)
        {
            return spaceTitle;
        }
        return space;
    }

    @Override
    public String getIconUrl()
    {
        return ICON_URL;
    }

    @Override
    public String getTooltip()
    {
        return getLabel();
    }

    public void render(IHTMLBuilder builder, boolean withLink, boolean withTooltip)
    {
        builder.appendText(getLabel());
    }

    public void renderTableStart(IHTMLBuilder builder)
    {
        // Opens a full-width table with collapsed borders; renderTableEnd must be called
        // afterwards to close it.
        builder.appendTable("0", "0", null, "width:100%;border-collapse:collapse");
    }

    public void renderTableEnd(IHTMLBuilder builder)
    {
        builder.appendElementEnd("table");
    }

    public Object myClone()
    {
        JSRichPage clone = new JSRichPage();
        super.copyValuesTo(clone);

        clone.setRichPageNameWithSpace(this.richPageNameWithSpace);

        return clone;
    }

    public String getRichPageNameWithSpace()
    {
        return richPageNameWithSpace;
    }

    public void setRichPageNameWithSpace(String richPageNameWithSpace)
    {
        this.richPageNameWithSpace = richPageNameWithSpace;
    }
}
