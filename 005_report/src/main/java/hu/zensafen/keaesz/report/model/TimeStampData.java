/*
 * One time stamp found on a signature, held as two display strings and listed under
 * VerifiedSignatureData.
 */
package hu.zensafen.keaesz.report.model;

public class TimeStampData {
	private String timeStampCN;
	private String timeStampDate;
	
	public String getTimeStampCN() {
		return timeStampCN;
	}
	
	public void setTimeStampCN(String timeStampCN) {
		this.timeStampCN = timeStampCN;
	}
	
	public String getTimeStampDate() {
		return timeStampDate;
	}
	
	public void setTimeStampDate(String timeStampDate) {
		this.timeStampDate = timeStampDate;
	}
}
