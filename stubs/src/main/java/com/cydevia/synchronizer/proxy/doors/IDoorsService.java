// Stand-in for the host synchronizer's service that opens connections to DOORS clients.
package com.cydevia.synchronizer.proxy.doors;

public interface IDoorsService {

    /** A new connection, waiting for a DOORS client to connect with its script. */
    IDoorsConnection createConnection();
}
