/*
 * Builds a settings grid for a PKCS#11 token. The user picks a library or config file with the
 * browse button, sets a slot index on the spinner and presses the query button to list the token's
 * certificates and choose one. The pane works on its own P11CertificateProfile, and selectedFile,
 * the file label and the certificate label are filled from that profile at construction. A query
 * writes the file path into the profile, opens the token with the profile's stored password and
 * the spinner's slot, and passes the wrapped certificates to showChooserStage.
 * setSelectedCertificate stores a chosen certificate as the profile's selector, and getProfile
 * copies the spinner value into the profile before returning it.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.service.PKCS11Provider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.utils.OperatingSystemUtils;
import hu.zensafen.keaesz.standalone.view.utils.EditableIntSpinner;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKCS#11 tanúsítványkezelő panel konfigurálása
 * konfigurációfájl helyének megadása / kiválasztása
 *
 */
public class CertPKCS11Pane extends CertificatePane {
  private static final Logger LOGGER = LoggerFactory.getLogger(CertPKCS11Pane.class);

  /**
   * Working profile that every handler reads and writes. The second constructor stores the result
   * of the given profile's copy() rather than the given instance.
   */
  private P11CertificateProfile certProfile;

  private CertificateChooserStage certChooserStage;
  private Label fileChooserLabel;
  private Label selectedCertLabel;
  private Label selectedCertNameLabel;
  private Label slotIndexLabel;
  private EditableIntSpinner slotSpinner;
  private Label selectedFileLabel;
  private Button browseButton;
  private Button queryButton;

  /**
   * File the query opens. It is set by the browse dialog or, at construction, from the profile's
   * stored path. Null means nothing is chosen, and the query then stops with a warning.
   */
  private File selectedFile;

  /**
   * konstruktor
   * @throws Exception
   */
  public CertPKCS11Pane() throws Exception {
    super();
    // The profile must be assigned before init runs, because init reads it to fill the controls.
    certProfile = new P11CertificateProfile();
    init();
  }

  /**
   * konstruktor
   * @param certificateProfile Certificate profile
   * @throws Exception
   */
  public CertPKCS11Pane(P11CertificateProfile certificateProfile) throws Exception {
    this.certProfile = (P11CertificateProfile)certificateProfile.copy();
    init();
  }

  private void init() {
    // initGrid runs first, before any control is added to the grid.
    initGrid();
    fileChooserLabel = new Label(Messages.getValue("settings.certificate.label.config.file"));
    selectedFileLabel = FXUtils.getLeadingOverrunLabel();
    selectedFileLabel.setPrefWidth(200);
    selectedFileLabel.setText(FILE_PLACEHOLDER);
    browseButton = new Button(Messages.getValue("settings.certificate.button.browse"));
    HelpUtils.setHelpId(browseButton, HelpKeys.getValue("CertPKCS11Pane.browseButton"));
    browseButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        // The dialog's start folder is picked in order: the folder of the profile's file if that
        // file exists, else the folder of the last selected file, else the folder of the driver
        // path configured for the current OS. If none applies, the dialog keeps its default.
        if (certProfile != null && certProfile.getFile() != null && new File(certProfile.getFile()).exists()) {
          fileChooser.setInitialDirectory(new File(certProfile.getFile()).getParentFile());
        } else if (selectedFile!=null && selectedFile.exists() && selectedFile.getParentFile().isDirectory()) {
          fileChooser.setInitialDirectory(selectedFile.getParentFile());
        } else {
          String driverHome = null;
          if (OperatingSystemUtils.isWindows()) {
            driverHome = VeltavoSystemPropertyProvider.getInstance().getPkcs11EszigDriverHomeInWindows();
          }
          else if (OperatingSystemUtils.isMacOSX()) {
            driverHome = VeltavoSystemPropertyProvider.getInstance().getPkcs11EszigDriverHomeInMacOS();
          }
          else if (OperatingSystemUtils.isLinux()) {
            driverHome = VeltavoSystemPropertyProvider.getInstance().getPkcs11EszigDriverHomeInLinux();
          }
          if (driverHome != null) {
            // The configured driver value is treated as a file path, and its parent directory is
            // opened.
            File driverHomeDirectory = new File(driverHome).getParentFile();
            if (driverHomeDirectory.exists() && driverHomeDirectory.isDirectory()) {
              fileChooser.setInitialDirectory(driverHomeDirectory);
            }
          }
        }
        // Cancelling returns null, which clears selectedFile and resets the label to the
        // placeholder.
        selectedFile = fileChooser.showOpenDialog(getScene().getWindow());
        if (selectedFile != null) {
          selectedFileLabel.setText(selectedFile.getName());
        } else {
          selectedFileLabel.setText(FILE_PLACEHOLDER);
        }
        // Only the label is cleared here, because a new file may hold other certificates. The
        // profile's selector is reset by the next query.
        selectedCertNameLabel.setText(null);
      }
    });

    Image icon = new Image(getClass().getResourceAsStream("/images/browse.png"));
    ImageView imageView = new ImageView(icon);
    imageView.setFitHeight(16);
    imageView.setFitWidth(16);
    browseButton.setGraphic(imageView);

    queryButton = new Button(Messages.getValue("settings.certificate.button.select"));
    HelpUtils.setHelpId(queryButton, HelpKeys.getValue("CertPKCS11Pane.queryButton"));
    queryButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        // The previous selection is dropped first, so a query that fails or stops early leaves no
        // certificate chosen.
        setSelectedCertificate(null);
        if (selectedFile == null) {
          showWarningByKey("settings.certificate.label.no.file");
          return;
        }
        List<CertificateWrapper> wrappedCerts = new ArrayList<CertificateWrapper>();
        // The profile keeps the path as returned by FileUtils.getRelativePath, while the provider
        // below opens the File's own path.
        certProfile.setFile(FileUtils.getRelativePath(selectedFile.getAbsolutePath()));
        String password = certProfile.getPassword();
        // With no stored password nothing is queried and no message is shown.
        if (password != null) {
          LOGGER.debug("slotIndex: {}", slotSpinner.getValue());
          try {
            PKCS11Provider provider = new PKCS11Provider(selectedFile.getPath(), password, slotSpinner.getIntValue());
            for (CertificateToken cert : provider.listCertificates()) {
              wrappedCerts.add(new CertificateWrapper(cert));
            }
            showChooserStage(wrappedCerts);
          } catch (DSSException ex) {
            LOGGER.error("DSSException", ex);
            // On any failure the stored password is cleared, so further queries do nothing until a
            // password is set again.
            certProfile.setPassword(null);
            // Both the "PKCS11 not found" and "Not a PKCS#11 library" messages lead to the same
            // no-PKCS#11 warning. Any other DSS error shows the settings.passwd.alert.header
            // warning.
            if (ex.getMessage().contains("PKCS11 not found")) {
              showWarningByKey("settings.passwd.alert.nopkcs11");
            }
            else if (ex.getMessage().contains("Not a PKCS#11 library")) {
              showWarningByKey("settings.passwd.alert.nopkcs11");
            } else {
              showWarningByKey("settings.passwd.alert.header");
            }
          } catch (Exception ex) {
            LOGGER.error("Exception", ex);
            certProfile.setPassword(null);
            showWarningByKey("settings.passwd.alert.header");
          }
        }
      }
    });
    selectedCertLabel = new Label(Messages.getValue("settings.certificate.label.selectedcert"));
    selectedCertNameLabel = new Label();
    slotIndexLabel = new Label(Messages.getValue("settings.certificate.label.slotindex"));
    slotSpinner = new EditableIntSpinner(0, 9, 0);
    HelpUtils.setHelpId(slotSpinner, HelpKeys.getValue("CertPKCS11Pane.slotSpinner"));
    slotSpinner.setPrefWidth(80);
    HBox browseInfoBox = new HBox();
    Hyperlink infoButton = new Hyperlink();
    Image infoIcon = new Image(getClass().getResourceAsStream("/images/miniinfo.png"));
    ImageView infoImageView = new ImageView(infoIcon);
    infoImageView.setFitHeight(16);
    infoImageView.setFitWidth(16);
    infoButton.setGraphic(infoImageView);
    infoButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        showInfoByKey("cert.info.pkcs11.text");
      }
    });
    browseInfoBox.setAlignment(Pos.BASELINE_RIGHT);
    browseInfoBox.getChildren().addAll(infoButton, browseButton);
    browseInfoBox.setSpacing(5);

    // The query button sits under the slot spinner in the third column, and the selected
    // certificate name spans two cells in the last row.
    add(fileChooserLabel, 0, 0);
    add(selectedFileLabel, 1, 0);
    add(browseInfoBox, 2, 0);
    add(queryButton, 2, 2, 1, 1);
    add(selectedCertLabel, 0, 3);
    add(selectedCertNameLabel, 1, 3, 2, 1);
    add(slotIndexLabel, 0, 1);
    add(slotSpinner, 1, 1);

    // Restores state from the profile. The selector is shown in mscapiFormat and the slot index is
    // set. A stored file is shown as its canonical path and reused as selectedFile, so a query
    // works without browsing again.
    if (certProfile != null) {
      selectedCertNameLabel.setText(certProfile.getCertificateSelector() != null ? certProfile.getCertificateSelector().mscapiFormat() : null);
      slotSpinner.setValue(certProfile.getSlotIndex());
      if (certProfile.getFile() != null) {
        selectedFileLabel.setText(FileUtils.getCanonicalPath(certProfile.getFile()));
        selectedFile = new File(certProfile.getFile());
      }
    }
  }

  /**
   * Tanúsítvány kiválasztása
   * @param cert Tanúsítvány kiválasztása/paraméterezése
   */
  @Override
  public void setSelectedCertificate(CertificateWrapper cert) {
    if (cert != null) {
      // The label reads "CN - serial", for example "Test User - 1234", and the selector is built
      // from the same two values. A selection loaded from a profile is shown in mscapiFormat
      // instead, so getSelectedCertAlias's text depends on how the selection arrived.
      selectedCertNameLabel.setText(cert.getSubjectCN() + " - " + cert.getSerialNumber());
      certProfile.setCertificateSelector(new CertificateSelector(cert.getSubjectCN(), cert.getSerialNumber()));
    } else {
      selectedCertNameLabel.setText(null);
      certProfile.setCertificateSelector(null);
    }
  }

  /**
   * Aktuálisan kiválasztott tanúsítvány neve
   */
  @Override
  public String getSelectedCertAlias() {
    // Returns the label text, which is null when no certificate is selected.
    return selectedCertNameLabel.getText();
  }

  /**
   * (aktuális állapot alapján) profil előállítása
   * @return aktuális profil
   */
  @Override
  public CertificateProfile getProfile() {
    // The slot index is written into the profile only here, so spinner changes reach the profile
    // only through getProfile.
    certProfile.setSlotIndex(slotSpinner.getIntValue());
    return certProfile;
  }

}
