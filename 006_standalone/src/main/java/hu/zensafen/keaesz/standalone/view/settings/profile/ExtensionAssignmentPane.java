/*
 * Shows a JavaFX table where a user edits one signing profile's per-file-extension signing
 * settings, then checks and stores them. The constructor keeps the parent pane and the profile and
 * then builds the UI. fillTable turns the profile's extension map into row objects in an
 * observable list that backs the table. The add and delete buttons change that list directly. save
 * checks each row in order, stops at the first broken rule, and only then writes an upper-cased
 * extension map back through the property provider. The "*" row cannot be deleted, and its
 * extension cannot be edited away.
 */
package hu.zensafen.keaesz.standalone.view.settings.profile;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.FileExtensionSigningProperty;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileExtensionAssignment;
import hu.zensafen.keaesz.standalone.model.ProfileType;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.utils.EditingCell;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *
 * A file csatolas panele.
 *
 *
 */
public class ExtensionAssignmentPane extends BorderPane {

	/***************************************************************************
	 * Loggolashoz hasznalt adatok.
	 **************************************************************************/

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionAssignmentPane.class);

	/**
	 * fillTable reads this profile's extension map and save writes it. The profile's name is used
	 * as the title and in every warning heading.
	 */
	private final Profile profile;
	/**
	 * Used only in save, to bring this profile into view before a warning is shown.
	 */
	private final ProfileSettingsPane parent;

	/*
	 * GUI elemek
	 */
	private ObservableList<ProfileExtensionAssignment> assignmentList;

	private Label titleLabel;
	private TableView table;
	private Button addRowButton;
	private Button deleteRowButton;
	/**
	 * Its editable flag is set at build time and set again each time a row is added.
	 */
	private TableColumn extensionColumn;
	private TableColumn certProfileColumn;
	private TableColumn containerColumn;
	private TableColumn timestampColumn;
	private TableColumn digestAlgoColumn;
	private TableColumn packagingColumn;

	/***************************************************************************
	 * Konstruktor
	 **************************************************************************/

	public ExtensionAssignmentPane(final ProfileSettingsPane parent, final Profile profile) {
		super();
		this.parent = parent;
		this.profile = profile;
		// Both fields must be assigned before init runs, because init reads the profile's name and
		// fillTable reads its map.
		init();
	}

	/***************************************************************************
	 * Az oldal inicializalasa.
	 **************************************************************************/

	private void init() {

		/*
		 * Cim sor.
		 */

		titleLabel = new Label(profile.getName());

		// The title row holds only the profile-name label, aligned left and centred vertically.
		HBox titleHBox = new HBox();
		titleHBox.setAlignment(Pos.CENTER_LEFT);
		titleHBox.getChildren().addAll(titleLabel);

		addRowButton = new Button(Messages.getValue("settings.profile.button.addrow"));
		HelpUtils.setHelpId(addRowButton, HelpKeys.getValue("ExtensionAssignmentPane.addRowButton"));

		addRowButton.setMinWidth(200);

		addRowButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {
				// The new row starts with every setting unset, so save rejects it until the user
				// fills in each column.
				ProfileExtensionAssignment profileExtensionAssignment = new ProfileExtensionAssignment();
				assignmentList.add(profileExtensionAssignment);
				// The new row is the last one, so its index is size minus one. For example, with
				// three rows the new row lands at index 3, and that row is then selected and
				// focused.
				int row = assignmentList.size() - 1;
				extensionColumn.editableProperty().set(true);
				table.requestFocus();
				table.getSelectionModel().select(row);
				table.getFocusModel().focus(row);
			}
		});

		deleteRowButton = new Button(Messages.getValue("settings.profile.button.deleterow"));
		HelpUtils.setHelpId(deleteRowButton, HelpKeys.getValue("ExtensionAssignmentPane.deleteRowButton"));

		deleteRowButton.setMinWidth(200);

		deleteRowButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent e) {

				// The selection listener below disables this button while nothing is selected.
				int i = table.getSelectionModel().getSelectedIndex();

				// The "*" row is never removed: a warning is shown and the list is left unchanged.
				if ("*".equals(assignmentList.get(i).getExtension())) {
					FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.no.delete"), getScene().getWindow());					
					return;
				}
				assignmentList.remove(i);

				// When the last row has been removed there is nothing left to select.
				if (table.getItems().isEmpty()) {
					return;
				}
				// Selection moves to the row above the removed one, or stays at index 0 if the
				// first row was removed. For example, removing index 2 selects index 1, and
				// removing index 0 selects the new row 0.
				i = i != 0 ? i - 1 : i;
				table.requestFocus();
				table.getSelectionModel().select(i);
				table.getFocusModel().focus(i);
			}
		});

		/*
		 * Az adattabla beallitasai.
		 */
		table = new TableView();
		HelpUtils.setHelpId(table, HelpKeys.getValue("ExtensionAssignmentPane.table"));

		/*
		 * Fajltipus oszlop.
		 */
		extensionColumn = new TableColumn(Messages.getValue("settings.profile.column.extension"));
		// PropertyValueFactory reads the named property from each ProfileExtensionAssignment by
		// reflection.
		extensionColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("extension"));
		extensionColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

			@Override
			public TableCell call(TableColumn column) {
				return new EditingCell();
			}
		});

		extensionColumn.editableProperty().set(true);
		extensionColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<ProfileExtensionAssignment, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<ProfileExtensionAssignment, String> event) {
				// The row is found by the edited cell's table position. If it held "*", the old
				// value is written back, so the "*" extension survives any edit; otherwise the
				// typed value is stored.
				if ("*".equals(event.getOldValue())) {
					event.getTableView().getItems().get(event.getTablePosition().getRow()).setExtension(event.getOldValue());
				} else {
					event.getTableView().getItems().get(event.getTablePosition().getRow()).setExtension(event.getNewValue());
				}
			}
		});

		certProfileColumn = new TableColumn(Messages.getValue("settings.profile.column.certprofile"));
		containerColumn = new TableColumn(Messages.getValue("settings.profile.column.container"));
		timestampColumn = new TableColumn(Messages.getValue("settings.profile.column.timestamp"));
		digestAlgoColumn = new TableColumn(Messages.getValue("settings.profile.column.digestalgo"));
		packagingColumn = new TableColumn(Messages.getValue("settings.profile.column.packaging"));

		// The configured holders are copied into a new list, so adding the extra
		// default-constructed holder as a choice leaves the configuration's own list unchanged.
		// loadComboValues repeats the same steps later.
		List<CertificateProfileHolder> certificateProfileHolders = new ArrayList<CertificateProfileHolder>(VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders());
		certificateProfileHolders.add(new CertificateProfileHolder());
		certProfileColumn.setCellFactory(ComboBoxTableCell.forTableColumn(certificateProfileHolders.toArray(new CertificateProfileHolder[certificateProfileHolders.size()])));
		certProfileColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("certificateProfile"));

		// Signature level, digest and packaging columns offer every constant of their enum as a
		// fixed choice list.
		containerColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszSignatureLevel.values()));
		containerColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("signatureLevel"));

		List<TimestampProfile> timestampProfiles = new ArrayList<TimestampProfile>(VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles());
		// EmptyTimestampProfile is offered as a choice. save requires it for levels that are not
		// timestamped and rejects it for timestamped levels.
		timestampProfiles.add(new EmptyTimestampProfile());
		timestampColumn.setCellFactory(ComboBoxTableCell.forTableColumn(timestampProfiles.toArray(new TimestampProfile[timestampProfiles.size()])));
		timestampColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("timestampProfile"));

		digestAlgoColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszDigestAlgorithm.values()));
		digestAlgoColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("digestAlgorithm"));

		packagingColumn.setCellFactory(ComboBoxTableCell.forTableColumn(KeaeszSignaturePackaging.values()));
		packagingColumn.setCellValueFactory(new PropertyValueFactory<ProfileExtensionAssignment, String>("packaging"));

		extensionColumn.setMinWidth(80);
		certProfileColumn.setMinWidth(120);
		containerColumn.setMinWidth(60);
		timestampColumn.setMinWidth(95);
		digestAlgoColumn.setMinWidth(80);
		packagingColumn.setMinWidth(80);

		table.setMaxHeight(205);
		// Without this table-level flag no column could enter edit mode, whatever each column's
		// own flag says.
		table.setEditable(true);
		table.getColumns().addAll(extensionColumn, certProfileColumn, containerColumn, timestampColumn, digestAlgoColumn, packagingColumn);

		// Keeps the delete button usable only while a row is selected.
		table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ProfileExtensionAssignment>() {
			@Override
			public void changed(ObservableValue<? extends ProfileExtensionAssignment> observable, ProfileExtensionAssignment oldValue, ProfileExtensionAssignment newValue) {
				if (table.getSelectionModel().isEmpty()) {
					deleteRowButton.setDisable(true);
				} else {
					deleteRowButton.setDisable(false);
				}
			}
		});

		/*
		 * Elemek hozzadasa a panelekhez.
		 */

		assignmentList = FXCollections.observableArrayList();

		// The list must be created before this call, because fillTable clears it before refilling
		// it.
		fillTable();

		table.setItems(assignmentList);
		// This selects row 0 when the profile has at least one extension entry.
		table.getSelectionModel().selectFirst();

		HBox buttonsPane = new HBox(10);
		buttonsPane.getChildren().addAll(addRowButton, deleteRowButton);

		setTop(titleHBox);
		setCenter(table);
		setBottom(buttonsPane);
		// Style class for the panel's look.
		getStyleClass().add("simple-panel");
	}

	/***************************************************************************
	 * 
	 * Az adattabla feltoltese.
	 * 
	 **************************************************************************/
	public void fillTable() {
		// Clearing first means repeated calls replace the rows instead of adding duplicates. Each
		// map entry becomes one row, in the map's iteration order.
		assignmentList.clear();

		for (Map.Entry<String, FileExtensionSigningProperty> entry : profile.getFileSigningProperty().entrySet()) {
			ProfileExtensionAssignment profileExtensionAssignment = new ProfileExtensionAssignment();

			String extension = entry.getKey();
			FileExtensionSigningProperty fileExtensionSigningProperty = entry.getValue();

			profileExtensionAssignment.setExtension(extension);
			profileExtensionAssignment.setCertificateProfileHolder(fileExtensionSigningProperty.getCertificateProfileHolder());
			profileExtensionAssignment.setDigestAlgorithm(fileExtensionSigningProperty.getKeaeszDigestAlgorithm());
			profileExtensionAssignment.setPackaging(fileExtensionSigningProperty.getKeaeszSignaturePackaging());
			profileExtensionAssignment.setSignatureLevel(fileExtensionSigningProperty.getKeaeszSignatureLevel());
			profileExtensionAssignment.setTimestampProfile(fileExtensionSigningProperty.getTimestampProfile());

			assignmentList.add(profileExtensionAssignment);

		}

	}

	/***************************************************************************
	 * Oldal adatainak lekerdezese.
	 **************************************************************************/

	public String getProfileName() {
		return profile.getName();
	}

	public boolean save() {
		// A one-based row number for the messages. It is raised at the start of each pass, so
		// problems in the first row are reported as row 1.
		int i = 0;
		// Filled only after every row has passed all checks, so a failed save leaves the stored
		// profile untouched.
		Map<String, FileExtensionSigningProperty> extensions = new HashMap<String, FileExtensionSigningProperty>();
		for (ProfileExtensionAssignment profileExtensionAssignment : assignmentList) {
			i++;
			// Each check follows the same pattern: show this profile in the parent, warn with a
			// heading naming the profile and a message naming the row, then return false without
			// saving. The first failing rule of the first failing row is the only one reported.
			if (profileExtensionAssignment.getExtension() == null || profileExtensionAssignment.getExtension().isEmpty()) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.extension"), i),
						getScene().getWindow());
				return false;
			}

			if (profileExtensionAssignment.getCertificateProfileHolder() == null || profileExtensionAssignment.getCertificateProfileHolder().isEmpty()) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.certificate"), i),
						getScene().getWindow());
				return false;
			}

			if (profileExtensionAssignment.getCertificateProfileHolder() != null && !profileExtensionAssignment.getCertificateProfileHolder().isEmpty()) {

				// The holder must still be present in the current configuration. A holder removed
				// from the configuration after it was assigned fails here.
				if (!VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders().contains(profileExtensionAssignment.getCertificateProfileHolder())) {
					parent.showProfile(profile);
					FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
							MessageFormat.format(Messages.getValue("settings.profile.label.alert.deleted.certificate"), i), getScene().getWindow());
					return false;
				}
			}

			if (profileExtensionAssignment.getSignatureLevel() == null) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.signature"), i),
						getScene().getWindow());
				return false;
			}

			if (profileExtensionAssignment.getTimestampProfile() == null) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.timestamp"), i),
						getScene().getWindow());
				return false;
			}

			if (profileExtensionAssignment.getDigestAlgorithm() == null) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.digest"), i),
						getScene().getWindow());
				return false;
			}

			if (profileExtensionAssignment.getPackaging() == null) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.packaging"), i),
						getScene().getWindow());
				return false;
			}

			// A SIMPLE_MODE profile rejects any timestamped level. A SIMPLE_MODE_WITH_TIMESTAMP
			// profile requires a timestamped level on every row. Other profile types skip this
			// check.
			if (profile.getSimpleModeProfile() == ProfileType.SIMPLE_MODE) {
				if (KeaeszSignatureLevel.isTimeStamped(profileExtensionAssignment.getSignatureLevel())) {
					parent.showProfile(profile);
					FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
							Messages.getValue("settings.profile.label.alert.simplemode.timestamped"), getScene().getWindow());
					return false;
				}
			} else if (profile.getSimpleModeProfile() == ProfileType.SIMPLE_MODE_WITH_TIMESTAMP) {
				if (!KeaeszSignatureLevel.isTimeStamped(profileExtensionAssignment.getSignatureLevel())) {
					parent.showProfile(profile);
					FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
							Messages.getValue("settings.profile.label.alert.simplemode.notimestamped"), getScene().getWindow());
					return false;
				}
			}

			// The "*" row must use a signature level that KeaeszSignatureLevel reports as bundled.
			if (profileExtensionAssignment.getExtension().equals("*") && !KeaeszSignatureLevel.isBundled(profileExtensionAssignment.getSignatureLevel())) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), Messages.getValue("settings.profile.label.alert.wronglevel"), getScene().getWindow());
				return false;
			}

			// A timestamped level needs a real timestamp profile. The empty choice gets the same
			// "no timestamp" message as a null value.
			if (KeaeszSignatureLevel.isTimeStamped(profileExtensionAssignment.getSignatureLevel()) && (profileExtensionAssignment.getTimestampProfile() instanceof EmptyTimestampProfile)) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
						MessageFormat.format(Messages.getValue("settings.profile.label.alert.no.timestamp"), i), getScene().getWindow());
				return false;
			}

			// The reverse rule: a level that is not timestamped must carry the empty timestamp
			// choice.
			if (!KeaeszSignatureLevel.isTimeStamped(profileExtensionAssignment.getSignatureLevel()) && !(profileExtensionAssignment.getTimestampProfile() instanceof EmptyTimestampProfile)) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
						MessageFormat.format(Messages.getValue("settings.profile.label.alert.timestamp"), i), getScene().getWindow());
				return false;
			}

			// The comparison ignores case, and the current row matches itself, so a count above 1
			// means another row has the same extension. For example, rows "pdf" and "PDF" give a
			// count of 2.
			int count = 0;
			for (ProfileExtensionAssignment pea : assignmentList) {
				// rows not yet validated may still have no extension
				if (pea.getExtension() != null && profileExtensionAssignment.getExtension().toLowerCase().equals(pea.getExtension().toLowerCase())) {
					count++;
				}
			}

			if (count > 1) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()),
						Messages.getValue("settings.profile.label.alert.existingextension"), getScene().getWindow());
				return false;
			}

			// A level marked PDF-only is allowed only on the extension "pdf", in any letter case.
			if (!profileExtensionAssignment.getExtension().toLowerCase().equals("pdf") && KeaeszSignatureLevel.isForPDFOnly(profileExtensionAssignment.getSignatureLevel())) {
				parent.showProfile(profile);
				FXPopupManager.showWarning(MessageFormat.format(Messages.getValue("settings.profile.alert.wrong"), profile.getName()), Messages.getValue("settings.profile.label.alert.forpdfonly"), getScene().getWindow());
				return false;
			}
		}

		// This loop is reached only when every row passed. Keys are upper-cased, so "pdf" is
		// stored as "PDF". Duplicates were already rejected, so no entry overwrites another.
		for (ProfileExtensionAssignment profileExtensionAssignment : assignmentList) {
			FileExtensionSigningProperty fileExtensionSigningProperty = new FileExtensionSigningProperty();
			fileExtensionSigningProperty.setCertificateProfileHolder(profileExtensionAssignment.getCertificateProfileHolder());
			fileExtensionSigningProperty.setKeaeszDigestAlgorithm(profileExtensionAssignment.getDigestAlgorithm());
			fileExtensionSigningProperty.setKeaeszSignatureLevel(profileExtensionAssignment.getSignatureLevel());
			fileExtensionSigningProperty.setKeaeszSignaturePackaging(profileExtensionAssignment.getPackaging());
			fileExtensionSigningProperty.setTimestampProfile(profileExtensionAssignment.getTimestampProfile());
			extensions.put(profileExtensionAssignment.getExtension().toUpperCase(), fileExtensionSigningProperty);
		}

		// Persisting is handed to the property provider, and true tells the caller the rows were
		// accepted.
		VeltavoPropertyProvider.getInstance().saveProfileFileExtensionSigningProperty(profile, extensions);
		return true;
	}

	/**
	 * Rebuilds the choice lists of the certificate and timestamp columns from the current
	 * configuration, again adding the extra blank entries. The other columns use fixed enum lists
	 * and are not touched. Call this after the configured holders or timestamp profiles change.
	 */
	public void loadComboValues() {
		List<CertificateProfileHolder> certificateProfileHolders = new ArrayList<CertificateProfileHolder>(VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders());
		certificateProfileHolders.add(new CertificateProfileHolder());
		certProfileColumn.setCellFactory(ComboBoxTableCell.forTableColumn(certificateProfileHolders.toArray(new CertificateProfileHolder[certificateProfileHolders.size()])));

		List<TimestampProfile> timestampProfiles = new ArrayList<TimestampProfile>(VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles());
		timestampProfiles.add(new EmptyTimestampProfile());
		timestampColumn.setCellFactory(ComboBoxTableCell.forTableColumn(timestampProfiles.toArray(new TimestampProfile[timestampProfiles.size()])));
	}

	/**
	 * Returns the same list the table displays, so changes made through it show up in the table.
	 */
	public List<ProfileExtensionAssignment> getExtensionAssignmentList() {
		return this.assignmentList;
	}
}
