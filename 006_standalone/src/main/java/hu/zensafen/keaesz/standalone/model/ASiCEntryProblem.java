/*
 * The kinds of fault that can be recorded on an ASiCEntry.
 */
package hu.zensafen.keaesz.standalone.model;

public enum ASiCEntryProblem {

	MISSING_ENTRY, DIGEST_ERROR, NO_SIGNATURE, CERT_EXPIRED;
}
