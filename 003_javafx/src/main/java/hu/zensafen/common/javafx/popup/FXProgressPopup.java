package hu.zensafen.common.javafx.popup;

import hu.zensafen.common.javafx.FXUtils;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

/**
 *  A {@link FXProgressPopup} egy "várakoztató" ablak JavaFX-ben. Ez tipikusan
 *   egy indeterminált hosszúságú, hátterben futó eseményre használható, melyről
 *   a felhasználó tudatást szeretnénk nyújtani.
 *  Példa:
 *   <pre><code>
 *       public void doSlowService() {
 *           FXProgressPopup popup = new FXProgressPopup("Kis türelmet...");
 *           popup.show();
 *           ...
 *           popup.close();
 *       }
 *   </code></pre>
 *  Gyerekosztályok készülhetnek konkrétabb célokra, mint például egy progress-bar jelenítésére.
 */
public class FXProgressPopup extends FXPopup {
    private static final String DEFAULT_TITLE = "Kérem várjon...";

    // panel for the message
    private HBox messagePanel;

    // message
    protected final String message;

    private ProgressIndicator indicator;

    private Button cancelButton;

    /** Konstruktor cím és egyéni üzenet paraméterrel */
    public FXProgressPopup(final String title, final String message) {
        super(AlertType.PROGRESS, title);
        this.message = message;

        // Sets the default button set; setButtonEventHandler later replaces the button pane with
        // the cancel button.
        setButtonSet(AlertButtonSet.OK);
    }

    /**
     * Konstruktor üzenet és szülő paraméterrel
     *
     * @param message - Megjelenítendő üzenet
     * @param owner   - Szülő
     */
    public FXProgressPopup(final String message, Window owner) {
        this(DEFAULT_TITLE, message);
        setOwner(owner);
    }

    /**
     * Konstruktor csak üzenet paraméterrel
     *
     * @param message Megjelenítendő üzenet
     */
    public FXProgressPopup(final String message) {
        this(DEFAULT_TITLE, message);
    }

    /**
     * Felveszi a komponensek összekapcsolásait (láthatóság / placement) az ablak panel hierarchiájába.
     */
    @Override
    protected void init() {
        super.init();

        // indicator az "infinite"-ra állítva
        indicator = new ProgressIndicator();
        // The indicator is only sized here and is not added to any panel in this method.
        indicator.setPrefSize(ICON_WIDTH, ICON_HEIGHT);

        // üzenet panel
        messagePanel = new HBox();
        messagePanel.setAlignment(Pos.BASELINE_LEFT);

        // üzenet címke
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messagePanel.getChildren().add(messageLabel);
        // The message panel goes into contentPane after whatever super.init() added, so it appears
        // below that content.
        contentPane.getChildren().add(messagePanel);
    }

    /**
     * Visszadja az ablak tartalmi részének számított szükséges méretét.
     * @return - Szükséges méret pixelben.
     */
    @Override
    protected double getContentHeight() {
        // vízszintes margók és keretek összege
        double horizontalMargin =
                root.getPadding().getLeft() + root.getPadding().getRight()
                        + contentPane.getPadding().getLeft() + contentPane.getPadding().getRight()
                        + root.getBorder().getInsets().getLeft() + root.getBorder().getInsets().getRight();

        // a messagePanel könnyen állhat több sort - ennek a számolása
        double verticalMargin =
                contentPane.getPadding().getTop() + contentPane.getPadding().getBottom();
        // Only the message text's wrapped height counts, measured at the popup width minus the
        // horizontal paddings and border insets.
        double height = FXUtils.getTextHeight(
                message,
                width - horizontalMargin
        );

        // Adds the content pane's top and bottom padding; a subclass adds its own parts on top of
        // this value.
        return height + verticalMargin;
    }

    private Pane createButtonPane() {
        // Rebuilds bottomPane and buttonPane on each call, so calling it again discards the
        // previous buttons.
        bottomPane = new HBox(10);
        bottomPane.setPadding(DEFAULT_BUTTON_PADDING);

        // gombok jobbra lent igazítva
        buttonPane = new HBox(10);
        ((HBox) buttonPane).setAlignment(Pos.BOTTOM_RIGHT);
        // cancelButton must already exist, so this is only reached through setButtonEventHandler.
        buttonPane.getChildren().add(cancelButton);
        bottomPane.getChildren().add(buttonPane);
        // Letting buttonPane grow across the bottom row keeps the bottom-right alignment at the
        // window's right edge.
        HBox.setHgrow(buttonPane, Priority.ALWAYS);
        return bottomPane;
    }

    /**
     * Megjeleníti az alapértelmezett "Megszakít" gombot és beállítja az EventHandler-t a gombnyomás lekezelő kódjára.
     * @param handler - EventHandler
     */
    public void setButtonEventHandler(EventHandler handler) {
        // Each call creates a new cancel button with a hard-coded label, replacing any earlier
        // one.
        cancelButton = new Button("Megszakít");
        cancelButton.setOnAction(handler);
        setButtonPane(createButtonPane());
    }
}
