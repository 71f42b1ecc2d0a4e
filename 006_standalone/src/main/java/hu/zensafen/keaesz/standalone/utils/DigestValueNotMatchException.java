/*
 * Checked exception raised when a digest stored in a signature file differs from a freshly
 * calculated one. Both values can be carried along and appear in brackets in the message, for
 * example Digest value error [abc] [def].
 */
package hu.zensafen.keaesz.standalone.utils;

public class DigestValueNotMatchException extends Exception {

    private static final long serialVersionUID = -2468321973246168910L;

    private String hashInSignatureFile;

    private String calculatedHash;

    public DigestValueNotMatchException(String hashInSignatureFile, String calculatedHash) {
        super("Digest value error [" + hashInSignatureFile + "] [" + calculatedHash + "]");
        this.hashInSignatureFile = hashInSignatureFile;
        this.calculatedHash = calculatedHash;
    }

    /**
     * Leaves both digest fields null; they can be filled in later through the setters.
     */
    public DigestValueNotMatchException() {
        super("Digest value error.");
    }

    public String getHashInSignatureFile() {
        return hashInSignatureFile;
    }

    public void setHashInSignatureFile(String hashInSignatureFile) {
        this.hashInSignatureFile = hashInSignatureFile;
    }

    public String getCalculatedHash() {
        return calculatedHash;
    }

    public void setCalculatedHash(String calculatedHash) {
        this.calculatedHash = calculatedHash;
    }

}
