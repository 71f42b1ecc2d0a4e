/*
 * Fills placeholders in a signing request's visual-signature text with details from the signer's
 * certificate. processDefaultTextParam opens the request's token, selects the signing certificate,
 * builds a map of certificate values with extendMapByCertificateToken, and rewrites the text
 * through VisualSignatureService. Every failure is logged at debug level and the text is then left
 * as it was.
 */
package hu.zensafen.keaesz.standalone.visualsignature;

import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.service.KEAESZSecurityProvider;
import hu.zensafen.keaesz.sign.service.SignServiceUtil;
import hu.zensafen.keaesz.standalone.view.utils.LoggerHelper;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;
import hu.zensafen.keaesz.visualsignature.VisualSignatureTextParam;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class VisualSignatureUtils {

	private static final Logger LOGGER = LoggerHelper.getLogger();


	/**
	 * Update TextParameters in visual signature image parameters with the proper data from the certificate
	 * @param signRequest
	 */
	public static void processDefaultTextParam(final SignRequest signRequest) {
		try {
			// The token is opened with the request's own credentials, type and slot index, so a
			// wrong password or missing token ends here in the outer catch.
			final KEAESZSecurityProvider keaeszSecurityProvider = SignServiceUtil.getSigningToken(
					signRequest.getSignatureToken(),
					signRequest.getSignatureTokenPassword(),
					signRequest.getSignatureTokenType(),
					signRequest.getSlotIndex());
			final DSSPrivateKeyEntry privateKey = keaeszSecurityProvider.getDSSPrivateKeyEntry(signRequest.getSigningCertificateSelector());
			final AbstractSignatureTokenConnection signingToken = keaeszSecurityProvider.getSigningToken();
			// The same selector picks both the private key and its certificate, so the values
			// shown match the signing key.
			final CertificateToken certificateToken = SignServiceUtil.getCertificateToken(
					privateKey,
					signingToken,
					signRequest.getSigningCertificateSelector());
			// With no certificate found, the text is left unchanged.
			if(certificateToken != null) {
				Map<String, String> textParam = new HashMap<>();
				extendMapByCertificateToken(textParam, certificateToken);
				SignatureParameter signatureParameter = signRequest.getSignatureParameter();
				try {
					// A null anywhere in this getter chain throws NullPointerException, caught
					// below, so a request without text parameters is skipped instead of failing.
					if (StringUtils.isNotBlank(signatureParameter.getSignatureImageParameters().getTextParameters().getText())) {
						final String defaultText = new String(signatureParameter.getSignatureImageParameters().getTextParameters().getText());
						signatureParameter.getSignatureImageParameters().getTextParameters().setText(
								VisualSignatureService.updateParamsInText(defaultText, textParam, true));
					}
				} catch (final NullPointerException e){
					LOGGER.debug("No text param defined for visual signature.");
				}
			}
		} catch (Throwable e) {
			// Any Throwable, token errors included, is logged only at debug level, and the caller
			// gets no signal that nothing was replaced.
			LOGGER.debug("processDefaultTextParam error", e);
		}
	}

	/**
	 * Extend the map with data taken from the CertificateToken
	 * @param textParam
	 * @param certificateToken
	 * @throws InvalidNameException
	 */
	public static void extendMapByCertificateToken(Map<String, String> textParam, CertificateToken certificateToken) throws InvalidNameException {
		// With no certificate, the map is left untouched.
		if (certificateToken.getCertificate() != null) {
			textParam.put(VisualSignatureTextParam.CERT_SERIAL.getAttributeName(),
					certificateToken.getCertificate().getSerialNumber().toString(16));
			final String dn = certificateToken.getSubjectX500Principal().getName();
			LOGGER.debug("dn: " + dn);
			// An unparsable DN throws InvalidNameException after the serial entry has already been
			// added.
			final LdapName ldapName = new LdapName(dn);
			VisualSignatureService
					.findAndAddToMapByType(ldapName, textParam, "CN", VisualSignatureTextParam.CERT_CN);
			VisualSignatureService
					.findAndAddToMapByType(ldapName, textParam, "OU", VisualSignatureTextParam.CERT_OU);
			VisualSignatureService
					.findAndAddToMapByType(ldapName, textParam, "O", VisualSignatureTextParam.CERT_O);
			VisualSignatureService
					.findAndAddToMapByType(ldapName, textParam, "C", VisualSignatureTextParam.CERT_C);
			// A new formatter on each call avoids sharing SimpleDateFormat, which is not
			// thread-safe. It uses the default time zone and a 24-hour clock.
			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			textParam.put(VisualSignatureTextParam.CERT_EXP_DATE.getAttributeName(),
					simpleDateFormat.format(certificateToken.getCertificate().getNotAfter()));
		}
	}

}
