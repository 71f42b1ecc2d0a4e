package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts the files of a checked directory whose extension, in any case, is one of the configured
 * directory check extensions. Directories are not accepted.
 */
public class DirectoryCheckFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Directories and paths that no longer exist fail isFile, so neither is ever accepted.
        if (!file.isFile()) {
            return false;
        }
        String extension = FilenameUtils.getExtension(file.getName());
        // The extension list is read from the configuration on every call.
        for (String checkExtension : VeltavoPropertyProvider.getInstance().getConfiguration().getDirectoryCheckExtensions()) {
            if (checkExtension.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
