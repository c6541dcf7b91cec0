package com.ibm.orca.updater.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ProductViewPart extends ViewPart {
	public void createPartControl(Composite parent) {
	}
	public void setFocus() {
	}
	public static void policyFileChanged() {
	}
}
