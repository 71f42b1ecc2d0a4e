/*
 * Builds the main selection view: a tab pane with a signing tab, a checking tab and an extension
 * tab, each holding its own grid, above a right-aligned button bar. The bar shows the action
 * buttons of one grid at a time, and a selection listener on the tab pane swaps in the buttons of
 * the newly chosen tab's grid. The order of the tabs depends on the EKAT flag. The two public
 * update methods pass settings changes on to the signing grid only.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.msg.Messages;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SelectPane extends BorderPane {

    @SuppressWarnings("unused")
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectPane.class);

    private final VELTAVO app;

    private TabPane tabPane;

    private SigningGrid signGrid;

    private CheckingGrid checkGrid;

    private SigningGrid extendGrid;

    private Tab signTab;

    private Tab checkTab;

    private Tab extendTab;

    private HBox buttonsPane;

    public SelectPane(VELTAVO app) {
        this.app = app;
        init();
    }

    private void init() {
        tabPane = new TabPane();

        buttonsPane = new HBox();
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        buttonsPane.setSpacing(8);
        buttonsPane.getStyleClass().add("buttonspane");

        // Each setButtons call replaces the bar's contents, so after these two calls the bar holds
        // the extension grid's buttons until a tab selection changes it.
        signGrid = new SigningGrid(app, false);
        setButtons(signGrid.getButtons());
        extendGrid = new SigningGrid(app, true);
        setButtons(extendGrid.getButtons());
        checkGrid = new CheckingGrid(app);

        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        signTab = new Tab();
        signTab.setId("signTab");
        signTab.setText(Messages.getValue("tab.signing"));

        checkTab = new Tab();
        checkTab.setId("checkTab");
        checkTab.setText(Messages.getValue("tab.checking"));

        extendTab = new Tab();
        extendTab.setText(Messages.getValue("tab.extend"));
        extendTab.setId("extendTab");

        signTab.setContent(signGrid);
        checkTab.setContent(checkGrid);
        extendTab.setContent(extendGrid);

        // Registered before the tabs are added, so any selection made while they are added also
        // updates the bar. The cast requires every tab's content to be a SelectGrid.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab oldTab, Tab newTab) {
                setButtons(((SelectGrid)newTab.getContent()).getButtons());
            }
        });

        // Signing always comes first; with EKAT enabled the checking tab is second, otherwise the
        // extension tab is.
        if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            tabPane.getTabs().addAll(signTab, checkTab, extendTab);
        } else {
            tabPane.getTabs().addAll(signTab, extendTab, checkTab);
        }

        setCenter(tabPane);
        setBottom(buttonsPane);
    }

    /**
     * Clears before adding, because a JavaFX node can have only one parent and the bar must show a
     * single grid's buttons.
     */
    private void setButtons(List<Button> buttons) {
        if (buttonsPane.getChildren() != null) {
            buttonsPane.getChildren().clear();
        }
        buttonsPane.getChildren().addAll(buttons);
    }

    /**
     * Only the signing grid is updated, since a SigningGrid built in extend mode has no timestamp
     * checkbox to update.
     */
    public void updateTimestampCheckbox() {
        signGrid.updateTimestampCheckbox();
    }

    public void updateEKATDir() {
        signGrid.updateEKATDir();
    }
}
