/*
 * Builds a settings tab for one certificate profile holder, where the user picks a store type
 * (PKCS11, PKCS12, JKS or MSCAPI) and then a store and certificate inside it. A listener on the
 * type combo swaps in a store-specific CertificatePane each time the type changes. It seeds that
 * pane with the current profile only when the profile's class matches the chosen type. save()
 * writes the chooser's profile back into the holder, and wereChangesMade() compares a freshly
 * built profile with the loaded one. Both rely on init() having created certStoreChooserPane
 * through the first combo selection, and refresh() then makes the saved profile the new baseline.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.CertificateTypes;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.utils.OperatingSystemUtils;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateSettingsPane extends SettingsPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSettingsPane.class);

    private Label titleLabel;
    private Label storeTypeLabel;
    private HBox storeTypePane;
    private BorderPane certStorePane;
    /**
     * Raw combo whose items are CertificateTypes values limited to the current operating system.
     */
    private ComboBox storeTypeCombo;

    /**
     * Replaced by the combo listener on every type change; save and wereChangesMade read whichever
     * pane is current.
     */
    private CertificatePane certStoreChooserPane;
    private List<CertificateProfileHolder> certificateProfileHolders;
    /**
     * Copied onto every profile built in save and wereChangesMade, so the flag survives when the
     * chooser produces a new profile object.
     */
    private boolean simpleModeCertificateProfile;

    /**
     * Holder that save writes into; certProfile below is the snapshot used as the comparison
     * baseline until refresh.
     */
    private CertificateProfileHolder certProfileHolder;
    private CertificateProfile certProfile;

    /**
     * Picks the simple-mode profile from the configured holders; the loop keeps overwriting, so if
     * several qualify the last one wins, and if none does the holder and profile stay null.
     */
    public CertificateSettingsPane() {
        certificateProfileHolders = VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders();
        if (certificateProfileHolders != null) {
            for (CertificateProfileHolder holder : certificateProfileHolders) {
                // Empty holders are skipped before their profile is read.
                if (holder != null && !holder.isEmpty() && holder.getCertificateProfile().isSimpleModeCertificateProfile()) {
                    certProfileHolder = holder;
                    certProfile = certProfileHolder.getCertificateProfile();
                    simpleModeCertificateProfile = certProfile.isSimpleModeCertificateProfile();
                }
            }
        }
        init();
    }

    /**
     * With an empty holder the flag is false and, through the short-circuit,
     * isSimpleModeCertificateProfile is never called on its profile.
     */
    public CertificateSettingsPane(CertificateProfileHolder certificateProfileHolder) {
        certProfileHolder = certificateProfileHolder;
        certProfile = certProfileHolder.getCertificateProfile();
        simpleModeCertificateProfile = !certProfileHolder.isEmpty() && certProfile.isSimpleModeCertificateProfile();
        init();
    }

    private void init() {
        // Expert mode titles the tab with the holder's own name; otherwise a fixed message is
        // used.
        if (VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {
            titleLabel = new Label(certProfileHolder.getName());
        } else {
            titleLabel = new Label(Messages.getValue("settings.cert.title"));
        }
        certStorePane = new BorderPane();

        storeTypePane = new HBox(0.0);
        storeTypePane.getStyleClass().add("simple-panel");
        storeTypeLabel = new Label(Messages.getValue("settings.certificate.label.store"));
        storeTypeLabel.setMinWidth(200.0);
        storeTypeCombo = new ComboBox();
        HelpUtils.setHelpId(storeTypeCombo, HelpKeys.getValue("CertificateSettingsPane.storeTypeCombo"));
        storeTypeCombo.getItems().setAll(CertificateTypes.getValuesByOperationSystem());
        storeTypeCombo.setMinWidth(400.0);
        // The listener must be attached before the initial setValue below, because that first
        // selection is what creates certStoreChooserPane.
        storeTypeCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CertificateTypes>() {
            @Override
            public void changed(ObservableValue selected, CertificateTypes oldValue, CertificateTypes newValue) {
                try {
                    if (newValue != null) {
                        switch (newValue) {
                            case PKCS11:
                                // The existing profile is reused only when its class matches the
                                // chosen type. For example, a JKS profile switched to PKCS12 gets
                                // an empty CertPKCS12Pane. Switching back to JKS restores the JKS
                                // values, because certProfile itself is unchanged.
                                if (certProfile != null && certProfile instanceof P11CertificateProfile) {
                                    certStoreChooserPane = new CertPKCS11Pane((P11CertificateProfile) certProfile);
                                } else {
                                    certStoreChooserPane = new CertPKCS11Pane();
                                }
                                break;
                            case PKCS12:
                                if (certProfile != null && certProfile instanceof P12CertificateProfile) {
                                    certStoreChooserPane = new CertPKCS12Pane((P12CertificateProfile) certProfile);
                                } else {
                                    certStoreChooserPane = new CertPKCS12Pane();
                                }
                                break;
                            case JKS:
                                if (certProfile != null && certProfile instanceof JKSCertificateProfile) {
                                    certStoreChooserPane = new CertJKSPane((JKSCertificateProfile) certProfile);
                                } else {
                                    certStoreChooserPane = new CertJKSPane();
                                }
                                break;
                            case MSCAPI:
                                if (certProfile != null && certProfile instanceof MSCAPICertificateProfile) {
                                    certStoreChooserPane = new CertMSCAPIPane((MSCAPICertificateProfile) certProfile);
                                } else {
                                    certStoreChooserPane = new CertMSCAPIPane();
                                }
                                break;
                        }
                    }
                    // Any exception while building or attaching the pane is logged here instead of
                    // propagating out of the listener.
                    certStorePane.setCenter(certStoreChooserPane);
                    certStoreChooserPane.getStyleClass().add("simple-panel");
                } catch (Exception ex) {
                    LOGGER.error("Hiba", ex);
                }
            }
        });

        // Selects the type matching the loaded profile's class, which fires the listener; an
        // unrecognised class or no profile falls back to MSCAPI on Windows and PKCS12 elsewhere.
        if (certProfile != null) {
            if (certProfile instanceof P11CertificateProfile) {
                storeTypeCombo.setValue(CertificateTypes.PKCS11);
            } else if (certProfile instanceof P12CertificateProfile) {
                storeTypeCombo.setValue(CertificateTypes.PKCS12);
            } else if (certProfile instanceof JKSCertificateProfile) {
                storeTypeCombo.setValue(CertificateTypes.JKS);
            } else if (certProfile instanceof MSCAPICertificateProfile) {
                storeTypeCombo.setValue(CertificateTypes.MSCAPI);
            } else {
                if (OperatingSystemUtils.isWindows()) {
                    storeTypeCombo.setValue(CertificateTypes.MSCAPI);
                } else {
                    storeTypeCombo.setValue(CertificateTypes.PKCS12);
                }
            }
        } else {
            if (OperatingSystemUtils.isWindows()) {
                storeTypeCombo.setValue(CertificateTypes.MSCAPI);
            } else {
                storeTypeCombo.setValue(CertificateTypes.PKCS12);
            }
        }

        storeTypePane.getChildren().addAll(storeTypeLabel, storeTypeCombo);
        // Places the pane chosen by the initial selection while the rest of the layout is
        // assembled.
        certStorePane.setCenter(certStoreChooserPane);
        certStorePane.setTop(storeTypePane);
        setTop(titleLabel);
        setCenter(certStorePane);
        getStyleClass().add("settings-tab");
    }

    @Override
    public boolean save() {
        // Saving needs a selected certificate alias; with a null or empty alias nothing is written
        // and false is returned.
        if (certStoreChooserPane.getSelectedCertAlias() != null && !certStoreChooserPane.getSelectedCertAlias().isEmpty()) {
            CertificateProfile newProfile = certStoreChooserPane.getProfile();
            newProfile.setSimpleModeCertificateProfile(simpleModeCertificateProfile);
            certProfileHolder.setCertificateProfile(newProfile);
            // In expert mode refresh is not called, so wereChangesMade keeps comparing against the
            // profile loaded at construction.
            if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {
                refresh();
            }
            return true;
        }
        return false;
    }

    public String getCertProfileName() {
        return certProfileHolder.getName();
    }

    @Override
    public boolean wereChangesMade() {
        // Builds a new profile from the chooser on each call and gives it the stored simple-mode
        // flag, so that flag never counts as a difference; isSame decides the rest.
        CertificateProfile newProfile = certStoreChooserPane.getProfile();
        newProfile.setSimpleModeCertificateProfile(simpleModeCertificateProfile);
        return !newProfile.isSame(certProfile);
    }

    /**
     * Re-reads the holder after a save so the stored profile becomes the baseline, and recomputes
     * the flag the same way as the holder constructor.
     */
    public void refresh() {
        certProfile = certProfileHolder.getCertificateProfile();
        simpleModeCertificateProfile = !certProfileHolder.isEmpty() && certProfile.isSimpleModeCertificateProfile();
    }
}
