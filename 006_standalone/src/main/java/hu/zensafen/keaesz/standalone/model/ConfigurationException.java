package hu.zensafen.keaesz.standalone.model;

/**
 * Checked exception for configuration problems; carries only a message.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 4238007402299768176L;

	public ConfigurationException(String message) {
		super(message);
	}

}
