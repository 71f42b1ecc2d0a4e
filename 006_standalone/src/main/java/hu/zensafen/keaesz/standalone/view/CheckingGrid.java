/*
 * Lets the user check signatures on one document, on a document paired with its original file, or
 * on every matching file in a directory, each check running on a background thread. The three
 * inputs exclude each other through text listeners. A non-empty document or original path clears
 * the directory field, and a non-empty directory clears both file paths and unticks the checkbox.
 * Browse buttons and drag-and-drop fill these fields, and the browse buttons share the last
 * browsed directory stored in the configuration. The check button picks a task from
 * CheckTaskManager according to which fields are filled and shows a progress popup whose cancel
 * handler stops it; on success the popup is hidden and the result goes to the application's result
 * pane.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.common.javafx.popup.FXProgressBarPopup;
import hu.zensafen.common.javafx.popup.FXProgressPopup;
import hu.zensafen.common.javafx.popup.FXProgressTools;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.CheckTaskManager;
import hu.zensafen.keaesz.standalone.utils.DirectoryCheckFileFilter;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief
 * The base component of the detailed signature file checking.
 */
public class CheckingGrid extends SelectGrid {

  /** Slf4j Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(CheckingGrid.class);

  /**
   * Application used to show warnings and the result pane; set once in the constructor before init
   * builds any handler that uses it.
   */
  private final VELTAVO app;

  // Document fields
  private Label documentLabel;

  /**
   * Path of the signed document; a non-empty value clears directoryField through its listener.
   */
  private TextField documentField;

  private FileChooser documentChooser;

  private Button browseDocumentButton;

  // original file fields
  private CheckBox originalFileCheckbox;

  /**
   * Path of the original file for a detached check; it is disabled and not editable unless
   * originalFileCheckbox is ticked.
   */
  private TextField originalFileField;

  private FileChooser originalFileChooser;

  private Button browseOriginalFileButton;

  private Button checkButton;

  // Directory fields
  private DirectoryChooser directoryChooser;

  private Label directoryLabel;

  /**
   * Path of a directory to check in bulk; a non-empty value clears both file paths and unticks
   * originalFileCheckbox.
   */
  private TextField directoryField;

  private Button browseDirectoryButton;

  /**
   * Results of the directory check; recreated as an empty list each time a directory check starts,
   * so it holds one run only.
   */
  private List<ValidationResultWrapper> resultList;

  /**
   * Set to zero at the start of each directory check.
   */
  private int completedTaskCounter;

  /**
   * Task of the latest check, shared by the check action, its success handler and the cancel
   * handler; each new check overwrites it. It is a raw Task, so success handlers cast getValue to
   * the expected type.
   */
  private Task task;

  /**
   * Further tasks the cancel handler cancels when running and then empties.
   */
  private final List<Task> taskList = new ArrayList<>();

  /**
   * Popup of the latest check; hidden by the success handler or by the cancel handler.
   */
  private FXProgressPopup progressPopup;

  /**
   * @param application VELTAVO application component
   */
  public CheckingGrid(VELTAVO application) {
    this.app = application;
    // init wires every control and handler; the handlers read the fields assigned here, so it runs
    // once per instance.
    init();
  }
  /** GUI initialization */
  private void init() {
    this.getStyleClass().add("grid");
    HelpUtils.setHelpId(
        this, HelpKeys.getValue("CheckingGrid.check"));

    // Document field
    documentLabel = new Label(Messages.getValue("check.doc.label"));
    // The add arguments follow column, row, column span, row span: documents use rows 0–1, the
    // original file rows 2–3 and the directory rows 4–5. Text fields span two columns and browse
    // buttons sit in column 2.
    this.add(documentLabel, 0, 0, 2, 1);

    documentField = FXUtils.getHelpCompatibleTextField();
    documentField.setId("check_documentField");
    documentField.setPromptText(Messages.getValue("check.doc.prompt"));
    HelpUtils.setHelpId(
        documentField, HelpKeys.getValue("CheckingGrid.documentField"));
    documentField
        .textProperty()
        .addListener(
            new ChangeListener<String>() {
              @Override
              public void changed(
                  final ObservableValue<? extends String> observable,
                  final String oldValue,
                  final String newValue) {
                // Clearing directoryField is safe here: the directory listener only clears the
                // file fields when its own text is non-empty, so setting it to "" does not echo
                // back and wipe this field.
                if (!documentField.getText().isEmpty()) {
                  directoryField.setText("");
                }
              }
            });
    this.add(documentField, 0, 1, 2, 1);

    // The chooser is kept across clicks, so the initial directory set before each dialog carries
    // over.
    documentChooser = new FileChooser();
    documentChooser.setTitle(Messages.getValue("check.doc.filechooser"));

    browseDocumentButton = new Button();
    HelpUtils.setHelpId(
        browseDocumentButton,
        HelpKeys.getValue("CheckingGrid.browseDocumentButton"));
    browseDocumentButton.setOnAction(
        new EventHandler<ActionEvent>() {
          @Override
          public void handle(final ActionEvent e) {
            // Default browse to last browsed
            if (VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory()
                != null) {
              // A null or no longer existing last directory is skipped, leaving the chooser's
              // earlier initial directory in place.
              if (VeltavoPropertyProvider.getInstance()
                  .getConfiguration()
                  .getLastBrowsedDirectory()
                  .exists()) {
                documentChooser.setInitialDirectory(
                    VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory());
              }
            }

            // Blocks until the user picks a file or cancels; it returns null on cancel.
            File selectedFile = documentChooser.showOpenDialog(VELTAVO.getMainWindow());

            // set last browsed directory
            if (selectedFile != null && selectedFile.exists()) {
              // Stores the folder for all three browse buttons: choosing /docs/a.pdf stores /docs,
              // and choosing a directory stores that directory itself.
              VeltavoPropertyProvider.getInstance()
                  .getConfiguration()
                  .setLastBrowsedDirectory(
                      selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile());

              documentField.setText(selectedFile.getAbsolutePath());
              directoryField.setText("");
            } else {
              // Cancelling the dialog, or picking a path that no longer exists, empties the
              // document path.
              documentField.setText("");
            }
          }
        });
    browseDocumentButton.setPrefWidth(BUTTON_WIDTH);
    browseDocumentButton.setText(Messages.getValue("check.doc.button"));
    this.add(browseDocumentButton, 2, 1);

    // Original file field
    originalFileCheckbox = new CheckBox(Messages.getValue("check.original.label"));
    originalFileCheckbox.setId("check_detachedCheckbox");
    HelpUtils.setHelpId(
        originalFileCheckbox, HelpKeys.getValue("CheckingGrid.originalFileCheckbox"));
    originalFileCheckbox
        .selectedProperty()
        .addListener(
            new ChangeListener<Boolean>() {
              @Override
              public void changed(
                  final ObservableValue<? extends Boolean> observable,
                  final Boolean old_val,
                  final Boolean new_val) {
                // Ticking enables the field and its browse button and unticking disables them; the
                // path is cleared both ways, so a stale original path never survives a toggle.
                originalFileField.setDisable(new_val ? false : true);
                originalFileField.setEditable(new_val);
                browseOriginalFileButton.setDisable(new_val ? false : true);
                originalFileField.setText("");
              }
            });
    this.add(originalFileCheckbox, 0, 2, 2, 1);

    originalFileField = FXUtils.getHelpCompatibleTextField();
    originalFileField.setId("check_detachedField");
    // Starts disabled to match the initially unticked checkbox, since the listener only runs on
    // later changes.
    originalFileField.setDisable(true);
    originalFileField.setPromptText(Messages.getValue("check.original.prompt"));
    HelpUtils.setHelpId(
        originalFileField, HelpKeys.getValue("CheckingGrid.originalFileField"));
    originalFileField
        .textProperty()
        .addListener(
            new ChangeListener<String>() {
              @Override
              public void changed(
                  final ObservableValue<? extends String> observable,
                  final String oldValue,
                  final String newValue) {
                // Same rule as the document field: a non-empty original path clears the directory
                // choice.
                if (!originalFileField.getText().isEmpty()) {
                  directoryField.setText("");
                }
              }
            });
    this.add(originalFileField, 0, 3, 2, 1);

    originalFileChooser = new FileChooser();
    originalFileChooser.setTitle(Messages.getValue("check.original.filechooser"));

    browseOriginalFileButton = new Button();
    HelpUtils.setHelpId(
      browseOriginalFileButton,
      HelpKeys.getValue("CheckingGrid.browseOriginalFileButton"));
    // Disabled at start for the same reason as originalFileField.
    browseOriginalFileButton.setDisable(true);
    browseOriginalFileButton.setOnAction(
        new EventHandler<ActionEvent>() {
          @Override
          public void handle(final ActionEvent e) {
            // Default browse to last browsed
            if (VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory()
                != null) {
              if (VeltavoPropertyProvider.getInstance()
                  .getConfiguration()
                  .getLastBrowsedDirectory()
                  .exists()) {
                originalFileChooser.setInitialDirectory(
                    VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory());
              }
            }

            // Same initial-directory and last-directory handling as the document browse button.
            File selectedFile = originalFileChooser.showOpenDialog(VELTAVO.getMainWindow());

            if (selectedFile != null && selectedFile.exists()) {
              VeltavoPropertyProvider.getInstance()
                  .getConfiguration()
                  .setLastBrowsedDirectory(
                      selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile());

              originalFileField.setText(selectedFile.getAbsolutePath());
              directoryField.setText("");
            } else {
              // Cancelling leaves the original path empty.
              originalFileField.setText("");
            }
          }
        });
    browseOriginalFileButton.setPrefWidth(BUTTON_WIDTH);
    browseOriginalFileButton.setText(Messages.getValue("check.original.button"));
    this.add(browseOriginalFileButton, 2, 3);

    // Directory field
    directoryLabel = new Label(Messages.getValue("check.dir.label"));
    this.add(directoryLabel, 0, 4, 2, 1);

    directoryField = FXUtils.getHelpCompatibleTextField();
    directoryField.setId("check_directoryField");
    directoryField.setPromptText(Messages.getValue("check.dir.prompt"));
    HelpUtils.setHelpId(
        directoryField, HelpKeys.getValue("CheckingGrid.directoryField"));
    directoryField
        .textProperty()
        .addListener(
            new ChangeListener<String>() {
              @Override
              public void changed(
                  final ObservableValue<? extends String> observable,
                  final String oldValue,
                  final String newValue) {
                // Unticking the checkbox also fires its listener, which disables the original file
                // field and its button.
                if (!directoryField.getText().isEmpty()) {
                  documentField.setText("");
                  originalFileField.setText("");
                  originalFileCheckbox.setSelected(false);
                }
              }
            });

    this.add(directoryField, 0, 5, 2, 1);

    directoryChooser = new DirectoryChooser();
    directoryChooser.setTitle(Messages.getValue("check.dir.dirchooser"));

    browseDirectoryButton = new Button();
    HelpUtils.setHelpId(
        browseDirectoryButton,
        HelpKeys.getValue("CheckingGrid.browseDirectoryButton"));
    browseDirectoryButton.setOnAction(
        new EventHandler<ActionEvent>() {
          @Override
          public void handle(final ActionEvent e) {
            // Default browse to last browsed
            if (VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory()
                != null) {
              if (VeltavoPropertyProvider.getInstance()
                  .getConfiguration()
                  .getLastBrowsedDirectory()
                  .exists()) {
                directoryChooser.setInitialDirectory(
                    VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory());
              }
            }

            // showDialog returns a directory, or null when cancelled.
            File selectedDir = directoryChooser.showDialog(VELTAVO.getMainWindow());

            // set last browsed directory
            if (selectedDir != null && selectedDir.exists()) {
              // Only an existing directory is accepted; any other result empties the directory
              // path.
              if (selectedDir.isDirectory()) {
                VeltavoPropertyProvider.getInstance()
                    .getConfiguration()
                    .setLastBrowsedDirectory(
                        selectedDir.isDirectory() ? selectedDir : selectedDir.getParentFile());

                directoryField.setText(selectedDir.getAbsolutePath());
                documentField.setText("");
                originalFileField.setText("");
                originalFileCheckbox.setSelected(false);
              } else {
                directoryField.setText("");
              }
            } else {
              directoryField.setText("");
            }
          }
        });
    browseDirectoryButton.setPrefWidth(BUTTON_WIDTH);
    browseDirectoryButton.setText(Messages.getValue("check.dir.button"));
    this.add(browseDirectoryButton, 2, 5);

    // DnD support
    // only 1 file or directory can processed by time for now
    setOnDragOver(
        new EventHandler<DragEvent>() {
          @Override
          public void handle(DragEvent e) {
            // Highlights the grid while something is dragged over it. COPY is accepted for any
            // drag content so the drop event can fire; the content is checked only on drop.
            setStyle("-fx-background-color: #C6C6C6;");
            e.acceptTransferModes(TransferMode.COPY);
          }
        });

    setOnDragDropped(
        new EventHandler<DragEvent>() {
          @Override
          public void handle(DragEvent e) {
            Dragboard db = e.getDragboard();
            boolean success = false;

            // Exactly one dropped file or directory is accepted; more than one, or content without
            // files, shows a warning and reports the drop as not completed.
            if (db.hasFiles() && db.getFiles().size() == 1) {
              File dropped = db.getFiles().get(0);

              success = true;

              // A file fills the document path and a directory fills the directory path, and each
              // listener clears the other inputs. An entry that is neither still counts as a
              // successful drop but changes nothing.
              if (dropped.isFile()) {
                documentField.setText(dropped.getAbsolutePath());
              } else if (dropped.isDirectory()) {
                directoryField.setText(dropped.getAbsolutePath());
              }

            } else {
              app.showWarningByKey("msg.dnd.onefileordir");
            }

            // Tells the drag source whether the drop was taken, then consumes the event so no
            // other handler processes it.
            e.setDropCompleted(success);
            e.consume();
          }
        });

    setOnDragExited(
        new EventHandler<DragEvent>() {
          @Override
          public void handle(DragEvent event) {
            // Restores the background when the drag leaves, whether or not anything was dropped.
            setStyle("-fx-background-color: #F4F4F4;");
          }
        });

    // Action button
    checkButton = new Button(Messages.getValue("check.button"));
    checkButton.setId("check_checkButton");
    HelpUtils.setHelpId(
        checkButton, HelpKeys.getValue("CheckingGrid.checkButton"));
    // Size is fixed at 200 by 50 regardless of the label text.
    checkButton.setPrefSize(200, 50);
    checkButton.getStyleClass().add("bluebutton");
    checkButton.setOnAction(
        new EventHandler<ActionEvent>() {
          @Override
          public void handle(final ActionEvent e) {
            // Check object/detached pair
            if (!documentField.getText().isEmpty()
                && originalFileCheckbox.isSelected()
                && !originalFileField.getText().equals("")) {
              File file = new File(documentField.getText());
              File originalFile = new File(originalFileField.getText());

              // Both paths must exist and neither may be a directory, or only a warning is shown.
              if (file.exists() && !file.isDirectory() && originalFile.exists() && !originalFile.isDirectory()) {
                // The popup gets a cancel handler that reads the task field when clicked, so it
                // stops whichever task is current then.
                progressPopup =
                    FXProgressTools.showIndicator(
                        VELTAVO.getMainWindow(),
                        Messages.getValue("check.indicator"),
                        getCancelHandler());

                // This task's value is read as a String result.
                task = CheckTaskManager.getCheckDetachedSignatureTask(file, originalFile);
                task.addEventHandler(
                    WorkerStateEvent.WORKER_STATE_SUCCEEDED,
                    new EventHandler<WorkerStateEvent>() {
                      @Override
                      public void handle(final WorkerStateEvent t) {
                        // JavaFX Task fires state events on the FX application thread, so the
                        // popup and result pane can be updated here directly.
                        String result = (String) task.getValue();
                        progressPopup.hide();
                        app.showResultPane(result);
                      }
                    });
                // A plain, non-daemon thread runs the single-file task.
                Thread th = new Thread(task);
                th.start();
              } else {
                app.showWarningByKey("msg.nofile");
              }
              // Check attached/detached file
            } else if (!documentField.getText().isEmpty() && !originalFileCheckbox.isSelected()) {
              File file = new File(documentField.getText());

              if (file.exists() && !file.isDirectory()) {
                progressPopup =
                    FXProgressTools.showIndicator(
                        VELTAVO.getMainWindow(),
                        Messages.getValue("check.indicator"),
                        getCancelHandler());

                // Same popup, success and thread handling as the paired check, with a one-file
                // task.
                task = CheckTaskManager.getCheckSignatureTask(file);
                task.addEventHandler(
                    WorkerStateEvent.WORKER_STATE_SUCCEEDED,
                    new EventHandler<WorkerStateEvent>() {
                      @Override
                      public void handle(final WorkerStateEvent t) {
                        String result = (String) task.getValue();
                        progressPopup.hide();
                        app.showResultPane(result);
                      }
                    });
                Thread th = new Thread(task);
                th.start();
              } else {
                app.showWarningByKey("msg.nofile");
              }
            } else if (!directoryField.getText().isEmpty()) {
              // Reached only when both file branches fail; the directory path is checked next.
              File file = new File(directoryField.getText());
              resultList = new ArrayList<ValidationResultWrapper>();
              completedTaskCounter = 0;

              if (file.exists() && file.isDirectory()) {
                // Only entries accepted by DirectoryCheckFileFilter are checked. listFiles returns
                // null when the directory cannot be read, which is warned of as an empty one.
                File[] files = file.listFiles(new DirectoryCheckFileFilter());

                // Returns before any popup is shown, so nothing needs hiding.
                if (files == null || files.length == 0) {
                  app.showWarningByKey("msg.nofilesindir");
                  return;
                }

                // A progress bar popup is used instead of the plain indicator, and setting its
                // progress to -1 puts it into the indeterminate state until the task finishes.
                progressPopup =
                    FXProgressTools.showProgressBar(
                        VELTAVO.getMainWindow(),
                        Messages.getValue("check.indicator"),
                        getCancelHandler());
                ((FXProgressBarPopup) progressPopup).setProgress(-1);

                if (files != null) {
                  // One task checks every filtered file and returns a list of results.
                  task = CheckTaskManager.getCheckFileInDirectoryTask(files);

                  task.addEventHandler(
                      WorkerStateEvent.WORKER_STATE_SUCCEEDED,
                      new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(final WorkerStateEvent t) {

                          // The raw Task value is cast to the list type the directory task is
                          // expected to return.
                          @SuppressWarnings("unchecked")
                          List<ValidationResultWrapper> results =
                              (List<ValidationResultWrapper>) task.getValue();
                          // Appended to the list reset at the start of this check, so the pane
                          // shows only this run.
                          resultList.addAll(results);
                          progressPopup.hide();
                          app.showResultPane(resultList);
                        }
                      });

                  Thread th = new Thread(task);
                  // Daemon, so a running directory check does not keep the JVM alive after the
                  // window closes.
                  th.setDaemon(true);
                  th.start();
                }

              } else {
                app.showWarningByKey("msg.nofile");
              }
            } else {
              // Nothing usable was entered in any of the three inputs.
              app.showWarningByKey("msg.nofile");
            }
          }
        });
    // buttons is set to a new list holding only checkButton.
    buttons = new ArrayList<>();
    buttons.add(checkButton);
  }

  /**
   * Builds a cancel action for the progress popup. It cancels the current task if running, cancels
   * any running entry of taskList, empties taskList and hides the popup.
   */
  private EventHandler getCancelHandler() {
    return event -> {
      // task is null until the first check starts, hence the guard.
      if (task != null) {
        if (task.isRunning()) {
          task.cancel();
        }
      }

      for (Task t : taskList) {
        if (t.isRunning()) {
          t.cancel();
        }
      }

      // Emptied so tasks already cancelled are not cancelled again on the next click.
      taskList.clear();
      // Hides the popup even when no task was running.
      progressPopup.hide();
    };
  }
}
