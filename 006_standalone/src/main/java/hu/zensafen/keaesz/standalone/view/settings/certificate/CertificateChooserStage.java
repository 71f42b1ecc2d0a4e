/*
 * Shows a fixed-size window that lists certificates and lets the user pick one for the owning
 * CertificatePane. The pane creates the stage and calls setCerts, which fills the list and
 * preselects the first entry. Each selection change rebuilds the read-only details text. OK hands
 * the chosen entry back through parent.setSelectedCertificate and hides the window, while Cancel
 * clears the stored choice and hides it, so getSelected reflects only the last button used.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.CertificateWrapper;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateChooserStage extends Stage {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateChooserStage.class);

    private static final int MAIN_WIDTH = 700;
    private static final int MAIN_HEIGHT = 420;

    /**
     * Owning pane, used both to return the chosen certificate and to position this window over its
     * own window.
     */
    private final CertificatePane parent;

    private Scene scene;
    private VBox root;

    private HBox topPane;
    private ListView<CertificateWrapper> certlist;
    private ObservableList<CertificateWrapper> certs;
    private TextArea detailsView;
    protected HBox buttonsPane;
    protected Button okButton;
    protected Button cancelButton;

    /**
     * Stays null until OK succeeds, and is reset to null by Cancel.
     */
    private CertificateWrapper selected = null;
    private String aboutCert;

    public CertificateChooserStage(CertificatePane parent) {
        this.parent = parent;
        init();
    }

    private void init() {
        // set up the stage
        setTitle(Messages.getValue("certchooser.title"));

        // The icon is read as a classpath resource from the path the property provider returns.
        getIcons().add(new Image(this.getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));
        root = new VBox();
        scene = new Scene(root, MAIN_WIDTH, MAIN_HEIGHT);
        scene.getStylesheets().add(VELTAVO.class.getResource("/views/keaesz.css").toExternalForm());

        topPane = new HBox();
        certlist = new ListView<CertificateWrapper>();
        certlist.setMinWidth(200);
        // Each list row shows the certificate as "subject CN - serial number", and text is set
        // only for non-null items.
        certlist.setCellFactory(new Callback<ListView<CertificateWrapper>, ListCell<CertificateWrapper>>() {
            @Override
            public ListCell<CertificateWrapper> call(ListView<CertificateWrapper> listView) {
                ListCell<CertificateWrapper> cell = new ListCell<CertificateWrapper>() {
                    @Override
                    protected void updateItem(CertificateWrapper item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getSubjectCN() + " - " + item.getSerialNumber());
                        }
                    }
                };
                return cell;
            }
        });
         // Every selection change feeds the details pane, and a cleared selection passes null,
         // which empties the text.
         certlist.getSelectionModel()
                     .selectedItemProperty()
                     .addListener(new ChangeListener<CertificateWrapper>() {
                         @Override
                         public void changed(
                             ObservableValue<? extends CertificateWrapper> ov,
                             CertificateWrapper old_val,
                             CertificateWrapper new_val) {
                             showDetails(new_val);
                         }
                     });
        certs = FXCollections.observableArrayList();

        certlist.setItems(certs);
        detailsView = new TextArea();

        detailsView.setWrapText(true);
        detailsView.setEditable(false);
        detailsView.setContextMenu(new ContextMenu());
        // Disabled so the details cannot be focused or edited, while the opacity overrides below
        // keep the text from being drawn faded.
        detailsView.setDisable(true); // show text in disabled state

        // keep the text area's scroll pane fully opaque while disabled
        Platform.runLater(() -> {
            ScrollPane pane = (ScrollPane) topPane.lookup(".scroll-pane");
            pane.setStyle("-fx-opacity: 1.0;");
        });

        detailsView.setStyle("-fx-opacity: 1.0;");

        topPane.getChildren().addAll(certlist, detailsView);

        okButton = new Button(Messages.getValue("certchooser.button.ok"));
        okButton.setMinSize(200, 50);
        okButton.setPrefSize(200, 50);
        okButton.setMaxSize(200, 50);
        okButton.getStyleClass().add("bluebutton");
        okButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                // OK requires a selection, otherwise a warning is shown over this window and the
                // stage stays open.
                if (certlist.getSelectionModel()
                    .getSelectedItem() != null) {
                    selected = certlist.getSelectionModel()
                        .getSelectedItem();
                    // The choice is pushed to the parent before hiding, so the pane is updated
                    // even if getSelected is never called.
                    parent.setSelectedCertificate(selected);
                    closeStage();
                } else {
                    FXPopupManager.showWarning(Messages.getValue("certchooser.alert.noselceted"),
                        scene.getWindow());
                }
            }
        });

        cancelButton = new Button(Messages.getValue("certchooser.button.cancel"));
        cancelButton.setPrefSize(200, 50);
        cancelButton.getStyleClass().add("bluebutton");
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                selected = null;
                closeStage();
            }
        });

        buttonsPane = new HBox(8);
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        buttonsPane.getChildren().addAll(okButton, cancelButton);
        buttonsPane.getStyleClass().add("buttonspane");

        root.getChildren().addAll(topPane, buttonsPane);

        // set up the scene
        HelpUtils.installHelp(scene);
        setScene(scene);
        setResizable(false);
        // Centres the window on the parent's window: for a parent at x=100 that is 1000 wide, x =
        // 100 + 500 - 350 = 250, and y is worked out the same way from MAIN_HEIGHT.
        setX(parent.getScene()
           .getWindow()
           .getX() + (parent.getScene()
                              .getWindow()
                              .getWidth() / 2) - (MAIN_WIDTH / 2));
        setY(parent.getScene()
           .getWindow()
           .getY() + (parent.getScene()
                              .getWindow()
                              .getHeight() / 2) - (MAIN_HEIGHT / 2));

        okButton.requestFocus();

    }


    // -------------------------------------------------------------------------------------------
    // PUBLIC FUNCTIONS
    // -------------------------------------------------------------------------------------------

    public void setCerts(List<CertificateWrapper> certs) {
        // Replaces the whole list, and the stored reference stays the one bound to certlist.
        this.certs.clear();
        this.certs.addAll(certs);
        // Selecting index 0 means OK works without a click. For an empty list nothing is selected
        // and the details stay as they were.
        if (certs.size() > 0) {
            certlist.getSelectionModel()
                .select(0);
            showDetails(certlist.getSelectionModel()
                            .getSelectedItem());
        }
    }

    // -------------------------------------------------------------------------------------------
    // PRIVATE FUNCTIONS
    // -------------------------------------------------------------------------------------------

    private void showDetails(CertificateWrapper cert) {
        if (cert != null) {
            // Builds labelled lines for serial, subject, issuer, validity and key type, and the
            // subject and issuer values are followed directly by the next label with no newline
            // added.
            aboutCert = Messages.getValue("cert.serialnumber") + " " + cert.getSerialNumber()
                + "\n" + Messages.getValue("cert.subject") + "\n" + cert.getSubject()
                + Messages.getValue("cert.issuer") + "\n" + cert.getIssuer() + Messages.getValue("cert.valid.from") + " " + cert
                .getValidFrom()
                + "\n" + Messages.getValue("cert.valid.to") + " " + cert.getValidTo() + "\n" + Messages.getValue("cert.pktype") + " "
                + cert.getPkType();
            detailsView.setText(aboutCert);
        } else {
            detailsView.setText(null);
        }
    }



    private void closeStage() {
        this.hide();
    }


    /**
     * Returns null if OK was never used successfully or Cancel was pressed last.
     */
    public CertificateWrapper getSelected() {
        return selected;
    }

}
