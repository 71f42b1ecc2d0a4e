/*
 * A checked exception that carries no message or fields of its own.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class FileNameDifferAVDHException extends Exception {
    private static final long serialVersionUID = 3022720382438557577L;
}
