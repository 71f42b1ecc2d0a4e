package hu.zensafen.keaesz.report.model;

/**
 * A file embedded into a PDF report; the name keys it in the PDF.
 */
public class PDFAttachment {
	private final String name;
	private final String contentType;
	private final String description;
	private final byte[] content;

	public PDFAttachment(String name, String contentType, String description, byte[] content) {
		this.name = name;
		this.contentType = contentType;
		this.description = description;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getContent() {
		return content;
	}
}
