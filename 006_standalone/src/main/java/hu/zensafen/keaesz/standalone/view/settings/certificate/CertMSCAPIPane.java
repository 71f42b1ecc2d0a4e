/*
 * Settings pane that picks a signing certificate from the Windows certificate store through
 * MSCAPIProvider, laid out on CertificatePane's grid. The select button lists the store's
 * certificates on each click and shows them in the chooser. The user's pick returns through
 * setSelectedCertificate, which stores a subject-CN and serial selector in the
 * MSCAPICertificateProfile returned by getProfile.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.service.MSCAPIProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertMSCAPIPane extends CertificatePane {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertMSCAPIPane.class);

    private MSCAPICertificateProfile certProfile;
    private CertificateChooserStage certChooserStage;
    private Label selectedCertLabel, selectedCertNameLabel;
    private Button queryButton;

    public CertMSCAPIPane() throws Exception {
        certProfile = new MSCAPICertificateProfile();
        init();
    }

    public CertMSCAPIPane(MSCAPICertificateProfile certificateProfile) throws Exception {
        // Edits the profile returned by copy(), cast back to the MSCAPI type.
        certProfile = (MSCAPICertificateProfile) certificateProfile.copy();
        init();
    }

    private void init() {
        initGrid();

        queryButton = new Button(Messages.getValue("settings.certificate.button.select"));
        HelpUtils.setHelpId(queryButton, HelpKeys.getValue("CertMSCAPIPane.queryButton"));
        // With no file controls, the select button is the pane's only input, widened to 400 pixels
        // and spanning columns 1 and 2.
        queryButton.setMinWidth(400);
        queryButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // A new provider is built on each click, so the listing reflects the store at that
                // moment; the current selection is not cleared first.
                MSCAPIProvider provider = new MSCAPIProvider();
                List<CertificateWrapper> wrappedCerts = new ArrayList<CertificateWrapper>();
                try {
                    for (CertificateToken cert : provider.listCertificates()) {
                        wrappedCerts.add(new CertificateWrapper(cert));
                    }
                    showChooserStage(wrappedCerts);
                } catch (UnsatisfiedLinkError ule) {
                    // the native MSCAPI library could not be loaded
                    LOGGER.error("Exception", ule);
                    // UnsatisfiedLinkError is an Error, not an Exception, so it needs this
                    // separate catch to show the missing-library warning instead of the generic
                    // one.
                    certProfile.setPassword(null);
                    showWarningByKey("settings.passwd.alert.nodll");
                } catch (Exception ex) {
                    LOGGER.error("Exception", ex);
                    // Any other failure also clears the stored password and shows the generic
                    // password warning.
                    certProfile.setPassword(null);
                    showWarningByKey("settings.passwd.alert.header");
                }
            }
        });

        selectedCertLabel = new Label(Messages.getValue("settings.certificate.label.selectedcert"));
        selectedCertNameLabel = new Label();

        add(queryButton, 1, 0, 2, 1);
        add(selectedCertLabel, 0, 1);
        add(selectedCertNameLabel, 1, 1, 2, 1);

        if (certProfile != null) {
            // A loaded profile's selector is shown in its mscapiFormat text until the user picks
            // again.
            selectedCertNameLabel.setText(certProfile.getCertificateSelector() != null ? certProfile.getCertificateSelector().mscapiFormat() : null);
        }
    }

    @Override
    public void setSelectedCertificate(CertificateWrapper cert) {
        if (cert != null) {
            // Same CN-serial label and selector as the keystore pane, e.g. "Test Signer - 1234".
            selectedCertNameLabel.setText(cert.getSubjectCN() + " - " + cert.getSerialNumber());
            certProfile.setCertificateSelector(new CertificateSelector(cert.getSubjectCN(), cert.getSerialNumber()));
        } else {
            selectedCertNameLabel.setText(null);
            certProfile.setCertificateSelector(null);
        }
    }

    @Override
    public String getSelectedCertAlias() {
        // Returns the displayed text, null when no certificate is chosen.
        return selectedCertNameLabel.getText();
    }

    @Override
    public CertificateProfile getProfile() {
        return certProfile;
    }

}
