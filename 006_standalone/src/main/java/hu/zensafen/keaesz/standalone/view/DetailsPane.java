/*
 * Base class for the signing and extending detail panes: it builds the shared bottom bar, gathers
 * the files to work on and checks each selected file's certificate and timestamp settings. A
 * constructor stores the application and, for the file variant, the extend flag, then calls init
 * to build the buttons; the file variant also calls fillTable to collect every file under the
 * given path, each wrapped with a default profile. The column fields are not assigned in this
 * class, and reorganizeTable is left abstract. validateSettings writes a message onto each
 * selected file that fails a check and returns whether all passed. extendMode steers the sign
 * button label, the default profile and several validation rules.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.DesktopApi;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DetailsPane extends BorderPane {

  private final static Logger LOGGER = LoggerFactory.getLogger(DetailsPane.class);

  protected final VELTAVO application;

  /**
   * fileList gets one entry per file found under the chosen path; propertiesList is validated
   * instead of it in bundle mode when not extending. fileList is not created in this class, so it
   * must be set before fillTable runs.
   */
  protected ObservableList<SignableFile> fileList;
  protected ObservableList<SignableFile> propertiesList;

  protected HBox bottomPane;
  protected HBox selectPane;

  protected HBox buttonsPane;
  protected Button prevButton;
  protected Button signButton;
  protected Button selectAllButton;
  protected Button deselectAllButton;

  //columns
  protected TableColumn checkedColumn;
  protected TableColumn filenameColumn;
  protected TableColumn certificateProfilColumn;
  protected TableColumn containerColumn;
  protected TableColumn timestampColumn;
  protected TableColumn digestAlgoColumn;
  protected TableColumn packagingColumn;
  protected TableColumn messageColumn;
  protected TableColumn refuseColumn;

  protected boolean allInSameDir = true;
  /**
   * Stays false when the single-argument constructor is used.
   */
  boolean extendMode;

  /**
   * Builds the bottom bar only; no files are collected.
   */
  public DetailsPane(VELTAVO application) {
    this.application = application;
    init();
  }

  public DetailsPane(VELTAVO application, File file, boolean extendMode) {
    this.application = application;
    // Assigned before init because init picks the sign button's label from it.
    this.extendMode = extendMode;
    init();
    fillTable(file);
  }

  protected void init() {

    //Bottom
    prevButton = new Button(Messages.getValue("sign.details.button.prev"));
    prevButton.setId("details_backButton");
    prevButton.setContentDisplay(ContentDisplay.LEFT);
    prevButton.setPrefSize(200, 50);
    prevButton.getStyleClass().add("bluebutton");
    prevButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
        application.showSelectPane();
      }
    });
    // Label priority: extend mode wins, then the EKAT setting, then the plain sign label; no click
    // handler is attached to this button here.
    signButton = new Button(extendMode ? Messages.getValue("sign.details.button.extend") : (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled() ? Messages.getValue("sign.details.button.ehr") : Messages.getValue("sign.details.button.sign")));
    signButton.setId("details_signButton");
    signButton.setPrefSize(200, 50);
    signButton.getStyleClass().add("bluebutton");

    buttonsPane = new HBox(8);
    buttonsPane.setAlignment(Pos.CENTER_RIGHT);
    buttonsPane.getChildren().addAll(prevButton, signButton);

    selectAllButton = new Button(Messages.getValue("sign.details.selectall"));
    HelpUtils.setHelpId(selectAllButton, HelpKeys.getValue("DetailsPane.selectAllButton"));
    selectAllButton.setId("details_selectAllButton");
    selectAllButton.setMinWidth(175);
    selectAllButton.getStyleClass().add("selectbutton");
    selectAllButton.setAlignment(Pos.CENTER);
    selectAllButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
        selectAllFiles(true);
      }
    });

    deselectAllButton = new Button(Messages.getValue("sign.details.deselectall"));
    HelpUtils.setHelpId(deselectAllButton, HelpKeys.getValue("DetailsPane.deselectAllButton"));
    deselectAllButton.setMinWidth(175);
    deselectAllButton.setAlignment(Pos.CENTER);
    deselectAllButton.getStyleClass().add("selectbutton");
    deselectAllButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
        selectAllFiles(false);
      }
    });
    VBox selectButtonsPane = new VBox(5);
    selectButtonsPane.getChildren().addAll(selectAllButton, deselectAllButton);

    selectPane = new HBox(20);
    selectPane.getChildren().add(selectButtonsPane);
    selectPane.setAlignment(Pos.CENTER_LEFT);

    bottomPane = new HBox();
    bottomPane.getStyleClass().add("buttonspane");
    bottomPane.getChildren().addAll(selectPane, buttonsPane);
    // The button group takes the spare width, so with its right alignment the navigation buttons
    // sit at the far right while the select buttons stay left.
    HBox.setHgrow(buttonsPane, Priority.ALWAYS);

    this.setBottom(bottomPane);
  }

  protected void fillTable(File f) {
    // Clearing first makes a second call replace the list instead of appending to it.
    fileList.clear();
    getFilesToBeSigned(f);
  }

  /**
   * Hidden files are skipped, but hidden directories are still walked; a path that is neither file
   * nor directory adds nothing, and a null from listFiles, returned on an I/O error, is skipped.
   * Each file gets the extend profile or the normal signing profile as read from the property
   * provider at the moment it is added.
   */
  protected void getFilesToBeSigned(File f) {
    //if file, add to list as SignableFile; directories are walked recursively
    if (f.isFile() && !f.isHidden()) {
      fileList.add(new SignableFile(f, extendMode ? VeltavoPropertyProvider.getInstance().getProfileForExtend() : VeltavoPropertyProvider.getInstance().getProfile()));
    }
    else if (f.isDirectory()) {
      File[] filesInDir = f.listFiles();
      if (filesInDir != null) {
        for (File fileInDir : filesInDir) {
          getFilesToBeSigned(fileInDir);
        }
      }
    }
  }

  /**
   * Covers seven columns; checkedColumn and refuseColumn keep their own editable state. Every
   * listed column must already exist, since none is created in this class.
   */
  public final void setTableEditable(boolean editable) {
    filenameColumn.setEditable(editable);
    certificateProfilColumn.setEditable(editable);
    containerColumn.setEditable(editable);
    timestampColumn.setEditable(editable);
    digestAlgoColumn.setEditable(editable);
    packagingColumn.setEditable(editable);
    messageColumn.setEditable(editable);
  }

  public abstract void reorganizeTable(boolean expertMode);

  /**
   * Checks run per selected file in a fixed order, and the first failure writes its message and
   * skips the remaining checks for that file, so each file shows at most one message. valid then
   * stays false, yet later files are still checked so each gets its own message. Messages are
   * cleared only on selected files.
   */
  protected boolean validateSettings() {
    boolean valid = true;
    boolean hasChecked = false;
    ObservableList<SignableFile> list;
    // When extending, fileList is always used, whatever the bundle setting.
    if (!extendMode && VeltavoPropertyProvider.getInstance().getConfiguration().isBundleMode()) {
      list = propertiesList;
    }
    else {
      list = fileList;
    }
    for (SignableFile file : list) {
      if (file.isChecked()) {
        hasChecked = true;

        //clear the previous message
        file.setMessage(null);
        //extending requires a timestamped signature level
        if (extendMode && !KeaeszSignatureLevel.isTimeStamped(file.getSignatureLevel())) {
          file.setMessage(Messages.getValue("extend.alert.wronglevel"));
          valid = false;
          continue;
        }
        //extending requires a real timestamp profile
        if (extendMode && file.getTimestampProfile() != null
                && file.getTimestampProfile() instanceof EmptyTimestampProfile) {
          file.setMessage(Messages.getValue("extend.alert.notimestampprofile"));
          valid = false;
          continue;
        }
        // The certificate store is checked when signing, and when extending only if the timestamp
        // type is GOVCA_ESZIG. For P12, P11 and JKS the file path must be set and exist, then the
        // password must be non-blank; a P12 whose file exists but whose password is empty gets
        // nocertstorepassword. Other certificate profile types pass these checks.
        if (!extendMode || (extendMode && file.getTimestampProfile() != null
                && file.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG)) {
          //certificate
          if (file.getCertificateProfile() instanceof P12CertificateProfile) {
            P12CertificateProfile cp = (P12CertificateProfile) file.getCertificateProfile();
            if (cp.getFile() == null || !new File(cp.getFile()).exists()) {
              file.setMessage(Messages.getValue("sign.alert.nocertconfigured"));
              valid = false;
              continue;
            }

            String p12Password = ((P12CertificateProfile) file.getCertificateProfile()).getPassword();
            if (StringUtils.isBlank(p12Password)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
          else if (file.getCertificateProfile() instanceof P11CertificateProfile) {
            P11CertificateProfile cp = (P11CertificateProfile) file.getCertificateProfile();
            if (cp.getFile() == null || !new File(cp.getFile()).exists()) {
              file.setMessage(Messages.getValue("sign.alert.nocertconfigured"));
              valid = false;
              continue;
            }

            String p11Password = ((P11CertificateProfile) file.getCertificateProfile()).getPassword();
            if (StringUtils.isBlank(p11Password)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
          else if (file.getCertificateProfile() instanceof JKSCertificateProfile) {
            JKSCertificateProfile cp = (JKSCertificateProfile) file.getCertificateProfile();
            if (cp.getFile() == null || !new File(cp.getFile()).exists()) {
              file.setMessage(Messages.getValue("sign.alert.nocertconfigured"));
              valid = false;
              continue;
            }

            String jksPassword = ((JKSCertificateProfile) file.getCertificateProfile()).getPassword();
            if (StringUtils.isBlank(jksPassword)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
        }
        //timestamp profile
        if (file.getTimestampProfile() != null) {
          //truststore password
          if (StringUtils.isNotBlank(file.getTimestampProfile().getTruststoreFile()) && file.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.OTHER) {
            String trustStorePassword = file.getTimestampProfile().getTruststoreFilePassword();
            if (StringUtils.isBlank(trustStorePassword)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
          // With EKAT off any timestamp keystore file needs a password; with EKAT on only OTHER
          // does here, and GOVCA_AUTH_CERT is covered by the next check.
          if (StringUtils.isNotBlank(file.getTimestampProfile().getKeystoreFile()) && (!VeltavoSystemPropertyProvider.getInstance().isEKATEnabled() || file.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.OTHER)) {
            String keyStorePassword = file.getTimestampProfile().getKeystoreFilePassword();
            if (StringUtils.isBlank(keyStorePassword)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
          //TimestampProfileType.GOVCA_AUTH_CERT
          if (StringUtils.isNotBlank(file.getTimestampProfile().getKeystoreFile()) && file.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_AUTH_CERT) {
            String keystorePassword = file.getTimestampProfile().getKeystoreFilePassword();
            if (StringUtils.isBlank(keystorePassword)) {
              file.setMessage(Messages.getValue("sign.alert.nocertstorepassword"));
              valid = false;
              continue;
            }
          }
        }
        //a timestamped signature level needs a configured timestamp profile
        if (KeaeszSignatureLevel.isTimeStamped(file.getSignatureLevel())) {
          // The profile must still be among the configured timestamp profiles, matched by contains
          // and so by the profiles' equals; this last check records its failure without continue,
          // as nothing follows it.
          if (file.getTimestampProfile() == null || !VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles().contains(file.getTimestampProfile())) {
            file.setMessage(Messages.getValue("msg.details.notimestamp"));
            valid = false;
          }
        }
      }
    }

    // With nothing selected, EKAT mode still passes if any file is marked for refusal, returning
    // valid, which is still true as no check ran; otherwise an error is shown and false returned,
    // so an empty list always fails here.
    if (!hasChecked) {
      if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
        for (SignableFile file : list) {
          if (file.isRefuse()) {
            return valid;
          }
        }
        application.showErrorByKey("msg.sign.nofileselected.ekat");
        return false;
      }
      application.showErrorByKey("msg.sign.nofileselected");
      return false;
    }
    return valid;
  }

  /**
   * Only fileList entries change, whichever list validateSettings uses.
   */
  protected void selectAllFiles(boolean checked) {
    for (SignableFile file : fileList) {
      file.setChecked(checked);
    }
  }

  /**
   * Cell factory that shows the item's text, an empty string for a null item and an empty cell for
   * empty rows, with no graphic.
   */
  Callback<TableColumn, TableCell> fileOpenCellFactory = new Callback<TableColumn, TableCell>() {

    @Override
    public TableCell call(TableColumn column) {
      TableCell cell = new TableCell<SignableFile, String>() {

        @Override
        public void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);
          setText(empty ? null : getString());
          setGraphic(null);
        }

        private String getString() {
          return getItem() == null ? "" : getItem();
        }
      };
      // double click opens the file with the system's default application
      cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent event) {
          // Any click count above one qualifies, so triple clicks open the file too. The cell text
          // is used as the path, so it must be absolute or resolve from the working directory; any
          // failure, including the null text of an empty cell, is logged and shown as a warning
          // popup.
          if (event.getClickCount() > 1) {
            try {
              TableCell c = (TableCell) event.getSource();

              DesktopApi.open(new File(c.getText()));
            }
            catch (Exception ex) {
              LOGGER.error("no application for file", ex);
              FXPopupManager.showWarning("A file nem nyithat\u00f3 meg.\nFile: " + ((TableCell) event.getSource()).getText());
            }

          }
        }
      });
      return cell;
    }
  };

  /**
   * Disables the whole pane, the table included, not only the buttons.
   */
  public void setButtonsDisabled(boolean disabled) {
    setDisable(disabled);
  }

  /**
   * Inside an anonymous inner class this names the inner object, and getSelf gives such code the
   * pane instead.
   */
  protected DetailsPane getSelf() {
    return this;
  }

}
