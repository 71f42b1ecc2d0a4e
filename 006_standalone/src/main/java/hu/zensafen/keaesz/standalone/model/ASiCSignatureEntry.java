/*
 * One reference: its id, the referenced name, and the digest value and method kept as strings,
 * plus the ASiCSignature it belongs to. An ASiCEntry holds a list of these, which links each
 * container entry to the signatures that cover it.
 */
package hu.zensafen.keaesz.standalone.model;

/**
 * 
 * Az ASiC konténerben található XM Dsig hivatkozásnak az adatai
 *
 */
public class ASiCSignatureEntry {
	
	private String id;
	private String name;
	private String digestValue;
	private String digestMethod;
	
	private ASiCSignature asicSignature;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDigestValue() {
		return digestValue;
	}
	public void setDigestValue(String digestValue) {
		this.digestValue = digestValue;
	}
	public String getDigestMethod() {
		return digestMethod;
	}
	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public ASiCSignature getAsicSignature() {
		return asicSignature;
	}
	public void setAsicSignature(ASiCSignature asicSignature) {
		this.asicSignature = asicSignature;
	}
}
