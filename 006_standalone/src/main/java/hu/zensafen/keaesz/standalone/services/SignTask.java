package hu.zensafen.keaesz.standalone.services;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.callback.GOVCATimestampSignCallbackImpl;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.EKATSettings;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.view.popup.OutputDirectoryDialog;
import hu.zensafen.keaesz.standalone.view.popup.OverwriteDialog;
import hu.zensafen.keaesz.standalone.visualsignature.VisualSignatureUtils;
import hu.zensafen.keaesz.utils.FileUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that signs, or in extend mode extends, every checked file of fileList on its
 * own, with the settings of its row, and writes each result as "name_postfix.ext" next to the file
 * or into the configured folder. With eKAT, refused rows are moved to the refused folder and signed
 * files are deleted when the settings say so. The value is the number of files signed or extended.
 */
public class SignTask extends Task<Integer> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignTask.class);

    private final ObservableList<SignableFile> fileList;

    private final boolean extendMode;

    private GeneralSettings generalSettings;

    private EKATSettings eKATSettings;

    /**
     * The folder chosen in this run for outputs whose own folder is missing or not writable.
     */
    private File chosenDirectory;

    public SignTask(ObservableList<SignableFile> fileList, boolean extendMode) {
        this.fileList = fileList;
        this.extendMode = extendMode;
    }

    @Override
    protected Integer call() throws Exception {
        LOGGER.info(extendMode ? "Kiterjesztes elkezdodott" : "Alairas elkezdodott");
        int doneFileCounter = 0;

        // The settings are read at the start of each run. The output-folder dialog changes this
        // same object when the user asks it to remember a folder.
        generalSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings();
        // A null eKATSettings turns off refusing, the eKAT signed folder and deleting after
        // signing.
        eKATSettings = VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()
                ? VeltavoPropertyProvider.getInstance().getConfiguration().getEKATSettings() : null;

        SignService signService = new SignService(VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL(),
                new GOVCATimestampSignCallbackImpl());
        // The proxy state is captured once per run. A later useProxy or dontUseProxy does not
        // affect this service. The value is null when no proxy is set.
        signService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());

        for (SignableFile signableFile : fileList) {
            try {
                // A refused row is moved even if it is also checked, and it is not counted.
                if (eKATSettings != null && signableFile.isRefuse()) {
                    refuse(signableFile);
                } else if (signableFile.isChecked() && process(signService, signableFile)) {
                    doneFileCounter++;
                }
            } catch (Exception signingException) {
                LOGGER.error("Hiba az aláírás közben.", signingException);
                SignRequestBuilder.setErrorMessage(signableFile, signingException,
                        extendMode ? "Kiterjesztés nem sikerült!" : "Aláírás nem sikerült!");
            }
        }

        // Lista újratöltése, hogy a nézet frissüljön
        ObservableList<SignableFile> fileListCopy = FXCollections.observableArrayList(fileList);
        // The copy is taken on this thread, and the list is replaced on the FX thread.
        Platform.runLater(() -> {
            fileList.clear();
            fileList.addAll(fileListCopy);
        });

        LOGGER.info(extendMode ? "Kiterjesztes befejezodott" : "Alairas befejezodott");
        return doneFileCounter;
    }

    /**
     * Signs or extends one file with its row's settings and writes the result. Returns false when
     * no request could be built; the row's message then tells why.
     */
    private boolean process(SignService signService, SignableFile signableFile) throws Exception {
        File file = signableFile.getFile();
        SignatureParameter signatureParameter = SignRequestBuilder.createSignatureParameter(signableFile.getDigestAlgorithm(),
                signableFile.getSignatureLevel(), signableFile.getPackaging());
        // The visual signature is added only when signing at a PAdES level, never when extending.
        if (!extendMode && signableFile.getSignatureLevel().name().toLowerCase().contains("pades")) {
            signatureParameter.setSignatureImageParameters(VisualSignatureService.getSignatureImageParameters(
                    VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile(), new FileDocument(file)));
        }
        List<DSSDocument> documents = new ArrayList<>(Collections.singletonList(new FileDocument(file)));

        // Extending needs the certificate only to sign a GOVCA_ESZIG timestamp request.
        boolean certificateRequired = !extendMode || (signableFile.getTimestampProfile() != null
                && signableFile.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG);
        SignRequest signRequest = SignRequestBuilder.createSignRequest(signableFile, documents, signatureParameter, certificateRequired);
        if (signRequest == null) {
            return false;
        }

        DSSDocument document;
        if (extendMode) {
            document = signService.extend(signRequest);
        } else {
            VisualSignatureUtils.processDefaultTextParam(signRequest);
            document = signService.sign(signRequest);
        }

        // A returned name with an extension decides the output extension. For example, input
        // "a.xml" with result "a.asice" gives "a_<postfix>.asice". Otherwise the input's extension
        // is kept.
        String extension = document.getName() != null && !FilenameUtils.getExtension(document.getName()).isEmpty()
                ? FilenameUtils.getExtension(document.getName()) : FilenameUtils.getExtension(file.getName());
        File outputFile = targetFile(outputDirectory(file), outputFileName(file.getName(),
                extendMode ? generalSettings.getExtendedFilePostfix() : generalSettings.getSignedFilePostfix(), extension));

        FileUtils.save(document.openStream(), outputFile.getAbsolutePath());
        signableFile.setOutputFile(outputFile);
        signableFile.setMessage((extendMode ? "Sikeresen kiterjesztve! " : "Sikeresen aláírva! ") + "Fájl elérhetősége: " + outputFile.getAbsolutePath());

        // The input is deleted only if the output is at a different path. Otherwise the deletion
        // would remove the result just written. A failed delete is only logged, and the file still
        // counts as done.
        if (!extendMode && eKATSettings != null && eKATSettings.isDeleteFilesAfterSign()
                && !outputFile.getAbsoluteFile().equals(file.getAbsoluteFile()) && !file.delete()) {
            LOGGER.warn("Az aláírt fájl nem törölhető: " + file.getAbsolutePath());
        }
        return true;
    }

    /**
     * Moves a refused file, named with the refuse postfix, to the eKAT refused folder (or next to
     * itself when none is set).
     */
    private void refuse(SignableFile signableFile) throws Exception {
        File file = signableFile.getFile();
        // The folder is not created here. If it is missing, the move throws and the row gets the
        // error message.
        File directory = StringUtils.isNotBlank(eKATSettings.getRefusedFileFolder())
                ? new File(eKATSettings.getRefusedFileFolder()) : file.getAbsoluteFile().getParentFile();
        File refusedFile = targetFile(directory, outputFileName(file.getName(), eKATSettings.getRefusePostfix(),
                FilenameUtils.getExtension(file.getName())));
        // REPLACE_EXISTING fits targetFile, which has already settled an existing target with the
        // user.
        Files.move(file.toPath(), refusedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        signableFile.setOutputFile(refusedFile);
        signableFile.setMessage("Visszautasítva! Fájl elérhetősége: " + refusedFile.getAbsolutePath());
    }

    /**
     * "name_postfix.extension" from the input's base name; a blank postfix leaves the name as it
     * is, e.g. ("a.pdf", "alairt", "pdf") gives "a_alairt.pdf".
     */
    static String outputFileName(String inputName, String postfix, String extension) {
        // A blank extension adds no dot, e.g. ("README", "x", "") gives "README_x".
        return FilenameUtils.getBaseName(inputName) + (StringUtils.isNotBlank(postfix) ? "_" + postfix : "")
                + (StringUtils.isNotEmpty(extension) ? "." + extension : "");
    }

    /**
     * The eKAT signed folder, else the input's folder or the configured signed folder; a missing
     * or not writable one is replaced by the folder asked for with OutputDirectoryDialog, which is
     * kept for the rest of the run and, when the user says so, in the general settings.
     */
    private File outputDirectory(File input) throws Exception {
        File directory;
        if (eKATSettings != null && StringUtils.isNotBlank(eKATSettings.getSignedFileFolder())) {
            directory = new File(eKATSettings.getSignedFileFolder());
        } else if (generalSettings.isUseSameFolderForSignedFile()) {
            directory = input.getAbsoluteFile().getParentFile();
        } else {
            // A null folder becomes new File(""), which is not a directory, so the dialog is
            // shown.
            directory = new File(StringUtils.defaultString(generalSettings.getSignedFileFolder()));
        }
        if (directory.isDirectory() && directory.canWrite()) {
            return directory;
        }
        // Asks until the answer is writable. Once set, chosenDirectory serves every later file of
        // this run without asking again.
        while (chosenDirectory == null || !chosenDirectory.canWrite()) {
            FutureTask<String> futureTask = new FutureTask<>(new OutputDirectoryDialog(true));
            // The dialog runs on the FX thread. get() blocks this background thread until the user
            // answers.
            Platform.runLater(futureTask);
            String answer = futureTask.get();
            chosenDirectory = new File(StringUtils.removeEnd(answer, OutputDirectoryDialog.REMEMBER_POSTFIX));
            // The folder is saved in the settings only when it is writable and the answer ends
            // with REMEMBER_POSTFIX.
            if (answer.endsWith(OutputDirectoryDialog.REMEMBER_POSTFIX) && chosenDirectory.canWrite()) {
                generalSettings.setUseSameFolderForSignedFile(false);
                generalSettings.setSignedFileFolder(chosenDirectory.getAbsolutePath());
            }
        }
        return chosenDirectory;
    }

    /**
     * The file itself, or when it exists, what OverwriteDialog answers: itself to overwrite or the
     * other path given.
     */
    private File targetFile(File directory, String fileName) throws Exception {
        File target = new File(directory, fileName);
        if (target.exists()) {
            FutureTask<String> futureTask = new FutureTask<>(new OverwriteDialog(target.getAbsolutePath()));
            Platform.runLater(futureTask);
            String answer = futureTask.get();
            // Any answer other than OVERWRITE_RESULT is used as a path as given, without checking
            // it again.
            return OverwriteDialog.OVERWRITE_RESULT.equals(answer) ? target : new File(answer);
        }
        return target;
    }
}
