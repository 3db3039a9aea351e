/*
 * Provides the same 0/1 boolean-integer conversions as ParserUtils for SQLite columns.
 */
package com.telravio.directcontrol.db;

public final class SqliteUtils {
	
	private SqliteUtils(){

	}
	
	public static boolean intToBool(int i){
		return i > 0;
	}
	
	public static int boolToInt(boolean flag){
		return flag ? 1 : 0;
	}
}
