/*
 * A certificate profile backed by a key store file: it supplies its label message key, copies
 * itself and compares only against profiles of its own type.
 */
package hu.zensafen.keaesz.standalone.model;

public class JKSCertificateProfile extends AbstractCertificateProfile {

	private static final String MESSAGE_KEY = "settings.certificate.label.store";

	@Override
	protected String getMessageKey() {
		return MESSAGE_KEY;
	}

	@Override
	public CertificateProfile copy() {
		// The copy takes over the selector, the simple-mode flag and the file path. The cast
		// cannot fail because newProfile was just created as this type.
		CertificateProfile newProfile = new JKSCertificateProfile();
		newProfile.setCertificateSelector(getCertificateSelector());
		newProfile.setSimpleModeCertificateProfile(isSimpleModeCertificateProfile());
		((JKSCertificateProfile) newProfile).setFile(getFile());
		return newProfile;
	}

	@Override
	public boolean isSame(Object obj) {
		// The type check runs first, so a P12 profile with the same file and selector is never the
		// same as this one.
		if (obj instanceof JKSCertificateProfile) {
			return super.isSame(obj);
		}
		return false;
	}

}
