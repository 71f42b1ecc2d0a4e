/*
 * Builds a JavaFX pane that lists the entries of an ASiC container in a six-column table, with
 * browse and close buttons and drag-and-drop loading. A file arrives from the chooser, from a
 * drop, or from an outside call to loadFile. loadFile stores it in asicFile, clears the shared
 * entries list and lets ASiCUtils.initAsicEntries refill it, and the table observes that list. The
 * cell factories render sizes, dates, one signer link and one signing time per signature, and a
 * colour for each row's problem. A double-click on a name extracts that entry from the current
 * asicFile, so the field must always match the rows shown.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.common.javafx.FXUtils;
import hu.zensafen.common.javafx.StatusBar;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.ASiCEntry;
import hu.zensafen.keaesz.standalone.model.ASiCEntryProblem;
import hu.zensafen.keaesz.standalone.model.ASiCSignature;
import hu.zensafen.keaesz.standalone.model.ASiCSignatureEntry;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.ASiCUtils;
import hu.zensafen.keaesz.standalone.utils.DesktopApi;
import hu.zensafen.keaesz.standalone.utils.DigestValueNotMatchException;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASiCViewerPane extends BorderPane {

	private static final Logger LOGGER = LoggerFactory.getLogger(ASiCViewerPane.class);

	/**
	 * Shown in the path label whenever no file is loaded, loading fails or the chosen file does
	 * not exist.
	 */
	private static final String PATH_PLACEHOLDER = "Nincs kiválasztott fájl";

	/**
	 * Created once in init and bound to the table, so loadFile only clears and refills it and
	 * never replaces it.
	 */
	private ObservableList<ASiCEntry> entries;

    private StatusBar statusBar;

	private BorderPane contentPane;

	private HBox titlePane;

	private Label titleLabel;

	private TableView table;

    @SuppressWarnings("rawtypes")
    private TableColumn nameColumn;

    @SuppressWarnings("rawtypes")
    private TableColumn sizeColumn;

    @SuppressWarnings("rawtypes")
    private TableColumn dateColumn;

    /**
     * Typed with the whole ASiCEntry as the cell value, so the cell can draw one line per
     * signature of that entry.
     */
    private TableColumn<ASiCEntry, ASiCEntry> signatoryColumn;

    private TableColumn<ASiCEntry, ASiCEntry> signDateColumn;

    @SuppressWarnings("rawtypes")
    private TableColumn descriptionColumn;

	private Button browseButton;

	private HBox buttonsPane;

	/**
	 * The container currently shown; the double-click handler in fileOpenCellFactory extracts
	 * entries from this file.
	 */
	private File asicFile;

	private Label asicFilePathText;

	/**
	 * One temporary certificate file shared by every signer link; each click overwrites it with
	 * the clicked certificate before opening it.
	 */
	private File certFile;

	/**
	 * Konstruktor.
	 */
	public ASiCViewerPane() {
		init();
	}

	/**
	 * Panel inicializálása.
	 */
	private void init() {
	    try {
	        // Created once per pane, with a .cer suffix so the desktop handler can recognise it as
	        // a certificate.
	        certFile = File.createTempFile("asiccert", ".cer");
	    } catch (IOException ex) {
	        LOGGER.warn("Cert létrehozás sikertelen", ex);
	    }
	    // The temporary file is removed when the JVM exits rather than after each open, since the
	    // opened viewer may still be reading it.
	    certFile.deleteOnExit();

	    contentPane = new BorderPane();
	    // The help id is attached to the inner content pane, while the status bar stays outside
	    // it.
	    HelpUtils.setHelpId(contentPane, HelpKeys.getValue("ASiCViewerStage.main"));

		titlePane = new HBox(20d);
		titlePane.setAlignment(Pos.CENTER_LEFT);
		titlePane.setPadding(new Insets(15, 15, 0, 15));
		titleLabel = new Label(Messages.getValue("asicviewer.title"));
		asicFilePathText = FXUtils.getLeadingOverrunLabel();
		asicFilePathText.setText(PATH_PLACEHOLDER);
		titlePane.getChildren().addAll(titleLabel, asicFilePathText);

		final HBox tablePane = new HBox();
		tablePane.getStyleClass().add("simple-panel");

		table = new TableView();
		table.setId("asic-table");
		HelpUtils.setHelpId(table, HelpKeys.getValue("ASiCViewerStage.table"));
		table.setEditable(true);

		nameColumn = new TableColumn(Messages.getValue("asicviewer.column.name"));
		sizeColumn = new TableColumn(Messages.getValue("asicviewer.column.size"));
		dateColumn = new TableColumn(Messages.getValue("asicviewer.column.date"));
		signatoryColumn = new TableColumn(Messages.getValue("asicviewer.column.signatory"));
		signDateColumn = new TableColumn(Messages.getValue("asicviewer.column.signDate"));
		descriptionColumn = new TableColumn(Messages.getValue("asicviewer.column.description"));

		// The name column uses fileOpenCellFactory for row colouring and double-click opening,
		// while PropertyValueFactory reads the entry's "name" property.
		nameColumn.setCellFactory(fileOpenCellFactory);
		nameColumn.setCellValueFactory(new PropertyValueFactory("name"));
        // Directories show "-". Other sizes use 1024-based units with strict comparisons and
        // integer division, so 1,572,864 bytes shows "1 MB" and exactly 1024 bytes shows "1024 B".
        // A null row, or a negative size, falls through to the empty-value message.
        sizeColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ASiCEntry, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ASiCEntry, String> asicEntry) {
                long size = -1;
                if (asicEntry != null && asicEntry.getValue() != null) {
                    size = asicEntry.getValue().getSize();
                    if (asicEntry.getValue().isDirectory()) {
                        return new SimpleStringProperty("-");
                    }
                }
                if (size >= 0) {
                    if (size > (1024 * 1024 * 1024)) {
                        return new SimpleStringProperty((size / (1024 * 1024 * 1024)) + " GB");
                    } else if (size > (1024 * 1024)) {
                        return new SimpleStringProperty((size / (1024 * 1024)) + " MB");
                    } else if (size > 1024) {
                        return new SimpleStringProperty((size / (1024)) + " kB");
                    } else {
                        return new SimpleStringProperty(size + " B");
                    }
                }
                return new SimpleStringProperty(Messages.getValue("asicviewer.empty"));
            }
        });
		// Returns a fresh property on every call, so each row gets its own value; the entry's date
		// is formatted as year.month.day hours:minutes:seconds, or the empty-value message is
		// shown when the date is missing.
		dateColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ASiCEntry, String>, ObservableValue<String>>() {
		    @Override
		    public ObservableValue<String> call(TableColumn.CellDataFeatures<ASiCEntry, String> asicEntry) {
		        SimpleStringProperty date = new SimpleStringProperty();
		        if (asicEntry.getValue() != null && asicEntry.getValue().getDate() != null) {
		            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		            date.setValue(dateFormat.format(asicEntry.getValue().getDate()));
		        } else {
		            date.setValue(Messages.getValue("asicviewer.empty"));
		        }
                return date;
		    }
		});
		// The cell value is the row's entry itself, wrapped read-only, so the custom cell below
		// sees every signature entry of the row.
		signatoryColumn.setCellValueFactory(cellData -> {
            return new ReadOnlyObjectWrapper<ASiCEntry>(cellData.getValue());
        });
		// Each cell stacks one hyperlink per signature entry in a VBox and shows only that
		// graphic.
		signatoryColumn.setCellFactory(column -> {
            return new TableCell<ASiCEntry, ASiCEntry>() {

                private VBox graphic = new VBox();

                private List hyperlinks = new ArrayList<>();

                {
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                // Builds one link per signature, with the certificate subject DN as its text and a
                // tooltip showing the name split by ASiCUtils.
                private Hyperlink createHyperlink(final ASiCSignature asicSignature) {
                    Hyperlink hyperlink = new Hyperlink();
                    VBox.setVgrow(hyperlink, Priority.ALWAYS);
                    hyperlink.setMaxWidth(Double.MAX_VALUE);
                    hyperlink.setAlignment(Pos.BASELINE_LEFT);

                    final String certificateName = asicSignature.getCertificate().getSubjectDN().getName();
                    hyperlink.setText(certificateName);

                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(ASiCUtils.getSplittedCertificateName(certificateName));

                    FXUtils.installTooltip(hyperlink, tooltip);

                    // On click, the DER-encoded certificate is written into the shared certFile
                    // and opened with the desktop handler; failures are only logged, with no
                    // popup.
                    hyperlink.setOnAction(event -> {
                        try {
                            FileUtils.writeByteArrayToFile(certFile, asicSignature.getCertificate().getEncoded());
                            DesktopApi.open(certFile);
                        } catch (Exception ex) {
                            LOGGER.error("Hiba a tanúsítvány fájl megnyitása közben", ex);
                        }
                    });

                    hyperlink.setStyle("-fx-font: 12px \"Calibri\"; -fx-font-weight: normal; -fx-text-fill: blue;");
                    return hyperlink;
                }

                @Override
                protected void updateItem(ASiCEntry asicEntry, boolean empty) {
                    super.updateItem(asicEntry, empty);

                    // Cells are reused for different rows, so the link list is rebuilt from
                    // scratch on every update.
                    hyperlinks.clear();

                    // Empty rows and entries without signatures get no graphic, which also hides
                    // links left over from an earlier row.
                    if (asicEntry != null && !asicEntry.getAsicSignatureEntries().isEmpty()) {
                        // Clearing the VBox before adding removes the links of the row this cell
                        // showed before.
                        graphic.getChildren().clear();
                        final List<ASiCSignatureEntry> asicSignatureEntries = asicEntry.getAsicSignatureEntries();

                        for (ASiCSignatureEntry asicSignatureEntry : asicSignatureEntries) {
                            Hyperlink hyperlink = createHyperlink(asicSignatureEntry.getAsicSignature());
                            hyperlinks.add(hyperlink);
                        }
                        graphic.getChildren().addAll(hyperlinks);
                        setGraphic(graphic);
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
		signDateColumn.setCellValueFactory(cellData -> {
            return new ReadOnlyObjectWrapper<ASiCEntry>(cellData.getValue());
        });
		// Mirrors the signatory column: one label per signature entry in the same order, so each
		// signing time lines up with its signer link.
		signDateColumn.setCellFactory(column -> {
            return new TableCell<ASiCEntry, ASiCEntry>() {

                private VBox graphic = new VBox();

                private List labels = new ArrayList<>();

                {
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                private Label createLabel() {
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.BASELINE_LEFT);
                    label.setStyle("-fx-font: 12px \"Calibri\"; -fx-font-weight: normal;");
                    return label;
                }

                @Override
                protected void updateItem(ASiCEntry asicEntry, boolean empty) {
                    super.updateItem(asicEntry, empty);

                    labels.clear();

                    if (asicEntry != null && !asicEntry.getAsicSignatureEntries().isEmpty()) {
                        graphic.getChildren().clear();
                        final List<ASiCSignatureEntry> asicSignatureEntries = asicEntry.getAsicSignatureEntries();

                        for (ASiCSignatureEntry asicSignatureEntry : asicSignatureEntries) {
                            Label label = createLabel();

                            // A missing signing time shows the empty-value message instead, so the
                            // label count still matches the signature count.
                            final LocalDateTime signingTime = asicSignatureEntry.getAsicSignature().getSigningTime();
                            if (signingTime != null) {
                                DateTimeFormatter formatter =
                                        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
                                label.setText(signingTime.format(formatter));
                            } else {
                                label.setText(Messages.getValue("asicviewer.empty"));
                            }
                            labels.add(label);
                        }
                        graphic.getChildren().addAll(labels);
                        setGraphic(graphic);
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
		// Returns null when the row or its description is missing, which leaves the cell blank
		// rather than showing the empty-value message.
		descriptionColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ASiCEntry, String>, ObservableValue<String>>() {
		       @Override
		       public ObservableValue<String> call(TableColumn.CellDataFeatures<ASiCEntry, String> asicEntry) {
		           if (asicEntry.getValue() != null && asicEntry.getValue().getDescription() != null) {
		               SimpleStringProperty simpleString = new SimpleStringProperty();
		               simpleString.setValue(asicEntry.getValue().getDescription());
                       return simpleString;
		           }
		           return null;
		       }
		});

		nameColumn.setPrefWidth(500d);
		sizeColumn.setPrefWidth(100d);
        dateColumn.setPrefWidth(120d);
        signatoryColumn.setPrefWidth(300d);
        signDateColumn.setPrefWidth(120d);
        descriptionColumn.setPrefWidth(700d);

        nameColumn.setMinWidth(60d);
        sizeColumn.setMinWidth(60d);
        dateColumn.setMinWidth(60d);
        signatoryColumn.setMinWidth(60d);
        signDateColumn.setMinWidth(60d);
        descriptionColumn.setMinWidth(60d);

		// The order added here is the left-to-right column order in the table.
		table.getColumns().addAll(nameColumn, sizeColumn, dateColumn, signatoryColumn, signDateColumn, descriptionColumn);
		table.setPlaceholder(new Label(Messages.getValue("asicviewer.table.placeholder")));

		// This is the only list the table ever observes; ASiCUtils.initAsicEntries adds rows into
		// it directly.
		entries = FXCollections.observableArrayList();

		table.setItems(entries);
		tablePane.getChildren().add(table);

        browseButton = new Button(Messages.getValue("asicviewer.button.browse"));
        browseButton.setId("asic_browseButton");
        HelpUtils.setHelpId(browseButton, HelpKeys.getValue("ASiCViewerStage.browseButton"));
        browseButton.setPrefSize(200d, 50d);
        browseButton.getStyleClass().add("bluebutton");
        // The chooser starts in the last browsed directory from the configuration and lists only
        // .asic and .asice files.
        browseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fc = new FileChooser();
                fc.setTitle(Messages.getValue("asicviewer.chooser.title"));
                fc.setInitialDirectory(VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory());
                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("ASiC files (*.asic, *.asice)", "*.asic", "*.asice");
                fc.getExtensionFilters().add(extFilter);
                // Cancelling returns null, and loadFile(null) then resets the path label and
                // empties the table.
                asicFile = fc.showOpenDialog(browseButton.getScene().getWindow());
                loadFile(asicFile);
            }
        });
        final Button closeButton = new Button(Messages.getValue("asicviewer.button.close"));
        closeButton.setPrefSize(200d, 50d);
        closeButton.getStyleClass().add("bluebutton");
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Hides the window that holds this pane.
                closeButton.getScene().getWindow().hide();
            }
        });
        buttonsPane = new HBox();
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        buttonsPane.setSpacing(8);
        buttonsPane.getStyleClass().add("buttonspane");
        buttonsPane.getChildren().addAll(browseButton, closeButton);

        contentPane.setTop(titlePane);
        contentPane.setCenter(tablePane);
        contentPane.setBottom(buttonsPane);

		statusBar = new StatusBar(20);
		statusBar.setRightText(Messages.getValue("asicviewer.title"));

        setBottom(statusBar);
        setCenter(contentPane);

        // Highlights the pane grey and accepts a copy for any drag; checking the dragged content
        // happens only on drop.
        setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent e) {
                setStyle("-fx-background-color: #C6C6C6;");
                e.acceptTransferModes(TransferMode.COPY);
            }
        });
        // Only a single regular file whose path ends in lower-case ".asic" or ".asice" is
        // accepted. Anything else, such as two files or a folder, shows a warning and sets
        // asicFile to null, so the following loadFile clears the current table.
        setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent e) {
                Dragboard db = e.getDragboard();
                boolean success = false;
                if (db.hasFiles()) {
                    if (db.getFiles().size() == 1) {
                        File dropped = db.getFiles().get(0);
                        if (dropped.isFile() && (
                                dropped.getAbsolutePath().endsWith(".asic")
                                || dropped.getAbsolutePath().endsWith(".asice")
                                )) {
                            asicFile = dropped;
                            success = true;
                        } else {
                            asicFile = null;
                            FXPopupManager.showWarning(Messages.getValue("asicviewer.warning.dnd"));
                        }
                    } else {
                        asicFile = null;
                        FXPopupManager.showWarning(Messages.getValue("asicviewer.warning.dnd"));
                    }
                } else {
                    asicFile = null;
                    FXPopupManager.showWarning(Messages.getValue("asicviewer.warning.dnd"));
                }
                loadFile(asicFile);
                // The drop is reported as completed only when a file was accepted, even if loading
                // it afterwards fails.
                e.setDropCompleted(success);
                e.consume();
            }
        });
        // Restores the normal background once the drag leaves the pane, whether or not anything
        // was dropped.
        setOnDragExited(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                setStyle("-fx-background-color: #F4F4F4;");
            }
        });
	}

	/**
	 * Loads the given file into the table, or resets the view. For an existing file it saves the
	 * parent as the last browsed directory, shows the path and refills entries, and any exception
	 * logs, shows an error and resets. A null file resets silently, while a missing file warns and
	 * then resets. It uses getScene().getWindow(), so the pane must already be in a scene with a
	 * window.
	 */
	public void loadFile(File asicFile) {
	    // Double-click extracts from the field, so a file handed in from outside (argument) is kept too.
	    this.asicFile = asicFile;
	    if (asicFile != null && asicFile.exists()) {
    	    try {
    	        // Saved before parsing, so the next browse starts in this folder even if reading
    	        // the container fails.
    	        VeltavoPropertyProvider.getInstance().getConfiguration().setLastBrowsedDirectory(asicFile.getParentFile());
    	        asicFilePathText.setText(asicFile.getAbsolutePath());
    	        // Cleared first so rows from the previous container never mix with the new ones.
    	        entries.clear();
    	        ASiCUtils.initAsicEntries(asicFile, entries, getScene().getWindow(), table);
    	    } catch (Exception ex) {
    	        LOGGER.error("ASiC Viewer hiba. ASiC fájl megnyitás közben hiba.", ex);
                FXPopupManager.showError(Messages.getValue("asicviewer.error.open")
                        + " [" + asicFile.getAbsolutePath() + "]", getScene().getWindow());
                // On failure the label and table are reset together, so no path is shown without
                // its rows.
                asicFilePathText.setText(PATH_PLACEHOLDER);
                entries.clear();
    	    }
	    } else {
	        if (asicFile == null) {
	            asicFilePathText.setText(PATH_PLACEHOLDER);
	            entries.clear();
	        } else {
    	        FXPopupManager.showWarning(Messages.getValue("asicviewer.warning.notexists")
    	                + (asicFile != null ? " [" + asicFile.getAbsolutePath() + "]" : ""), getScene().getWindow());
    	        asicFilePathText.setText(PATH_PLACEHOLDER);
    	        entries.clear();
	        }
	    }
	}

	/**
	 * Raw cell factory for the name column. It shows the name text and colours the whole row by
	 * the entry's problem: NO_SIGNATURE and CERT_EXPIRED give yellow, DIGEST_ERROR orange,
	 * MISSING_ENTRY indianred, and other values give white. It also adds the double-click handler
	 * that opens entries.
	 */
	Callback<TableColumn, TableCell> fileOpenCellFactory = new Callback<TableColumn, TableCell>() {
        @Override
        public TableCell call(TableColumn column) {
            TableCell cell = new TableCell<ASiCEntry, String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // An empty cell shows no text, while a filled cell with a null name shows an
                    // empty string.
                    setText(empty ? null : getString());
                    setGraphic(null);
                    // The style is reset to white in every branch because rows are reused, and a
                    // colour from an earlier entry would otherwise stay.
                    if (getTableRow().getItem() != null
                            && getTableRow().getItem() instanceof ASiCEntry) {
                        if (getTableRow().getItem().getAsicEntryProblem() != null) {
                            String color;
                            switch (getTableRow().getItem().getAsicEntryProblem()) {
                                case NO_SIGNATURE:
                                    color = "yellow";
                                    break;
                                case DIGEST_ERROR:
                                    color = "orange";
                                    break;
                                case MISSING_ENTRY:
                                    color = "indianred";
                                    break;
                                case CERT_EXPIRED:
                                    color = "yellow";
                                    break;
                                default:
                                    color = "white";
                                    break;
                            }
                            // The colour is set on the table row rather than on the cell, so every
                            // column of that row shares it.
                            getTableRow().setStyle("-fx-control-inner-background: " + color + ";");
                        } else {
                            getTableRow().setStyle("-fx-control-inner-background: white;");
                        }
                    } else {
                        getTableRow().setStyle("-fx-control-inner-background: white;");
                    }
                }
                private String getString() {
                    return getItem() == null ? "" : getItem();
                }
            };
            // An event filter on each cell reacts only to clicks with a count above one.
            cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() > 1) {
                        try {
                            // The source is the cell this filter was added to, so its row gives
                            // the clicked entry.
                            TableCell c = (TableCell) event.getSource();
                            // Empty cells and entries marked MISSING_ENTRY are skipped, since
                            // there is nothing in the container to extract.
                            if (c.getItem() != null && !ASiCEntryProblem.MISSING_ENTRY.equals(((ASiCEntry)c.getTableRow().getItem()).getAsicEntryProblem())) {
                                final ASiCEntry asicEntry = (ASiCEntry) c.getTableRow().getItem();
                                if (!asicEntry.isDirectory()) {
                                    // Directories are ignored; a file entry is extracted from the
                                    // current asicFile by ASiCUtils.extract and opened with the
                                    // desktop handler.
                                    DesktopApi.open(ASiCUtils.extract(asicFile, asicEntry));
                                }
                            }
                        } catch (DigestValueNotMatchException digestValueException) {
                            LOGGER.error("Digest value nem egyezik.", digestValueException);
                            FXPopupManager.showError(Messages.getValue("asicviewer.error.digest.error"), cell.getScene().getWindow());
                        }
                        catch (Exception ex) {
                            LOGGER.error("ASiC Viewer hiba. Fájl nem nyitható meg.", ex);
                            FXPopupManager.showError(Messages.getValue("asicviewer.error.open.item"), cell.getScene().getWindow());
                        }
                    }
                }
            });
            return cell;
        }
    };

}
