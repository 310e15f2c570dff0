/*
 * A plain holder of two URLs, filled from a page's wall attributes.
 */
package com.hd.desktop.mermaid;

/**
 * One wallpaper of a page from the wallpaper server: the URL of its thumbnail, ending
 * "<stem>-.jpg", and of its full image, ending "<stem>.jpg".
 */
public class Wall {
	public String thumb;
	public String big;
}
