/*
 * Creates a fresh WiLinkRoleEnumeration on every getEnumeration call, passing the enumeration id
 * and context along with the configuration service and file path fixed at construction; no
 * instance is cached here.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

public class WiLinkRoleEnumerationFactory implements IEnumFactory {

    private final IRepositoryConfigService rcs;
    private final String cfgFilePath;

    public WiLinkRoleEnumerationFactory(IRepositoryConfigService rcs, String cfgFilePath) {
        this.rcs = rcs;
        this.cfgFilePath = cfgFilePath;
    }

    public IEnumeration getEnumeration(String enumId, IContextId contextId) {

        return new WiLinkRoleEnumeration(rcs, cfgFilePath, enumId, contextId);
    }
}
