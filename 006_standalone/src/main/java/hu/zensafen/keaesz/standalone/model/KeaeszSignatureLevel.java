/*
 * Twelve signature levels in the XAdES, PAdES and ASiC-E families, each carrying a display name
 * and three flags: timestamped, bundled and PDF-only. The names come from Messages when the enum
 * class initializes, and toString returns them, so lists and logs show that text instead of the
 * constant name. The static helpers read the flags, and timestampedValues filters the constants by
 * the timestamped flag.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.msg.Messages;

import java.util.ArrayList;
import java.util.List;

public enum KeaeszSignatureLevel {

	XAdES_BASELINE_B(Messages.getValue("settings.XAdES_BASELINE_B"), false, false, false),

	XAdES_BASELINE_T(Messages.getValue("settings.XAdES_BASELINE_T"), true, false, false),

	XAdES_BASELINE_LT(Messages.getValue("settings.XAdES_BASELINE_LT"), true, false, false),

	XAdES_BASELINE_LTA(Messages.getValue("settings.XAdES_BASELINE_LTA"), true, false, false),

	PAdES_BASELINE_B(Messages.getValue("settings.PAdES_BASELINE_B"), false, false, true),

	PAdES_BASELINE_T(Messages.getValue("settings.PAdES_BASELINE_T"), true, false, true),

	PAdES_BASELINE_LT(Messages.getValue("settings.PAdES_BASELINE_LT"), true, false, true),

	PAdES_BASELINE_LTA(Messages.getValue("settings.PAdES_BASELINE_LTA"), true, false, true),

	ASiC_E_BASELINE_LTA(Messages.getValue("settings.ASiC_E_BASELINE_LTA"), true, true, false),

	ASiC_E_BASELINE_LT(Messages.getValue("settings.ASiC_E_BASELINE_LT"), true, true, false),

	ASiC_E_BASELINE_T(Messages.getValue("settings.ASiC_E_BASELINE_T"), true, true, false),

	ASiC_E_BASELINE_B(Messages.getValue("settings.ASiC_E_BASELINE_B"), false, true, false);

	private final String name;

	private final boolean timeStamped;

	private final boolean bundled;

	private final boolean forPDFOnly;

	/**
	 * The arguments are, in order, display name, timestamped, bundled and PDF-only; for example
	 * PAdES_BASELINE_T passes true, false, true.
	 */
	private KeaeszSignatureLevel(String name, boolean timeStamped, boolean bundled, boolean forPDFOnly) {
		this.name = name;
		this.timeStamped = timeStamped;
		this.bundled = bundled;
		this.forPDFOnly = forPDFOnly;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * These helpers read the flag straight from the argument, so a null level throws
	 * NullPointerException.
	 */
	public static boolean isTimeStamped(KeaeszSignatureLevel sl) {
		return sl.timeStamped;
	}

	public static boolean isBundled(KeaeszSignatureLevel sl) {
		return sl.bundled;
	}

	public static boolean isForPDFOnly(KeaeszSignatureLevel sl) {
		return sl.forPDFOnly;
	}

	/**
	 * Walks values() in declaration order and builds a new list on each call. It keeps nine
	 * levels, leaving out the three BASELINE_B levels, whose timestamped flag is false; the XAdES
	 * T, LT and LTA levels come first and ASiC_E_BASELINE_T comes last.
	 */
	public static List<KeaeszSignatureLevel> timestampedValues() {
		List<KeaeszSignatureLevel> signatureLevels = new ArrayList<KeaeszSignatureLevel>();
		for (KeaeszSignatureLevel signatureLevel : KeaeszSignatureLevel.values()) {
			if (isTimeStamped(signatureLevel)) {
				signatureLevels.add(signatureLevel);
			}
		}
		return signatureLevels;
	}

}
