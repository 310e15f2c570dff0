package com.hd.desktop.mermaid;

/**
 * A server entry. The wallpaper screens keep a field of this type but never fill it.
 */
public class ServerUnit {
}
