/*
 * Signs all checked files of a list together into one container as a background JavaFX task, and
 * saves it as a .asice file. It loads the general settings and profile, builds signature
 * parameters from the profile's "*" property, and adds signature image parameters when the first
 * file's level name contains "pades". It then signs the gathered documents with one request built
 * from the first row of the properties list, picks a writable output folder and a file name, saves
 * the container and writes the outcome to that row. Dialogs are posted with Platform.runLater and
 * awaited through FutureTask.get, so call must run off the FX thread, or the wait would never end.
 */
package hu.zensafen.keaesz.standalone.services;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.callback.GOVCATimestampSignCallbackImpl;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.FileExtensionSigningProperty;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureResult;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.view.popup.OutputDirectoryDialog;
import hu.zensafen.keaesz.standalone.view.popup.OverwriteDialog;
import hu.zensafen.keaesz.standalone.visualsignature.VisualSignatureUtils;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;
import hu.zensafen.keaesz.utils.FileUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task's value is SUCCESS, NO_CONTENT or FAILURE; per-file outcomes are reported through
 * SignableFile messages, not through the result.
 */
public class BundledSignTask extends Task<KeaeszSignatureResult> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BundledSignTask.class);

    private final ObservableList<SignableFile> fileList;

    private final ObservableList<SignableFile> propertiesList;

    private final File selectedFile;

    /**
     * Read afresh at the start of each call, so configuration changes made before the task runs
     * are picked up.
     */
    private GeneralSettings generalSettings;

    /**
     * selectedFile may be a file or a directory; it decides both the default output folder and the
     * base of the container name.
     */
    public BundledSignTask(ObservableList<SignableFile> fileList, ObservableList<SignableFile> propertiesList, File selectedFile) {
        this.fileList = fileList;
        this.propertiesList = propertiesList;
        this.selectedFile = selectedFile;
    }


    @Override
    protected KeaeszSignatureResult call() throws Exception {

        // Every path below sets this, so call does not return null.
        KeaeszSignatureResult result = null;

        LOGGER.info("Alairas elkezdodott");

        try {

            generalSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings();

            GOVCATimestampSignCallback approvalContentToSignCallback = new GOVCATimestampSignCallbackImpl();

            SignService signService = new SignService(VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL(),
                    approvalContentToSignCallback);

            signService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());

            int signedFileCounter = 0;

            boolean tryForSignature = false;

            Profile profile = VeltavoPropertyProvider.getInstance().getProfile();

            // A profile without a "*" entry throws here, and the outer catch turns that into
            // FAILURE.
            FileExtensionSigningProperty defaultProperty = profile.getFileSigningProperty().get("*");
            SignatureParameter signatureParameter = SignRequestBuilder.createSignatureParameter(defaultProperty.getKeaeszDigestAlgorithm(),
                    defaultProperty.getKeaeszSignatureLevel(), defaultProperty.getKeaeszSignaturePackaging());

            VisualSignatureProfile visualSignatureSettings = VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile();

            // Only the first file decides whether image parameters are added; an empty fileList
            // throws here and ends as FAILURE.
            if (fileList.get(0).getSignatureLevel().name().toLowerCase().contains("pades")) {

                signatureParameter.setSignatureImageParameters(
                        VisualSignatureService.getSignatureImageParameters(visualSignatureSettings, new FileDocument(fileList.get(0).getFile())));
            }


            List<DSSDocument> documents = new ArrayList<>();

            // Unchecked rows are skipped, and all checked files go into the single documents list
            // for one signature.
            for (SignableFile file : fileList) {
                if (file.isChecked()) {
                    tryForSignature = true;

                    documents.add(new FileDocument(file.getFile()));
                }
            }

            if (tryForSignature) {

                // The first properties row both supplies request data and receives the result
                // message.
                SignableFile signableFile = propertiesList.get(0);

                try {

                    // Signing errors from here on are caught below, set on the row, and still let
                    // the list refresh run.
                    SignRequest signRequest = SignRequestBuilder.createSignRequest(signableFile, documents, signatureParameter, true);

                    // A missing or unrecognised certificate profile returns FAILURE immediately,
                    // with the row's message set. This skips the list refresh below.
                    if (signRequest == null) {
                        return KeaeszSignatureResult.FAILURE;
                    }
                    DSSDocument document = null;

                    VisualSignatureUtils.processDefaultTextParam(signRequest);

                    // A null document skips saving and the message, yet the result below still
                    // becomes SUCCESS because a file was checked.
                    document = signService.sign(signRequest);

                    if (document != null) {

                        // Resolves to the selected directory itself, or to the folder holding the
                        // selected file.
                        File selectedDirectory = selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile();

                        File parent = null;

                        if (generalSettings.isUseSameFolderForSignedFile()) {
                            parent = selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile();
                        } else {

                            parent = new File(generalSettings.getSignedFileFolder());
                        }

                        // A missing or read-only folder sends the user to the directory dialog
                        // instead of failing.
                        if (!parent.exists() || !parent.canWrite()) {

                            String writeableDirectory;

                            do {
                                FutureTask<String> futureTask = new FutureTask<>(new OutputDirectoryDialog(false));
                                Platform.runLater(futureTask);
                                // get blocks until the FX thread shows the dialog; a trailing
                                // REMEMBER_POSTFIX is stripped, and the loop repeats until the
                                // chosen path is writable.
                                writeableDirectory = futureTask.get().endsWith(OutputDirectoryDialog.REMEMBER_POSTFIX) ? futureTask.get().replace(OutputDirectoryDialog.REMEMBER_POSTFIX, "") : futureTask.get();
                            } while (!new File(writeableDirectory).canWrite());

                            parent = new File(writeableDirectory);

                        }

                        // Example: selected "/docs/report.pdf" with postfix "signed" gives
                        // "report.pdf_signed.asice"; a selected folder "/docs" with no postfix
                        // gives "docs.asice".
                        String parentFileName = selectedFile.isFile() ? selectedFile.getName() : selectedDirectory.getName();

                        String fileName = parentFileName;

                        if (StringUtils.isNotBlank(generalSettings.getSignedFilePostfix())) {
                            fileName = fileName + "_" + generalSettings.getSignedFilePostfix();
                        }

                        fileName = fileName + ".asice";

                        File signedFile = new File(parent + File.separator + fileName);

                        // Only an existing target asks the user; otherwise the file is written
                        // without a prompt.
                        if (signedFile.exists()) {

                            FutureTask<String> futureTask = new FutureTask<>(new OverwriteDialog(signedFile.getAbsolutePath()));

                            Platform.runLater(futureTask);

                            // The dialog returns OVERWRITE_RESULT to keep the path, or any other
                            // string is taken as the new target path.
                            signedFile = futureTask.get().equals(OverwriteDialog.OVERWRITE_RESULT) ? signedFile : new File(futureTask.get());
                        }

                        // The save writes the signed container's stream to the final absolute path
                        // chosen above.
                        FileUtils.save(document.openStream(), signedFile.getAbsolutePath());

                        signableFile.setMessage("Sikeresen aláírva! Konténer fájl elérhetősége: " + signedFile.getAbsolutePath());

                        signedFileCounter++;
                    }

                } catch (DSSException dssException) {
                    LOGGER.error("Hiba az aláírás közben.", dssException);
                    // DSS errors get a fixed configuration message, while other exceptions get
                    // their text through setErrorMessage.
                    signableFile.setMessage("Aláírás nem sikerült! [Konfigurációs hiba!]");
                    result = KeaeszSignatureResult.FAILURE;
                } catch (Exception signingException) {
                    LOGGER.error("Hiba az aláírás közben.", signingException);

                    SignRequestBuilder.setErrorMessage(signableFile, signingException, "Aláírás nem sikerült!");
                    result = KeaeszSignatureResult.FAILURE;
                }
            }

            // Lista újratöltése, hogy a nézet frissüljön
            ObservableList<SignableFile> fileListCopy = FXCollections.observableArrayList(fileList);

            // Clearing and re-adding the same elements makes JavaFX observers see a change and
            // redraw the per-file messages. The list backs the view, so it is changed on the FX
            // thread, ahead of the task's succeeded handler.
            Platform.runLater(() -> {
                fileList.clear();
                fileList.addAll(fileListCopy);
            });

            // A FAILURE set by either catch is kept; otherwise a checked file means SUCCESS and
            // none means NO_CONTENT.
            if (result != KeaeszSignatureResult.FAILURE) {
                if (signedFileCounter > 0 || tryForSignature) {
                    result = KeaeszSignatureResult.SUCCESS;
                } else {

                    if (!tryForSignature) {
                        result = KeaeszSignatureResult.NO_CONTENT;
                    }
                }
            }
        } catch (Exception ex) {
            // Catches setup errors outside the signing block, such as missing configuration or an
            // empty file list; these skip the list refresh.
            LOGGER.error("ERROR", ex);

            result = KeaeszSignatureResult.FAILURE;
        }

        LOGGER.info("Alairas befejezodott");

        return result;
    }
}
