package com.telravio.directcontrol.command.payload;

import com.telravio.directcontrol.Crypto;

import java.io.UnsupportedEncodingException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.spongycastle.cms.CMSException;
import org.spongycastle.util.encoders.Base64;

/**
 * Unknown JSON fields are skipped, so server-side additions do not break deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseOperation {

    /**
     * Unique ID of the command.
     */
    String cmdUid;

    /**
     * Unique ID of the device.
     */
    String UDID;

    /**
     * Name of the operation.
     */
    String operation;

    /**
     * The content decoded from the BASE64 encoded signed data as UTF-16LE. The value
     * is variable depending on the different action types.
     */
    String content;

    /**
     * GUID that identifies the request.
     */
    String identifier;

    /**
     * DateTime indicating when the command is generated.
     */
    String generatedDate;

    public String getCmdUid() {
        return cmdUid;
    }

    @JsonProperty("cmdUid")
    public void setCmdUid(String cmdUid) {
        this.cmdUid = cmdUid;
    }

    public String getUDID() {
        return UDID;
    }

    @JsonProperty("UDID")
    public void setUDID(String UDID) {
        this.UDID = UDID;
    }

    public String getOperation() {
        return operation;
    }

    @JsonProperty("operation")
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getContent() {
        return content;
    }

    /**
     * Jackson calls this setter while deserializing, so a CMS or encoding failure here fails the
     * whole operation. A null value throws NullPointerException at toString().
     */
    @JsonProperty("content")
    public void setContent(String encodeContent) throws CMSException, UnsupportedEncodingException {
        byte[] contentBytes = Crypto.getSignedData(Base64.decode(encodeContent.toString()));
        // UTF-16LE uses two bytes per character, so a 10-byte signed payload yields 5 characters.
        String decodedContent = new String(contentBytes, "UTF-16LE");
        this.content = decodedContent;
    }

    public String getIdentifier() {
        return identifier;
    }

    @JsonProperty("identifier")
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getGeneratedDate() {
        return generatedDate;
    }

    @JsonProperty("generatedDate")
    public void setGeneratedDate(String generatedDate) {
        this.generatedDate = generatedDate;
    }

}
