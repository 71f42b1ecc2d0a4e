/*
 * Holds a named visual signature profile: the signature appearance settings inherited from
 * VisualSignatureSettings plus a display name and a selection flag. isSame compares two profiles
 * by appearance settings alone. copy builds a new profile from every getter and setter pair,
 * including name and selection.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.visualsignature.model.VisualSignatureSettings;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Vizualis profile beallitasok tarolojahoz
 * 
 */
public class VisualSignatureProfile extends VisualSignatureSettings implements Serializable {

	private static final long serialVersionUID = 5793572435059480666L;

	/**
	 * New profiles start selected, and copy carries the flag over to the new object.
	 */
	private boolean selected = true;
	
	private String name;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns false for null or any argument that is not a profile. Name and selected are not
	 * compared, so two profiles with different names but identical appearance count as the same.
	 * Rotation matches when both values are null or when either side's equals accepts the other.
	 * Font, text and image path go through StringUtils.equals, which treats two nulls as equal.
	 */
	public boolean isSame(Object obj) {
		boolean isSame = false;
		if (obj instanceof VisualSignatureProfile) {
			VisualSignatureProfile vs = (VisualSignatureProfile) obj;
			isSame = getMode() == vs.getMode() &&
					getCoordinateX() == vs.getCoordinateX() &&
					getCoordinateY() == vs.getCoordinateY() &&
					(getRotation() == null && vs.getRotation() == null || 
							(getRotation() != null && getRotation().equals(vs.getRotation()))
							|| (vs.getRotation() != null && vs.getRotation().equals(getRotation()))) &&
					StringUtils.equals(getFont(), vs.getFont()) &&
					getTextSize() == vs.getTextSize() &&
					getTextAlignment() == vs.getTextAlignment() &&
					getAlignmentVertical() == vs.getAlignmentVertical() &&
					getBackgroundColor().equals(vs.getBackgroundColor()) &&
					vs.getImageHeight().equals(getImageHeight()) &&
					vs.getImageWidth().equals(getImageWidth()) &&
					getAlignmentHorizontal() == vs.getAlignmentHorizontal() &&
					getTextPosition() == vs.getTextPosition() &&
					StringUtils.equals(getText(), vs.getText()) &&
					StringUtils.equals(getImagePath(), vs.getImagePath()) &&
					getTextBackgroundColor().equals(vs.getTextBackgroundColor()) &&
					getTextColor().equals(vs.getTextColor()) &&
					getPage() == vs.getPage();
		}
		return isSame;
	}
	
	/**
	 * Fills a new profile by passing each getter's result to the matching setter, name and
	 * selection included. A field added to the settings needs a line here and a term in isSame.
	 */
	public VisualSignatureProfile copy() {
		VisualSignatureProfile copy = new VisualSignatureProfile();
		copy.setAlignmentHorizontal(this.getAlignmentHorizontal());
		copy.setAlignmentVertical(this.getAlignmentVertical());
		copy.setBackgroundColor(this.getBackgroundColor());
		copy.setCoordinateX(this.getCoordinateX());
		copy.setCoordinateY(this.getCoordinateY());
		copy.setRotation(this.getRotation());
		copy.setImageHeight(this.getImageHeight());
		copy.setImagePath(this.getImagePath());
		copy.setImageWidth(this.getImageWidth());
		copy.setFont(this.getFont());
		copy.setMode(this.getMode());
		copy.setName(this.getName());
		copy.setPage(this.getPage());
		copy.setSelected(this.isSelected());
		copy.setText(this.getText());
		copy.setTextAlignment(this.getTextAlignment());
		copy.setTextBackgroundColor(this.getTextBackgroundColor());
		copy.setTextColor(this.getTextColor());
		copy.setTextPosition(this.getTextPosition());
		copy.setTextSize(this.getTextSize());
		return copy;
	}
}
