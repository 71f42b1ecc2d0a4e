/*
 * A certificate profile that asks the user for a password only when it is needed and keeps that
 * password out of serialization.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import org.apache.commons.lang.StringUtils;

public class MSCAPICertificateProfile extends CertificateProfile {

	/**
	 * Because the field is transient, it is null after deserialization, so the first getPassword
	 * call afterwards prompts again.
	 */
	private transient String password;


	public String getPassword() {
		// Opens the password dialog whenever the stored value is null, empty or whitespace; if the
		// dialog also returns a blank value, the next call prompts again.
		if (StringUtils.isBlank(this.password)) {
			this.password = FXPopupManager.showPasswordInputDialog(getCertificateSelector().mscapiFormat());
		}
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public CertificateProfile copy() {
		// The password is not copied, so a copied profile asks the user again when it first needs
		// one.
		CertificateProfile newProfile = new MSCAPICertificateProfile();
		newProfile.setCertificateSelector(getCertificateSelector());
		newProfile.setSimpleModeCertificateProfile(isSimpleModeCertificateProfile());
		return newProfile;
	}

	@Override
	public boolean isSame(Object obj) {
		if (obj instanceof MSCAPICertificateProfile) {
			return super.isSame(obj);
		}
		return false;
	}

}
