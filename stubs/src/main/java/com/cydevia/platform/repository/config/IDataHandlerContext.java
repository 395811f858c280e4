// Stand-in for the host platform's services offered to data handlers.
package com.cydevia.platform.repository.config;

import com.cydevia.platform.service.repository.IRepositoryService;

public interface IDataHandlerContext {

    IRepositoryService getRepositoryService();
}
