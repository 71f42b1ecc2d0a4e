/*
 * Builds undecorated, application-modal dialog windows with a colored title row, a content area
 * filled by subclasses and a bottom row of result buttons. The stage exists from construction, but
 * the scene graph is built only when show or showAndWait calls finalizePopup. That method runs
 * init, sizes the stage from getContentHeight plus the measured title and bottom rows, and centers
 * it over the owner. Setters for owner, button set, button pane and expandable pane therefore only
 * take effect if called before showing. A pressed button records its AlertResult and hides the
 * stage, after which getResult reports it.
 */
package hu.zensafen.common.javafx.popup;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The type Fx popup.
 */
public abstract class FXPopup {

    /**
     * The constant DEFAULT_WIDTH.
     */
    public static final int DEFAULT_WIDTH = 350;
    /**
     * The constant DEFAULT_HEIGHT.
     */
    public static final int DEFAULT_HEIGHT = 200;
    /**
     * Lower limit of the computed scene height, before border insets are added.
     */
    private static final int MIN_HEIGHT = 140;
    public static final int ICON_WIDTH = 40;
    public static final int ICON_HEIGHT = 40;
    public static final int BUTTON_WIDTH = 75;
    public static final Insets DEFAULT_BUTTON_PADDING = new Insets(5, 15, 15, 15);
    /**
     * Its stroke width of 2 gives 2-pixel insets, which getStageHeight doubles and adds.
     */
    public static final Border DEFAULT_BORDER = new Border(new BorderStroke(Color.web("#5E5548"), 
            BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(2)));
    public static final Insets DEFAULT_CONTENT_PADDING = new Insets(5, 15, 0, 15);

    /**
     * The Stage.
     */
    protected Stage stage;
    /**
     * The Root.
     */
    protected BorderPane root;
    /**
     * The Scene.
     */
    protected Scene scene;
    /**
     * The Title pane.
     */
    protected HBox titlePane;
    /**
     * The Icon pane.
     */
    protected HBox iconPane;
    /**
     * The Title label.
     */
    protected Label titleLabel;
    /**
     * The Icon image view.
     */
    protected ImageView iconImageView;
    /**
     * The Icon warning.
     */
    protected final Image iconWarning = new Image(getClass().getResource("/images/fxtools-warning.png").toExternalForm());
    /**
     * The Icon info.
     */
    protected final Image iconInfo = new Image(getClass().getResource("/images/fxtools-info.png").toExternalForm());
    /**
     * The Icon error.
     */
    protected final Image iconError = new Image(getClass().getResource("/images/fxtools-error.png").toExternalForm());
    /**
     * The Icon confirm.
     */
    protected final Image iconConfirm = new Image(getClass().getResource("/images/fxtools-confirm.png").toExternalForm());
    /**
     * The Content pane.
     */
    protected Pane contentPane;
    /**
     * The Dialog content pane.
     */
    protected Pane dialogContentPane;
    /**
     * The Expandable dialog content pane.
     */
    protected Pane expandableDialogContentPane;
    /**
     * The Bottom pane.
     */
    protected Pane bottomPane;
    /**
     * The Button pane.
     */
    protected Pane buttonPane;
    /**
     * Created only when an expandable pane was set and the default bottom pane is built.
     */
    private Button expandButton;
    private ImageView downImageView;
    private ImageView upImageView;
    /**
     * Set when the button set is NONE; it makes the popup close itself shortly after showing.
     */
    private boolean needEffect;

    /**
     * The Width.
     */
    protected double width = DEFAULT_WIDTH;
    /**
     * The Expanded.
     */
    protected boolean expanded;
    /**
     * The Expandable.
     */
    protected boolean expandable;

    /**
     * The Title.
     */
    protected final String title;
    /**
     * The Type.
     */
    protected final AlertType type;
    /**
     * The Owner.
     */
    protected Window owner;
    /**
     * The Button set.
     */
    protected AlertButtonSet buttonSet;
    /**
     * The Result.
     */
    protected AlertResult result;

    /**
     * Instantiates a new Fx popup.
     *
     * @param type the type
     * @param title the title
     */
    protected FXPopup(final AlertType type, final String title) {
        // The stage is created here rather than in init, so event handlers can be attached through
        // addEventHandler before the popup is shown.
        this.type = type;
        this.title = title;
        stage = new Stage();
    }

    /**
     * Init.
     */
    protected void init() {
        // Subclasses call this first and then add their nodes to contentPane, which is only
        // non-null after this method has run.
        root = new BorderPane();
        root.setBorder(DEFAULT_BORDER);
        root.setId("fxpopup");

        createTitlePane();

        contentPane = new VBox(5);
        contentPane.setId("fxpopup-content");
        contentPane.setPadding(DEFAULT_CONTENT_PADDING);
        root.setCenter(contentPane);

        // A pane supplied through setButtonPane replaces the default one. In that case the button
        // set and the expandable flag are not used, and buttonPane stays null.
        if (bottomPane == null) {
            createButtonPane();
        }

        root.setBottom(bottomPane);

        scene = new Scene(root);
        root.getStyleClass().add("root");
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Owner, modality and style must be set before the stage is first shown, which is why init
        // runs inside finalizePopup ahead of show.
        stage.initOwner(owner);

        scene.getStylesheets().add(FXPopup.class.getResource("/view/popup.css").toExternalForm());

        // ENTER fires the focused button
        scene.setOnKeyPressed((KeyEvent event) -> {
            // Consuming the event stops it from reaching other key handlers once the focused
            // button has fired.
            if (event.getCode() == KeyCode.ENTER && scene.getFocusOwner() instanceof Button) {
                ((Button) scene.getFocusOwner()).fire();
                event.consume();
            }
        });
    }

    /**
     * Show.
     */
    public void show() {
        finalizePopup();
        stage.show();
    }

    /**
     * Show and wait.
     */
    public void showAndWait() {
        finalizePopup();
        stage.showAndWait();
    }

    /**
     * Sizing happens after init because the height is measured from the built scene graph. Without
     * an owner the popup is not positioned here. Example: an owner at x 100 with width 800 and a
     * popup width of 350 puts the popup at x = 100 + 400 - 175 = 325.
     */
    private void finalizePopup() {
        init();
        stage.setWidth(width);
        stage.setHeight(getStageHeight());

        if (owner != null) {
            stage.setX(owner.getScene().getWindow().getX() + owner.getScene().getWindow().getWidth() / 2 - stage.getWidth() / 2);
            stage.setY(owner.getScene().getWindow().getY() + owner.getScene().getWindow().getHeight() / 2 - stage.getHeight() / 2);
        }

        // The auto-hide timer starts just before the stage is shown.
        if (needEffect) {
            makeEffect();
        }
    }

    /**
     * Add event handler.
     *
     * @param eventType the event type
     * @param eventHandler the event handler
     */
    public final void addEventHandler(EventType eventType, EventHandler eventHandler) {
        stage.addEventHandler(eventType, eventHandler);
    }

    /**
     * Sets content pane.
     *
     * @param contentPane the content pane
     */
    public final void setContentPane(Pane contentPane) {
        this.dialogContentPane = contentPane;
    }

    /**
     * Sets expandable content pane.
     *
     * @param expandableContentPane the expandable content pane
     */
    public final void setExpandableContentPane(Pane expandableContentPane) {
        expandableDialogContentPane = expandableContentPane;
        expandable = true;
    }

    /**
     * Sets owner.
     *
     * @param owner the owner
     */
    public final void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * Sets button set.
     *
     * @param buttonset the buttonset
     */
    public final void setButtonSet(AlertButtonSet buttonset) {
        buttonSet = buttonset;
    }

    /**
     * Sets button pane.
     *
     * @param buttonPane the button pane
     */
    public final void setButtonPane(Pane buttonPane) {
        bottomPane = buttonPane;
    }

    private double getStageHeight() {
        // applyCss and layout run first so the title and bottom panes report laid-out heights
        // instead of 0.
        root.applyCss();
        root.layout();
        double sceneHeight = getContentHeight() + titlePane.getHeight() + bottomPane.getHeight();

        // Traced: 30 + 70 + 40 = 140 is not below MIN_HEIGHT and so is raised to DEFAULT_HEIGHT
        // 200. A total of 100 becomes 140, and 260 stays 260. Twice the top border inset is then
        // added, which is 4 with the default border.
        if (sceneHeight < MIN_HEIGHT) {
            sceneHeight = MIN_HEIGHT;
        } else {
            sceneHeight = sceneHeight > DEFAULT_HEIGHT ? sceneHeight : DEFAULT_HEIGHT;
        }

        return sceneHeight + 2 * root.getBorder().getInsets().getTop();
    }

    /**
     * Gets content height.
     *
     * @return the content height
     */
    protected abstract double getContentHeight();

    private void makeEffect() {
        // A 500 ms pause that hides the stage when it ends; with showAndWait this also ends the
        // wait.
        PauseTransition pause = new PauseTransition(Duration.millis(500));
        pause.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.hide();
            }
        });
        pause.play();
    }

    /**
     * Sets popup width.
     *
     * @param width the width
     */
    public void setPopupWidth(final double width) {
        // Read by subclasses when measuring content, as the message popup does to wrap its text.
        // It is also refreshed from the stage when the expand button is toggled.
        this.width = width;
    }

    private void createTitlePane() {
        titlePane = new HBox(10);
        titlePane.setId("fxpopup-title");
        titlePane.setAlignment(Pos.CENTER_RIGHT);
        titlePane.setPrefHeight(70);
        titlePane.getStyleClass().add("header");
        
        titleLabel = new Label(title);

        HBox titleMessagePanel = new HBox();
        titleMessagePanel.setAlignment(Pos.CENTER_LEFT);
        titleMessagePanel.getChildren().add(titleLabel);
        // The growing label box pushes the icon or progress indicator to the right edge.
        HBox.setHgrow(titleMessagePanel, Priority.ALWAYS);
        titlePane.getChildren().add(titleMessagePanel);

        iconImageView = new ImageView();
        iconImageView.setFitWidth(ICON_WIDTH);
        iconImageView.setFitHeight(ICON_HEIGHT);

        // Each type sets its icon and header style class. PROGRESS adds an indeterminate
        // ProgressIndicator instead of an image, which is why the image view is left out below.
        switch (type) {
            case WARNING:
                iconImageView.setImage(iconWarning);
                titlePane.getStyleClass().add("warning-header");
                break;
            case ERROR:
                iconImageView.setImage(iconError);
                titlePane.getStyleClass().add("error-header");
                break;
            case INFO:
                iconImageView.setImage(iconInfo);
                titlePane.getStyleClass().add("info-header");
                break;
            case CONFIRM:
                iconImageView.setImage(iconConfirm);
                titlePane.getStyleClass().add("confirm-header");
                break;
            case PROGRESS:
                titlePane.getStyleClass().add("progress-header");
                ProgressIndicator pi = new ProgressIndicator();
                pi.setPrefSize(ICON_WIDTH, ICON_HEIGHT);
                titlePane.getChildren().add(pi);
                break;
            default:
                break;
        }

        if (type != AlertType.PROGRESS) {
            titlePane.getChildren().add(iconImageView);
        }

        root.setTop(titlePane);
    }

    private void createButtonPane() {
        if (bottomPane == null) {
            bottomPane = new HBox(10);
            bottomPane.setPadding(DEFAULT_BUTTON_PADDING);
            buttonPane = new HBox(10);
            ((HBox) buttonPane).setAlignment(Pos.BOTTOM_RIGHT);

            switch (buttonSet) {
                case NONE:
                    // With no buttons, the content keeps a minimum height of 46 and the popup is
                    // marked to close itself 500 ms after showing. getResult then stays null.
                    contentPane.setMinHeight(46);
                    needEffect = true;
                    break;
                case OK_CANCEL:
                    buttonPane.getChildren().addAll(createButton("OK", AlertResult.OK),
                            createButton("Mégsem", AlertResult.CANCEL));
                    break;
                case YES_NO:
                    buttonPane.getChildren().addAll(createButton("Igen", AlertResult.YES),
                            createButton("Nem", AlertResult.NO));
                    break;
                case YES_NO_CANCEL:
                    buttonPane.getChildren().addAll(createButton("Igen", AlertResult.YES),
                            createButton("Nem", AlertResult.NO),
                            createButton("Mégsem", AlertResult.CANCEL));
                    break;
                // OK falls to this branch and gets a single OK button.
                default:
                    buttonPane.getChildren().add(createButton("OK", AlertResult.OK));
                    break;
            }

            // The arrow images are the expand button's graphics: down while collapsed, up while
            // expanded.
            Image downIcon = new Image(getClass().getResource("/images/fxtools-down.png").toExternalForm());
            downImageView = new ImageView(downIcon);
            downImageView.setFitHeight(15);
            downImageView.setFitWidth(15);

            Image upIcon = new Image(getClass().getResource("/images/fxtools-up.png").toExternalForm());
            upImageView = new ImageView(upIcon);
            upImageView.setFitHeight(15);
            upImageView.setFitWidth(15);

            // expandable only becomes true through setExpandableContentPane, so that call must
            // come before showing.
            if (expandable) {
                addExpandableButton();
            }

            bottomPane.getChildren().add(buttonPane);
            // Letting the button box grow keeps the result buttons on the right while an expand
            // button stays on the left.
            HBox.setHgrow(buttonPane, Priority.ALWAYS);
        }
    }

    /**
     * Add expandable button.
     */
    protected void addExpandableButton() {
        HBox expandPanel = new HBox();
        expandPanel.setAlignment(Pos.CENTER_LEFT);
        expandButton = new Button("Részletek");
        expandButton.setMinWidth(BUTTON_WIDTH);
        expandButton.setGraphic(downImageView);
        expandButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Toggles the extra pane in and out of the content column. The flag flips only
                // after the change, so getContentHeight below sees the new state.
                if (!expanded) {
                    contentPane.getChildren().add(expandableDialogContentPane);

                } else {
                    contentPane.getChildren().remove(expandableDialogContentPane);
                }

                expanded = !expanded;
                expandButton.setText(expanded ? "Bezár" : "Részletek");
                expandButton.setGraphic(expanded ? upImageView : downImageView);
                // Copies the current stage width back into width so subclass height calculations
                // use the size actually shown, then re-measures and resizes the stage height.
                setPopupWidth(stage.getWidth());
                stage.setHeight(getStageHeight());
            }
        });
        expandPanel.getChildren().add(expandButton);
        bottomPane.getChildren().add(expandPanel);
    }

    /**
     * Create button button.
     *
     * @param text the text
     * @param actionResult the action result
     * @return the button
     */
    public Button createButton(final String text, final AlertResult actionResult) {
        Button button = new Button(text);
        // The id joins the caption: for example, OK gives fxpopup-OKButton, which stylesheets or
        // lookups can target.
        button.setId("fxpopup-" + text + "Button");

        button.setOnAction((ActionEvent e) -> {
            // The result is stored before hiding, so code running after showAndWait returns can
            // read it through getResult.
            result = actionResult;
            stage.hide();
        });

        button.setMinWidth(BUTTON_WIDTH);

        return button;
    }

    /**
     * Hide.
     */
    public void hide() {
        // Closes without touching result, so a popup hidden this way keeps the last result, which
        // is null if no button was pressed.
        stage.hide();
    }

    /**
     * Gets result.
     *
     * @return the result
     */
    public AlertResult getResult() {
        return result;
    }

    /**
     * The enum Alert button set.
     */
    public enum AlertButtonSet {
        /**
         * NONE shows no buttons and auto-closes the popup; the others choose which result buttons
         * appear.
         */
        NONE, OK, OK_CANCEL, YES_NO, YES_NO_CANCEL
    }

    /**
     * The enum Alert result.
     */
    public enum AlertResult {
        /**
         * One value per result button; the NONE set never produces one.
         */
        OK, YES, NO, CANCEL
    }

    /**
     * The enum Alert type.
     */
    public enum AlertType {
        /**
         * Selects the header icon and style class; PROGRESS replaces the icon with a progress
         * indicator.
         */
        WARNING, INFO, ERROR, CONFIRM, PROGRESS
    }

}
