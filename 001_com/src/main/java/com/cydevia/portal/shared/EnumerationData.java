/*
 * Plain data holder for an enumeration's type, global and read-only flags, options and message.
 */
package com.cydevia.portal.shared;

import com.cydevia.portal.shared.statusdesigner.EnumerationInfo;

import java.util.List;

public class EnumerationData {
    public String type;
    public boolean isGlobal;
    public boolean readOnly;
    public List<EnumerationInfo> options;
    public String message;
}
