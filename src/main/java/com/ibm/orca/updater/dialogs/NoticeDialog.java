/*
 * Asks the user to accept the notices attached to a set of updates before going on. The static ask
 * method gathers each update's notice, drops remote-only notices for updates whose feature URL
 * uses the file protocol, and opens the dialog only when at least one notice is left. It returns
 * false only when that dialog closes without Continue. The dialog shows a table when there are
 * several notices, a read-only text area for the selected one, and, if any notice has a URL, a
 * link-style label that opens the selected notice's URL. The selection field is shared by
 * setSelection, the label's listener and moreInfo.
 */
package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdateData.Notice;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class NoticeDialog extends MessageDialog {

	public static final boolean DISABLE = false;
	
	private static final int WIDTH = 600;
	/**
	 * Return code of the Continue button, placed above CLIENT_ID, the base JFace sets aside for
	 * custom button ids; ask compares the result of open() with it.
	 */
	private static final int CONTINUE_ID = IDialogConstants.CLIENT_ID + 1;
	
	private Collection notices;
	private Notice selection;
	private Text text;
	private Label moreInfo;
	private Color linkColor;
	private boolean multi;

	private NoticeDialog(Collection notices, boolean multi) {
		// Button labels are null because createButtonsForButtonBar makes the buttons. The message
		// is passed as null and set below because choosing it needs notices and multi, which are
		// not yet assigned during the super call.
		super(Utilities.getShell(), Messages.get("NoticeDialog.Title"), Utilities.getImage("updater16.gif"), null, QUESTION, null, -1);
		this.notices = notices;
		this.multi = multi;
		this.message = Messages.get(!isMulti() ? "NoticeDialog.DescSingle" : 
			isUpdate() ? "NoticeDialog.DescUpdateMulti" : "NoticeDialog.DescFeatureMulti");
	}
	
	private boolean isMulti() {
		return multi;
	}
	
	private boolean isUpdate() {
		// Only the first notice decides: a product-type feature gets "feature" wording, any other
		// type gets "update" wording.
		return getFirst().getUpdate().getType() != FeatureData.PRODUCT_TYPE;
	}
	
	private Notice getFirst() {
		// Needs at least one notice; ask only builds a dialog when the collection is not empty.
		return (Notice)notices.iterator().next();
	}
	
	protected Control createCustomArea(Composite parent) {
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayout(new GridLayout());
		// createText must run before setSelection, which writes into the text widget it creates.
		createTable(client);
		createText(client);
		setSelection(getFirst());
		return client;
	}
	
	private void createTable(Composite parent) {
		// A single notice needs no table; the text area alone shows it.
		if (!isMulti()) return;

		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		group.setText(isUpdate() ? Messages.get("LicenseDialog.Update") : Messages.get("LicenseDialog.Feature"));
	
		final Table table = new Table(group, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		for (Iterator i = notices.iterator(); i.hasNext(); ) {
			Notice notice = (Notice)i.next();
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(notice.getUpdate().getFullLabel());
			item.setData(notice);
		}
		int count = notices.size();
		// At most three rows are visible: with five notices the table is three character lines
		// high and the rest scroll.
		table.setLayoutData(new GridData(WIDTH, convertHeightInCharsToPixels(count > 3 ? 3 : count)));
		// Row 0 matches the setSelection(getFirst()) call in createCustomArea, because selecting a
		// row from code does not fire the selection listener.
		table.setSelection(0);
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.item != null) setSelection((Notice)e.item.getData());
			}
		});
	}
	
	final void setSelection(Notice notice) {
		selection = notice;
		text.setText(notice.text);
		// moreInfo is null when no notice has a URL, so only the text changes.
		if (moreInfo == null) return;

		Color color;
		String toolTip;
		
		// For a notice without a URL the label is drawn in its own background colour, which hides
		// it but keeps the layout; the empty tooltip and the URL check in mouseEnter stop it from
		// acting like a link.
		if (notice.url == null) {
			color = moreInfo.getBackground();
			toolTip = "";
		}
		else {
			color = linkColor;
			toolTip = notice.url;
		}
		
		moreInfo.setToolTipText(toolTip);
		moreInfo.setForeground(color);
		moreInfo.setText(Messages.get(isUpdate() ? "NoticeDialog.ClickMoreInfoUpdate" : "NoticeDialog.ClickMoreInfoFeature"));
	}
	
	private void createText(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		if (isMulti()) group.setText(Messages.get("NoticeDialog.Title"));
		group.setLayout(new GridLayout());
		parent = group;

		text = new Text(parent, SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER | SWT.MULTI);
		// One height fitted to the longest notice is used for every notice, so the area keeps its
		// size when the selection changes.
		text.setLayoutData(new GridData(WIDTH, getHeight()));
		text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		createMoreInfo(parent);
	}
	
	// Estimates the wrapped line count of the longest notice, kept between 5 and 10 lines.
	private int getHeight() {
		int maxLines = 5;
		
		for (Iterator i = notices.iterator(); i.hasNext(); ) {
			final Notice notice = (Notice)i.next();
			String text = notice.text;
			int lines = 0;
			
			for (int j = 0; j < text.length(); ) {
				int newline = text.indexOf('\n', j);
				if (newline == -1) newline = text.length();
				int chars = newline - j;
				final int pixels = convertWidthInCharsToPixels(chars);
				int l = (pixels + WIDTH - 1) / WIDTH;
				lines += l;
				// Steps past the newline; a trailing newline ends the loop without adding a line.
				j = newline + 1;
			}
			
			if (lines > maxLines) maxLines = lines;
		}
		
		if (maxLines > 10) maxLines = 10;
	
		return convertHeightInCharsToPixels(maxLines);
	}
	
	private void createMoreInfo(Composite parent) {
		// The label is only created when at least one notice has a URL.
		if (!needMoreInfo()) {
			moreInfo = null;
			return;
		}
		
		moreInfo = new Label(parent, SWT.NONE);
		linkColor = JFaceColors.getHyperlinkText(parent.getDisplay());
		moreInfo.setText(Messages.get(isUpdate() ? "NoticeDialog.ClickMoreInfoUpdate" : "NoticeDialog.ClickMoreInfoFeature"));

		Listener listener = new Listener();
		moreInfo.addMouseListener(listener);
		moreInfo.addMouseTrackListener(listener);
		moreInfo.addPaintListener(listener);
	}
	
	private class Listener implements MouseListener, MouseTrackListener, PaintListener {
		/**
		 * A system cursor belongs to the display, so this listener never disposes it.
		 */
		private Cursor handCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND);
		
		public Listener() {
		}

		public void mouseDoubleClick(MouseEvent e) {
		}

		public void mouseDown(MouseEvent e) {
		}

		public void mouseUp(MouseEvent e) {
			// Button 1 is the primary mouse button; other buttons do nothing.
			if (e.button == 1) moreInfo();
		}

		public void mouseEnter(MouseEvent e) {
			// The hand cursor is shown only while the selected notice has a URL.
			if (selection.url != null) ((Control)e.widget).setCursor(handCursor);
		}

		public void mouseExit(MouseEvent e) {
			((Control)e.widget).setCursor(null);
		}

		public void mouseHover(MouseEvent e) {
		}

		public void paintControl(PaintEvent e) {
			// Labels have no underline style, so a line is drawn just below the label's bounds in
			// its current foreground, which also keeps the line invisible while the label is
			// hidden.
			underline(moreInfo);
		}
		
		private void underline(Control control) {
			Rectangle bounds = control.getBounds();
			// Draws on the parent because getBounds is in the parent's coordinates; the GC is
			// disposed right after drawing.
			GC gc = new GC(control.getParent());
			gc.setForeground(control.getForeground());
			int y = bounds.y + bounds.height;
			gc.drawLine(bounds.x, y, bounds.x + bounds.width, y);
			gc.dispose();
		}
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		Button b = createButton(parent, CONTINUE_ID, Messages.get("ConflictDialog.Continue"), true);
		// Only the single-notice dialog moves focus to Continue.
		if (!isMulti()) b.setFocus();
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	private void moreInfo() {
		String url = selection.url;
		if (url != null) Utilities.showURL(url);
	}
	
	private boolean needMoreInfo() {
		for (Iterator i = notices.iterator(); i.hasNext(); ) {
			Notice notice = (Notice)i.next();
			if (notice.url != null) return true;
		}
		
		return false;
	}
	
	public static boolean ask(Collection updates) {
		Collection notices = new ArrayList();
		
		for (Iterator i = updates.iterator(); i.hasNext(); ) {
			FeatureData update = (FeatureData)i.next();
			try {
				Notice notice = update.getUpdateData().getNotice();
				// A remote-only notice is kept only when the update's feature is not loaded from a
				// file URL.
				if (notice != null && (!notice.remoteOnly || isRemote(update))) notices.add(notice);
			}
			catch (CoreException e) {
				// An update whose data can't be read is logged and skipped; it does not block the
				// others.
				UpdaterPlugin.logWarning(e);
			}
		}
		
		if (notices.size() > 0) {
			NoticeDialog dialog = new NoticeDialog(notices, notices.size() > 1);
			// Cancel, Escape or closing the window all give a code other than CONTINUE_ID; each
			// counts as declining and leaves a warning.
			if (dialog.open() != CONTINUE_ID) {
				UpdaterPlugin.addWarning(Messages.get("NoticeDialog.Canceled"));
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean isRemote(FeatureData update) {
		// Any protocol other than file, such as http, counts as remote.
		return !update.getFeature().getURL().getProtocol().equals("file");
	}
}
