package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Az ebből származó minden {@link CertificateProfile} osztálynak kell
 * rendelkezzen {@link #getFile()} metódussal.
 *
 */
public abstract class AbstractCertificateProfile extends CertificateProfile {
	private String file;

	private transient String password;

	/**
	 * Kulcstrórol password kérése a {@link AbstractCertificateProfile#file} file
	 * neve alapján. Ha fájl nincs beállítva, vagy param hibás, hibaüzenet kerül
	 * kiírásra.
	 * 
	 * @return kulcstároló password
	 */
	public String getPassword() {

		// The password is asked for only once per file; a non-blank cached value is returned
		// without prompting again.
		if (StringUtils.isBlank(password)) {
			boolean certificationFileExists = true;
			String certificationFileCheckMessageKey = null;

			// A present path must point to an existing regular file; a directory also fails this
			// check.
			if (StringUtils.isNotBlank(file)) {
				File certificationFile = new File(file);

				if (!certificationFile.exists() || !certificationFile.isFile()) {
					certificationFileCheckMessageKey = "settings.certificate.label.certificateFileNotExists";
					certificationFileExists = false;
				}

			} else if (StringUtils.isBlank(file)) {
				certificationFileCheckMessageKey = "settings.certificate.label.noCertificateFile";
				certificationFileExists = false;
			}

			// If the dialog is cancelled the field may stay blank, so the next call prompts again.
			if (certificationFileExists) {
				// kérjer a file alapján a passwordot
				password = FXPopupManager.showPasswordInputDialog(new File(file).getName());
			} else {
				// hibaüzenet a file megadásával-elrésével
				FXPopup fxPopup = new FXMessagePopup(FXPopup.AlertType.ERROR,
						Messages.getValue("settings.certificate.title.certificateFileSettingsError"),
						Messages.getValue(certificationFileCheckMessageKey), VELTAVO.getMainWindow());
				// On error nothing is stored, and the blank or null password is returned.
				fxPopup.showAndWait();
			}

		}

		return this.password;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Changing the file clears the cached password so the old file's password is never used with
	 * the new one.
	 */
	public void setFile(String file) {
		this.file = file;
		// Ha file cserélődik, regen ahh tartozó jelszó érvényét veszti.
		this.password = null;
	}

	public void setPassword(String password) {
		this.password = password;

	}

	protected abstract String getMessageKey();

	/**
	 * Equal only when the selector rule in the superclass holds and the file paths match, with two
	 * nulls counted as equal.
	 */
	@Override
	public boolean isSame(Object obj) {
		if (obj instanceof AbstractCertificateProfile) {
			AbstractCertificateProfile profile = (AbstractCertificateProfile) obj;
			return super.isSame(obj) && ((file != null) ? file.equals(profile.getFile()) : profile.getFile() == null);
		}
		return false;
	}
}
