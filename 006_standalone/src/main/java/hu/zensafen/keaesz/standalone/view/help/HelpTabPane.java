/*
 * Holds the two help views as non-closable tabs, the searchable content browser first and the
 * glossary browser second, both titled from the message bundle. selectTab picks a tab by its exact
 * title, and getContentBrowser selects the content tab before returning its browser.
 */
package hu.zensafen.keaesz.standalone.view.help;

import hu.zensafen.keaesz.standalone.msg.Messages;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Súgó tabpanel.
 * 
 */
public class HelpTabPane extends TabPane {

  private HelpContentBrowser contentBrowser;
  private HelpBrowser glossaryBrowser;
  private Tab contentTab;
  private Tab glossaryTab;

  public HelpTabPane() {
    init();
  }

  private void init() {
    setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
    
    // Both browsers start loading their pages as soon as the pane is built.
    this.contentBrowser = new HelpContentBrowser();
    this.glossaryBrowser = new HelpBrowser();

    this.contentTab = new Tab(Messages.getValue("help.tab.content"));
    this.contentTab.setContent(this.contentBrowser);
    getTabs().add(this.contentTab);

    this.glossaryTab = new Tab(Messages.getValue("help.tab.glossary"));
    this.glossaryTab.setContent(this.glossaryBrowser);
    getTabs().add(this.glossaryTab);
  }
  
  /**
   * Aktuális tab kiválasztása.
   * @param title tab szövege.
   */
  public void selectTab(String title) {
    for (Tab tab: getTabs()) {
      // Exact match on the displayed title; an unknown title leaves the selection as it was.
      if (tab.getText().equals(title)) {
        getSelectionModel().select(tab);
        break;
      }
    }
  }
  
  /**
   * @return the contentBrowser
   */
  public HelpContentBrowser getContentBrowser() {
    getSelectionModel().select(this.contentTab);
    return this.contentBrowser;
  }
}
