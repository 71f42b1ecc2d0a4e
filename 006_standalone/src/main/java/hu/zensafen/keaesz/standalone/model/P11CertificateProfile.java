/*
 * A certificate profile with a driver file path and a slot index; it supplies its label message
 * key and logs the file path at debug level whenever the path is set. copy and isSame both take
 * the slot index into account as well as the base fields.
 */
package hu.zensafen.keaesz.standalone.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P11CertificateProfile extends AbstractCertificateProfile {
	private static final Logger LOGGER = LoggerFactory.getLogger(P11CertificateProfile.class);

	/**
	 * Slot 0 is used unless a slot is set explicitly.
	 */
	private int slotIndex = 0;

	private static final String MESSAGE_ID = "settings.certificate.label.config.file";

	@Override
	protected String getMessageKey() {
		return MESSAGE_ID;
	}

	public int getSlotIndex() {
		return slotIndex;
	}

	public void setSlotIndex(int slotIndex) {
		this.slotIndex = slotIndex;
	}

	@Override
	public void setFile(String file) {
		super.setFile(file);
		LOGGER.debug("PKCS11 driver file: [" + file + "]");
	}

	@Override
	public CertificateProfile copy() {
		// Both the file and the slot index are copied, and setFile on the copy writes the debug
		// log line again.
		CertificateProfile newProfile = new P11CertificateProfile();
		newProfile.setCertificateSelector(getCertificateSelector());
		newProfile.setSimpleModeCertificateProfile(isSimpleModeCertificateProfile());
		((P11CertificateProfile) newProfile).setFile(getFile());
		((P11CertificateProfile) newProfile).setSlotIndex(getSlotIndex());
		return newProfile;
	}

	@Override
	public boolean isSame(Object obj) {
		if (obj instanceof P11CertificateProfile) {
			P11CertificateProfile profile = (P11CertificateProfile) obj;
			// Profiles are the same only if the base fields match and the slot indexes are equal,
			// so identical files on slots 0 and 1 give false.
			return super.isSame(obj) && (getSlotIndex() == profile.getSlotIndex());
		}
		return false;
	}

}
