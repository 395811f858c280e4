/*
 * Immutable record of which modifier keys (alt, ctrl, meta, shift) are held, plus a flag that
 * decides whether the platform checks treat meta or ctrl as the control key. Queries test a single
 * modifier, an exact combination, or the platform control key. The cloneWith methods return a new
 * instance with one more modifier set and leave the receiver unchanged, so combinations are built
 * by chaining from a constant such as CTRL.
 */
package com.cydevia.alm.shared.widget.shortcuts;

import org.jetbrains.annotations.NotNull;

public final class MetaKeys
{
    /**
     * Each constant sets exactly one modifier and leaves mac false, so its platform checks follow
     * ctrl.
     */
    public static final MetaKeys ALT = new MetaKeys(true, false, false, false, false);
    public static final MetaKeys CTRL = new MetaKeys(false, true, false, false, false);
    public static final MetaKeys META = new MetaKeys(false, false, true, false, false);
    public static final MetaKeys SHIFT = new MetaKeys(false, false, false, true, false);

    private final boolean alt;
    private final boolean ctrl;
    private final boolean meta;
    private final boolean shift;

    private final boolean mac;

    public MetaKeys()
    {
        this.alt = this.ctrl = this.meta = this.shift = this.mac = false;
    }

    public MetaKeys(boolean alt, boolean ctrl, boolean meta, boolean shift, boolean mac)
    {
        this.alt = alt;
        this.ctrl = ctrl;
        this.meta = meta;
        this.shift = shift;
        this.mac = mac;
    }

    public boolean isAlt()
    {
        return alt;
    }

    public boolean isCtrl()
    {
        return ctrl;
    }

    public boolean isMeta()
    {
        return meta;
    }

    public boolean isShift()
    {
        return shift;
    }

    public boolean isNone()
    {
        return !alt && !ctrl && !meta && !shift;
    }

    public boolean isAltOnly()
    {
        return alt && !ctrl && !meta && !shift;
    }

    public boolean isCtrOnly()
    {
        return !alt && ctrl && !meta && !shift;
    }

    public boolean isMetaOnly()
    {
        return !alt && !ctrl && meta && !shift;
    }

    public boolean isShiftOnly()
    {
        return !alt && !ctrl && !meta && shift;
    }

    /**
     * Exact match on the platform control key: with mac true only a lone meta passes, otherwise
     * only a lone ctrl; for example CTRL.cloneWithShift() gives false because shift is also set.
     */
    public boolean isPlatformCtrlOnly()
    {
        if (mac)
        {
            return !alt && !ctrl && meta && !shift;
        }
        return !alt && ctrl && !meta && !shift;
    }

    /**
     * Unlike the Only variant this ignores the other modifiers, so ctrl plus shift on a non-mac
     * instance returns true.
     */
    public boolean isPlatformCtrl()
    {
        if (mac)
        {
            return meta;
        }
        return ctrl;
    }

    /**
     * Each cloneWith method copies mac, so the platform choice survives chaining.
     */
    @NotNull
    public MetaKeys cloneWithAlt()
    {
        return new MetaKeys(true, ctrl, meta, shift, mac);
    }

    @NotNull
    public MetaKeys cloneWithCtrl()
    {
        return new MetaKeys(alt, true, meta, shift, mac);
    }

    @NotNull
    public MetaKeys cloneWithMeta()
    {
        return new MetaKeys(alt, ctrl, true, shift, mac);
    }

    @NotNull
    public MetaKeys cloneWithShift()
    {
        return new MetaKeys(alt, ctrl, meta, true, mac);
    }

    public boolean isMac()
    {
        return mac;
    }

    /**
     * Compares only the four modifier flags and ignores mac, so two instances that differ only in
     * mac are equal; hashCode hashes the same four flags to stay consistent with this.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        MetaKeys that = (MetaKeys) o;
        return alt == that.alt
                && ctrl == that.ctrl
                && meta == that.meta
                && shift == that.shift;
    }

    @Override
    public int hashCode()
    {
        int result = (alt ? 1 : 0);
        result = 31 * result + (ctrl ? 1 : 0);
        result = 31 * result + (meta ? 1 : 0);
        result = 31 * result + (shift ? 1 : 0);
        return result;
    }
}
