/*
 * A timestamp profile whose only setting is a fixed display name assigned in the constructor.
 */
package hu.zensafen.keaesz.standalone.model;

public class EmptyTimestampProfile extends TimestampProfile {

	private static final long serialVersionUID = 5829123662216152897L;

	public EmptyTimestampProfile() {
		super();
		setName("nincs megadva");
	}

}
