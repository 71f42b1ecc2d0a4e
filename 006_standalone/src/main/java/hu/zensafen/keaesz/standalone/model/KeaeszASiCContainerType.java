/*
 * Two container type constants, ASiC_S and ASiC_E, with no attached data.
 */
package hu.zensafen.keaesz.standalone.model;

public enum KeaeszASiCContainerType {

	ASiC_S, ASiC_E;

}
