/*
 * GWT-serializable record of a configuration id, its user and global file URLs, and whether each
 * file exists.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSSimpleConfigFileInfo implements IsSerializable {

    public boolean user;
    public String configId;
    public String fileUrl;
    public String globalFileUrl;
    public boolean fileExists;
    public boolean globalFileExists;

}
