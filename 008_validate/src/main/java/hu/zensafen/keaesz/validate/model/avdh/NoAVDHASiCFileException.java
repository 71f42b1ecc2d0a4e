/*
 * Thrown by AVDHDocument when no stream is given for the file to validate.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class NoAVDHASiCFileException extends Exception {
    private static final long serialVersionUID = -6889084070398491561L;
}
