/*
 * A serializable holder for output and behaviour options: the postfixes for signed and extended
 * files, a target folder and a same-folder flag, an automatic update flag, a flag that suppresses
 * a timestamping notification, and an export delimiter. Plain getters and setters manage each
 * value, and isSame compares all seven fields.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;

public class GeneralSettings implements Serializable {

	private static final long serialVersionUID = -5842196262315938692L;

	private String signedFilePostfix;

	private String extendedFilePostfix;

	private boolean useSameFolderForSignedFile;

	private String signedFileFolder;

	private boolean useAutomaticUpdate;

	private boolean noMoreNotificationForNISZTimestamping;

	private String exportDelimiter;

	public void setExtendedFilePostfix(String extendedFilePostfix) {
		this.extendedFilePostfix = extendedFilePostfix;
	}

	public String getExtendedFilePostfix() {
		return extendedFilePostfix;
	}

	public void setNoMoreNotificationForNISZTimestamping(boolean noMoreNotificationForNISZTimestamping) {
		this.noMoreNotificationForNISZTimestamping = noMoreNotificationForNISZTimestamping;
	}

	public boolean isNoMoreNotificationForNISZTimestamping() {
		return noMoreNotificationForNISZTimestamping;
	}

	public boolean isUseAutomaticUpdate() {
		return useAutomaticUpdate;
	}

	public void setUseAutomaticUpdate(boolean useAutomaticUpdate) {
		this.useAutomaticUpdate = useAutomaticUpdate;
	}

	public String getSignedFilePostfix() {
		return signedFilePostfix;
	}

	public void setSignedFilePostfix(String signedFilePostfix) {
		this.signedFilePostfix = signedFilePostfix;
	}

	public boolean isUseSameFolderForSignedFile() {
		return useSameFolderForSignedFile;
	}

	public void setUseSameFolderForSignedFile(boolean useSameFolderForSignedFile) {
		this.useSameFolderForSignedFile = useSameFolderForSignedFile;
	}

	public String getSignedFileFolder() {
		return signedFileFolder;
	}

	public void setSignedFileFolder(String signedFileFolder) {
		this.signedFileFolder = signedFileFolder;
	}

	public String getExportDelimiter() {
		return exportDelimiter;
	}

	public void setExportDelimiter(String exportDelimiter) {
		this.exportDelimiter = exportDelimiter;
	}

	/**
	 * Returns false for null or any other type. Booleans are compared directly and strings with
	 * null-aware equals, so a ";" delimiter against null gives false while null against null gives
	 * true. signedFileFolder is compared even when useSameFolderForSignedFile is true, so two
	 * settings that differ only in that folder are not the same.
	 */
	public boolean isSame(Object obj) {
		if (obj instanceof GeneralSettings) {
			GeneralSettings gs = (GeneralSettings) obj;
			return noMoreNotificationForNISZTimestamping == gs.isNoMoreNotificationForNISZTimestamping()
					&& useAutomaticUpdate == gs.isUseAutomaticUpdate()
					&& useSameFolderForSignedFile == gs.isUseSameFolderForSignedFile()
					&& (extendedFilePostfix!=null ? extendedFilePostfix.equals(gs.getExtendedFilePostfix()) : gs.getExtendedFilePostfix()==null)
					&& (signedFileFolder!=null ? signedFileFolder.equals(gs.getSignedFileFolder()) : gs.getSignedFileFolder()==null)
					&& (signedFilePostfix!=null ? signedFilePostfix.equals(gs.getSignedFilePostfix()) : gs.getSignedFilePostfix()==null)
					&& (exportDelimiter!=null ? exportDelimiter.equals(gs.getExportDelimiter()) : gs.getExportDelimiter()==null);
		}
		return false;
	}

}
