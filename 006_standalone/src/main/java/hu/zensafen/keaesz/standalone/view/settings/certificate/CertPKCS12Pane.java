/*
 * Builds a settings grid for a PKCS#12 certificate store file. The user picks a .p12 or .pfx file
 * with the browse button and presses the query button to list the store's certificates and choose
 * one. The pane works on its own P12CertificateProfile, and selectedFile, the file label and the
 * certificate label are filled from that profile at construction. A query writes the file path
 * into the profile, opens the store with the profile's stored password and passes the wrapped
 * certificates to showChooserStage. setSelectedCertificate keeps a chosen certificate's subject CN
 * and serial number as the profile's selector, and getProfile returns the profile unchanged.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.service.PKCS12Provider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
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
 * PKCS#12 tanúsítványkezelő panel konfigurálása
 * Tanúsítványtároló fájl helyének megadása / kiválasztása
 *
 */
public class CertPKCS12Pane extends CertificatePane {
  private static final Logger LOGGER = LoggerFactory.getLogger(CertPKCS12Pane.class);

  /**
   * Working profile that every handler reads and writes. The second constructor stores the result
   * of the given profile's copy() rather than the given instance.
   */
  private P12CertificateProfile certProfile;

  private Label fileChooserLabel;
  private Label selectedCertLabel;
  private Label selectedCertNameLabel;
  private Label selectedFileLabel;
  private Button browseButton;
  private Button queryButton;

  /**
   * File the query opens. It is set by the browse dialog or, at construction, from the profile's
   * stored path. Null makes the query stop with a warning.
   */
  private File selectedFile;

  /**
   * konstruktor
   * @throws Exception
   */
  public CertPKCS12Pane() throws Exception {
    super();
    // The profile must be assigned before init runs, because init reads it to fill the controls.
    certProfile = new P12CertificateProfile();
    init();
  }

  /**
   * konstruktor
   * @param certificateProfile Certificate profile
   * @throws Exception
   */
  public CertPKCS12Pane(P12CertificateProfile certificateProfile) throws Exception {
    this.certProfile = (P12CertificateProfile)certificateProfile.copy();
    init();
  }

  private void init() {
    initGrid();
    fileChooserLabel = new Label(Messages.getValue("settings.certificate.label.store"));
    selectedFileLabel = FXUtils.getLeadingOverrunLabel();
    selectedFileLabel.setPrefWidth(200);
    selectedFileLabel.setText(FILE_PLACEHOLDER);
    browseButton = new Button(Messages.getValue("settings.certificate.button.browse"));
    HelpUtils.setHelpId(browseButton, HelpKeys.getValue("CertPKCS12Pane.browseButton"));
    browseButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        // A single filter lists .p12 and .pfx files but also "*.*", so any file can be chosen.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Cert files(*.p12,*.pfx, *.*)", "*.p12", "*.pfx", "*.*"));
        // The dialog starts in the folder of the profile's file only when that file exists.
        // Otherwise it keeps its default.
        if (certProfile != null && certProfile.getFile() != null && new File(certProfile.getFile()).exists()) {
          fileChooser.setInitialDirectory(new File(certProfile.getFile()).getParentFile());
        }
        // Cancelling returns null, which clears selectedFile and resets the label to the
        // placeholder.
        selectedFile = fileChooser.showOpenDialog(getScene().getWindow());
        if (selectedFile != null) {
          selectedFileLabel.setText(selectedFile.getName());
        } else {
          selectedFileLabel.setText(FILE_PLACEHOLDER);
        }
        // Only the label is cleared here. The profile's selector is reset by the next query.
        selectedCertNameLabel.setText(null);
      }
    });

    Image icon = new Image(getClass().getResourceAsStream("/images/browse.png"));
    ImageView imageView = new ImageView(icon);
    imageView.setFitHeight(16);
    imageView.setFitWidth(16);
    browseButton.setGraphic(imageView);

    queryButton = new Button(Messages.getValue("settings.certificate.button.select"));
    HelpUtils.setHelpId(queryButton, HelpKeys.getValue("CertPKCS12Pane.queryButton"));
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
        List<CertificateWrapper> wrappedCerts = new ArrayList<>();
        // The profile keeps the path as returned by FileUtils.getRelativePath, while the provider
        // receives the File itself.
        certProfile.setFile(FileUtils.getRelativePath(selectedFile.getAbsolutePath()));
        String password = certProfile.getPassword();
        // With no stored password nothing is queried and no message is shown.
        if (password != null) {
          try {
            PKCS12Provider provider = new PKCS12Provider(selectedFile, password);
            for (CertificateToken cert : provider.listCertificates()) {
              wrappedCerts.add(new CertificateWrapper(cert));
            }
            showChooserStage(wrappedCerts);
          } catch (Exception ex) {
            LOGGER.error("Exception", ex);
            // Any failure, including a wrong password or an unreadable file, clears the stored
            // password, so further queries do nothing until it is set again.
            certProfile.setPassword(null);
            showWarningByKey("settings.passwd.alert.header");
          }
        }
      }
    });
    selectedCertLabel = new Label(Messages.getValue("settings.certificate.label.selectedcert"));
    selectedCertNameLabel = new Label();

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
        showInfoByKey("cert.info.pkcs12.text");
      }
    });
    browseInfoBox.setAlignment(Pos.BASELINE_RIGHT);
    browseInfoBox.getChildren().addAll(infoButton, browseButton);
    browseInfoBox.setSpacing(5);

    add(fileChooserLabel, 0, 0);
    add(selectedFileLabel, 1, 0);
    add(browseInfoBox, 2, 0);
    // The query button sits under the browse box in the third column, and the selected certificate
    // name spans two cells in the last row.
    add(queryButton, 2, 1, 1, 1);
    add(selectedCertLabel, 0, 2);
    add(selectedCertNameLabel, 1, 2, 2, 1);

    // Restores state from the profile. The selector is shown in mscapiFormat, and a stored file is
    // shown as its canonical path and reused as selectedFile, so a query works without browsing
    // again.
    if (certProfile != null) {
      selectedCertNameLabel.setText(certProfile.getCertificateSelector() != null ? certProfile.getCertificateSelector().mscapiFormat() : null);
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
      // instead.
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
    // Every change is already written into certProfile by the handlers, so it is returned without
    // further updates.
    return certProfile;
  }

}
