/*
 * A checked exception that carries no message or fields of its own.
 */
package hu.zensafen.keaesz.validate.model.avdh;

public class HashDifferAVDHException extends Exception {
    private static final long serialVersionUID = 4907060439176137221L;
}
