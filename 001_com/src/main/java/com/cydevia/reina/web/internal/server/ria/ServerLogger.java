/*
 * Routes each message in a batch to a log4j level chosen by its leading tag: INFO: goes to info,
 * DEBUG: goes to debug, and anything else goes to error.
 */
package com.cydevia.reina.web.internal.server.ria;

import org.apache.log4j.Logger;

public class ServerLogger
{
    private static final Logger logger = Logger.getLogger(ServerLogger.class);

    public static void debug(Object[] msgs)
    {
        String msg;
        for (Object msg0 : msgs)
        {
            // Every element must be a String. Any other type throws ClassCastException and a null
            // element fails on indexOf; either way, the rest of the batch is not logged.
            msg = (String) msg0;
            if (msg.indexOf("INFO:") == 0)
            {
                logger.info(msg);
            }
            else if (msg.indexOf("DEBUG:") == 0)
            {
                logger.debug(msg);
            }
            else
            {
                logger.error(msg);
            }
        }
    }

    private ServerLogger()
    {
    }
}
