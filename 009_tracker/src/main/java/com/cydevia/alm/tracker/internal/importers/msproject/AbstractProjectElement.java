/*
 * Reads typed values from the child elements of one DOM element of a project XML document.
 * getValue finds the named child and returns its text, and each typed getter builds on it. When
 * the child is absent, a getter silently returns the caller's default. When the text does not
 * parse, it logs an error naming the parent tag, the subclass's getUID, the child name and the raw
 * text, and then also returns the default. Subclasses supply getUID and add getters that pass
 * their own child names and defaults.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.DataFormatException;
import com.cydevia.core.util.xml.Duration;
import com.cydevia.core.util.xml.XMLSchemaTypeHelper;
import com.cydevia.platform.jobs.ILogger;

import java.util.Date;

import org.w3c.dom.Element;

public abstract class AbstractProjectElement {

    /**
     * The wrapped element whose child elements every getter reads; it is fixed for the object's
     * life.
     */
    protected final Element element;

    protected final ILogger log;

    protected AbstractProjectElement(Element element, ILogger log) {
        this.element = element;
        this.log = log;
    }

    /**
     * In this class it is called only to identify the element in parse-error messages. Subclasses
     * may read it from a child element, so the call can itself go through getValue.
     */
    protected abstract String getUID();

    protected ILogger getLog() {
        return this.log;
    }

    /**
     * Returns null when no child element of that name exists, which is how the typed getters tell
     * a missing value, returned as the default without logging, from an unparsable one.
     */
    public String getValue(String name) {
        Element el = DOMHelper.getContainedElement(this.element, name);
        if (el != null) {
            return DOMHelper.getContainedText(el);
        }
        return null;
    }

    protected int getInteger(String name, int defaultValue) {
        int value = defaultValue;
        String str_value = getValue(name);
        if (str_value != null) {
            try {
                value = XMLSchemaTypeHelper.parseInteger(str_value);
            } catch (DataFormatException e) {
                // This fallback handles text the schema integer parser rejects. The float is cast
                // to int, which truncates toward zero, so "12.7" gives 12 and "-2.9" gives -2. An
                // error is logged only when both parses fail.
                try {
                    value = (int)Float.parseFloat(str_value);
                } catch (NumberFormatException e2) {
                    this.log.error("Failed to parse value as number: parent=" + this.element.getTagName() + ", UID="
                            + getUID() + ", element=" + name + ", value=" + str_value);
                }
            }
        }
        return value;
    }

    protected boolean getBoolean(String name, boolean defaultValue) {
        boolean value = defaultValue;
        String str_value = getValue(name);
        if (str_value != null) {
            try {
                value = XMLSchemaTypeHelper.parseBoolean(str_value);
            } catch (DataFormatException e) {
                this.log.error("Failed to parse value as boolean: parent=" + this.element.getTagName() + ", UID="
                        + getUID() + ", element=" + name + ", value=" + str_value);
            }
        }
        return value;
    }

    protected float getNumber(String name, float defaultValue) {
        float value = defaultValue;
        String str_value = getValue(name);
        if (str_value != null) {
            try {
                // Float.parseFloat ignores surrounding whitespace and accepts exponent forms, so "
                // 1e3 " gives 1000.0 rather than the default.
                value = Float.parseFloat(str_value);
            } catch (NumberFormatException e) {
                this.log.error("Failed to parse value as number: parent=" + this.element.getTagName() + ", UID="
                        + getUID() + ", element=" + name + ", value=" + str_value);
            }
        }
        return value;
    }

    protected Duration getDuration(String name, Duration defaultValue) {
        Duration value = defaultValue;
        String str_value = getValue(name);
        if (str_value != null) {
            try {
                value = new Duration(str_value);
            } catch (DataFormatException e) {
                this.log.error("Failed to parse value as duration: parent=" + this.element.getTagName() + ", UID="
                        + getUID() + ", element=" + name + ", value=" + str_value);
            }
        }
        return value;
    }

    protected Date getDateTime(String name, Date defaultValue) {
        Date value = defaultValue;
        String str_value = getValue(name);
        if (str_value != null) {
            try {
                value = XMLSchemaTypeHelper.parseDateTime(str_value);
            } catch (DataFormatException e) {
                this.log.error("Failed to parse value as date time: parent=" + this.element.getTagName() + ", UID="
                        + getUID() + ", element=" + name + ", value=" + str_value);
            }
        }
        return value;
    }
}
