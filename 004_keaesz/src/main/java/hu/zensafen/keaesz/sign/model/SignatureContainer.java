/*
 * Names the four container formats a signature can be produced in.
 */
package hu.zensafen.keaesz.sign.model;

public enum SignatureContainer {
    PADES, XADES, ASIC, CADES
}
