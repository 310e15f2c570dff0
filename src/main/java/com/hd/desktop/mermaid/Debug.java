/*
 * Logging hook whose v method accepts a message and does nothing with it.
 */
package com.hd.desktop.mermaid;

public class Debug {
	
	public static void v(String msg) {
	}

}
