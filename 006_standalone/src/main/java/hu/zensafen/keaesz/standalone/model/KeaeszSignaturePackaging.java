/*
 * Three signature packaging modes; toString returns the text Messages gave for each key when the
 * class loaded, not the constant name.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.msg.Messages;

public enum KeaeszSignaturePackaging {

	ENVELOPED(Messages.getValue("settings.ENVELOPED")),
	ENVELOPING(Messages.getValue("settings.ENVELOPING")),
	DETACHED(Messages.getValue("settings.DETACHED"));

	private final String szoveg;

	KeaeszSignaturePackaging(String szoveg) {
		this.szoveg = szoveg;
	}

	@Override
	public String toString() {
		return szoveg;
	}
}
