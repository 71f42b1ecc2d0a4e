/*
 * Holds one signature's raw value, the signer certificate, a textual validity result and the
 * signing time. Plain accessors with no checks or derived values.
 */
package hu.zensafen.keaesz.standalone.model;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;

public class ASiCSignature {
	

	private byte[] signatureValue;
	private X509Certificate certificate;
	private String certValidity;
	
	private LocalDateTime signingTime;

	public LocalDateTime getSigningTime() {
		return signingTime;
	}
	
	public void setSigningTime(LocalDateTime signingTime) {
		this.signingTime = signingTime;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up here.
	 */
	public byte[] getSignatureValue() {
		return signatureValue;
	}
	public void setSignatureValue(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public String getCertValidity() {
		return certValidity;
	}
	public void setCertValidity(String certValidity) {
		this.certValidity = certValidity;
	}

}
