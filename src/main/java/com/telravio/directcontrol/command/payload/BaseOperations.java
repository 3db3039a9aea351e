/*
 * Jackson-bound holder for a list of BaseOperation entries plus a boolean status flag; unknown
 * JSON properties are ignored and each setter maps one exact key.
 */
package com.telravio.directcontrol.command.payload;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseOperations {

    List<BaseOperation> operations;
    /**
     * The capital-S name matches the JSON key; if that key is absent the setter never runs and the
     * field stays false.
     */
    boolean Status;

    @JsonProperty("operations")
    public void setOperations(List<BaseOperation> operations) {
        this.operations = operations;
    }

    @JsonProperty("Status")
    public void setStatus(boolean status) {
        this.Status = status;
    }

    public List<BaseOperation> getOperations() {
        return operations;
    }

    public boolean getStatus() {
        return Status;
    }
}
