package com.telravio.agent.samsung.knox.email;

/**
 * One row of the email permission table: the permission type (1 forwarding, 2 HTML, 3 account
 * addition) and its value.
 */
public class KnoxEmailPermission {
    public int type;
    public String value;

    public KnoxEmailPermission(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
