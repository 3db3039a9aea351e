package com.telravio.agent.samsung.knox.command;

/**
 * A pending container command from the commands table: its id (the type column), its parameter
 * and the time it was created. Type and time together identify the stored row.
 */
public class KnoxCommand {
    public int commandId;
    public String parameter;
    public long timestamp;

    public KnoxCommand(int commandId, String parameter, long timestamp) {
        this.commandId = commandId;
        this.parameter = parameter;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "KnoxCommand{commandId=" + commandId + ", parameter=" + parameter + ", timestamp=" + timestamp + "}";
    }
}
