package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog will display for the user the standard license agreements for the feature(s) being installed when there
 * is no custom license agreement provided.
 */
public class LicenseDialog2 extends MessageDialog {
    // $codepro.audit.disable constantNamingConvention
    private static final int WIDTH = 550;
    private static final int AGREE_BUTTON = 0;
    /**
     * The labels are looked up once, when the class is loaded.
     */
    private static final String buttons[] = new String[] {
        Messages.get("LicenseDialog2.Agree"),  //$NON-NLS-1$
        Messages.get("LicenseDialog2.Disagree") //$NON-NLS-1$
    };

    /**
     * Create the dialog.
     *
     * @param parent is the parent shell.
     */
    public LicenseDialog2(final Shell parent) {
        super(parent,
            Messages.get("LicenseDialog2.Title"),  //$NON-NLS-1$
            Utilities.getImage("updater16.gif"), //$NON-NLS-1$
            Messages.get("LicenseDialog2.Message"),  //$NON-NLS-1$
            MessageDialog.QUESTION,
            buttons,
            2);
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
        {
            final Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
            // A height of -1 (SWT.DEFAULT) lets the height follow the text, while the width stays
            // at 550.
            text.setLayoutData(new GridData(WIDTH, -1));
            text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
            text.setText(Messages.get("LicenseDialog2.LicenseText")); //$NON-NLS-1$
        }
        {
            final Text text = new Text(parent, SWT.READ_ONLY | SWT.WRAP);
            text.setText(Messages.get("LicenseDialog2.MessageAfter")); //$NON-NLS-1$
        }
        // No new composite is made; both texts are added straight into parent.
        return parent;
    }

    /**
     * Some updates have only the standard license text.
     * This message dialog asks the user if they accept the standard license text.
     *
     * @return True if the user accepts the license.
     */
    public static boolean ask() {
        final LicenseDialog2 dialog = new LicenseDialog2(Utilities.getShell());
        // open returns the index of the pressed button. Any other result than Agree (0) counts as
        // declining, and a warning is recorded.
        if (dialog.open() != AGREE_BUTTON) {
            UpdaterPlugin.addWarning(Messages.get("LicenseDialog.WarnNotAccepted")); //$NON-NLS-1$
            return false;
        }
        // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.methods.constantReturn
        return true;
    }
}
