package hu.zensafen.keaesz.standalone.utils;

import java.awt.Desktop;
import java.io.File;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fájl megnyitása az operációs rendszer alapértelmezett alkalmazásával.
 */
public final class DesktopApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopApi.class);

    private DesktopApi() {
    }

    /**
     * Uses java.awt.Desktop where it can open files, otherwise the platform's opener command.
     * Returns false when the file does not exist or nothing could open it.
     */
    public static boolean open(File file) throws Exception {
        // A missing file gives false here instead of being passed to an opener process, where the
        // failure would not reach the caller.
        if (file == null || !file.exists()) {
            return false;
        }
        // AWT's Desktop hangs when called on the JavaFX thread under GTK, so there the opener command is used.
        if (!Platform.isFxApplicationThread() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
            return true;
        }
        // Each part is its own array element, so a path with spaces reaches the opener as one
        // argument without any shell quoting.
        String[] command;
        if (OperatingSystemUtils.isWindows()) {
            command = new String[] {"explorer", file.getAbsolutePath()};
        } else if (OperatingSystemUtils.isMacOSX()) {
            command = new String[] {"open", file.getAbsolutePath()};
        } else {
            command = new String[] {"xdg-open", file.getAbsolutePath()};
        }
        LOGGER.debug("Megnyitás: " + String.join(" ", command));
        // The opener runs as a separate process; true only means it was started, not that the file
        // was opened.
        new ProcessBuilder(command).inheritIO().start();
        return true;
    }
}
