/*
 * Shows the main help page in a WebView under a toolbar with a chapter combo box and a text search
 * that steps through hits. The constructor finds the help file the same way as the glossary view,
 * loads it and asks HelpUtils for a caption-to-anchor map that fills the combo. Enter with at
 * least three characters writes the HTML from HelpUtils.searchText to a temporary file, loads that
 * and collects its mark ids. contentURL then points at the temp page, so every scrollTo jumps
 * within the search result until reloadOriginal points it back at the help file and restores the
 * scroll position.
 */
package hu.zensafen.keaesz.standalone.view.help;

import hu.zensafen.keaesz.standalone.utils.HelpUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browser a help tartalmak részére. A felső sorában keresési elemekkel és szűrési lehetőséggel.
 * 
 */
public class HelpContentBrowser extends Region {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpContentBrowser.class);

  private static final String HELP_FOLDER = "help";
  private static final String HELP_FILENAME = "VELTAVO.htm";

  private String contentURL;

  private final HBox toolBar;
  private final HBox searchBar;
  private final HBox captionsBar;
  private final Label captionsLabel;
  private final TextField searchField;
  private final Label counterLabel;
  private final ComboBox<String> captionsCombo;
  private final Button nextButton;
  private final Button prevButton;

  final WebView browser = new WebView();
  final WebEngine webEngine = browser.getEngine();

  /**
   * Maps each caption to the anchor id given to scrollTo; it stays empty when the help file is
   * missing, which leaves the combo box empty.
   */
  private Map<String, String> captionMap = new HashMap<>();
  /**
   * Ids of the marks in the current search page, in the order HelpUtils returns them; null before
   * the first search with hits, cleared by reloadOriginal.
   */
  private List<String> markIDs;
  /**
   * Its position is looked up again with indexOf on every step, so a repeated id would always
   * resolve to its first occurrence.
   */
  private String selectedMark;
  File helpLocation;
  /**
   * Set together with scrollX and scrollY by reloadOriginal; the load listener uses them once and
   * resets the flag.
   */
  boolean needScroll;
  int scrollX;
  int scrollY;

  /**
   * Enter does nothing while the field still holds this text; editing or clearing the field allows
   * a new search.
   */
  String lastSearchedText = "";

  /**
   * Konstruktor.
   */
  public HelpContentBrowser() {

    this.getStyleClass().add("help-browser");

    this.browser.setContextMenuEnabled(false);

    this.helpLocation = new File(HELP_FOLDER + File.separator + HELP_FILENAME);
    if (!this.helpLocation.exists()) {

      LOGGER.error("Nincs meg a súgó oldal: [" + helpLocation.getAbsolutePath() + "]");

      try {
        URL url = getClass().getResource("/");
        // Walks two levels up from the class-path root and looks for the same file under
        // src/test/resources/help; a failure is only logged and leaves the missing path in place.
        this.helpLocation = new File(url.toURI()).getParentFile().getParentFile();
        this.helpLocation =
            new File(helpLocation.getAbsolutePath() + "/src/test/resources/help/" + HELP_FILENAME);
        LOGGER.error("Súgó development mode-ban: [" + helpLocation.getAbsolutePath() + "]");

      } catch (Exception e) {
        LOGGER.debug("Nem sikerült a development env-ben betölteni a súgót.");
      }
    }

    try {
      if (this.helpLocation.exists()) {

        this.contentURL = this.helpLocation.toURI().toURL().toString();
        this.webEngine.load(this.contentURL);
        // Captions are read straight from the file on disk, apart from the load started just
        // above.
        this.captionMap = HelpUtils.listHeaders(this.helpLocation);

      } else {
        this.webEngine
            .loadContent("<html><body><font color='red'>Nem sikerült betölteni a Súgót!</font></body></html>");
      }
    } catch (MalformedURLException ex) {
      LOGGER.error("Help content(.html) URL error", ex);
    }

    this.toolBar = new HBox(20);
    this.toolBar.getStyleClass().add("help-browser-toolbar");

    this.searchBar = new HBox(10);
    this.searchBar.setAlignment(Pos.CENTER_RIGHT);
    this.searchBar.getStyleClass().add("help-browser-toolbar");

    // célok közötti ugrókák
    this.nextButton = new Button("Következő");
    // Both step buttons stay disabled until a search finds marks.
    this.nextButton.setDisable(true);
    this.nextButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        showNextMark();
      }
    });

    this.prevButton = new Button("Előző");
    this.prevButton.setDisable(true);
    this.prevButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        showPrevMark();
      }
    });

    this.counterLabel = new Label();

    this.searchField = new TextField();
    this.searchField.setPromptText("Keresés...(min. 3 karakter)");
    this.searchField.getStyleClass().add("search-field");
    this.searchField.getStyleClass().add("search-field-red");

    this.searchField.setOnKeyPressed(keyEvent -> {

      // The text is remembered even when too short to search, so a second Enter on the same short
      // text does not reload the page again.
      if (keyEvent.getCode() == KeyCode.ENTER
          && !this.lastSearchedText.equals(this.searchField.getText())) {

        this.lastSearchedText = this.searchField.getText();

        // Three or more characters, the same threshold at which the text listener turns the field
        // green.
        if (this.searchField.getText().length() > 2) {

          String newHTML = null;
          try {
            newHTML =
                HelpUtils.searchText(this.helpLocation, this.searchField.getText(),
                    this.helpLocation.getParentFile().toURI().toURL().toString());

          } catch (MalformedURLException ex) {
            java.util.logging.Logger.getLogger(HelpContentBrowser.class.getName()).log(Level.SEVERE, null, ex);
          }

          // A null result means no hits and takes the else branch, which returns to the original
          // page.
          if (newHTML != null) {

            try {
              // Each search writes a new temp file that is deleted when the JVM exits; the HTML is
              // encoded to Cp1250 bytes before writing.
              File searchFile = File.createTempFile("search_", ".htm");
              searchFile.deleteOnExit();
              FileUtils.writeByteArrayToFile(searchFile, newHTML.getBytes("Cp1250"));
              // From here scrollTo, including caption jumps, targets the search page instead of
              // the help file.
              this.contentURL = searchFile.toURI().toURL().toString();
              this.webEngine.load(this.contentURL);

              // Mark ids come from the written file, not from the WebView.
              this.markIDs = HelpUtils.getMarkIDs(searchFile);

              // With no marks the search page is still shown, while the counter and buttons keep
              // their earlier state.
              if (this.markIDs != null && this.markIDs.size() > 0) {
                this.selectedMark = this.markIDs.get(0);
                // The counter is 1-based: the first of 7 marks shows "1 / 7".
                this.counterLabel.setText(this.markIDs.indexOf(this.selectedMark) + 1 + " / "
                    + this.markIDs.size());
                this.prevButton.setDisable(false);
                this.nextButton.setDisable(false);
                // Loads the temp URL again with the first mark as fragment.
                scrollTo(this.selectedMark);
              }

            } catch (IOException ex) {
              LOGGER.error("IO error", ex);
            }

          } else {
            reloadOriginal();
            this.counterLabel.setText("Nincs találat");
            this.prevButton.setDisable(true);
            this.nextButton.setDisable(true);
          }

        } else {
          // Fewer than three characters returns to the original page.
          reloadOriginal();
        }

        keyEvent.consume();

      } else if (keyEvent.getCode() == KeyCode.RIGHT) {
        showNextMark();
        keyEvent.consume();

      } else if (keyEvent.getCode() == KeyCode.LEFT) {
        showPrevMark();
        keyEvent.consume();
      }

    });

    this.searchField.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(final ObservableValue<? extends String> observable, final String oldValue,
          final String newValue) {

        // Clearing the field restores the original page and forgets the last search, so Enter
        // searches the same text again.
        if (newValue == null || newValue.isEmpty()) {
          HelpContentBrowser.this.lastSearchedText = "";
          reloadOriginal();
          HelpContentBrowser.this.searchField.getStyleClass().remove("search-field-green");
          HelpContentBrowser.this.searchField.getStyleClass().add("search-field-red");

        } else {

          if (newValue.length() > 2) {
            HelpContentBrowser.this.searchField.getStyleClass().remove("search-field-red");
            HelpContentBrowser.this.searchField.getStyleClass().add("search-field-green");

          } else {
            HelpContentBrowser.this.searchField.getStyleClass().remove("search-field-green");
            HelpContentBrowser.this.searchField.getStyleClass().add("search-field-red");
          }
        }
      }
    });

    this.searchBar.getChildren().addAll(this.counterLabel, this.searchField, this.prevButton,
        this.nextButton);

    this.captionsBar = new HBox(10);
    this.captionsBar.setAlignment(Pos.CENTER_LEFT);
    this.captionsBar.getStyleClass().add("help-browser-toolbar");

    this.captionsLabel = new Label("Fejezetek:");

    this.captionsCombo = new ComboBox<>();

    // TreeSet sorts captions alphabetically and drops duplicates; the list is filled once, from
    // the file found at construction.
    SortedSet<String> captions = new TreeSet<>(this.captionMap.keySet());
    this.captionsCombo.getItems().addAll(captions);

    // Closing the popup jumps to the selected caption even when it did not change, so choosing the
    // same chapter again scrolls back to it; a new choice also fires the value listener below and
    // loads twice.
    this.captionsCombo.showingProperty().addListener((obs, wasShowing, isShowing) -> {
      if (!isShowing) {
        scrollTo(this.captionMap.get(this.captionsCombo.getSelectionModel().getSelectedItem()));
      }
    });

    this.captionsCombo.valueProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue ov, String oldValue, String newValue) {
        scrollTo(HelpContentBrowser.this.captionMap.get(newValue));
      }
    });

    this.captionsBar.getChildren().addAll(this.captionsLabel, this.captionsCombo);

    this.toolBar.getChildren().addAll(this.captionsBar, this.searchBar);

    // Only the captions bar grows, which pushes the right-aligned search bar to the right edge.
    HBox.setHgrow(this.captionsBar, Priority.ALWAYS);

    // konténer
    getChildren().addAll(this.toolBar, this.browser);
  }

  @Override
  protected void layoutChildren() {
    double w = getWidth();
    double h = getHeight();

    // The browser starts below the toolbar and takes the rest of the height.
    double tbHeight = this.toolBar.prefHeight(w);
    // With a height of 600 and a toolbar preferring 40, the browser gets the remaining 560
    // starting at y 40.
    layoutInArea(this.toolBar, 0, 0, w, tbHeight, 0, HPos.CENTER, VPos.CENTER);
    layoutInArea(this.browser, 0, tbHeight, w, h - tbHeight, 0, HPos.CENTER, VPos.CENTER);
  }

  @Override
  protected double computePrefWidth(double height) {
    return 900;
  }

  @Override
  protected double computePrefHeight(double width) {
    return 600;
  }

  public WebEngine getWebEngine() {
    return this.webEngine;
  }

  /**
   * Ugrik az adott szekcióhoz.
   * 
   * @param id szekció id
   */
  public void scrollTo(String id) {
    // Without a help file the error page stays.
    if (this.contentURL != null) {
      this.webEngine.load(this.contentURL + "#" + id);
    }
  }

  /**
   * Görget adott koordinátokra.
   * 
   * @param x
   * @param y
   */
  private void scrollTo(int x, int y) {
    // Runs as script inside the loaded page; x and y are page pixel offsets.
    this.webEngine.executeScript("window.scrollTo(" + x + ", " + y + ")");
  }

  /**
   * @return the vScrollValue
   */
  private int getVScrollValue() {
    // The page body's vertical scroll offset, read through script.
    return (Integer) this.webEngine.executeScript("document.body.scrollTop");
  }

  /**
   * @return the hScrollValue
   */
  private int getHScrollValue() {
    return (Integer) this.webEngine.executeScript("document.body.scrollLeft");
  }

  private void showNextMark() {
    // Steps only while the current mark is not the last, with no wrap-around; after reloadOriginal
    // clears the list, the isEmpty check makes this a no-op.
    if (this.markIDs != null && !this.markIDs.isEmpty()
        && this.markIDs.indexOf(this.selectedMark) < this.markIDs.size() - 1) {
      // With 5 marks and the second selected, index 1 moves to index 2 and the counter shows "3 /
      // 5".
      this.selectedMark = this.markIDs.get(this.markIDs.indexOf(this.selectedMark) + 1);
      scrollTo(this.selectedMark);
      this.counterLabel.setText(this.markIDs.indexOf(this.selectedMark) + 1 + " / "
          + this.markIDs.size());
    }
  }

  private void showPrevMark() {
    // Mirrors showNextMark and stops at the first mark.
    if (this.markIDs != null && !this.markIDs.isEmpty() 
        && this.markIDs.indexOf(this.selectedMark) > 0) {
      this.selectedMark = this.markIDs.get(this.markIDs.indexOf(this.selectedMark) - 1);
      scrollTo(this.selectedMark);
      this.counterLabel.setText(this.markIDs.indexOf(this.selectedMark) + 1 + " / "
          + this.markIDs.size());
    }
  }

  private void reloadOriginal() {
    try {
      // Offsets are read from the page shown right now, before the load below replaces it.
      this.scrollX = getHScrollValue();
      this.scrollY = getVScrollValue();
      this.needScroll = true;
      this.contentURL = this.helpLocation.toURI().toURL().toString();

      // Clearing keeps the list object; the buttons stay enabled but the step methods see an empty
      // list and do nothing.
      if (this.markIDs != null) {
        this.markIDs.clear();
      }

      this.counterLabel.setText("");

      this.webEngine.load(this.contentURL);

      // A new listener is added on every call and removes itself once a load succeeds; the
      // needScroll flag keeps only one restore per reload.
      this.webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
        @Override
        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
          if (newState == Worker.State.SUCCEEDED) {
            if (HelpContentBrowser.this.needScroll) {
              scrollTo(HelpContentBrowser.this.scrollX, HelpContentBrowser.this.scrollY);
              HelpContentBrowser.this.needScroll = false;
            }
            // The listener removes itself only on SUCCEEDED; after a failed or cancelled load it
            // stays attached until a later load succeeds.
            ov.removeListener(this);
          }
        }
      });

    } catch (MalformedURLException ex) {
      LOGGER.error("Help content(.html) URL error", ex);
    }
  }
}
