package com.ibm.orca.updater.dialogs;

import com.ibm.orca.updater.Constants;
import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.help.WorkbenchHelp;

/**
 * Get a URL from the user in a dialog.
 *
 * The user can type in a URL or choose a file with the browse button.
 */
public class GetURLDialog extends Dialog {

    /**
     * The enclosing shell.
     */
    private Shell shell;
    /**
     * The value shown in the text field when the dialog opens.
     */
    private String initialValue = "";
    /**
     * The label for the title of the dialog. Not null.
     */
    private String title;
    /**
     * The label for the original message. Could be null.
     */
    private String message;
    /**
     * The resulting reply value from the dialog. Null if the dialog was cancelled.
     */
    private String value = "";
    /**
     * The name of the file that was chosen or entered, empty if there is none.
     */
    private String fileValue = "";
    /**
     * What is the location of the file that could be chosen via the choose file button.
     */
    private String filePath = "";
    /**
     * The file extension filters for the choose file dialog. Not null.
     */
    private String[] filters;
    /**
     * The help Context Id for this dialog.
     */
    private String helpId = "";
    /**
     * The edit text field in which the user enters an URL
     */
    private Text text;
    /**
     * The id of the button that restores the default value.
     */
    private static int defaultId = 343;
    /**
     * The button for choose file.
     */
    private Button browseButton;

    /**
     * Constructor.
     *
     * @param parentShell
     * @param dialogTitle
     * @param dialogMessage could be null.
     * @param filters
     * @param helpId
     */
    // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.constructors.creatorMethodsForConstructorParameters
    public GetURLDialog(final Shell parentShell,
            final String dialogTitle,
            final String dialogMessage,
            String initialValue,
            final String[] filters,
            final String helpId) {
        super(parentShell);
        Assert.isTrue(parentShell != null, "null parentShell at constructor for GetURLDialog"); //$NON-NLS-1$
        this.shell = parentShell;
        Assert.isTrue(dialogTitle != null, "null dialogTitle at constructor for GetURLDialog"); //$NON-NLS-1$
        this.title = dialogTitle;
        this.message = dialogMessage;
        // A null initial value becomes the empty string, because setFileInfo calls length() on it
        // and the text field is filled from it.
        this.value = initialValue == null ? "" : initialValue;
        // This must run before the dialog opens: it fills fileValue and filePath, which browse
        // uses to preset the file chooser. It does so only when the value is a file: URL naming a
        // readable file that is not a directory.
        setFileInfo(value);
        this.initialValue = value;
        Assert.isTrue(filters != null, "null filters at constructor for GetURLDialog"); //$NON-NLS-1$
        this.filters = filters;
        Assert.isTrue(helpId != null, "null helpId at constructor for GetURLDialog"); //$NON-NLS-1$
        this.helpId = helpId;
    }

    @Override
    protected void buttonPressed(final int buttonId) {

        if (buttonId == IDialogConstants.OK_ID) {
            // The input is trimmed first, so text made only of spaces counts as empty and selects
            // the default.
            final String userInput = (text.getText()).trim();
            //OK button meaning the user is using the default value:
            if (userInput.length() == 0) {
                // This closes directly rather than through super.buttonPressed, so the OK path is
                // skipped and getValue reports Constants.DEFAULT.
                value = Constants.DEFAULT;
                close();
                //OK button meaning the user has entered an URL
            } else if (isValidURL(userInput)) {
                // isValidURL has already stored the value to return: either the URL as typed or
                // the file: URL form of a typed path.
                super.buttonPressed(buttonId);
            } else {
                new MessageDialog(shell,
                        Messages.get("GetURLDialog.BadFile"),
                        null,
                        Messages.get("GetURLDialog.UnreadableFile", userInput),
                        MessageDialog.ERROR, new String[] { "OK" }, 0).open();
                // The dialog stays open and the rejected input is reselected so the user can type
                // over it.
                highlightText();
            }

            //Button meaning restore the value to the default meaning of this field:
        } else if (buttonId == defaultId) {
            // This is the same outcome as OK with an empty field.
            value = Constants.DEFAULT;
            close();
            //Cancel button:
        } else {
            // Cancel, and any id other than OK or restore, leave null, which getValue reports as
            // cancelled.
            value = null;
            super.buttonPressed(buttonId);
        }
    }

    /**
     * Checks to see if this URL is for something one can read.
     *
     * @param urlName
     * @return true if this url can be accessed
     */
    private boolean isValidURL(final String urlName) {
        // Both fields are reset first so a failed check leaves no value from an earlier attempt.
        value = "";
        fileValue = "";

        // See if this an URL that we can read.
        URL url = null;
        try {
            // The stream is opened only to prove the URL can be reached; nothing is read. A
            // failure on close still counts as readable.
            url = new URL(urlName);
            try {
                final InputStream stream = url.openStream();
                try {
                    stream.close();
                } catch (final IOException e2) {
                }
                value = urlName;
                // For a non-file URL, fileValue stays empty.
                return true;
            } catch (final IOException e1) {
            }
        } catch (final MalformedURLException e) {
        }

        // See if this is a file that we can read. If so, it is converted to a file: URL.
        final File file = new File(urlName);
        if (file != null && isGoodFile(file)) {
            try {
                value = file.toURL().toString();
            } catch (final MalformedURLException e) {
                return false;
            }
            fileValue = file.getName();
            return true;
        }
        return false;
    }

    /**
     * Records info for file name passed in.
     *
     * @param urlName
     */
    private void setFileInfo(final String urlName) {
        // Only file: URLs are used; any other value leaves fileValue and filePath empty.
        if (!isFileName(urlName)) {
            return;
        }
        URL url = null;
        try {
            url = new URL(urlName);
        } catch (final MalformedURLException e) {
            return;
        }
        // getFile gives the path part of the URL. For example "file:/opt/x/a.jar" gives
        // "/opt/x/a.jar", so the name is "a.jar" and the parent is "/opt/x".
        final File file = new File(url.getFile());

        if (!isGoodFile(file)) {
            return;
        }
        fileValue = file.getName();
        filePath = file.getParent();
    }

    /**
     * @return true if the file is one can use.
     */
    private boolean isGoodFile(final File file) {
        // A path that does not exist fails canRead, so it is rejected here as well.
        if (!file.canRead()) {
            return false;
        }
        if (file.isDirectory()) {
            return false;
        }
        return true;
    }

    /**
     * True if the name is a file: URL.
     *
     * @param urlName
     * @return true if the name starts with "file:" and has more after it
     */
    private boolean isFileName(final String urlName) {
        // At least 6 characters are needed so something follows "file:". A bare "file:" is
        // rejected. The prefix check ignores case, so "FILE:/a" is accepted.
        if (urlName.length() < 6) {
            return false;
        }
        final String prefix = urlName.substring(0, 5).toLowerCase();
        if (prefix.equals("file:")) { // $NON-NLS-1$
            return true;
        }
        return false;
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText(title);

    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // create OK, cancel, and restore buttons by default
        createButton(parent, defaultId, Messages.get("GetURLDialog.RestoreDefault"), true); // $NON-NLS-1$
        // Both the restore button and OK ask to be the default button. OK is created later, so it
        // ends up as the default.
        createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        // The text field is filled here because the button bar is built after createDialogArea, so
        // the field already exists.
        text.setText(initialValue);
        highlightText();

    }

    @Override
    // $codepro.audit.disable codegen.correctness.incorrectSuperCallSequence, com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.finalizerMustBeAtEnd
    protected Control createDialogArea(final Composite parent) {

        final Composite composite = (Composite) super.createDialogArea(parent);
        WorkbenchHelp.setHelp(composite, helpId);

        if (message != null) {
            final Label label = new Label(composite, SWT.WRAP);
            label.setText(message);
            final GridData data = new GridData(GridData.GRAB_HORIZONTAL
                    | GridData.HORIZONTAL_ALIGN_FILL
                    | GridData.VERTICAL_ALIGN_CENTER
                    | GridData.GRAB_VERTICAL);
            data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
            label.setFont(parent.getFont());
        }

        final Composite innerBox = new Composite(composite, SWT.NONE);
        innerBox.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        innerBox.setLayout(new GridLayout(2, false));
        text = new Text(innerBox, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        browseButton = new Button(innerBox, SWT.PUSH | SWT.CENTER);
        browseButton.setText(Messages.get("FileChoiceDialog.Browse"));
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                browse();
            }
        });

        Dialog.applyDialogFont(composite);

        // $codepro.audit.disable codegen.correctness.incorrectSuperCallSequence, com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.iterators.nonClosedStream
        return composite;
    }

    /**
     * Opens a dialog to browse for a file to install.
     */
    // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.audit.rule.effectivejava.staticFactoryMethods.onlyInstantiateViaCreateMethods
    final void browse() {

        final FileDialog dialog = new FileDialog(shell);
        // Preselects the name of the file recorded from the initial value or from the last valid
        // entry.
        dialog.setFileName(fileValue);

        dialog.setFilterExtensions(filters);

        final String filterPath = Utilities.getFilterPath(text.getText(), filePath);
        if (filterPath != "") {
            dialog.setFilterPath(filterPath);
        }
        String fullName = dialog.open();
        if (fullName != null && fullName.length() > 0) {
            try {
                // The chosen file goes into the field as a file: URL. It is checked only when OK
                // is pressed.
                text.setText(new File(fullName).toURL().toString());
            } catch (MalformedURLException e) {} // 'can't really happen'
        }
        highlightText();
    }

    /**
     * Get's focus on text field and highlights all its value.
     */
    private void highlightText() {
        text.setFocus();
        text.selectAll();
    }

    /**
     * getter for value.
     *
     * @return value
     */
    public String getValue() {
        // Null means the dialog was cancelled. Constants.DEFAULT means the field was empty or
        // restore was pressed. Otherwise this is a URL string.
        return value;
    }

}
