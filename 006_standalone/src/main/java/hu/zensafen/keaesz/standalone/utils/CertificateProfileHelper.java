/*
 * Copies a certificate profile's signing material into a sign request: the token file's full
 * contents as bytes, its password, its certificate selector and the given store type.
 */
package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.standalone.model.AbstractCertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class CertificateProfileHelper {
    private CertificateProfileHelper() {
    }

    public static void processCertificateProfile(CertificateProfile certificateProfile, SignRequest signRequest, StoreType storeType) throws IOException {
        // The profile must actually be an AbstractCertificateProfile; any other implementation
        // makes this cast throw ClassCastException.
        AbstractCertificateProfile abstractCertificateProfile = (AbstractCertificateProfile) certificateProfile;
        // The whole token file is read into memory. If it cannot be opened or read, the
        // IOException propagates and none of the request's token fields are set.
        try (InputStream stream = new FileInputStream(abstractCertificateProfile.getFile())) {
            signRequest.setSignatureToken(IOUtils.toByteArray(stream));
        }
        signRequest.setSignatureTokenPassword(abstractCertificateProfile.getPassword());
        signRequest.setSigningCertificateSelector(abstractCertificateProfile.getCertificateSelector());
        signRequest.setSignatureTokenType(storeType);
    }

}
