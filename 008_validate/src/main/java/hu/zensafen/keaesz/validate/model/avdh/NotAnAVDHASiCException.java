/*
 * Thrown by AVDHDocument when the uploaded file fails the AVDH ASiC check.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class NotAnAVDHASiCException extends Exception {
    private static final long serialVersionUID = 8245843099265027640L;
}
