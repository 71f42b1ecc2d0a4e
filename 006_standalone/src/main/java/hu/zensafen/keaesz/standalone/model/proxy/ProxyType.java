/*
 * Lists the supported proxy kinds, each displayed through EnumHelper text.
 */
package hu.zensafen.keaesz.standalone.model.proxy;

import hu.zensafen.keaesz.standalone.view.utils.EnumHelper;

/**
 * Proxy tipusok
 * 
 */
public enum ProxyType {

	BASIC;

	@Override
	public String toString() {
		return EnumHelper.getText(this);
	}

}
