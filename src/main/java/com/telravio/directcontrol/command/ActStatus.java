/*
 * Status values whose names are written as strings into request and acknowledgement JSON.
 */
package com.telravio.directcontrol.command;

public enum ActStatus{
    Idle,

    Acknowledged,

    Unknown,

    NotNow,

    UnknownCommand,

    CommandFormatError,

    Failure
}
