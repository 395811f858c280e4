// Stand-in for the host synchronizer's factory of configuration services over a ReqIF file repository.
package com.cydevia.synchronizer.proxy.configuration;

import com.cydevia.synchronizer.proxy.reqif.IReqIfRepository;

public interface IConfigurationServiceFactory {

    IConfigurationService create(IReqIfRepository repository);
}
