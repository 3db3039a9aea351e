/*
 * Plain data holder for an app-store entry, with every field public and mutable.
 */
package com.telravio.directcontrol.appstore;

public class App {

    public long id;
	public String rowKey;
	public String name;
	public String description;
	public String icon;
    public String displayName;
    public boolean hide;

    public App() {
    }
}
