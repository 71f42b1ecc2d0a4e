/*
 * Two digest algorithm constants, SHA256 and SHA512, with no attached data.
 */
package hu.zensafen.keaesz.standalone.model;

public enum KeaeszDigestAlgorithm {

	SHA256,	SHA512;

}
