/*
 * Base grid pane for certificate settings views, with a shared three-column layout, popups that
 * look up message keys, and the step that opens the chooser window. Subclasses supply the list of
 * certificates and receive the user's choice through setSelectedCertificate, which the chooser
 * calls when OK is pressed.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import java.util.List;

import javafx.geometry.HPos;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

public abstract class CertificatePane extends GridPane {

    protected static final String FILE_PLACEHOLDER = "Nincs kiválasztott fájl";

    protected CertificateChooserStage certChooserStage;

    public abstract void setSelectedCertificate(CertificateWrapper cert);

    public abstract String getSelectedCertAlias();

    public abstract CertificateProfile getProfile();


    /**
     * Gives the chooser stage a reference to this pane.
     */
    protected CertificatePane getSelf() {
        return this;
    }

    /**
     * Three columns, each at least 200 wide. The first two are left-aligned and the third is
     * right-aligned, with no horizontal gap and 5 pixels between rows.
     */
    protected void initGrid() {
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints();

        col1.setMinWidth(200);
        col1.setHalignment(HPos.LEFT);

        col2.setMinWidth(200);
        col2.setHalignment(HPos.LEFT);

        col3.setMinWidth(200);
        col3.setHalignment(HPos.RIGHT);

        getColumnConstraints().addAll(col1, col2, col3);

        setHgap(0);

        setVgap(5);
    }



    /**
     * Needs the pane to be in a scene that has a window, since the popup is anchored to
     * getScene().getWindow().
     */
    protected void showWarningByKey(String messagekey) {
        FXPopupManager.showWarning(Messages.getValue(messagekey),
            getScene().getWindow());
    }

    protected void showInfoByKey(String messagekey) {
        FXPopupManager.showInfo(Messages.getValue(messagekey),
            getScene().getWindow());
    }

    protected void showErrorByKey(String messagekey) {
        FXPopupManager.showError(Messages.getValue(messagekey),
            getScene().getWindow());
    }

    /**
     * An empty list only shows a warning. Otherwise a new modal stage is built on every call and
     * shown with show(), which returns at once, so the choice arrives later through
     * setSelectedCertificate.
     */
    protected void showChooserStage(List<CertificateWrapper> wrappedCerts) {
        if (wrappedCerts.isEmpty()) {
            showWarningByKey("settings.certificate.alert.nocert");
        } else {
            certChooserStage = new CertificateChooserStage(getSelf());
            certChooserStage.setCerts(wrappedCerts);
            certChooserStage.initModality(Modality.APPLICATION_MODAL);
            certChooserStage.show();
        }
    }

}
