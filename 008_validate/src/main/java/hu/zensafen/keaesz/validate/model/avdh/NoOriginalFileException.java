/*
 * Thrown by AVDHDocument when no stream is given for the original document.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class NoOriginalFileException extends Exception {
    private static final long serialVersionUID = -4345897847485729600L;
}
