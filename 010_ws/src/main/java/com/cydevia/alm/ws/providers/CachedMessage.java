package com.cydevia.alm.ws.providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.soap.SOAPException;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.attachments.Attachments;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.utils.XMLUtils;
import org.apache.log4j.Logger;

/**
 * An Axis message that serializes once and keeps the bytes, so writeTo can be called again after
 * the work has finished and still send the same content.
 */
public class CachedMessage extends Message {

	 private byte[] serialized;
	
	public CachedMessage(MessageContext msgContext) {
		super(createEnvelope(msgContext));
	}

	
	public static SOAPEnvelope createEnvelope(MessageContext msgContext){
		return new SOAPEnvelope(msgContext.getSOAPConstants(), msgContext.getSchemaVersion());
	}
	
	/**
     * Write this message to the given stream, serializing it first if needed
     * 
     * @param os
     *            where to write
     * @exception SOAPException
     * @exception IOException
     */
    public void writeTo(OutputStream os) throws SOAPException, IOException {
        // Serialization runs only on the first write unless serialize was already called; later
        // writes reuse the cached bytes.
        if(serialized==null){
        	serialize();
        }
        os.write(serialized);
    } // writeTo
    
    
    /**
     * Return the send type for this message.  This is used to determine how the
     * received attachment data was encoded and will be used as output type.
     */
    private int getSendType()
    {
        // When no service is known the send type stays 1.
        int sendType = 1;

        MessageContext msgContext = getMessageContext();

        if(   msgContext != null
           && msgContext.getService() != null )
        {
            sendType = msgContext.getService().getSendType();
        }

        return( sendType );
    } // getSendType
    
    
    /**
     * Builds the whole response into memory and stores it; calling this again replaces the cached
     * bytes.
     */
    public void serialize() throws IOException
    {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
    	// If we have some attachments and we're supposed to be sending them,
        // we'll just use the attachments serialization.
        Attachments mAttachments = getAttachmentsImpl();
        // With send type 5 or no attachments only the SOAP envelope is written, in the encoding
        // chosen for this message.
        if (getSendType() == 5 || mAttachments == null
            || mAttachments.getAttachmentCount() == 0)
        {
            // Just serialize the envelope.
        
            String charEncoding = XMLUtils.getEncoding(
                    this,
                    getMessageContext());

            SOAPPart mSOAPPart = (SOAPPart)getSOAPPart();

            mSOAPPart.setEncoding(charEncoding);
            mSOAPPart.writeTo(os);
        }
        else
        {
            // Else we know we have attachments, so write out the message with them.
            mAttachments.writeContentToStream(os);
        }
        
        serialized=os.toByteArray();
        // Responses larger than 1 MiB, which is 1048576 bytes, are still sent but logged with a
        // warning.
        if(serialized.length>MEGABYTE){
        	 // Only the first 512 bytes go into the log, cut to begin at the SOAP body tag when it
        	 // falls within them.
        	 String bodyBegin=new String(serialized, 0, Math.min(serialized.length, 512))+"...";
        	 int ix=bodyBegin.indexOf(soapBody);
        	 if(ix>=0){
        		 bodyBegin=bodyBegin.substring(ix);
        	 }
        	 Logger.getLogger(CachedMessage.class).warn("Serialized response is too long ("+serialized.length+"): "+bodyBegin);
         }
    }
    
    private static final String soapBody="<soapenv:Body>";
    private static final int MEGABYTE=1024*1024;    
}
