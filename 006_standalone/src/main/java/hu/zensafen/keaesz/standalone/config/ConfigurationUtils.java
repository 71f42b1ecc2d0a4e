/*
 * Static helpers that inspect the configuration held by the VeltavoPropertyProvider singleton and
 * warn the user through JavaFX popups over the main window. checkForSelectedCert looks for a
 * usable simple-mode certificate. If it finds none, it asks YES/NO and can open the settings stage
 * on a tab chosen by expert mode. checkFilePaths gathers every configured file or folder path that
 * does not exist into a single warning. That warning's width follows the longest row. A
 * configuration load error message is also kept here in shared static state.
 */
package hu.zensafen.keaesz.standalone.config;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.text.Text;
import javafx.stage.WindowEvent;

import org.apache.commons.lang.StringUtils;

/**
 * Konfigurációval kapcsolatos funkcionalitásokat tartalmazó segéd osztály.
 * 
 */
public class ConfigurationUtils {

    /**
     * Static, so a single message is shared by the whole application; it is null until
     * setLoadErrorMessage is called.
     */
    private static String loadErrorMessage;

    /**
     * Visszadja a konfiguráció betöltése során keletkezett hiba üzenetet (ha volt hiba)
     */
    public static String getLoadErrorMessage() {
        return loadErrorMessage;
    }

    /**
     * Beállítja a konfiguráció betöltése során keletkezett hiba üzenetet (ha volt hiba)
     */
    public static void setLoadErrorMessage(String loadErrorMessage) {
        ConfigurationUtils.loadErrorMessage = loadErrorMessage;
    }

    /**
     * Ha nincs kiválasztott tanúsítvány, figyelmeztet, és igény esetén megnyitja a beállításokat.
     */
    public static void checkForSelectedCert(VELTAVO app) {
        // Returns at the first qualifying profile: simple mode, a non-null selector, and a
        // non-null, non-empty common name. Any other outcome, including an empty profile list,
        // falls through to the warning.
        for (CertificateProfileHolder certProfileHolder : VeltavoPropertyProvider.getInstance().getConfiguration()
                .getCertificateProfileHolders()) {
            final CertificateProfile certProfile = certProfileHolder.getCertificateProfile();
            if (certProfile.isSimpleModeCertificateProfile() && certProfile.getCertificateSelector() != null
                    && certProfile.getCertificateSelector().getCommonName() != null
                    && !certProfile.getCertificateSelector().getCommonName().isEmpty()) {
                return;
            }
        }
        final FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, Messages.getValue("alert.warning.title"),
                Messages.getValue("msg.noselectedcert"), VELTAVO.getMainWindow(), FXPopup.AlertButtonSet.YES_NO);
        popup.show();
        // The answer is read in a WINDOW_HIDDEN handler, once the popup has been dismissed. Only a
        // YES result opens settings; anything else does nothing.
        popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
                // The tab passed to showSettingsStage depends on expert mode. Expert mode uses the
                // tab named by settings.tab.certprofile, otherwise the one named by
                // settings.tab.cert.
                if (FXPopup.AlertResult.YES.equals(popup.getResult())) {
                    // beallitasok
                    app.showSettingsStage(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()
                            ? Messages.getValue("settings.tab.certprofile") : Messages.getValue("settings.tab.cert"));
                }
            }
        });

    }

    /**
     * Ellenőrzi, vannak-e nem létező fájlútvonalak a konfigurációban, és ha igen, figyelmeztetést jelenít meg.
     */
    public static void checkFilePaths(VELTAVO app) {
        // Holds one readable row per missing path; all rows end up in a single popup.
        List<String> nonExistentFiles = new ArrayList<>();
        for (CertificateProfileHolder certProfileHolder : VeltavoPropertyProvider.getInstance().getConfiguration()
                .getCertificateProfileHolders()) {
            final CertificateProfile certProfile = certProfileHolder.getCertificateProfile();
            // The three keystore-file profile kinds are each checked the same way through their
            // own getFile. Blank paths are skipped, not reported, and profiles of any other type
            // are not checked. A row reads "<profile name> tanúsítvány profil [<path>]".
            if (certProfile != null && certProfile instanceof JKSCertificateProfile) {
                if (StringUtils.isNotBlank(((JKSCertificateProfile) certProfile).getFile())
                        && !new File(((JKSCertificateProfile) certProfile).getFile()).exists()) {
                    nonExistentFiles.add(certProfileHolder.getName() + " tanúsítvány profil ["
                            + ((JKSCertificateProfile) certProfile).getFile() + "]");
                }
            } else if (certProfile != null && certProfile instanceof P12CertificateProfile) {
                if (StringUtils.isNotBlank(((P12CertificateProfile) certProfile).getFile())
                        && !new File(((P12CertificateProfile) certProfile).getFile()).exists()) {
                    nonExistentFiles.add(certProfileHolder.getName() + " tanúsítvány profil ["
                            + ((P12CertificateProfile) certProfile).getFile() + "]");
                }
            } else if (certProfile != null && certProfile instanceof P11CertificateProfile) {
                if (StringUtils.isNotBlank(((P11CertificateProfile) certProfile).getFile())
                        && !new File(((P11CertificateProfile) certProfile).getFile()).exists()) {
                    nonExistentFiles.add(certProfileHolder.getName() + " tanúsítvány profil ["
                            + ((P11CertificateProfile) certProfile).getFile() + "]");
                }
            }
        }
        for (TimestampProfile tsProfile : VeltavoPropertyProvider.getInstance().getConfiguration()
                .getTimestampProfiles()) {
            // Truststore and keystore are checked independently, so one timestamp profile can add
            // two rows. A path ending with the fixed file name in this condition is never
            // reported, even if it is missing.
            if (tsProfile != null && StringUtils.isNotBlank(tsProfile.getTruststoreFile())
                    && !tsProfile.getTruststoreFile().endsWith("nisz_timestamp.jks")
                    && !new File(tsProfile.getTruststoreFile()).exists()) {
                nonExistentFiles.add(tsProfile.getName() + " időbélyeg profil [" + tsProfile.getTruststoreFile() + "]");
            }
            if (tsProfile != null && StringUtils.isNotBlank(tsProfile.getKeystoreFile())
                    && !tsProfile.getKeystoreFile().endsWith("nisz_timestamp.jks")
                    && !new File(tsProfile.getKeystoreFile()).exists()) {
                nonExistentFiles.add(tsProfile.getName() + " időbélyeg profil [" + tsProfile.getKeystoreFile() + "]");
            }
        }
        VeltavoPropertyProvider.getInstance().getConfiguration().getProxySettings();
        GeneralSettings generalSettings = VeltavoPropertyProvider.getInstance().getConfiguration()
                .getGeneralSettings();
        // The signed-file folder matters only when signed files are not written next to the source
        // file. So it is checked only when isUseSameFolderForSignedFile is false.
        if (!generalSettings.isUseSameFolderForSignedFile()
                && StringUtils.isNotBlank(generalSettings.getSignedFileFolder())
                && !new File(generalSettings.getSignedFileFolder()).exists()) {
            nonExistentFiles.add("Általános beállítások [" + generalSettings.getSignedFileFolder() + "]");
        }
        for (VisualSignatureProfile vsProfile : VeltavoPropertyProvider.getInstance().getConfiguration()
                .getVisualSignatureSettingsProfiles()) {
            // An image path is checked only when the profile's mode needs an image, so a stale
            // path in a profile whose mode needs none is ignored.
            if (vsProfile.getMode().isNeedImage() && StringUtils.isNotBlank(vsProfile.getImagePath())
                    && !new File(vsProfile.getImagePath()).exists()) {
                nonExistentFiles.add("Vizuális beállítások [" + vsProfile.getImagePath() + "]");
            }
        }

        // No popup appears when every checked path exists.
        if (!nonExistentFiles.isEmpty()) {
            String message = Messages.getValue("msg.invalidpaths");
            // Width starts at the default and grows to fit the widest row. Each row is measured
            // with a JavaFX Text node, and only the left content padding is added. For example,
            // with a left padding of 20, a row measuring 460 gives 480, which replaces the width
            // if larger.
            double width = FXPopup.DEFAULT_WIDTH;
            for (String row : nonExistentFiles) {
                // Rows are appended directly after the localized header, each followed by a
                // newline.
                message = message.concat(row + "\n");
                double rowWidth = new Text(row).getLayoutBounds().getWidth();
                width = rowWidth + FXPopup.DEFAULT_CONTENT_PADDING.getLeft() > width ? rowWidth
                        + FXPopup.DEFAULT_CONTENT_PADDING.getLeft() : width;
            }
            FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, Messages.getValue("alert.warning.title"), message,
                    VELTAVO.getMainWindow(), FXPopup.AlertButtonSet.OK);
            // Capped at 500, so a row measuring 700 still yields a 500-wide popup. The cap also
            // applies if the default width alone exceeds 500.
            popup.setPopupWidth(width > 500 ? 500 : width);
            popup.show();
        }
    }

}
