/*
 * Keeps the pending command list as a plain mutable list, while the applied state uses the base
 * class's in-memory flag.
 */
package com.telravio.agent.samsung.knox.command;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * The pending container commands, oldest first.
 */
public class KnoxCommandPolicy extends AbstractKnoxPolicy {
    /**
     * Starts empty rather than null, so callers can iterate it before setCommands runs.
     */
    private List<KnoxCommand> mCommands = new ArrayList<KnoxCommand>();

    public List<KnoxCommand> getCommands() {
        return mCommands;
    }

    public void setCommands(List<KnoxCommand> commands) {
        mCommands = commands;
    }
}
