/*
 * Adds "field" children to the root of a rich-page document. Each field's text holds the value and
 * its id attribute holds the field name. The author is always "admin", and the creation time comes
 * from the shared formatter. The title field is written only for a space id other than "_default".
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Fills the author, creation time and title fields of a rich page XML file.
 */
public class RichPageCreator extends AbstractXMLEditor
{
    private static final String FIELD = "field";
    private static final String ID = "id";

    private static final String DEFAULT_SPACE_ID = "_default";

    /**
     * Produces date, time with milliseconds, then the numeric zone offset, such as +0100.
     */
    private static final SimpleDateFormat timestampDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");

    @NotNull private String spaceId;

    public RichPageCreator(@NotNull String spaceId)
    {
        super("rich-page");
        this.spaceId = spaceId;
    }

    /**
     * Appends fields without looking for existing ones, so calling this twice adds a second
     * author, created and title set.
     */
    public void setPageParameters() throws Exception
    {
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        createChildFieldElement(rootEl, "author", "admin");
        createChildFieldElement(rootEl, "created", timestampDateFormat.format(new Date()));

        if (!DEFAULT_SPACE_ID.equals(spaceId))
        {
            createChildFieldElement(rootEl, "title", spaceId);
        }

        setDirty();
    }

    private void createChildFieldElement(
            @NotNull Element parentEl,
            @NotNull String fieldId,
            @NotNull String value)
    {
        DOMHelper.createChildElementWithTextValue(parentEl, FIELD, value).setAttribute(ID, fieldId);
    }
}
