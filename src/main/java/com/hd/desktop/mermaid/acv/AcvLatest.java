/*
 * Reuses the hot screen and sets cateName to All_new after its initData runs.
 */
package com.hd.desktop.mermaid.acv;

/**
 * The "new" tab: the hot screen over the All_new list.
 */
public class AcvLatest extends AcvHot {
	@Override
	void initData() {
		super.initData();
		this.cateName = "All_new";
	}
}
