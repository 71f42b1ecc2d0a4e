/*
 * Builds a pane that signs several selected files into one container, with a one-row settings
 * table on top and a checkable file list below. Clicking sign clears old messages, validates the
 * settings and runs a BundledSignTask on a new thread over fileList, propertiesList and the
 * selected file. When the task succeeds, the handler reads the settings row back, clears stored
 * passwords unless its message shows a success marker, reports the outcome and re-enables the
 * buttons. fillTable must run after init, because init creates propertiesList and fillTable
 * appends the settings row that the handler reads at index 0.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureResult;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.BundledSignTask;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.utils.TimestampComboBoxCell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The columns, fileList, propertiesList, signButton, extendMode and application are not declared
 * here, so they come from DetailsPane; this class only assigns or uses them.
 */
public class BundledDetailsPane extends DetailsPane {
    private final static Logger LOGGER = LoggerFactory.getLogger(BundledDetailsPane.class);

   /**
     * Fájltáblázat.
     */
    private TableView fileTable;
    /**
     * Tulajdonságok táblázata
     */
    private TableView propertiesTable;
    
    /**
     * Kept in this class because the sign task takes it as its third argument, even though the
     * superclass also receives it.
     */
    private final File selectedFile;
    
    public BundledDetailsPane(VELTAVO mainApp, File selectedFile) {
        super(mainApp,selectedFile,false);
        this.selectedFile = selectedFile;
    }

    @Override
    protected void init() {
        // Runs first because signButton is configured below but never created here.
        super.init();
        
        // Help ids are chosen by extendMode, so the same pane shows separate help for extending
        // and for signing.
        HelpUtils.setHelpId(this, HelpKeys.getValue(extendMode ? "BundledDetailsPane.extend.main" : "BundledDetailsPane.sign.main"));

        fileTable = new TableView();
        HelpUtils.setHelpId(fileTable, HelpKeys.getValue(extendMode ? "BundledDetailsPane.extend.fileTable" : "BundledDetailsPane.sign.fileTable"));
        propertiesTable = new TableView();
        HelpUtils.setHelpId(propertiesTable, HelpKeys.getValue(extendMode ? "BundledDetailsPane.extend.propertiesTable" : "BundledDetailsPane.sign.propertiesTable"));

        propertiesTable.setEditable(true);
        fileTable.setEditable(true);
        // Height is capped because this table holds the single settings row that fillTable adds.
        propertiesTable.setMaxHeight(75);
        checkedColumn = new TableColumn();
        filenameColumn = new TableColumn(Messages.getValue("sign.details.column.filename"));
        checkedColumn.setCellFactory(new Callback<TableColumn<SignableFile, Boolean>, TableCell<SignableFile, Boolean>>() {

            public TableCell<SignableFile, Boolean> call(TableColumn<SignableFile, Boolean> p) {
                return new CheckBoxTableCell();
            }
        });
        // Binds each cell to the SignableFile checked property; the success popup later subtracts
        // unchecked files from its count.
        checkedColumn.setCellValueFactory(new PropertyValueFactory("checked"));

        filenameColumn.setCellFactory(fileOpenCellFactory);
        filenameColumn.setCellValueFactory(new PropertyValueFactory("path"));
        filenameColumn.setMinWidth(650);
        checkedColumn.setMinWidth(30);
        checkedColumn.setMaxWidth(30);
        // Fills the rest of the table width, e.g. a 900 pixel table with the 30 pixel check column
        // gives 900 - 2 - 30 = 868, but never below the 650 pixel minimum.
        filenameColumn.prefWidthProperty().bind(Bindings.subtract(Bindings.subtract(fileTable.widthProperty(), 2), checkedColumn.widthProperty()));
        fileTable.getColumns().addAll(checkedColumn, filenameColumn);
        fileTable.setPlaceholder(new Label(Messages.getValue("table.placeholder.emptydir")));
        fileList = FXCollections.observableArrayList();
        fileTable.setItems(fileList);

        HelpUtils.setHelpId(signButton, HelpKeys.getValue(extendMode ? "BundledDetailsPane.extend.signButton" : "BundledDetailsPane.sign.signButton"));
        signButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent e) {
                // Old messages are blanked first, so the message cells reset their row colour
                // before the new run.
                for(SignableFile f : propertiesList){
                    f.setMessage("");
                }
                // Both the success handler and the validation-failure branch below undo this
                // progress state and the disabled buttons.
                application.setProgress(-1, true);
                setButtonsDisabled(true);
                // The task is given both observable lists, so the checked flags and settings
                // edited in the tables are what it works from.
                final BundledSignTask task = new BundledSignTask(fileList, propertiesList, selectedFile);
                // Only the succeeded state has a handler, so everything below runs when the task
                // completes normally.
                task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {

                    public void handle(WorkerStateEvent t) {
                        if(propertiesList != null && !propertiesList.isEmpty()){
                            // Index 0 is the bundle settings row that fillTable added.
                            SignableFile bundleSettings = propertiesList.get(0);
                             // A message that contains OK or the second marker string counts as
                             // success and keeps the passwords; a blank or any other message, such
                             // as an error text, goes to the clearing branch.
                             if(bundleSettings == null || 
                                     (StringUtils.isNotBlank(bundleSettings.getMessage()) && 
                                     (bundleSettings.getMessage().contains("OK") || bundleSettings.getMessage().contains("Konténer fájl elérhetősége:")))){
                                 
                             }else{
                                 // sikertelen aláírás után a tárolt jelszavak törlése
                                 if(bundleSettings.getTimestampProfile() != null){
                                     bundleSettings.getTimestampProfile().setKeystoreFilePassword(null);
                                     bundleSettings.getTimestampProfile().setTruststoreFilePassword(null);
                                 }
                                 // Certificate passwords are cleared when signing, or when
                                 // extending with a GOVCA_ESZIG timestamp profile; extending with
                                 // any other timestamp profile, or none, keeps them.
                                 if(!extendMode || ((extendMode) && (bundleSettings.getTimestampProfile() != null) && bundleSettings.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG)){
                                     // Each profile type has its own setPassword, so the
                                     // instanceof chain picks which one to clear; any other
                                     // profile type is left unchanged.
                                     if (bundleSettings.getCertificateProfile() instanceof P12CertificateProfile) {
                                        P12CertificateProfile certificateProfile = (P12CertificateProfile) bundleSettings.getCertificateProfile();
                                        certificateProfile.setPassword(null);
                                     } else if (bundleSettings.getCertificateProfile() instanceof JKSCertificateProfile) {
                                        JKSCertificateProfile certificateProfile = (JKSCertificateProfile) bundleSettings.getCertificateProfile();
                                        certificateProfile.setPassword(null);
                                     } else if (bundleSettings.getCertificateProfile() instanceof P11CertificateProfile) {
                                        P11CertificateProfile certificateProfile = (P11CertificateProfile) bundleSettings.getCertificateProfile();
                                        certificateProfile.setPassword(null);
                                     }
                                 }
                            }
                        }

                        // A null result skips every popup, but progress and buttons are still
                        // reset below.
                        final KeaeszSignatureResult result = task.getValue();
                        if (null != result) {
                            switch (result) {
                                case SUCCESS:
                                    // Counts the unchecked files so that the popup reports only
                                    // the files that were packed, e.g. 5 files with 2 unchecked
                                    // shows 3.
                                    int uncheckedFileCounter = 0;
                                    for(SignableFile file : fileList){
                                        if(!file.isChecked()){
                                            uncheckedFileCounter++;
                                        }
                                    }
                                        FXPopupManager.showInfo("Aláírás eredménye", "Sikeres aláírás! Konténerben lévő fájlok száma ["  + (fileList.size() - uncheckedFileCounter)+ "]", VELTAVO.getMainWindow());
                                    break;
                                case FAILURE:
                                    application.showErrorByKey("msg.sign.error");
                                    break;
                                case NO_CONTENT:
                                    application.showErrorByKey("msg.sign.nofileselected");
                                    break;
                            }
                        }
                        // Runs for every result, including null, so the pane is never left
                        // disabled after a successful task.
                        application.setProgress(0, false);
                        setButtonsDisabled(false);
                    }
                });
                // The handler is attached before validation, but when validation fails the task is
                // never started, so the UI is reset here directly.
                if (validateSettings()) {
                    // A plain new thread keeps signing off the FX thread, and JavaFX delivers the
                    // succeeded event back on the FX thread.
                    final Thread th = new Thread(task);
                    th.start();
                } else {
                    application.setProgress(0, false);
                    setButtonsDisabled(false);
                }

            }
        });

        // propertiesTable
        certificateProfilColumn = new TableColumn(Messages.getValue("sign.details.column.certificateProfile"));
        containerColumn = new TableColumn(Messages.getValue("sign.details.column.container"));
        timestampColumn = new TableColumn(Messages.getValue("sign.details.column.timestamp"));
        digestAlgoColumn = new TableColumn(Messages.getValue("sign.details.column.digestAlgo"));
        packagingColumn = new TableColumn(Messages.getValue("sign.details.column.packaging"));
        messageColumn = new TableColumn(Messages.getValue("sign.details.column.message"));

        List<CertificateProfileHolder> certificateProfileHolders = VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders();
        // A missing list becomes an empty one, so the combo below gets an empty array instead of
        // failing on null.
        if(certificateProfileHolders == null){
            certificateProfileHolders = new ArrayList<CertificateProfileHolder>();
        }
        // The combo options are a snapshot of the configured profiles taken at the moment the pane
        // is built.
        certificateProfilColumn.setCellFactory(ComboBoxTableCell.forTableColumn(certificateProfileHolders.toArray(new CertificateProfileHolder[certificateProfileHolders.size()])));
        certificateProfilColumn.setCellValueFactory(new PropertyValueFactory("certificateProfile"));
        containerColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszSignatureLevel.values()));
        containerColumn.setCellValueFactory(new PropertyValueFactory("signatureLevel"));
        
        // The timestamp column uses its own cell class instead of a ComboBoxTableCell.
        timestampColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

            public TableCell call(TableColumn p) {
                return new TimestampComboBoxCell();
            }
        });
        
        timestampColumn.setCellValueFactory(new PropertyValueFactory("timestampProfile"));
        digestAlgoColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszDigestAlgorithm.values()));
        digestAlgoColumn.setCellValueFactory(new PropertyValueFactory("digestAlgorithm"));
        packagingColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszSignaturePackaging.values()));
        packagingColumn.setCellValueFactory(new PropertyValueFactory("packaging"));
        messageColumn.setCellValueFactory(new PropertyValueFactory("message"));
        // This cell colours the whole row by the message text and resets the colour whenever a
        // reused cell shows blank or empty content.
        messageColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

                        @Override
                        public TableCell call(TableColumn param) {
                            return new TableCell<SignableFile, String>() {

                                @Override
                                public void updateItem(String item, boolean empty) {
                                    super.updateItem(item, empty);
                                    // An earlier run's failure tooltip is dropped.
                                    setTooltip(null);
                                    if (!isEmpty()) {
                                        if (StringUtils.isNotBlank(item)) {
                                            // Messages that start with the success prefix turn the
                                            // row green. Any other non-blank message turns it red
                                            // and puts the full text in a tooltip, so a long error
                                            // is readable even when the cell cuts it off.
                                            if (item.startsWith("Sikeresen aláírva")) {
                                                getTableRow().setStyle("-fx-control-inner-background: mediumaquamarine;");
                                            } else {
                                                getTableRow().setStyle("-fx-control-inner-background: indianred;");
                                                setTooltip(new Tooltip(item));
                                            }
                                            setText(item);
                                            // Keeps the message visible when expert mode adds the
                                            // wider set of columns before it.
                                            propertiesTable.scrollToColumn(messageColumn);
                                        } else {
                                            // Blank text resets the row to white, so a row reused
                                            // after a run does not keep its old colour.
                                            setText(null);
                                            getTableRow().setStyle("-fx-control-inner-background: white;");
                                        }
                                    } else {
                                        setText(null);
                                        getTableRow().setStyle("-fx-control-inner-background: white;");
                                    }
                                }
                            };
                        }
                    });


        containerColumn.setMinWidth(60);
        timestampColumn.setMinWidth(120);
        digestAlgoColumn.setMinWidth(80);
        packagingColumn.setMinWidth(80);
        messageColumn.setMinWidth(680);
        // Editing of the settings is allowed only in expert mode.
        setTableEditable(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode());
        // Outside expert mode the message column is the only column, so it is stretched to the
        // table width minus 2.
        if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {
            messageColumn.prefWidthProperty().bind(Bindings.subtract(propertiesTable.widthProperty(), 2));
        }
        // Builds the column set for the current mode, using the columns created above.
        reorganizeTable(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode());

        // Created here and not in fillTable, so fillTable and the sign handler depend on init
        // having run.
        propertiesList = FXCollections.observableArrayList();
        propertiesTable.setItems(propertiesList);

        // Settings go on top and files in the centre, so the capped settings row leaves the
        // remaining space to the file list.
        setTop(propertiesTable);
        setCenter(fileTable);
        
    }
    
    @Override
    public void fillTable(File f) {
        super.fillTable(f);
        // Adds one settings row from the current profile on each call and marks it checked; the
        // sign handler reads only index 0.
        propertiesList.add(new SignableFile(VeltavoPropertyProvider.getInstance().getProfile()));
        propertiesList.get(0).setChecked(true);
    }
    
    
    @Override
    public void reorganizeTable(boolean expertMode) {
        // Clearing first lets this be called again on a mode switch without duplicating columns;
        // the message column is always present and always last.
        propertiesTable.getColumns().clear();
        if (expertMode) {
            propertiesTable.getColumns().addAll(certificateProfilColumn, containerColumn, timestampColumn,
                    digestAlgoColumn, packagingColumn);
        }
        propertiesTable.getColumns().addAll(messageColumn);
    }
    
}
