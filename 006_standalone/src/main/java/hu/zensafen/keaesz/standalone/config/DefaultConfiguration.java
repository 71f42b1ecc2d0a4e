/*
 * Builds the default Configuration object graph in one static call, getEmptyConfiguration, which
 * returns a new graph on every call. The graph holds general settings, proxy settings, one
 * timestamp profile, one certificate profile holder, three signing profiles, two visual signature
 * profiles and, only in EKAT mode, EKAT folder settings. Three runtime inputs change the result:
 * the proxy flag and the EKAT flag read from VeltavoSystemPropertyProvider by VeltavoConfig key,
 * and whether the OS is Windows. The single timestamp profile and the single certificate profile
 * holder are shared by reference across many per-extension signing entries rather than copied.
 */
package hu.zensafen.keaesz.standalone.config;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.Configuration;
import hu.zensafen.keaesz.standalone.model.EKATSettings;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.FileExtensionSigningProperty;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileType;
import hu.zensafen.keaesz.standalone.model.ProxySettings;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.model.proxy.ProxyType;
import hu.zensafen.keaesz.standalone.utils.OperatingSystemUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureTextParam;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder: the public constants give the names of the profiles that getEmptyConfiguration
 * creates, and nothing is cached between calls.
 */
public class DefaultConfiguration {
    /**
     * Name of the only timestamp profile; that same object is later attached to the timestamped
     * and extend signing entries.
     */
    public final static String SIMPLE_MODE_TIMESTAMP_PROFILE = "Egyszerű üzemmód időbélyegprofil";
    public final static String SIMPLE_MODE_CERTIFICATE_PROFILE = "Egyszerű üzemmód tanúsítványprofil";
    /**
     * These three signing-profile names pair with the ProfileType values SIMPLE_MODE,
     * SIMPLE_MODE_WITH_TIMESTAMP and EXTEND set on the profiles that carry them.
     */
    public final static String SIMPLE_MODE_PROFILE = "Egyszerű üzemmód aláírásprofil";
    public final static String SIMPLE_MODE_WITH_TIMESTAMP_PROFILE = "Egyszerű üzemmód időbélyeggel aláírásprofil";
    public final static String EXTEND_PROFILE = "Aláíráskiterjesztés-profil";

    /**
     * Names of the two visual signature profiles; the one named by
     * VISUAL_SIGNATURE_SIMPLE_MODE_PROFILE is created selected, the other unselected.
     */
    public final static String VISUAL_SIGNATURE_NO_SIGNATURE_PROFILE = "Nincs vizuális aláírás";
    public final static String VISUAL_SIGNATURE_SIMPLE_MODE_PROFILE = "Egyszerű üzemmód";


    /**
     * Returns a freshly populated Configuration whose modified date is the moment of the call and
     * whose version comes from VeltavoSystemPropertyProvider; the selected profile is always the
     * plain simple-mode profile.
     */
    public static Configuration getEmptyConfiguration() {
        Configuration configuration = new Configuration();
        configuration.setVersion(VeltavoSystemPropertyProvider.getInstance().getApplicationVersion());
        configuration.setModifiedDate(new Date());

        GeneralSettings generalSettings = new GeneralSettings();
        generalSettings.setUseSameFolderForSignedFile(true);
        // Postfixes for signed and extended output file names are stored as bare strings; no
        // separator or dot is added here.
        generalSettings.setSignedFilePostfix("alairt");
        generalSettings.setExtendedFilePostfix("kiterjesztett");
        generalSettings.setUseAutomaticUpdate(false);
        generalSettings.setNoMoreNotificationForNISZTimestamping(false);
        generalSettings.setExportDelimiter(";");
        configuration.setGeneralSettings(generalSettings);

        ProxySettings proxySettings = new ProxySettings();
        // Proxy fields are copied only when the default.proxy.enabled key reports true, and then
        // the type is always BASIC; otherwise only useProxy=false is set and URL, port and
        // credentials keep whatever defaults ProxySettings has.
        if(VeltavoSystemPropertyProvider.getInstance().isValue(VeltavoConfig.DEFAULT_PROXY_ENABLED)) {
            proxySettings.setUseProxy(true);
            proxySettings.setProxyType(ProxyType.BASIC);
            proxySettings.setUrl(VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.DEFAULT_PROXY_URL));
            proxySettings.setPort(VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.DEFAULT_PROXY_PORT));
            proxySettings.setUsername(VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.DEFAULT_PROXY_USERNAME));
            proxySettings.setPassword(VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.DEFAULT_PROXY_PASSWORD));
        } else {
            proxySettings.setUseProxy(false);
        }

        configuration.setProxySettings(proxySettings);

        List<TimestampProfile> timestampProfiles = new ArrayList<>();
        // Exactly one timestamp profile is created; this instance is later handed to six signing
        // entries (three timestamped, three extend), so a change made to it through one entry is
        // visible through all of them.
        TimestampProfile timestampProfile = new TimestampProfile();
        timestampProfile.setName(SIMPLE_MODE_TIMESTAMP_PROFILE);
        timestampProfile.setSimpleModeTimestampProfile(true);
        timestampProfile.setTimestampURL(VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL());
        // The truststore is given as a bare file name with no directory part.
        timestampProfile.setTruststoreFile("nisz_timestamp.jks");

        timestampProfile.setTimestampProfileType(TimestampProfileType.GOVCA_ESZIG);

        timestampProfiles.add(timestampProfile);

        configuration.setTimestampProfiles(timestampProfiles);

        // This one holder is passed by reference to all nine signing entries below, so every
        // signing profile points at the same certificate profile object.
        CertificateProfileHolder certificateProfileHolder = new CertificateProfileHolder();
        CertificateProfile certificateProfile = null;
        List<CertificateProfileHolder> certificateProfileHolders = new ArrayList<>();

        // Windows gets an MSCAPICertificateProfile, any other OS a P12CertificateProfile;
        // whichever is chosen is then flagged as the simple-mode certificate profile.
        if(OperatingSystemUtils.isWindows()) {
            certificateProfile = new MSCAPICertificateProfile();
        } else {
            certificateProfile = new P12CertificateProfile();
        }

        //set default properties
        certificateProfile.setSimpleModeCertificateProfile(true);
        certificateProfileHolder.setName(SIMPLE_MODE_CERTIFICATE_PROFILE);
        certificateProfileHolder.setCertificateProfile(certificateProfile);
        certificateProfileHolders.add(certificateProfileHolder);
        configuration.setCertificateProfileHolders(certificateProfileHolders);

        List<Profile> profiles = new ArrayList<>();

        //Simple mode profile
        Profile profileSimpleMode = new Profile();
        profileSimpleMode.setName(SIMPLE_MODE_PROFILE);
        profileSimpleMode.setSimpleModeProfile(ProfileType.SIMPLE_MODE);

        // Each signing profile maps the keys PDF, XML and "*" to one entry; all nine entries use
        // SHA256 and ENVELOPED packaging and differ only in signature level and timestamp profile,
        // with PDF getting a PAdES level, XML a XAdES level and "*" an ASiC-E level.
        Map<String, FileExtensionSigningProperty> fileSigningProperties = new HashMap<>();
        FileExtensionSigningProperty fileExtensionSigningProperty = new FileExtensionSigningProperty();
        fileExtensionSigningProperty.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty.setKeaeszSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_B);
        fileExtensionSigningProperty.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        // Each B-level entry gets its own new EmptyTimestampProfile instead of null, so these
        // entries always carry a timestamp profile object.
        fileExtensionSigningProperty.setTimestampProfile(new EmptyTimestampProfile());
        fileSigningProperties.put("PDF", fileExtensionSigningProperty);

        FileExtensionSigningProperty fileExtensionSigningProperty2 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty2.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty2.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty2.setKeaeszSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_B);
        fileExtensionSigningProperty2.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty2.setTimestampProfile(new EmptyTimestampProfile());
        fileSigningProperties.put("XML", fileExtensionSigningProperty2);

        FileExtensionSigningProperty fileExtensionSigningProperty3 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty3.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty3.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty3.setKeaeszSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_B);
        fileExtensionSigningProperty3.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty3.setTimestampProfile(new EmptyTimestampProfile());
        fileSigningProperties.put("*", fileExtensionSigningProperty3);


        profileSimpleMode.setFileSigningProperty(fileSigningProperties);
        profiles.add(profileSimpleMode);

        //Simple mode with timestamp profile
        Profile profileSimpleModeWithTimestamp = new Profile();
        profileSimpleModeWithTimestamp.setName(SIMPLE_MODE_WITH_TIMESTAMP_PROFILE);
        profileSimpleModeWithTimestamp.setSimpleModeProfile(ProfileType.SIMPLE_MODE_WITH_TIMESTAMP);

        // Timestamped profile: level T normally, LTA when EKAT is enabled. Example: with
        // isEKATEnabled() true, PDF gets PAdES_BASELINE_LTA and "*" gets ASiC_E_BASELINE_LTA; with
        // false, PAdES_BASELINE_T and ASiC_E_BASELINE_T. The flag is read separately for each of
        // the three entries.
        Map<String, FileExtensionSigningProperty> fileSigningProperties2 = new HashMap<>();
        FileExtensionSigningProperty fileExtensionSigningProperty4 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty4.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty4.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);

        if(VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            fileExtensionSigningProperty4.setKeaeszSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_LTA);
        } else {
            fileExtensionSigningProperty4.setKeaeszSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_T);
        }

        fileExtensionSigningProperty4.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        // The shared timestampProfile instance is attached, not a copy, so all three timestamped
        // entries reference the same object.
        fileExtensionSigningProperty4.setTimestampProfile(timestampProfile);
        fileSigningProperties2.put("PDF", fileExtensionSigningProperty4);

        FileExtensionSigningProperty fileExtensionSigningProperty5 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty5.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty5.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        if(VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            fileExtensionSigningProperty5.setKeaeszSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_LTA);
        } else {
            fileExtensionSigningProperty5.setKeaeszSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_T);
        }
        fileExtensionSigningProperty5.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty5.setTimestampProfile(timestampProfile);
        fileSigningProperties2.put("XML", fileExtensionSigningProperty5);

        FileExtensionSigningProperty fileExtensionSigningProperty6 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty6.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty6.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        if(VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            fileExtensionSigningProperty6.setKeaeszSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_LTA);
        } else {
            fileExtensionSigningProperty6.setKeaeszSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_T);
        }
        fileExtensionSigningProperty6.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty6.setTimestampProfile(timestampProfile);
        fileSigningProperties2.put("*", fileExtensionSigningProperty6);


        profileSimpleModeWithTimestamp.setFileSigningProperty(fileSigningProperties2);
        profiles.add(profileSimpleModeWithTimestamp);

        //Extend profile
        Profile profileExtend = new Profile();
        profileExtend.setName(EXTEND_PROFILE);
        profileExtend.setSimpleModeProfile(ProfileType.EXTEND);

        // Extend profile: LTA for all three keys regardless of the EKAT flag, together with the
        // shared timestamp profile and certificate holder.
        Map<String, FileExtensionSigningProperty> fileSigningProperties3 = new HashMap<>();
        FileExtensionSigningProperty fileExtensionSigningProperty7 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty7.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty7.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty7.setKeaeszSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_LTA);
        fileExtensionSigningProperty7.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty7.setTimestampProfile(timestampProfile);
        fileSigningProperties3.put("PDF", fileExtensionSigningProperty7);

        FileExtensionSigningProperty fileExtensionSigningProperty8 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty8.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty8.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty8.setKeaeszSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_LTA);
        fileExtensionSigningProperty8.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty8.setTimestampProfile(timestampProfile);
        fileSigningProperties3.put("XML", fileExtensionSigningProperty8);

        FileExtensionSigningProperty fileExtensionSigningProperty9 = new FileExtensionSigningProperty();
        fileExtensionSigningProperty9.setCertificateProfileHolder(certificateProfileHolder);
        fileExtensionSigningProperty9.setKeaeszDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        fileExtensionSigningProperty9.setKeaeszSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_LTA);
        fileExtensionSigningProperty9.setKeaeszSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
        fileExtensionSigningProperty9.setTimestampProfile(timestampProfile);
        fileSigningProperties3.put("*", fileExtensionSigningProperty9);


        profileExtend.setFileSigningProperty(fileSigningProperties3);
        profiles.add(profileExtend);

        // Five lowercase extensions without dots, unlike the uppercase PDF and XML keys used in
        // the signing maps.
        List<String> extensionList = new ArrayList<>();
        extensionList.add("asice");
        extensionList.add("asic");
        extensionList.add("asics");
        extensionList.add("xml");
        extensionList.add("pdf");
        configuration.setDirectoryCheckExtensions(extensionList);


        List<VisualSignatureProfile> visualSignatureProfiles = new ArrayList<>();

        //No visual signature profile
        VisualSignatureProfile visualSignatureSettings = new VisualSignatureProfile();
        visualSignatureSettings.setSelected(false);
        visualSignatureSettings.setName(VISUAL_SIGNATURE_NO_SIGNATURE_PROFILE);
        visualSignatureSettings.setMode(VisualSignatureModeEnum.NONE);
        visualSignatureSettings.setRotation(SignatureImageParameters.VisualSignatureRotation.NONE);
        visualSignatureProfiles.add(visualSignatureSettings);

        //Simple mode visual signature profile
        VisualSignatureProfile visualSignatureSettings2 = new VisualSignatureProfile();
        visualSignatureSettings2.setSelected(true);
        visualSignatureSettings2.setName(VISUAL_SIGNATURE_SIMPLE_MODE_PROFILE);
        visualSignatureSettings2.setMode(VisualSignatureModeEnum.JUST_TEXT);
        // Builds a template with two ${...} placeholders holding the attribute names of CERT_CN
        // and CURRENT_DATE, the date placeholder in parentheses after the signer one.
        visualSignatureSettings2.setText("Aláíró: ${"+VisualSignatureTextParam.CERT_CN.getAttributeName()+"} ("+"${"+ VisualSignatureTextParam.CURRENT_DATE.getAttributeName()+"})");
        visualSignatureSettings2.setTextColor(Color.BLACK);
        visualSignatureSettings2.setTextBackgroundColor(Color.WHITE);
        visualSignatureSettings2.setTextPosition(SignatureImageTextParameters.SignerPosition.RIGHT);
        // Text size 11, black on white, placed RIGHT, with no rotation, matching the NONE rotation
        // of the other profile.
        visualSignatureSettings2.setTextSize(11);
        visualSignatureSettings2.setRotation(SignatureImageParameters.VisualSignatureRotation.NONE);
        visualSignatureProfiles.add(visualSignatureSettings2);

        configuration.setVisualSignatureSettingsProfiles(visualSignatureProfiles);

        // EKAT settings are attached only in EKAT mode; otherwise setEKATSettings is never called
        // here. Each folder or postfix is copied only when the provider returns a non-blank string
        // (StringUtils.isNotBlank rejects null, empty and whitespace-only), so a blank default
        // leaves that field unset. Each getter is called twice, once to test and once to copy.
        if(VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            EKATSettings eKATSettings = new EKATSettings();
            if(StringUtils.isNotBlank(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultInputFolder())) {
                eKATSettings.setInputFileFolder(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultInputFolder());
            }
            if(StringUtils.isNotBlank(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultSignedFolder())) {
                eKATSettings.setSignedFileFolder(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultSignedFolder());
            }

            if(StringUtils.isNotBlank(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultRefusedFolder())) {
                eKATSettings.setRefusedFileFolder(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultRefusedFolder());
            }

            if(StringUtils.isNotBlank(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultRefusedPostfix())) {
                eKATSettings.setRefusePostfix(VeltavoSystemPropertyProvider.getInstance().getEKATDefaultRefusedPostfix());
            }
            // Set unconditionally inside the EKAT branch, unlike the folder and postfix values.
            eKATSettings.setDeleteFilesAfterSign(true);
            configuration.setEKATSettings(eKATSettings);
        }

        // Profiles are attached last, in the order simple, timestamped, extend; the selected
        // profile is the same profileSimpleMode instance as the first list element.
        configuration.setProfiles(profiles);
        configuration.setSelectedProfile(profileSimpleMode);
        // Created with simpleTimestampedModeAvailable false regardless of the proxy or EKAT flags.
        configuration.setSimpleTimestampedModeAvailable(false);

        return configuration;

    }

}
