/*
 * Holds the choices used for signing: signature level, packaging, digest algorithm, timestamp
 * profile and certificate profile holder. The first three are enum fields and the last two are
 * profile objects. Plain getters and setters manage each value, and isSame compares all five so
 * that two property sets can be judged equivalent.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;

/**
 * Reduced profile, containing only the signing properties.
 */
public class FileExtensionSigningProperty implements Serializable {

	private static final long serialVersionUID = -3825620154944299678L;

	private KeaeszSignatureLevel keaeszSignatureLevel;

	private KeaeszSignaturePackaging keaeszSignaturePackaging;

	private KeaeszDigestAlgorithm keaeszDigestAlgorithm;

	private TimestampProfile timestampProfile;

	private CertificateProfileHolder certificateProfileHolder;

	public KeaeszSignatureLevel getKeaeszSignatureLevel() {
		return keaeszSignatureLevel;
	}

	public void setKeaeszSignatureLevel(KeaeszSignatureLevel keaeszSignatureLevel) {
		this.keaeszSignatureLevel = keaeszSignatureLevel;
	}

	public KeaeszSignaturePackaging getKeaeszSignaturePackaging() {
		return keaeszSignaturePackaging;
	}

	public void setKeaeszSignaturePackaging(KeaeszSignaturePackaging keaeszSignaturePackaging) {
		this.keaeszSignaturePackaging = keaeszSignaturePackaging;
	}

	public KeaeszDigestAlgorithm getKeaeszDigestAlgorithm() {
		return keaeszDigestAlgorithm;
	}

	public void setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm keaeszDigestAlgorithm) {
		this.keaeszDigestAlgorithm = keaeszDigestAlgorithm;
	}

	public TimestampProfile getTimestampProfile() {
		return timestampProfile;
	}

	public void setTimestampProfile(TimestampProfile timestampProfile) {
		this.timestampProfile = timestampProfile;
	}

	public CertificateProfileHolder getCertificateProfileHolder() {
		return certificateProfileHolder;
	}

	public void setCertificateProfileHolder(CertificateProfileHolder certificateProfileHolder) {
		this.certificateProfileHolder = certificateProfileHolder;
	}

	/**
	 * Checks equality of the signing properties only.
	 * 
	 * @param obj
	 *            to be compared
	 * @return result of equality
	 */
	public boolean isSame(Object obj) {
		// The enum fields are compared with ==, which is exact for enum constants. The two
		// profiles are compared through their own isSame, so this object's
		// certificateProfileHolder and timestampProfile must be non-null or a NullPointerException
		// is thrown. Because && short-circuits, the profiles are never consulted when, for
		// example, one side uses SHA256 and the other SHA512.
		if (obj instanceof FileExtensionSigningProperty) {
			FileExtensionSigningProperty prop = (FileExtensionSigningProperty) obj;
			return keaeszDigestAlgorithm == prop.getKeaeszDigestAlgorithm()
					&& keaeszSignatureLevel == prop.getKeaeszSignatureLevel()
					&& keaeszSignaturePackaging == prop.getKeaeszSignaturePackaging()
					&& certificateProfileHolder.isSame(prop.getCertificateProfileHolder())
					&& timestampProfile.isSame(prop.getTimestampProfile());
		}
		return false;
	}

}
