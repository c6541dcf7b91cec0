package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.FeatureData;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog will display for the user the license agreements for the feature(s) being updated.
 * For multiple features, they are listed in a table.
 */
public class LicenseDialog extends MessageDialog {
    // $codepro.audit.disable constantNamingConvention
    private static final int    HEIGHT         = 300;
    private static final int    WIDTH          = 600;
    /**
     * MessageDialog gives each button an id equal to its index in BUTTON_LABELS, so 0 is OK both
     * here and in getButton.
     */
    private static final int    OK_BUTTON      = 0;
    private static final String BUTTON_LABELS[] = new String[] { IDialogConstants.OK_LABEL,
                                                                IDialogConstants.CANCEL_LABEL };

    // $codepro.audit.enable constantNamingConvention

    /** The list of updates to display the license text for */
    private Collection     updates;
	Text licenseText;
    private Button         acceptButton;
    private boolean        multi;

    /**
     * Create the dialog.
     *
     * @param parent is the parent shell.
     * @param updates are the list of updates to display the license text for.
     */
    public LicenseDialog(final Shell parent, final Collection updates) {
        super(parent, Messages.get("LicenseDialog.LicenseAgreement"), Utilities.getImage("updater16.gif"), //$NON-NLS-1$ //$NON-NLS-2$
                null, MessageDialog.QUESTION, BUTTON_LABELS, OK_BUTTON);
        this.updates = updates;
        // The collection must not be empty: getFirstUpdate calls next() on its iterator. multi
        // selects the table, the group and the plural message keys.
        multi = this.updates.size() > 1;
        // The message is set after super because it depends on multi, which needs the updates. It
        // is read later, when the contents are created.
        this.message = Messages.get(multi ? "InstallWizard.LicensePage.desc2" : "InstallWizard.LicensePage.desc"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void create() {
        super.create();
        // This must follow super.create, since the OK button exists only after that. Neither radio
        // starts selected, so OK starts disabled.
        updateButtons();
    }

    /**
     * Create the custom area for this dialog.
     *
     * @param parent is a container from the superclass.
     * @return the control added to the parent.
     */
    @Override
    // $codepro.audit.disable codegen.correctness.incorrectSuperCallSequence
    protected Control createCustomArea(final Composite parent) {
        final Composite client = new Composite(parent, SWT.NONE);
        client.setLayout(new GridLayout());
        createTable(client);
        createLicenseText(client);
        // Order matters: the table goes above the license text, and the radios go last.
        createButtons(client);
        return client;
    }

    /**
     * Create the radio buttons for accept/decline.
     *
     * @param parent is a container from the superclass.
     */
    // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
    private void createButtons(final Composite parent) {
        final Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayoutData(new GridData());
        buttons.setLayout(new GridLayout(1, false));

        // Both radios share one composite, so selecting one clears the other. Each radio refreshes
        // OK when selected.
        acceptButton = new Button(buttons, SWT.RADIO);
        acceptButton.setText(Messages.get(multi ? "InstallWizard.LicensePage.accept2" //$NON-NLS-1$
                : "InstallWizard.LicensePage.accept")); //$NON-NLS-1$
        acceptButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                updateButtons();
            }
        });
        final Button declineButton = new Button(buttons, SWT.RADIO);
        declineButton.setText(Messages.get(multi ? "InstallWizard.LicensePage.decline2" //$NON-NLS-1$
                : "InstallWizard.LicensePage.decline")); //$NON-NLS-1$
        declineButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                updateButtons();
            }
        });
    }

    /** Update the status of the OK button based on radio button selections. */
    final void updateButtons() {
        final Button okButton = getButton(OK_BUTTON);
        // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
        if (acceptButton.getSelection()) {
            okButton.setEnabled(true);
            getShell().setDefaultButton(okButton);
            okButton.setFocus();
        } else {
            okButton.setEnabled(false);
        }
    }

    /**
     * Create a table of features to install.
     *
     * @param parent
     */
    // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
    private void createTable(final Composite parent) {
        if (!multi) {
            return;
        }
        final Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout());
        // The group title depends only on the first update's type, even when the table lists
        // several updates.
        group.setText(getFirstUpdate().getType() == 1 ?
                Messages.get("LicenseDialog.Feature") : Messages.get("LicenseDialog.Update")); //$NON-NLS-1$ //$NON-NLS-2$
        final Table table = new Table(group, SWT.BORDER + SWT.V_SCROLL + SWT.H_SCROLL);
        final Iterator i = updates.iterator();
        while (i.hasNext()) {
            final FeatureData update = (FeatureData)i.next();
            final TableItem item = new TableItem(table, SWT.NONE);
            item.setText(update.getFullLabel());
            // Each row carries its license text, so selecting a row only swaps the text shown.
            item.setData(getLicenseText(update)); // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
        }
        // Row 0 matches the text first shown by createLicenseText, which uses the first update.
        table.setSelection(0);
        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (e.item != null) {
                    licenseText.setText((String) e.item.getData());
                }
            }
        });
    }

    /**
     * Create the text static box to display the license agreement.
     *
     * @param parent
     */
    // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
    private void createLicenseText(Composite parent) {
        // With several updates the text is wrapped in a titled group, and parent is reassigned to
        // it.
        if (multi) {
            final Group group = new Group(parent, SWT.NONE);
            group.setText(Messages.get("LicenseDialog.LicenseAgreement")); //$NON-NLS-1$
            group.setLayout(new GridLayout());
            // $codepro.audit.disable parameterAssignment
            parent = group;
        }

        licenseText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // The size is fixed at 600 by 300 pixels. Longer licenses scroll vertically.
        licenseText.setLayoutData(new GridData(WIDTH, HEIGHT));
        licenseText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        licenseText.setText(getLicenseText(getFirstUpdate()));
        // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
    }

    /**
     * Get the first update in the list of updates.
     *
     * @return the first update.
     */
    private FeatureData getFirstUpdate() {
        return (FeatureData)updates.iterator().next();
    }

    /**
     * Get the license text for the given update.
     *
     * @param update is some update to be installed.
     * @return the license text.
     */
    private static String getLicenseText(final FeatureData update) {
        return useDefaultLicense(update) ? Messages.get("LicenseDialog2.LicenseText") : update.getLicense(); //$NON-NLS-1$
    }

    /**
     * Should we use the default license. True if there is no license text given for this feature, or
     * the license text is the word DEFAULT or NONE (case insensitive).
     *
     * @param update is some update to be installed.
     * @return true if we should use the default license text.
     */
    private static boolean useDefaultLicense(final FeatureData update) {
        // A null license, or one that reads "none" or "default" in any case after trimming, uses
        // the standard text. For example " NONE " counts as default.
        String license = update.getLicense();
        if (license == null) {
            return true;
        }
        license = license.trim().toLowerCase();
        if (!(license.equals("none") || license.equals("default"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        return true;
    }

    /**
     * Ask the user to accept the license of all the updates being installed.
     *
     * @param updates
     * @return True if the user accepts the license.
     */
    public static boolean ask(final Collection updates) {
        // First, we collect the updates that do not use the default license text.
        boolean haveDefaultLicense = false;
        // Updates with the standard license share one LicenseDialog2 prompt, however many there
        // are. Custom ones are shown together in one LicenseDialog.
        final Collection customLicense = new ArrayList();
        final Iterator i = updates.iterator();
        while (i.hasNext()) {
            final FeatureData update = (FeatureData)i.next();
            if (useDefaultLicense(update)) {
                haveDefaultLicense = true;
            } else {
                customLicense.add(update);
            }
        }
        // The standard prompt comes first. Declining it stops before the custom dialog is shown.
        if (haveDefaultLicense && !LicenseDialog2.ask()) {
            return false;
        }
        if (customLicense.size() > 0) {
            final LicenseDialog dialog = new LicenseDialog(Utilities.getShell(), customLicense);
            // Any result other than OK, including closing the window, counts as declining, and a
            // warning is recorded.
            if (dialog.open() != MessageDialog.OK) {
                UpdaterPlugin.addWarning(Messages.get("LicenseDialog.WarnNotAccepted")); //$NON-NLS-1$
                return false;
            }
        }
        // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.methods.constantReturn
        return true;
    }
}
