/*
 * Describes one verified signature for the report: the certificate validity bounds, signer name
 * and serial number, issuer, validation date and the time stamps found on it. Instances are
 * collected in PDFDocument's list and read by the report template through these getters. The class
 * does no checking of its own, and the bounds and dates are held as ready-to-print strings.
 */
package hu.zensafen.keaesz.report.model;

import java.util.List;

public class VerifiedSignatureData {
	private String signatureNotBefore;
	private String signatureNotAfter;
	/**
	 * Both flags are Boolean objects, not primitives, so they start as null, and a reader that
	 * unboxes them without a null check gets a NullPointerException.
	 */
	private Boolean appointmentTimeStamped;
	private Boolean appointmentNotGenuine;
	private String signatureName;
	private String signatureSerialNumber;
	private String certificateValidationDate;
	private String certificateIssuer;
	/**
	 * Null until set, so readers must handle null as well as an empty list.
	 */
	private List<TimeStampData> timeStampDatas;
	
	public String getSignatureNotBefore() {
		return signatureNotBefore;
	}
	
	public void setSignatureNotBefore(String signatureNotBefore) {
		this.signatureNotBefore = signatureNotBefore;
	}
	
	public String getSignatureNotAfter() {
		return signatureNotAfter;
	}
	
	public void setSignatureNotAfter(String signatureNotAfter) {
		this.signatureNotAfter = signatureNotAfter;
	}
	
	public Boolean getAppointmentTimeStamped() {
		return appointmentTimeStamped;
	}
	
	public void setAppointmentTimeStamped(Boolean appointmentTimeStamped) {
		this.appointmentTimeStamped = appointmentTimeStamped;
	}
	
	public Boolean getAppointmentNotGenuine() {
		return appointmentNotGenuine;
	}
	
	public void setAppointmentNotGenuine(Boolean appointmentNotGenuine) {
		this.appointmentNotGenuine = appointmentNotGenuine;
	}
	
	public String getSignatureName() {
		return signatureName;
	}
	
	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}
	
	public String getSignatureSerialNumber() {
		return signatureSerialNumber;
	}
	
	public void setSignatureSerialNumber(String signatureSerialNumber) {
		this.signatureSerialNumber = signatureSerialNumber;
	}
	
	public String getCertificateValidationDate() {
		return certificateValidationDate;
	}
	
	public void setCertificateValidationDate(String certificateValidationDate) {
		this.certificateValidationDate = certificateValidationDate;
	}
	
	public String getCertificateIssuer() {
		return certificateIssuer;
	}
	
	public void setCertificateIssuer(String certificateIssuer) {
		this.certificateIssuer = certificateIssuer;
	}

	public List<TimeStampData> getTimeStampDatas() {
		return timeStampDatas;
	}

	/**
	 * Stored by reference without copying.
	 */
	public void setTimeStampDatas(List<TimeStampData> timeStampDatas) {
		this.timeStampDatas = timeStampDatas;
	}
}
