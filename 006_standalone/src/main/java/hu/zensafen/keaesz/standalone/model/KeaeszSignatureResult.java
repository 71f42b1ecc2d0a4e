/*
 * Three result constants, SUCCESS, FAILURE and NO_CONTENT, with no attached data.
 */
package hu.zensafen.keaesz.standalone.model;

public enum KeaeszSignatureResult {

	SUCCESS, FAILURE, NO_CONTENT;

}
