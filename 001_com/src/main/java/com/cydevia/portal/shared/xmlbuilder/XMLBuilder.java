/*
 * Builds an XML tree step by step through a cursor. pathFromRoot holds the chain of nodes from the
 * root to the current element: addBelow pushes a new child and makes it current, and upOneLevel or
 * upToRoot move back up. Attributes and values go to whichever node is current, so callers must
 * pair each addBelow with an upOneLevel. toString serialises from the root with formatted output,
 * wherever the cursor stands.
 */
package com.cydevia.portal.shared.xmlbuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XMLBuilder
{
    /**
     * Never empty, because the root added by the constructor is never removed. This guarantees
     * that getCurrent always has an element to return.
     */
    private List<TagNode> pathFromRoot = new ArrayList<TagNode>();

    private TagNode getCurrent()
    {
        return pathFromRoot.get(pathFromRoot.size() - 1);
    }

    public XMLBuilder(String rootName)
    {
        pathFromRoot.add(new TagNode(rootName));
    }

    public void addBelow(String child)
    {
        TagNode childNode = new TagNode(child);
        getCurrent().add(childNode);
        pathFromRoot.add(childNode);
    }

    public void upOneLevel()
    {
        // At the root this call does nothing, so an extra upOneLevel cannot pop the root.
        if (pathFromRoot.size() > 1)
        {
            pathFromRoot.remove(pathFromRoot.size() - 1);
        }
    }

    public void upToRoot()
    {
        if (pathFromRoot.size() > 1)
        {
            TagNode root = pathFromRoot.get(0);
            pathFromRoot = new ArrayList<TagNode>();
            pathFromRoot.add(root);
        }
    }

    /**
     * Moves up and then adds, so the new element becomes a sibling of the current one. When the
     * cursor is at the root, the new element becomes a child of the root instead.
     */
    public void addBeside(String sibling)
    {
        upOneLevel();
        addBelow(sibling);
    }

    public void addAttribute(String name, String value)
    {
        getCurrent().addAttribute(name, value);
    }

    /**
     * Only iterates over the items; each buildElement call must pair its own addBelow and
     * upOneLevel. A null collection adds nothing.
     */
    public <T> void addCollection(@Nullable Collection<T> list, @NotNull CollectionElementBuilder<T> listBuilder)
    {
        if (list != null)
        {
            for(T element : list)
            {
                listBuilder.buildElement(element);
            }
        }
    }

    public void addValue(String value)
    {
        getCurrent().addValue(value);
    }

    public String toString()
    {
        XMLStringBuilder builder = new XMLStringBuilder(true);
        pathFromRoot.get(0).buildString(builder);
        return builder.toString();
    }
}
