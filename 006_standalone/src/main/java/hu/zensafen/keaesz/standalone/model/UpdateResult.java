package hu.zensafen.keaesz.standalone.model;

/**
 * Az frissítési leíró (fileName, message, releaseDate, url, version) tartalma.
 */
public class UpdateResult {

	private String fileName;

	private String message;

	private String releaseDate;

	private String url;

	private String version;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
