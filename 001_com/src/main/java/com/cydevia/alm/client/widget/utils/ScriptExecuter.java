/*
 * Re-runs the script elements inside chosen DOM elements by swapping each one for a freshly
 * created copy, because browsers do not run scripts that arrive through innerHTML but do run a
 * newly inserted script element. execute looks up each id and skips ids with no element; for each
 * element found, its scripts are collected, cloned and each clone is put at the old script's
 * position.
 */
package com.cydevia.alm.client.widget.utils;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.ScriptElement;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScriptExecuter {
    private Document document;

    public ScriptExecuter(@NotNull Document document) {
        this.document = document;
    }

    public void execute(@NotNull ImmutableStrictList<String> elementIds) {
        for (String elementId : elementIds) {
            Element element = document.getElementById(elementId);
            if (element != null) {
                executeScriptsFromElement(element);
            }
        }
    }

    /**
     * The matches are copied into a list before any replacement because getElementsByTagName
     * returns a live list, which would change while scripts are removed and inserted.
     */
    private static void executeScriptsFromElement(@NotNull Element element) {
        NodeList<Element> scriptList = element.getElementsByTagName("script");
        List<ScriptElement> scripts = new ArrayList<ScriptElement>();
        for (int i = 0; i < scriptList.getLength(); i++) {
            scripts.add(ScriptElement.as(scriptList.getItem(i)));
        }
        for (ScriptElement script : scripts) {
            replaceScriptElement(script, cloneScriptElement(script));
        }
    }

    /**
     * Puts the new script where the old one was: right after its former previous sibling, or as
     * the parent's first child when it had no previous sibling.
     */
    private static void replaceScriptElement(@NotNull ScriptElement script, @NotNull ScriptElement newScript) {
        Node previousSibling = script.getPreviousSibling();
        Element parentElement = script.getParentElement();
        script.removeFromParent();
        if (previousSibling == null) {
            parentElement.insertFirst(newScript);
        }
        else {
            parentElement.insertAfter(newScript, previousSibling);
        }
    }

    @NotNull
    private static ScriptElement cloneScriptElement(@NotNull ScriptElement script) {
        // Only the type and either the source URL or the inline body are carried over, and a
        // non-blank src takes precedence over the body. Inline code is copied through the text
        // property on MSIE and through innerHTML elsewhere.
        ScriptElement newScript = script.getOwnerDocument().createScriptElement();
        newScript.setType(script.getType());
        String src = script.getSrc();
        if (!StringUtils.isEmptyTrimmed(src)) {
            newScript.setSrc(src);
        }
        else if (JSUtil.isMSIE) {
            newScript.setText(script.getText());
        }
        else {
            newScript.setInnerHTML(script.getInnerHTML());
        }
        return newScript;
    }
}
