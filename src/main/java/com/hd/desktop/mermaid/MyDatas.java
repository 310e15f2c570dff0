/*
 * Holds one shared constant: a server folder path that ends in a slash.
 */
package com.hd.desktop.mermaid;

public class MyDatas {
	/**
	 * The wallpaper server's folder that holds the All_* lists (All_new, All_view, All_top).
	 */
	public static final String myDoneFolder = "done/";
}
