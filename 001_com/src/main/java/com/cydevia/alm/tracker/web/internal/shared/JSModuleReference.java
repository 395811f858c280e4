/*
 * Represents a module reference as a space plus a name, where a missing or blank space becomes
 * "_default". References can be built directly or parsed from text by fromString. toString writes
 * the space and name back out and leaves out the default space.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class JSModuleReference implements IsSerializable
{
    private String space;
    private String name;

    public JSModuleReference()
    {
    }

    public JSModuleReference(String space, String name)
    {
        // The name is required, so a null name throws; a null space is replaced with the default
        // space instead.
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        if (space == null)
        {
            space = "_default";
        }

        this.space = space;
        this.name = name;
    }

    public String getSpace()
    {
        return space;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        if (!"_default".equals(space))
        {
            return space + "/" + name;
        }
        else
        {
            return name;
        }
    }

    public static JSModuleReference fromString(String value)
    {
        if (JSSharedUtil.isEmptyStringTrimmed(value))
        {
            return null;
        }

        // Example: " lib / core " splits at the first '/' into space "lib" and name "core". Plain
        // "core" leaves space null here, and the blank check below turns it into "_default".
        String space = null;
        String name = value.trim();

        int separator = value.indexOf('/');
        if (separator >= 0)
        {
            space = value.substring(0, separator).trim();
            name = value.substring(separator + 1, value.length()).trim();
        }

        if (JSSharedUtil.isEmptyStringTrimmed(space))
        {
            space = "_default";
        }
        // Text such as "lib/" has an empty name, so null is returned rather than letting the
        // constructor reject it.
        if (JSSharedUtil.isEmptyStringTrimmed(name))
        {
            return null;
        }

        return new JSModuleReference(space, name);
    }
}
