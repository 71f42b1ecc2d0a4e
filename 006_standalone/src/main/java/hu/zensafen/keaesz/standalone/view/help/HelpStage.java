/*
 * Builds the help window: a titled stage with the application icon, whose scene holds a
 * HelpTabPane anchored to all four edges and styled with keaesz.css. Callers reach the content
 * browser through getContentBrowser, which also switches to its tab. reOpen hides the window and
 * shows it again at the same screen position.
 */
package hu.zensafen.keaesz.standalone.view.help;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.msg.Messages;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Súgó ablak stage.
 * 
 */
public class HelpStage extends Stage {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpStage.class);

  private Scene scene;
  private HelpTabPane helpTabPane;

  /**
   * Konstruktor.
   */
  public HelpStage() {
    init();
  }

  private void init() {
    setTitle(Messages.getValue("help.title"));

    this.getIcons().add(new Image(
        getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));

    this.helpTabPane = new HelpTabPane();

    final AnchorPane anchorPane = new AnchorPane();
    // The four zero anchors make the tab pane follow the window size.
    AnchorPane.setTopAnchor(this.helpTabPane, 0.0);
    AnchorPane.setBottomAnchor(this.helpTabPane, 0.0);
    AnchorPane.setLeftAnchor(this.helpTabPane, 0.0);
    AnchorPane.setRightAnchor(this.helpTabPane, 0.0);

    anchorPane.getChildren().add(this.helpTabPane);

    // The colour fills the scene behind the pane.
    this.scene = new Scene(anchorPane, Color.web("#666970"));
    this.scene
        .getStylesheets()
        .add(getClass().getResource("/views/keaesz.css").toExternalForm());

    setScene(this.scene);
  }
  
  /**
   * @return the contentBrowser
   */
  public HelpContentBrowser getContentBrowser() {
    return this.helpTabPane.getContentBrowser();
  }
  
  /**
   * Újranyitja az ablakot az eredeti helyzetéhez képest.
   */
  public void reOpen() {
    // Position is read before hide and written back before show, so show reuses the saved
    // coordinates.
    double x = this.getX();
    double y = this.getY();
    this.hide();
    this.setX(x);
    this.setY(y);
    this.show();
  }
}
