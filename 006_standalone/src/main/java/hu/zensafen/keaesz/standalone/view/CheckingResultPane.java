/*
 * Shows the outcome of a validation run as a full-window pane, either as a colour-coded table of
 * per-file results or as an HTML report in an embedded browser. Both constructors store their
 * input and then call init, which picks the centre view by whether resultList holds any entries.
 * init then adds a centred title on top and export and back buttons at the bottom. The back button
 * returns to the application's select pane. The export button writes resultList to a CSV file the
 * user picks and reports the outcome in a popup.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.ExportUtils;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.utils.ValidationUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckingResultPane extends BorderPane {

  private final static Logger LOGGER = LoggerFactory.getLogger(CheckingResultPane.class);
  private final VELTAVO application;
  private WebView webview;
  private WebEngine engine;
  private HBox buttonsPane;
  private AnchorPane anchorPane;
  private Button exportButton;
  private Button prevButton;

  private String htmlContent;
  /**
   * Initialised at declaration so it already exists when the list constructor's addAll runs; the
   * table is bound to this same list, and the export handler reads it too.
   */
  private ObservableList<ValidationResultWrapper> resultList = FXCollections.observableArrayList();

  private Text scenetitle;
  private HBox titlePane;

  private TableView table;
  private TableColumn filenameColumn;
  private TableColumn resultColumn;
  private TableColumn errorMessageColumn;

  /**
   * resultList stays empty here, so init takes the web-view branch and loads this HTML.
   */
  public CheckingResultPane(VELTAVO application, String html) {
    this.application = application;
    htmlContent = html;
    init();
  }

  /**
   * Entries are copied into the pane's own observable list; if the given list is empty, init falls
   * through to the web-view branch with htmlContent unset.
   */
  public CheckingResultPane(VELTAVO application, List<ValidationResultWrapper> resultList) {
    this.application = application;
    this.resultList.addAll(resultList);
    init();
  }

  private final void init() {
    this.setId("check_resultPane");
    HelpUtils.setHelpId(this, HelpKeys.getValue("CheckingResultPane.main"));

    // The branch is chosen by the list's content, not by which constructor ran.
    if (!resultList.isEmpty()) {

      table = new TableView();
      table.setId("check-table");
      table.setEditable(true);
      HelpUtils.setHelpId(table, HelpKeys.getValue("CheckingResultPane.table"));

      filenameColumn = new TableColumn(Messages.getValue("check.result.column.filename"));
      resultColumn = new TableColumn(Messages.getValue("check.result.column.result"));
      errorMessageColumn = new TableColumn(Messages.getValue("check.result.column.error"));

      // Set cell values
      filenameColumn.setCellValueFactory(new PropertyValueFactory<ValidationResultWrapper, String>("filename"));
      // PropertyValueFactory reads each name through the wrapper's matching property method or
      // getter, for example "result" through resultProperty() or getResult(); a name with no match
      // yields empty cells, not an exception.
      resultColumn.setCellValueFactory(new PropertyValueFactory<ValidationResultWrapper, String>("result"));
      errorMessageColumn.setCellValueFactory(new PropertyValueFactory<ValidationResultWrapper, String>("errorMessage"));

      //set CellFactory: colours the whole row by the validation result
      resultColumn.setCellFactory(new Callback<TableColumn, TableCell>() {

        @Override
        public TableCell call(TableColumn param) {
          return new TableCell<ValidationResultWrapper, String>() {

            @Override
            public void updateItem(String item, boolean empty) {
              // The superclass call keeps the cell's item and empty flag current, which isEmpty()
              // below relies on.
              super.updateItem(item, empty);

              // TableView reuses cells and rows while scrolling, so every path sets both the text
              // and the row style; an empty, null or blank item resets the row to white, else a
              // recycled row would keep the colour of an earlier result.
              if (!isEmpty() && item != null && !item.equals("")) {
                //setTableRowBackground
                if (item.equals(ValidationUtils.convertResult(ValidationResultEnum.VALID))) {
                  // The text is compared with ValidationUtils.convertResult output, so the
                  // wrapper's result must hold exactly that converted text: VALID gives green,
                  // INVALID and ERROR red, INDETERMINATE blue, DOCUMENT_NOT_HANDLED khaki and any
                  // other text white. The style is set on the row, so every cell in it takes the
                  // colour.
                  getTableRow().setStyle("-fx-control-inner-background: mediumaquamarine;");
                }
                else if (item.equals(ValidationUtils.convertResult(ValidationResultEnum.INVALID))) {
                  getTableRow().setStyle("-fx-control-inner-background: indianred;");
                }
                else if (item.equals(ValidationUtils.convertResult(ValidationResultEnum.ERROR))) {
                  getTableRow().setStyle("-fx-control-inner-background: indianred;");
                }
                else if (item.equals(ValidationUtils.convertResult(ValidationResultEnum.INDETERMINATE))) {
                  getTableRow().setStyle("-fx-control-inner-background: lightblue;");
                }
                else if (item.equals(ValidationUtils.convertResult(ValidationResultEnum.DOCUMENT_NOT_HANDLED))) {
                  getTableRow().setStyle("-fx-control-inner-background: khaki;");
                }
                else {
                  getTableRow().setStyle("-fx-control-inner-background: white;");
                }
                setText(item);
              }
              else {
                setText(null);
                getTableRow().setStyle("-fx-control-inner-background: white;");
              }
            }

          };
        }
      });

      filenameColumn.setPrefWidth(200d);
      filenameColumn.setMinWidth(150d);
      resultColumn.setPrefWidth(200d);
      resultColumn.setMinWidth(150d);
      errorMessageColumn.setMinWidth(250d);
      // Gives the error column the remaining width: with a 900-pixel table and both other columns
      // at 200, it gets 900 - 2 - 400 = 498; its 250 minimum stops it shrinking further when the
      // table is narrow.
      errorMessageColumn.prefWidthProperty().bind(table.widthProperty().subtract(2).subtract(filenameColumn.widthProperty().add(resultColumn.widthProperty())));

      table.getColumns().addAll(filenameColumn, resultColumn, errorMessageColumn);
      table.setItems(resultList);
      setCenter(table);

    }
    else {
      webview = new WebView();
      webview.setId("check_content");
      webview.setContextMenuEnabled(false);
      HelpUtils.setHelpId(webview, HelpKeys.getValue("CheckingResultPane.webview"));

      anchorPane = new AnchorPane();
      // Zero anchors on all four sides make the web view stretch with the anchor pane, which in
      // turn fills the border pane's centre.
      AnchorPane.setTopAnchor(webview, 0.0);
      AnchorPane.setBottomAnchor(webview, 0.0);
      AnchorPane.setLeftAnchor(webview, 0.0);
      AnchorPane.setRightAnchor(webview, 0.0);
      anchorPane.getChildren().add(webview);

      webview.setPrefWidth(900);
      engine = webview.getEngine();
      // The HTML is rendered from the string itself, not fetched from a location.
      engine.loadContent(htmlContent);
      webview.setUserData(htmlContent);
      this.setCenter(anchorPane);
    }
    titlePane = new HBox();
    scenetitle = new Text(Messages.getValue("result.title"));
    scenetitle.setId("result-title");
    titlePane.getChildren().add(scenetitle);
    titlePane.setAlignment(Pos.CENTER);
    titlePane.setMinHeight(40);

    // Back button
    prevButton = new Button(Messages.getValue("result.button.prev"));
    prevButton.setId("check_backButton");
    HelpUtils.setHelpId(prevButton, HelpKeys.getValue("CheckingResultPane.prevButton"));
    prevButton.setContentDisplay(ContentDisplay.LEFT);
    prevButton.setPrefSize(200, 50);
    prevButton.getStyleClass().add("bluebutton");
    prevButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
        application.showSelectPane();
      }
    });

    exportButton = new Button(Messages.getValue("result.button.export"));
    exportButton.setId("check_exportButton");
    HelpUtils.setHelpId(exportButton, HelpKeys.getValue("CheckingResultPane.exportButton"));
    exportButton.setContentDisplay(ContentDisplay.LEFT);
    exportButton.setPrefSize(200, 50);
    exportButton.getStyleClass().add("bluebutton");
    exportButton.setOnAction(new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getValue("validation.export.filechooser"));
        // The dialog opens in the user's home directory and offers a .csv filter.
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV f\u00e1jlok (*.csv)", "*.csv"));
        // The timestamp suffix gives each export its own default file name down to the second, for
        // example VeltavoValidationResultList-2024-01-31-14-05-09.csv.
        String dateSuffix = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        fileChooser.setInitialFileName("VeltavoValidationResultList-" + dateSuffix + ".csv");
        // The main window owns the dialog, which blocks input to it while open; a null result
        // means the user cancelled, and nothing is written.
        File exportFile = fileChooser.showSaveDialog(VELTAVO.getMainWindow());
        if (exportFile != null) {
          // In web-view mode resultList is empty, so an empty list is exported; only on success
          // does the popup include the file's absolute path.
          boolean successfulExport = ExportUtils.exportCheckResults(resultList, exportFile);
          if (successfulExport) {
            FXPopupManager.showInfo(Messages.getValue("validation.export.success") + " [" + exportFile.getAbsolutePath() + "]");
          }
          else {
            FXPopupManager.showWarning(Messages.getValue("validation.export.fail"));
          }
        }
      }
    });

    buttonsPane = new HBox(8);
    buttonsPane.setAlignment(Pos.CENTER_RIGHT);
    buttonsPane.getStyleClass().add("buttonspane");
    // Export comes before back, and the right alignment pushes both to the right edge.
    buttonsPane.getChildren().addAll(exportButton, prevButton);

    setTop(titlePane);
    setBottom(buttonsPane);
  }
}
