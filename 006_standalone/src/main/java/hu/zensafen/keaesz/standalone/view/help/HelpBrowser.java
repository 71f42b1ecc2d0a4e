/*
 * Shows a single glossary HTML page in a WebView that fills the region. It looks for the file
 * first in a help folder relative to the working directory, then under src/test/resources/help two
 * directories above the class-path root. When neither exists it shows an inline error page and
 * leaves contentURL null, so later scrollTo calls do nothing.
 */
package hu.zensafen.keaesz.standalone.view.help;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sima böngésző információs címlapok részére.
 */
public class HelpBrowser extends Region {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpBrowser.class);

  /**
   * Initialised as a field, so webEngine below can read its engine before the constructor body
   * runs.
   */
  final WebView browser = new WebView();
  final WebEngine webEngine = browser.getEngine();
  private String contentURL;

  /**
   * Konstruktor.
   */
  public HelpBrowser() {

    this.browser.setContextMenuEnabled(false);

    File helpLocation = new File("help/VELTAVO_glossary.htm");
    if (!helpLocation.exists()) {
      LOGGER.error("Nincs meg a súgó oldal: [" + helpLocation.getAbsolutePath() + "]");
      try {
        URL url = getClass().getResource("/");
        // The two getParentFile calls step up from the class-path root; for example a root of
        // project/target/classes leads to project.
        helpLocation = new File(url.toURI()).getParentFile().getParentFile();
        helpLocation =
            new File(helpLocation.getAbsolutePath() + "/src/test/resources/help/VELTAVO_glossary.htm");
        LOGGER.error("Súgó development mode-ban: [" + helpLocation.getAbsolutePath() + "]");
      } catch (Exception e) {
        LOGGER.debug("Nem sikerült a development env-ben betölteni a súgót.");
      }
    }

    try {
      if (helpLocation.exists()) {
        this.contentURL = helpLocation.toURI().toURL().toString();
        this.webEngine.load(contentURL);
      } else {
        this.webEngine.loadContent("<html><body><font color='red'>Nem sikerült betölteni a Súgót!</font></body></html>");
      }
    } catch (MalformedURLException ex) {
      LOGGER.error("Help content(.html) URL error", ex);
    }

    getChildren().add(this.browser);

  }

  
  /**
   * @return the webEngine
   */
  public WebEngine getWebEngine() {
    return this.webEngine;
  }

  @Override
  protected void layoutChildren() {
    double w = getWidth();
    double h = getHeight();

    // The WebView gets the whole width and height of the region.
    layoutInArea(this.browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
  }

  @Override
  protected double computePrefWidth(double height) {
    return 900;
  }

  @Override
  protected double computePrefHeight(double width) {
    return 600;
  }
  
  /**
   * Ugrik az adott szekcióhoz.
   * @param id szekció id
   */
  public void scrollTo(String id) {
    // Without a help file the error page stays.
    if (this.contentURL != null) {
      // Reloads the stored URL with a fragment, so the engine jumps to the matching anchor.
      this.webEngine.load(this.contentURL + "#" + id);
    }
  }
}
