/*
 * Holds one category name on the application object, so one screen can set it and another can read
 * it.
 */
package com.hd.desktop.mermaid;

import android.app.Application;

/**
 * The application; carries the category that AcvCategories picks to AcvCategory.
 */
public class GlobalValue extends Application {
	String categoryName;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
