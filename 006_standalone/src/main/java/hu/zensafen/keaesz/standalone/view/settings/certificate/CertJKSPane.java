/*
 * Settings pane for choosing a signing certificate from a Java keystore file, built on
 * CertificatePane's grid, dialogs and chooser stage. The user picks a keystore with the browse
 * button, then the select button opens it with the profile's stored password, lists its
 * certificates and hands them to the chooser. The chosen certificate comes back through
 * setSelectedCertificate, which writes a subject-CN and serial selector into the
 * JKSCertificateProfile that getProfile returns. The chosen file, the certificate label and the
 * profile are state that both button handlers update.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.service.JKSProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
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

public class CertJKSPane extends CertificatePane {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertJKSPane.class);

    private JKSCertificateProfile certProfile;
    private CertificateChooserStage certChooserStage;
    private Label fileChooserLabel, selectedCertLabel, selectedCertNameLabel, selectedFileLabel;
    private Button browseButton, queryButton;
    /**
     * Keystore chosen in the dialog or loaded from the profile; the select button refuses to run
     * while it is null.
     */
    private File selectedFile;

    public CertJKSPane() throws Exception {
        certProfile = new JKSCertificateProfile();
        init();
    }

    public CertJKSPane(JKSCertificateProfile certificateProfile) throws Exception {
        // The pane edits the object returned by copy(), cast back to the JKS type, rather than the
        // passed-in reference.
        certProfile = (JKSCertificateProfile) certificateProfile.copy();
        init();
    }

    private void init() {
        initGrid();

        fileChooserLabel = new Label(Messages.getValue("settings.certificate.label.store"));
        selectedFileLabel = FXUtils.getLeadingOverrunLabel();
        selectedFileLabel.setPrefWidth(200);
        // Starts as the placeholder; the last block of init() replaces it when the profile already
        // names a file.
        selectedFileLabel.setText(FILE_PLACEHOLDER);

        browseButton = new Button(Messages.getValue("settings.certificate.button.browse"));
        HelpUtils.setHelpId(browseButton, HelpKeys.getValue("CertJKSPane.browseButton"));
        browseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser fileChooser = new FileChooser();
                // The *.* pattern lets keystores with other extensions be picked too.
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Cert files(*.jks, *.*)", "*.jks", "*.*"));

                // Opens the dialog in the folder of the stored keystore, but only when that path
                // exists; a relative stored path resolves against the working directory.
                if (certProfile != null && certProfile.getFile() != null && new File(certProfile.getFile()).exists()) {
                    fileChooser.setInitialDirectory(new File(certProfile.getFile()).getParentFile());
                }

                // Null means the dialog was cancelled; selectedFile is overwritten either way, so
                // cancelling leaves no file chosen.
                selectedFile = fileChooser.showOpenDialog(getScene().getWindow());

                if (selectedFile != null) {
                    selectedFileLabel.setText(selectedFile.getName());
                } else {
                    selectedFileLabel.setText(FILE_PLACEHOLDER);
                }

                // A new file makes the shown certificate name stale, so it is blanked even on
                // cancel; the profile's selector is left for the select step to reset.
                selectedCertNameLabel.setText(null);
            }
        });

        Image icon = new Image(getClass().getResourceAsStream("/images/browse.png"));
        ImageView imageView = new ImageView(icon);
        imageView.setFitHeight(16);
        imageView.setFitWidth(16);
        browseButton.setGraphic(imageView);

        queryButton = new Button(Messages.getValue("settings.certificate.button.select"));
        HelpUtils.setHelpId(queryButton, HelpKeys.getValue("CertJKSPane.queryButton"));
        queryButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Clears both the label and the profile selector first, so a failed or abandoned
                // query leaves no old certificate chosen.
                setSelectedCertificate(null);

                if (selectedFile == null) {
                    showWarningByKey("settings.certificate.label.no.file");
                    return;
                }

                List<CertificateWrapper> wrappedCerts = new ArrayList<CertificateWrapper>();
                // The path is stored in relative form through FileUtils before the keystore is
                // opened, so it is kept even if listing fails.
                certProfile.setFile(FileUtils.getRelativePath(selectedFile.getAbsolutePath()));

                String password = certProfile.getPassword();
                // With no stored password nothing is listed and no message is shown; the handler
                // just ends.
                if (password != null) {
                    try {
                        JKSProvider provider = new JKSProvider(selectedFile, password);
                        // Each keystore certificate is wrapped for the chooser, which later calls
                        // setSelectedCertificate with the user's pick.
                        for (CertificateToken cert : provider.listCertificates()) {
                            wrappedCerts.add(new CertificateWrapper(cert));
                        }
                        showChooserStage(wrappedCerts);
                    } catch (Exception ex) {
                    	LOGGER.error("Exception", ex);
                        // A failed open drops the password from the profile, so later clicks on
                        // select list nothing until a new password is set.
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
                showInfoByKey("cert.info.jks.text");
            }
        });

        browseInfoBox.setAlignment(Pos.BASELINE_RIGHT);
        browseInfoBox.getChildren().addAll(infoButton, browseButton);
        browseInfoBox.setSpacing(5);

        // Grid layout: row 0 holds the store label, file name and the info and browse buttons; row
        // 1 the select button in column 2; row 2 the selected-certificate label and name spanning
        // columns 1 and 2.
        add(fileChooserLabel, 0, 0);
        add(selectedFileLabel, 1, 0);
        add(browseInfoBox, 2, 0);
        add(queryButton, 2, 1, 1, 1);
        add(selectedCertLabel, 0, 2);
        add(selectedCertNameLabel, 1, 2, 2, 1);

        /* Ha van szerkesztett példány, akkor itt kerül a megjelenítőhöz */
        if (certProfile != null) {
            selectedCertNameLabel.setText(certProfile.getCertificateSelector() != null ? certProfile.getCertificateSelector().mscapiFormat() : null);
            if (certProfile.getFile() != null) {
                // An existing profile's file is shown as a canonical path, and selectedFile is set
                // from it so select works without browsing again.
                selectedFileLabel.setText(FileUtils.getCanonicalPath(certProfile.getFile()));
                selectedFile = new File(certProfile.getFile());
            }
        }
    }

    @Override
    public void setSelectedCertificate(CertificateWrapper cert) {
        if (cert != null) {
            // Label and selector are built from the same two values; for CN "Test Signer" and
            // serial 1234 the label reads "Test Signer - 1234".
            selectedCertNameLabel.setText(cert.getSubjectCN() + " - " + cert.getSerialNumber());
            certProfile.setCertificateSelector(new CertificateSelector(cert.getSubjectCN(), cert.getSerialNumber()));
        } else {
            selectedCertNameLabel.setText(null);
            certProfile.setCertificateSelector(null);
        }
    }

    @Override
    public String getSelectedCertAlias() {
        // Returns the label text, which is either this CN-serial form or the mscapiFormat text set
        // from a loaded profile, and null when nothing is chosen.
        return selectedCertNameLabel.getText();
    }

    @Override
    public CertificateProfile getProfile() {
        // Returns the pane's working profile, holding the file path, password and selector the
        // handlers have set.
        return certProfile;
    }

}
