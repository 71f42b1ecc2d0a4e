/*
 * A serializable holder for three folder paths, a refuse postfix and a delete-after-sign flag,
 * with a field-by-field comparison and an emptiness test. isSame compares all five fields, but
 * isEmpty looks at only four of them.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class EKATSettings implements Serializable {
	private static final long serialVersionUID = -5842196262315938692L;

	private String inputFileFolder;
	private String signedFileFolder;
	private String refusedFileFolder;
	private String refusePostfix;
	private boolean deleteFilesAfterSign;

	public String getRefusePostfix() {
		return refusePostfix;
	}

	public void setRefusePostfix(String refusePostfix) {
		this.refusePostfix = refusePostfix;
	}

	public boolean isDeleteFilesAfterSign() {
		return deleteFilesAfterSign;
	}

	public void setDeleteFilesAfterSign(boolean deleteFilesAfterSign) {
		this.deleteFilesAfterSign = deleteFilesAfterSign;
	}

	public String getInputFileFolder() {
		return inputFileFolder;
	}

	public void setInputFileFolder(String inputFileFolder) {
		this.inputFileFolder = inputFileFolder;
	}

	public String getRefusedFileFolder() {
		return refusedFileFolder;
	}

	public void setRefusedFileFolder(String refusedFileFolder) {
		this.refusedFileFolder = refusedFileFolder;
	}

	public String getSignedFileFolder() {
		return signedFileFolder;
	}

	public void setSignedFileFolder(String signedFileFolder) {
		this.signedFileFolder = signedFileFolder;
	}

	/**
	 * Returns false for null or any other type. Strings are compared with equals, and two nulls
	 * count as equal, so two instances whose fields are all unset are the same. This does not
	 * override Object.equals, so collections and hash maps do not use it.
	 */
	public boolean isSame(Object obj) {
		if (obj instanceof EKATSettings) {
			EKATSettings other = (EKATSettings) obj;
			return (signedFileFolder!=null ? signedFileFolder.equals(other.getSignedFileFolder()) : other.getSignedFileFolder()==null)
					&& (refusedFileFolder!=null ? refusedFileFolder.equals(other.getRefusedFileFolder()) : other.getRefusedFileFolder()==null)
					&& (inputFileFolder!=null ? inputFileFolder.equals(other.getInputFileFolder()) : other.getInputFileFolder()==null)
					&& (refusePostfix!=null ? refusePostfix.equals(other.getRefusePostfix()) : other.getRefusePostfix()==null)
					&& deleteFilesAfterSign == other.deleteFilesAfterSign;
		}
		return false;
	}

	/**
	 * The settings count as empty only when the flag is false and all three folders are blank by
	 * StringUtils.isNotBlank, which means null, empty or whitespace only. refusePostfix is not
	 * checked, so settings whose only value is a postfix such as "_x" count as empty.
	 */
	public boolean isEmpty() {
		if (deleteFilesAfterSign) {
			return false;
		} else if (StringUtils.isNotBlank(inputFileFolder)) {
			return false;
		} else if (StringUtils.isNotBlank(signedFileFolder)) {
			return false;
		} else if (StringUtils.isNotBlank(refusedFileFolder)) {
			return false;
		} else {
			return true;
		}
	}

}
