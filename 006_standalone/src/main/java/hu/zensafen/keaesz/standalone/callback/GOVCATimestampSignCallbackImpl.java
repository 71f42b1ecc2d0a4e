package hu.zensafen.keaesz.standalone.callback;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.view.popup.GOVCAErrorDialog;
import hu.zensafen.keaesz.standalone.view.popup.TimestampApprovalDialog;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default callback implementation for GOVCA timestamp signing request
 *
 */
public class GOVCATimestampSignCallbackImpl implements GOVCATimestampSignCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(GOVCATimestampSignCallbackImpl.class);

    /**
     * The method process an approval information dialog before sign of a timestamp request.
     *
     * @param signingAlias     the alias of the signing cert
     * @param marshalledTsRequest GOVCA request marshalled content
     * @return true if we can prompt to signing a GOVCA ts request otherwise false
     */
    @Override
    public boolean approvalContentInfo(String signingAlias, byte[] marshalledTsRequest) {
        try {
            // Once the user has opted out of notifications, approval is granted without showing
            // any dialog.
            if (VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings()
                    .isNoMoreNotificationForNISZTimestamping()) {
                return true;
            }
          // The dialog is a Callable wrapped in a FutureTask so it can run on the JavaFX thread
          // while this thread waits for its result.
          final FutureTask<ApprovalResponse> futureTask = new FutureTask<>(new TimestampApprovalDialog
                  (signingAlias,new String(marshalledTsRequest)));
            // JavaFX UI must be built on the application thread; get() below blocks this caller
            // until the dialog returns.
            Platform.runLater(futureTask);
            // The opt-out is stored only when the user also approved, so a rejection never
            // disables future prompts.
            if (futureTask.get().isApprove() && futureTask.get().isNoMoreNotification()) {
                VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings()
                        .setNoMoreNotificationForNISZTimestamping(true);
            }
            return futureTask.get().isApprove();
        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.error("GOVCATimestampSignCallback error", ex);
            return false;
        }
    }

    /**
     * The method display an error dialog to the user if the gOVCA timestamp signing process failed.
     *
     * @param errorMessage a altalanos hibauzenet a dialogusban
     * @return true if the dialog was displayed
     */
    @Override
    public boolean errorInfo(String errorMessage) {
        try {
            // Runs the error dialog on the JavaFX thread and waits until it is closed before
            // returning.
            final FutureTask<Boolean> futureTask = new FutureTask<>(new GOVCAErrorDialog(errorMessage));
            Platform.runLater(futureTask);
            futureTask.get();
            // The dialog's result value is not used; reaching this line means the dialog was shown
            // and closed.
            return true;
        } catch (Exception ex) {
            LOGGER.error("GOVCATimestampSignCallback error", ex);
            return false;
        }
    }
}
