package hu.zensafen.keaesz.avdh.model;

/**
 * A file found while unpacking an AVDH document: its name and content as given.
 */
public class ASiCFile {
	private final String fileName;
	private final byte[] content;

	public ASiCFile(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}
