/*
 * Holds the values of one validation report as a plain mutable bean with no logic of its own.
 * ReportService passes the whole object to the Jasper template under the parameter name
 * "pdfDocument", so the template reads these fields through the getters, and renaming a getter
 * changes what the template must reference. Per-signature details sit in the nested list of
 * VerifiedSignatureData, and each entry may carry its own TimeStampData list. Dates and hashes are
 * kept as ready-to-print strings, so no formatting or parsing happens here.
 */
package hu.zensafen.keaesz.report.model;

import java.awt.Image;
import java.util.List;

public class PDFDocument {
	private String signatureVerificationResult;
	/**
	 * Kept as a java.awt.Image rather than raw bytes, so whatever fills this field must decode the
	 * picture first.
	 */
	private Image signatureVerificationResultImage;
	private String subIndication;
	private String warnings;
	private String verificationDate;
	private String validateFile;
	private String validateFileHash;
	private String originalFile;
	private String originalFileHash;
	/**
	 * Null until set; ReportService's debug logging checks for null before taking the size, so a
	 * missing list does not fail there.
	 */
	private List<VerifiedSignatureData> verifiedSignatureDatas;
	
	public String getSignatureVerificationResult() {
		return signatureVerificationResult;
	}
	
	public void setSignatureVerificationResult(String signatureVerificationResult) {
		this.signatureVerificationResult = signatureVerificationResult;
	}
	
	public Image getSignatureVerificationResultImage() {
		return signatureVerificationResultImage;
	}
	
	public void setSignatureVerificationResultImage(Image signatureVerificationResultImage) {
		this.signatureVerificationResultImage = signatureVerificationResultImage;
	}
	
	public String getSubIndication() {
		return subIndication;
	}
	
	public void setSubIndication(String subIndication) {
		this.subIndication = subIndication;
	}
	
	public String getWarnings() {
		return warnings;
	}
	
	public void setWarnings(String warnings) {
		this.warnings = warnings;
	}
	
	public String getVerificationDate() {
		return verificationDate;
	}
	
	public void setVerificationDate(String verificationDate) {
		this.verificationDate = verificationDate;
	}
	
	public String getValidateFile() {
		return validateFile;
	}
	
	public void setValidateFile(String validateFile) {
		this.validateFile = validateFile;
	}
	
	public String getValidateFileHash() {
		return validateFileHash;
	}
	
	public void setValidateFileHash(String validateFileHash) {
		this.validateFileHash = validateFileHash;
	}
	
	public String getOriginalFile() {
		return originalFile;
	}
	
	public void setOriginalFile(String originalFile) {
		this.originalFile = originalFile;
	}
	
	public String getOriginalFileHash() {
		return originalFileHash;
	}
	
	public void setOriginalFileHash(String originalFileHash) {
		this.originalFileHash = originalFileHash;
	}

	public List<VerifiedSignatureData> getVerifiedSignatureDatas() {
		return verifiedSignatureDatas;
	}

	/**
	 * The list is stored by reference, not copied, so later changes made by the caller show up in
	 * the report.
	 */
	public void setVerifiedSignatureDatas(List<VerifiedSignatureData> verifiedSignatureDatas) {
		this.verifiedSignatureDatas = verifiedSignatureDatas;
	}
}
