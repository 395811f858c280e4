/*
 * Base for widgets that own child widgets: it keeps the child list, ties each child's parent link
 * and registration state to its own, and routes events down the tree by widget path. Registration
 * flows downward. Registering a container registers every child, and a child added to a container
 * that is already registered is registered at once. Size changes and visitors travel down the same
 * way. Event dispatch uses up the path one segment at a time, so the list passed in changes as it
 * travels.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class HTMLJsContainerWidget extends HTMLJsWidget implements IHTMLJsContainerWidget {

    protected List<IHTMLJsWidget> children;

    @Override
    public void registerChild(IHTMLJsWidget child) {
        // Null children are ignored; a child added twice appears twice in the list.
        if (child == null) {
            return;
        }
        child.setParent(this);
        if (children == null) {
            children = new ArrayList<IHTMLJsWidget>();
        }
        children.add(child);
        // Only when this container is attached to a registered root; otherwise the child's
        // registered() runs later, from this container's own registered().
        if (isRegisteredWithParents()) {
            child.registered();
        }
    }

    @Override
    public void unRegisterChild(IHTMLJsWidget child) {
        if (child == null) {
            return;
        }
        if (children != null) {
            children.remove(child);
        }
        // unregistered() runs even if the child was never registered.
        child.setParent(null);
        child.unregistered();
    }

    @Override
    public void unRegisterChildren(Collection<? extends IHTMLJsWidget> children) {
        if (children != null) {
            for (IHTMLJsWidget child : children) {
                unRegisterChild(child);
            }
        }
    }

    protected void unRegisterChildren() {
        if (children != null) {
            // Copies first because unRegisterChild removes from children, which would break
            // iteration over the live list.
            List<IHTMLJsWidget> list = new ArrayList<IHTMLJsWidget>(children);
            unRegisterChildren(list);
        }
    }

    protected List<IHTMLJsWidget> getChildren() {
        if (children == null) {
            return null;
        }
        // Returns a copy, so callers may change it freely; null when no child was ever added.
        return new ArrayList<IHTMLJsWidget>(children);
    }

    @Override
    public boolean handleEvent(Event event, List<String> widgetPath, String handlerId, Node target) {
        // A null or empty path means the handler id is looked up directly in this widget's own
        // handlers.
        if (widgetPath == null || widgetPath.size() == 0) {
            if (super.handleEvent(event, widgetPath, handlerId, target)) {
                return true;
            }
        } else {
            String pathPart;
            pathPart = widgetPath.get(0);
            // The path starts with this widget: drop that segment, then handle here or pass on to
            // the child named by the next segment. Example: path [A1, B2] at A1 leaves [B2] and
            // goes to child B2; true is returned even when no child matches.
            if (widgetId.equals(pathPart)) {
                widgetPath.remove(0);
                if (widgetPath.size() == 0) {
                    super.handleEvent(event, null, handlerId, target);
                    return true;
                }
                if (children != null) {
                    pathPart = widgetPath.get(0);
                    if (pathPart != null) {
                        for (IHTMLJsWidget child : children) {
                            if (child == null) {
                                continue;
                            }
                            if (pathPart.equals(child.getWidgetId())) {
                                child.handleEvent(event, widgetPath, handlerId, target);
                                break;
                            }
                        } // for
                    }
                }
                return true;

            } else {
                // The path does not start with this widget, so the unchanged path is offered to
                // each child until one accepts it.
                if (children != null) {
                    for (IHTMLJsWidget child : children) {
                        if (child.handleEvent(event, widgetPath, handlerId, target)) {
                            return true;
                        }
                    } // for
                }
            }
        }
        return false;
    }

    public void fireSizeChangedOnChildren() {
        if (children != null) {
            for (IHTMLJsWidget child : children) {
                child.sizeChanged();
            }
        }
    }

    @Override
    public void sizeChanged() {
        super.sizeChanged();
        fireSizeChangedOnChildren();
    }

    @Override
    public int countDeepChildren() {
        if (children == null) {
            return 0;
        }
        // Counts direct children plus each child's descendants, e.g. two children, one with three
        // children of its own, gives 2 + 3 = 5; every child must be an HTMLJsWidget for the cast.
        int result = children.size();
        for (IHTMLJsWidget child : children) {
            result += ((HTMLJsWidget) child).countDeepChildren();
        }
        return result;
    }

    @Override
    public void registered() {
        super.registered();

        if (children != null) {
            for (IHTMLJsWidget child : children) {
                child.registered();
            }
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        if (children != null) {
            for (IHTMLJsWidget child : children) {
                child.unregistered();
            }
        }
    }

    public static void renderNoItems(IHTMLJsBuilder builder) {
        builder.appendElementStart("span", CssFonts.css().basic(), null, null); //$NON-NLS-1$
        builder.appendText(Localization.getString("definition.noItems")); //$NON-NLS-1$
        builder.appendElementEnd("span");         //$NON-NLS-1$
    }

    @Override
    public void accept(IChildVisitor visitor) {
        // A container is entered only when visit returns true for it; nested containers decide for
        // their own children through accept, while the result for a leaf is ignored.
        if (visitor.visit(this)) {
            if (children != null) {
                for (IHTMLJsWidget child : children) {
                    if (child instanceof IHTMLJsContainerWidget) {
                        IHTMLJsContainerWidget cwidget = (IHTMLJsContainerWidget) child;
                        cwidget.accept(visitor);
                    } else {
                        visitor.visit(child);
                    }
                }
            }
        }
    }

}
