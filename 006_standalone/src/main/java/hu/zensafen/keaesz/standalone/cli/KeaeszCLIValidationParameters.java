/*
 * Holds the validation options: an input file and an original file, both File references that stay
 * null until set, along with the inherited output and proxy values.
 */
package hu.zensafen.keaesz.standalone.cli;

import java.io.File;

/**
 * A Keaesz Standalone CLI program validáló paramétereinek az osztálya
 *
 */
public class KeaeszCLIValidationParameters extends KeaeszCLIParameters {

    private File inputFile;
    private File originalFile;


    public File getInputFile() {
        return inputFile;
    }

    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }
}
