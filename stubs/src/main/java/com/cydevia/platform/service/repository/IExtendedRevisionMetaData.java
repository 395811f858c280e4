// Stand-in for the host's extended data of a revision: the revision together with one location it changed.
package com.cydevia.platform.service.repository;

public interface IExtendedRevisionMetaData extends IRevisionMetaData, ILocationChangeMetaData {
}
