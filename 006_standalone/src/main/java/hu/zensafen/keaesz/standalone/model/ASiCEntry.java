/*
 * A mutable record for one entry of an ASiC container: its name, size, date and directory flag, at
 * most one recorded problem, the signature references that cover it, and a free-text description.
 * It has no validation; callers fill it in through the setters.
 */
package hu.zensafen.keaesz.standalone.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Az ASiC konténer egy bejegyzésének reprezentációja
 *
 */
public class ASiCEntry {

	private String name;
	private long size;
	private Date date;
	private boolean directory;
	private List<ASiCSignatureEntry> asicSignatureEntries = new ArrayList<ASiCSignatureEntry>();
	private ASiCEntryProblem asicEntryProblem;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ASiCEntryProblem getAsicEntryProblem() {
		return asicEntryProblem;
	}

	public void setAsicEntryProblem(ASiCEntryProblem asicEntryProblem) {
		this.asicEntryProblem = asicEntryProblem;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Appends on a new line. Starting from null, adding "a" gives "a", and then adding "b" gives
	 * "a\nb". setDescription replaces the whole text.
	 */
	public void addDescription(String description) {
		this.description = (this.description == null ? "" : this.description + "\n").concat(description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the field itself, so anything a caller adds to the list lands in this entry. The
	 * setter swaps the whole list reference.
	 */
	public List<ASiCSignatureEntry> getAsicSignatureEntries() {
		return asicSignatureEntries;
	}

	public void setAsicSignatureEntrys(List<ASiCSignatureEntry> asicSignatureEntrys) {
		this.asicSignatureEntries = asicSignatureEntrys;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

}
