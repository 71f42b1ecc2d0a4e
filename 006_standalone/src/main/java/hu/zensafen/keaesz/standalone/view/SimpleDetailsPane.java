/*
 * Builds the table pane where the user picks files to sign or, in extend mode, files whose
 * signatures are extended, and sets per-file options before starting a run. init creates the
 * columns and their cell logic, puts them into the table through reorganizeTable, and wires the
 * sign button. Each row is a SignableFile from the shared fileList, and cells write user edits
 * straight back into those objects. The sign button hands the whole list to a SignTask on a new
 * thread; when it succeeds, the handler clears stored passwords, counts results and shows a
 * summary popup.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.SignTask;
import hu.zensafen.keaesz.standalone.utils.DesktopApi;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.utils.TimestampComboBoxCell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDetailsPane extends DetailsPane {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleDetailsPane.class);

    /**
     * Raw-typed table over fileList; the cell classes below read its selection model, so edits can
     * reach every selected row.
     */
    private TableView table;

    public SimpleDetailsPane(VELTAVO application, File selectedDirectory, boolean extendMode) {
        super(application, selectedDirectory, extendMode);
    }

    /**
     * Builds the table and its columns, then binds the items and the sign button; the column
     * fields and fileList must be set before reorganizeTable and table.setItems use them.
     */
    @Override
    protected void init() {

	super.init();
	// The help id and the ids for the table and buttons below are chosen by mode, so sign and
	// extend show different help.
	HelpUtils.setHelpId(this, HelpKeys.getValue(extendMode ? "SimpleDetailsPane.extend.main" : "SimpleDetailsPane.sign.main"));

        table = new TableView();
        table.setPlaceholder(new Label(Messages.getValue("table.placeholder.emptydir")));
        table.setId("details-table");
        HelpUtils.setHelpId(table, HelpKeys.getValue(extendMode ? "SimpleDetailsPane.extend.table" : "SimpleDetailsPane.sign.table"));
        table.setEditable(true);
        // Multiple selection lets one checkbox edit apply to every selected row, as the checkbox
        // cells below do.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        this.checkedColumn = new TableColumn(Messages.getValue("sign.details.column.sign"));
        this.filenameColumn = new TableColumn(Messages.getValue("sign.details.column.filename"));
        this.certificateProfilColumn = new TableColumn(Messages.getValue("sign.details.column.certificateProfile"));
        this.containerColumn = new TableColumn(Messages.getValue("sign.details.column.container"));
        this.timestampColumn = new TableColumn(Messages.getValue("sign.details.column.timestamp"));
        this.digestAlgoColumn = new TableColumn(Messages.getValue("sign.details.column.digestAlgo"));
        this.packagingColumn = new TableColumn(Messages.getValue("sign.details.column.packaging"));
        this.messageColumn = new TableColumn(Messages.getValue("sign.details.column.message"));
        this.refuseColumn = new TableColumn(Messages.getValue("sign.details.column.refuse"));

        // Editability follows expert mode, the same setting read again when the columns are laid
        // out and in the checkbox rules.
        setTableEditable(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode());

        checkedColumn.setCellFactory(new Callback<TableColumn<SignableFile, Boolean>, TableCell<SignableFile, Boolean>>() {

            public TableCell<SignableFile, Boolean> call(TableColumn<SignableFile, Boolean> col) {
                return new CheckBoxTableCell<SignableFile, Boolean>() {

                    // Row and value this cell showed last, used to tell a user edit from the cell
                    // merely being reused for display.
                    private SignableFile shownFile;

                    private Boolean shownItem;

                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // Only a change of the row this cell already shows is an edit; showing a
                        // row again, e.g. on scroll or resize, changes no row.
                        boolean edited = this.getTableRow() != null && this.getTableRow().getItem() == shownFile && !Objects.equals(item, shownItem);
                        shownFile = this.getTableRow() != null ? this.getTableRow().getItem() : null;
                        shownItem = item;
                        if (edited && this.getTableRow().getItem() != null) {
                            // An edit on an unselected row changes only that row; on a selected
                            // row it sets the same value on every selected file.
                            if (!table.getSelectionModel().getSelectedItems().contains(this.getTableRow().getItem())) {
                                this.getTableRow().getItem().setChecked(item);
                            } else {
                                for (SignableFile file : (List<SignableFile>) table.getSelectionModel().getSelectedItems()) {
                                    file.setChecked(item);
                                }
                            }
                        }
                        // Outside expert mode checking a row clears its refuse flag, so a row is
                        // never both checked and refused there.
                        if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode() && !empty && item && this.getTableRow().getItem() != null && this.getTableRow().getItem().isRefuse()) {
                            this.getTableRow().getItem().setRefuse(false);
                        }
                    }
                };
            }
        });

        // PropertyValueFactory looks up the "checked" property on each SignableFile, so the
        // checkbox shows the file's current flag.
        checkedColumn.setCellValueFactory(new PropertyValueFactory("checked"));

        refuseColumn.setCellFactory(new Callback<TableColumn<SignableFile, Boolean>, TableCell<SignableFile, Boolean>>() {

            public TableCell<SignableFile, Boolean> call(TableColumn<SignableFile, Boolean> col) {
                return new CheckBoxTableCell<SignableFile, Boolean>() {

                    private SignableFile shownFile;

                    private Boolean shownItem;

                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        // As in the checked column, only a change of the shown row is an edit.
                        boolean edited = this.getTableRow() != null && this.getTableRow().getItem() == shownFile && !Objects.equals(item, shownItem);
                        shownFile = this.getTableRow() != null ? this.getTableRow().getItem() : null;
                        shownItem = item;
                        if (edited && this.getTableRow().getItem() != null) {
                            if (!table.getSelectionModel().getSelectedItems().contains(this.getTableRow().getItem())) {
                                this.getTableRow().getItem().setRefuse(item);
                            } else {
                                for (SignableFile file : (List<SignableFile>) table.getSelectionModel().getSelectedItems()) {
                                    file.setRefuse(item);
                                }
                            }
                        }
                        // Mirror of the checked column rule: outside expert mode, refusing a row
                        // unchecks it.
                        if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode() && !empty && item && this.getTableRow().getItem() != null && this.getTableRow().getItem().isChecked()) {
                            this.getTableRow().getItem().setChecked(false);
                        }
                    }
                };
            }
        });

        refuseColumn.setCellValueFactory(new PropertyValueFactory("refuse"));

        filenameColumn.setCellFactory(fileOpenCellFactory);

        filenameColumn.setCellValueFactory(new PropertyValueFactory("path"));

        // Certificate profile choices are read once here, so a profile added to the configuration
        // later is not offered until init runs again; a null list becomes an empty list and the
        // combo has no choices.
        List<CertificateProfileHolder> certificateProfileHolders = VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders();
        if (certificateProfileHolders == null) {
            certificateProfileHolders = new ArrayList<CertificateProfileHolder>();
        }

        certificateProfilColumn.setCellFactory(ComboBoxTableCell.forTableColumn(certificateProfileHolders.toArray(new CertificateProfileHolder[certificateProfileHolders.size()])));

        certificateProfilColumn.setCellValueFactory(new PropertyValueFactory("certificateProfile"));

        // In extend mode only timestamped signature levels can be chosen; in sign mode every level
        // is offered.
        containerColumn.setCellFactory(ComboBoxTableCell.forTableColumn(extendMode ? KeaeszSignatureLevel.timestampedValues().toArray(new KeaeszSignatureLevel[KeaeszSignatureLevel.timestampedValues().size()]) : KeaeszSignatureLevel.values()));

        containerColumn.setCellValueFactory(new PropertyValueFactory("signatureLevel"));
        // On commit a level that is not timestamped resets the row's timestamp profile to an
        // EmptyTimestampProfile before the new level is stored on the item at the edited row
        // index.
        containerColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<SignableFile, KeaeszSignatureLevel>>() {

            public void handle(TableColumn.CellEditEvent<SignableFile, KeaeszSignatureLevel> edit) {
                if (!KeaeszSignatureLevel.isTimeStamped(edit.getNewValue())) {
                    edit.getRowValue().setTimestampProfile(new EmptyTimestampProfile());
                }
                edit.getTableView().getItems().get(edit.getTablePosition().getRow()).setSignatureLevel(edit.getNewValue());
            }
        });

        // Null becomes an empty list; this list is not passed on below, because the timestamp
        // column uses its own cell type.
        List<TimestampProfile> timestampProfiles = VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles();
        if (timestampProfiles == null) {
            timestampProfiles = new ArrayList<TimestampProfile>();
        }

        // TimestampComboBoxCell supplies the editor for this column instead of a plain
        // ComboBoxTableCell.
        timestampColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

	  @Override
	  public TableCell call(TableColumn tableColumn) {
	      return new TimestampComboBoxCell();
	  }
        });

        timestampColumn.setCellValueFactory(new PropertyValueFactory("timestampProfile"));

        digestAlgoColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszDigestAlgorithm.values()));

        digestAlgoColumn.setCellValueFactory(new PropertyValueFactory("digestAlgorithm"));

        packagingColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszSignaturePackaging.values()));

        packagingColumn.setCellValueFactory(new PropertyValueFactory("packaging"));

        // Message column shows per-file results written by the sign run; its cell styles the whole
        // row from the text.
        messageColumn.setCellValueFactory(new PropertyValueFactory("message"));

        messageColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

            public TableCell<SignableFile, String> call(TableColumn p) {
                TableCell cell = new TableCell<SignableFile, String>() {

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // A reused cell drops the tooltip of the row it showed before.
                        setTooltip(null);
                        if (!isEmpty() && StringUtils.isNotBlank(item)) {
                            // Messages with either of these two prefixes colour the row
                            // mediumaquamarine, a message with the next prefix sandybrown, and any
                            // other non-blank text indianred with the full text as tooltip, since
                            // it may be too long for the column.
                            if (item.startsWith("Sikeresen aláírva") || item.startsWith("Sikeresen kiterjesztve")) {
                                this.getTableRow().setStyle("-fx-control-inner-background: mediumaquamarine;");
                            } else {
                                if (item.startsWith("Visszautasítva")) {
                                    this.getTableRow().setStyle("-fx-control-inner-background: sandybrown;");
                                } else {
                                    this.getTableRow().setStyle("-fx-control-inner-background: indianred;");
                                    setTooltip(new Tooltip(item));
                                }
                            }
                            setText(item);
                            // Any non-blank message scrolls the table so the message column is
                            // visible after a run.
                            table.scrollToColumn(messageColumn);
                        } else {
                            // Empty or blank cells reset the row to white, so a reused row loses
                            // the colour of an earlier result.
                            setText(null);
                            this.getTableRow().setStyle("-fx-control-inner-background: white;");
                        }
                    }
                };

                // A double click on a message cell opens the row's output file with DesktopApi
                // when one is set; any failure is logged and a warning popup names the cell text.
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent t) {
                        if (t.getClickCount() > 1) {
                            try {
                                TableCell c = (TableCell) t.getSource();
                                if (((SignableFile) c.getTableRow().getItem()).getOutputFile() != null) {
                                    DesktopApi.open(((SignableFile) c.getTableRow().getItem()).getOutputFile());
                                }
                            } catch (Exception ex) {
                                LOGGER.error("no application for file", ex);
                                FXPopupManager.showWarning("A File nem nyitható meg.\nFile: " + ((TableCell) t.getSource()).getText());
                            }
                        }
                    }
                });
                return cell;
            }
        });

        // Minimum widths keep the file path and message readable when the table is narrow.
        checkedColumn.setMinWidth(40.0);
        filenameColumn.setMinWidth(300.0);
        certificateProfilColumn.setMinWidth(120.0);
        containerColumn.setMinWidth(60.0);
        timestampColumn.setMinWidth(120.0);
        digestAlgoColumn.setMinWidth(80.0);
        packagingColumn.setMinWidth(80.0);
        messageColumn.setMinWidth(350.0);

        refuseColumn.setPrefWidth(80.0);

        // Outside expert mode only the checked, optional refuse, filename and message columns are
        // shown, so the message column takes the remaining width.
        if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {

            // Width is table width minus 2 minus the checked and filename widths; e.g. 1000 - 2 -
            // (40 + 300) = 658; the refuse column is not subtracted.
            messageColumn.prefWidthProperty().bind(Bindings.subtract(Bindings.subtract(table.widthProperty(), 2), Bindings.add(checkedColumn.widthProperty(), filenameColumn.widthProperty())));
        }

        // Must run after every column has its factories, since it only adds the prepared columns
        // to the table.
        reorganizeTable(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode());

        // The list starts empty, so the table first shows the empty-directory placeholder.
        this.fileList = FXCollections.observableArrayList();
        table.setItems(fileList);

        HelpUtils.setHelpId(signButton, HelpKeys.getValue(extendMode ? "SimpleDetailsPane.extend.signButton" : "SimpleDetailsPane.sign.signButton"));
        HelpUtils.setHelpId(selectAllButton, HelpKeys.getValue(extendMode ? "SimpleDetailsPane.extend.selectAllButton" : "SimpleDetailsPane.sign.selectAllButton"));
        HelpUtils.setHelpId(deselectAllButton, HelpKeys.getValue(extendMode ? "SimpleDetailsPane.extend.deselectAllButton" : "SimpleDetailsPane.sign.deselectAllButton"));

        signButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                // Messages are blanked first so the counting and password step after the run only
                // sees messages written by this run.
                for (SignableFile f : fileList) {
                    f.setMessage("");
                }
                // Progress is set and buttons disabled before validation; the else branch below
                // undoes both if validation fails.
                application.setProgress(-1, true);
                setButtonsDisabled(true);
                // The task gets the whole list, unchecked rows included, and its value is the
                // count used as the success count below.
                final SignTask signTask = new SignTask(fileList, extendMode);
                signTask.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {

                    @Override
                    public void handle(WorkerStateEvent t) {
                        for (SignableFile file : fileList) {
                            // For each checked file whose message is blank or does not start or
                            // contain one of the three result texts tested here, its stored
                            // passwords are cleared.
                            if (file.isChecked() && (StringUtils.isBlank(file.getMessage()) || (!(file.getMessage().startsWith("Sikeresen aláírva") || file.getMessage().contains("Konténer fájl elérhetősége:") || file.getMessage().startsWith("Sikeresen kiterjesztve"))))) {
                                // Timestamp keystore and truststore passwords are cleared for such
                                // files in both modes.
                                if (file != null && file.getTimestampProfile() != null) {
                                    file.getTimestampProfile().setKeystoreFilePassword(null);
                                    file.getTimestampProfile().setTruststoreFilePassword(null);
                                }
                                // In extend mode the certificate password is cleared only when the
                                // timestamp profile type is GOVCA_ESZIG; in sign mode it is
                                // cleared whatever the timestamp profile.
                                if (extendMode) {
                                    if (extendMode && file.getTimestampProfile() != null && file.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG) {
                                        // P12, JKS and P11 profiles each have their own password
                                        // setter, hence the instanceof chain; other profile types
                                        // keep their password.
                                        if (file.getCertificateProfile() instanceof P12CertificateProfile) {
                                            P12CertificateProfile certificateProfile = (P12CertificateProfile) file.getCertificateProfile();
                                            certificateProfile.setPassword(null);
                                        } else {
                                            if (file.getCertificateProfile() instanceof JKSCertificateProfile) {
                                                JKSCertificateProfile certificateProfile = (JKSCertificateProfile) file.getCertificateProfile();
                                                certificateProfile.setPassword(null);
                                            } else {
                                                if (file.getCertificateProfile() instanceof P11CertificateProfile) {
                                                    P11CertificateProfile certificateProfile = (P11CertificateProfile) file.getCertificateProfile();
                                                    certificateProfile.setPassword(null);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (file.getCertificateProfile() instanceof P12CertificateProfile) {
                                        P12CertificateProfile certificateProfile = (P12CertificateProfile) file.getCertificateProfile();
                                        certificateProfile.setPassword(null);
                                    } else {
                                        if (file.getCertificateProfile() instanceof JKSCertificateProfile) {
                                            JKSCertificateProfile certificateProfile = (JKSCertificateProfile) file.getCertificateProfile();
                                            certificateProfile.setPassword(null);
                                        } else {
                                            if (file.getCertificateProfile() instanceof P11CertificateProfile) {
                                                P11CertificateProfile certificateProfile = (P11CertificateProfile) file.getCertificateProfile();
                                                certificateProfile.setPassword(null);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Integer result = signTask.getValue();
                        int checkedFileCounter = 0;
                        // Counts files checked at the end of the run, so a checkbox changed while
                        // the task ran changes the error count.
                        for (SignableFile f : fileList) {
                            if (f.isChecked()) {
                                checkedFileCounter++;
                            }
                        }
                        // Errors are checked files minus successes; e.g. 5 checked and a result of
                        // 3 gives 2 errors.
                        String message = "Sikeresen " + (extendMode ? "kiterjesztett" : "aláírt") + " fájlok száma [" + result + "]\n" + "Hibák száma: [" + (checkedFileCounter - result) + "]";
                        FXPopupManager.showInfo(extendMode ? "Kiterjesztés eredménye" : "Aláírás eredménye", message, VELTAVO.getMainWindow());
                        // Progress is reset and buttons re-enabled in this success handler; no
                        // other task state has a handler in this pane.
                        application.setProgress(0, false);
                        setButtonsDisabled(false);
                        // The sign button stays disabled after a finished run even though the
                        // other buttons come back.
                        signButton.setDisable(true);
                    }
                });
                // The handler is attached before validation, but the task runs only when
                // validateSettings passes, on a new thread so the UI thread is not blocked while
                // files are signed.
                if (validateSettings()) {
                    Thread th = new Thread(signTask);
                    th.start();
                } else {
                    application.setProgress(0, false);
                    setButtonsDisabled(false);
                }
            }
        });

        this.setCenter(table);
    }

    /**
     * Rebuilds the column list from scratch, so calling it again with a different mode does not
     * duplicate columns; order is checkbox, optional refuse, filename, mode-dependent columns,
     * message.
     */
    @Override
    public void reorganizeTable(boolean expertMode) {
        table.getColumns().clear();
        table.getColumns().addAll(checkedColumn);
        // The refuse column appears only when the EKAT system property switch is on, in either
        // mode.
        if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled())
            table.getColumns().addAll(refuseColumn);
        table.getColumns().addAll(filenameColumn);
        if (expertMode) {
            // Certificate profile, digest algorithm and packaging are sign-only settings, so
            // extend mode shows just the signature level and timestamp columns.
            if (!extendMode) {
                table.getColumns().addAll(certificateProfilColumn);
            }
            table.getColumns().addAll(containerColumn, timestampColumn);
            if (!extendMode) {
                table.getColumns().addAll(digestAlgoColumn, packagingColumn);
            }
        }
        table.getColumns().addAll(messageColumn);
    }
}
