/*
 * Exercises the help window on the shipped help/VELTAVO.htm. It checks HelpContentBrowser's
 * chapter list, search counter and next-hit button, HelpKeys ids against the anchors of that file,
 * HelpUtils' id lookup by mode, and the marks that HelpUtils.searchText places. Browsers are built
 * and driven on the FX thread through onFx, and the configuration's expert flag is restored in
 * finally. The help file is opened by a path relative to the working directory, so the tests need
 * the module folder as that directory.
 */
package hu.zensafen.keaesz.standalone.view.help;

import static hu.zensafen.keaesz.standalone.StandIns.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/** The help window's content tab on the shipped help/VELTAVO.htm (needs a display, e.g. Xvfb). */
public class HelpContentBrowserTest {

  @BeforeClass
  public static void startToolkit() throws Exception {
    StandIns.start();
    StandIns.startToolkit();
  }


  @SuppressWarnings("unchecked")
  @Test
  public void chapterListAndSearchWithNextHit() throws Exception {
    HelpContentBrowser browser = onFx(HelpContentBrowser::new);
    // The first combo box and the first text field in the browser are taken as the chapter list
    // and the search field.
    ComboBox<String> chapters = (ComboBox<String>) browser.lookup(".combo-box");
    List<String> items = onFx(() -> new ArrayList<>(chapters.getItems()));
    assertEquals("1. A program használata", items.get(0));
    assertTrue(items.contains("6.7 Vizuális aláírás"));
    assertTrue(onFx(() -> {
      chapters.setValue("2.1 Fájlok kiválasztása aláíráshoz");
      // Choosing chapter 2.1 must move the web engine to the h2_1 anchor of the help file.
      return browser.getWebEngine().getLocation();
    }).endsWith("/help/VELTAVO.htm#h2_1"));

    // accent-insensitive: "alairas" finds "aláírás"
    String counter = onFx(() -> {
      TextField search = (TextField) browser.lookup(".text-field");
      search.setText("alairas");
      // An Enter key-press event fired on the field starts the search, the way a user submits it.
      search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
      return counterLabel(browser).getText();
    });
    // The counter reads "current / total". The regex asks for a total of two or more digits, so at
    // least 10 hits.
    assertTrue(counter, counter.matches("1 / [1-9][0-9]+"));
    // substring(4) drops the leading "1 / ", so "1 / 27" gives the total "27".
    String total = counter.substring(4);
    assertEquals("2 / " + total, onFx(() -> {
      // Fires the button labelled Következő; the counter must then read "2 / " with the same
      // total.
      for (Node n : browser.lookupAll(".button")) {
        if ("Következő".equals(((Button) n).getText())) {
          ((Button) n).fire();
        }
      }
      return counterLabel(browser).getText();
    }));
    // After the step, the engine must be at the anchor of the second hit.
    assertTrue(onFx(browser.getWebEngine()::getLocation).endsWith("#searchResult_2"));
  }

  /**
   * Finds the first label whose text contains " / ", which is the hit counter. With none it
   * returns a new empty Label, so getText gives "" and the assertions fail on the text, not on a
   * NullPointerException.
   */
  private static Label counterLabel(HelpContentBrowser browser) {
    for (Node n : browser.lookupAll(".label")) {
      if (((Label) n).getText().contains(" / ")) {
        return (Label) n;
      }
    }
    return new Label();
  }

  /** F1 opens the help at HelpKeys' id, completed with sim/exp by mode: each must be an anchor. */
  @Test
  public void everyHelpIdIsAnAnchorOfTheHelp() throws Exception {
    // help_keys.properties on the test classpath supplies the keys, and each key is resolved
    // through HelpKeys.getValue.
    Properties keys = new Properties();
    try (InputStream in = getClass().getResourceAsStream("/help_keys.properties")) {
      keys.load(in);
    }
    // The help file is read as windows-1250.
    Document help = Jsoup.parse(new File("help/VELTAVO.htm"), "windows-1250");
    // The menu's own anchor is checked apart from the keys.
    assertFalse(help.select("a[name=\"VELTAVO.menu\"]").isEmpty());
    for (String key : keys.stringPropertyNames()) {
      String id = HelpKeys.getValue(key);
      // An id ending in "_" is a prefix that needs both mode anchors: h2_2_1_ needs h2_2_1_sim and
      // h2_2_1_exp. Any other id must exist as it is.
      for (String anchor : id.endsWith("_") ? new String[] {id + "sim", id + "exp"} : new String[] {id}) {
        assertFalse(key + " -> " + anchor, help.select("a[name=\"" + anchor + "\"]").isEmpty());
      }
    }
  }

  /** F1 on a field resolves the id of its nearest registered parent; a trailing "_" gets the mode. */
  @Test
  public void helpIdOfParentCompletedByMode() {
    Pane pane = new Pane();
    Pane field = new Pane();
    pane.getChildren().add(field);
    // The id is set only on the parent; the child field must resolve to it.
    HelpUtils.setHelpId(pane, "h2_2_1_");
    boolean expert = VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode();
    try {
      VeltavoPropertyProvider.getInstance().getConfiguration().setExpertMode(true);
      // Expert mode completes the trailing "_" with exp, simple mode with sim.
      assertEquals("h2_2_1_exp", HelpUtils.getHelpId(field));
      VeltavoPropertyProvider.getInstance().getConfiguration().setExpertMode(false);
      assertEquals("h2_2_1_sim", HelpUtils.getHelpId(field));
    } finally {
      VeltavoPropertyProvider.getInstance().getConfiguration().setExpertMode(expert);
    }
  }

  /** Clearing the search field and typing the same term again: Enter searches it again. */
  @Test
  public void clearedSearchRunsAgainOnEnter() throws Exception {
    HelpContentBrowser browser = onFx(HelpContentBrowser::new);
    TextField search = (TextField) browser.lookup(".text-field");
    // One KeyEvent instance is fired for both searches.
    KeyEvent enter = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    String first = onFx(() -> {
      search.setText("alairas");
      search.fireEvent(enter);
      return counterLabel(browser).getText();
    });
    assertTrue(first, first.startsWith("1 / "));
    // Retyping the same term after clearing it must show the same counter as the first search, so
    // the search starts again from hit 1.
    assertEquals(first, onFx(() -> {
      search.setText("");
      search.setText("alairas");
      search.fireEvent(enter);
      return counterLabel(browser).getText();
    }));
  }

  /** Search marks: accented capitals fold like any letter; tags are skipped, not taken with their text or marked inside. */
  @Test
  public void searchMarksOnlyTheWordsOfTheText() throws Exception {
    // searchText takes the file, the term and the folder URI as base, and returns HTML in which
    // each hit is wrapped in a mark element.
    File help = new File("help/VELTAVO.htm");
    // the help writes "Általános" only with a capital Á
    assertEquals(3, Jsoup.parse(HelpUtils.searchText(help, "altalanos", help.getParentFile().toURI().toString())).select("mark").size());

    // A temp page written in windows-1250. The word appears in bold, with a suffix in plain text,
    // and as link text whose href also holds the unaccented word.
    File page = File.createTempFile("help", ".htm");
    FileUtils.writeStringToFile(page, "<html><body><p>A <b>Tanúsítvány</b>: a <b>Tallózás</b> gombbal választható tanúsítványt a "
        + "<a href=\"tanusitvany.htm\">tanúsítvány</a> oldal írja le.</p></body></html>", "windows-1250");
    Document found = Jsoup.parse(HelpUtils.searchText(page, "tanúsítványt", page.getParentFile().toURI().toString()));
    // The accented full term marks only "tanúsítványt"; the shorter "Tanúsítvány" and the link
    // text do not contain it.
    assertEquals("[tanúsítványt]", found.select("mark").eachText().toString());
    found = Jsoup.parse(HelpUtils.searchText(page, "tanusitvany", page.getParentFile().toURI().toString()));
    // The unaccented term marks three places: the bold word with its capital T, the start of
    // "tanúsítványt", and the link text.
    assertEquals("[Tanúsítvány, tanúsítvány, tanúsítvány]", found.select("mark").eachText().toString());
    // The href must come back unchanged: text inside the tag is neither searched nor marked.
    assertEquals("tanusitvany.htm", found.select("a").attr("href"));
  }
}
