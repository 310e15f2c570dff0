/*
 * Mutable record of one app's name, icon URL, package name and installed flag; MyDatabase stores
 * each one as a row.
 */
package com.hd.desktop.mermaid;

public class AppUnit {
    public String appName;
    public String appIconURL;
    public String appPKGName;
    public int installed;
}
