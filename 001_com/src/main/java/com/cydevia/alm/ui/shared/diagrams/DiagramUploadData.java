/*
 * Pairs the temporary file names of a diagram's data and image for GWT RPC transfer.
 */
package com.cydevia.alm.ui.shared.diagrams;

import com.google.gwt.user.client.rpc.IsSerializable;

public class DiagramUploadData implements IsSerializable {

    public String dataTempFile;
    public String imageTempFile;

}
