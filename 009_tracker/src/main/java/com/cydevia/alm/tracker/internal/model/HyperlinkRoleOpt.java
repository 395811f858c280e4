/*
 * Types an enum option as a hyperlink role; all behavior comes from DelegatingOption, with nothing
 * added.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DelegatingOption;

public class HyperlinkRoleOpt extends DelegatingOption implements IHyperlinkRoleOpt {

    public HyperlinkRoleOpt(IEnumOption option) {
        super(option);
    }

}
