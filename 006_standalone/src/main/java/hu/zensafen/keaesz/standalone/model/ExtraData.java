/*
 * A serializable bean with one timestamp password string; it declares no serialVersionUID, so Java
 * computes one from the class structure.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;

public class ExtraData implements Serializable {

	private String timestampPassword;

	public String getTimestampPassword() {
		return timestampPassword;
	}

	public void setTimestampPassword(String timestampPassword) {
		this.timestampPassword = timestampPassword;
	}

}
