/*
 * Tests ArgumentsValidator.validate on KeaeszCLIArguments objects built in memory. Each case
 * starts from a PKCS12 sign request that passes validation, set up over empty files in a temp
 * directory, and a consumer changes one or two fields. valid casts a successful result to sign
 * parameters, and refused expects a ParseException whose message contains the given text. The four
 * tests cover certificate store rules, level and timestamp rules, visual signature rules, and
 * validate mode with proxy settings.
 */
package hu.zensafen.keaesz.standalone.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javafx.scene.paint.Color;

import org.apache.commons.cli.ParseException;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArgumentsValidatorTest {

    /**
     * Ends with the file separator, so a file name can be appended directly.
     */
    private static String dir;

    @BeforeClass
    public static void files() throws Exception {
        // The files are empty and have the extensions the cases need; the valid cases pass with
        // them as they are.
        dir = Files.createTempDirectory("args") + File.separator;
        for (String name : new String[] {"a.xml", "b.pdf", "k.p12", "d.p11", "i.jpg"}) {
            new File(dir + name).createNewFile();
        }
    }

    /**
     * Builds a sign request for the comma-separated names in files, relative to dir, at the given
     * level. The request uses the p12 store, a password and an alias in name-serial form, then
     * applies change, so each case departs from a valid base in a single spot.
     */
    private static KeaeszCLIArguments sign(String files, String level, Consumer<KeaeszCLIArguments> change) {
        KeaeszCLIArguments a = new KeaeszCLIArguments();
        a.setSignMode(true);
        // Prefixes every name with dir: "a.xml,b.pdf" becomes dir+"a.xml," + dir+"b.pdf", which
        // the split turns into two absolute paths.
        a.setInputFiles(Arrays.asList((dir + files.replace(",", "," + dir)).split(",")));
        a.setOutputFile(dir + "out");
        a.setStoreType("pkcs12");
        a.setKeystoreFile(dir + "k.p12");
        a.setKeystorePassword("test");
        a.setSigningAlias("Kiss-Nagy Anna-01A2");
        a.setSignatureLevel(level);
        a.setSignaturePackaging("enveloped");
        change.accept(a);
        return a;
    }

    private static KeaeszCLIArguments xades(Consumer<KeaeszCLIArguments> change) {
        return sign("a.xml", "XAdES_BASELINE_B", change);
    }

    private static KeaeszCLIArguments pades(Consumer<KeaeszCLIArguments> change) {
        return sign("b.pdf", "PAdES_BASELINE_B", change);
    }

    /**
     * The unchecked cast holds because a successful sign request yields sign parameters; a refusal
     * throws ParseException and fails the test.
     */
    private static KeaeszCLISignParameters valid(KeaeszCLIArguments arguments) throws ParseException {
        return (KeaeszCLISignParameters) ArgumentsValidator.validate(arguments);
    }

    /**
     * fail sits inside the try but throws AssertionError, which the ParseException catch does not
     * take, so a request that passes still fails the test.
     */
    private static void refused(String message, KeaeszCLIArguments arguments) {
        try {
            ArgumentsValidator.validate(arguments);
            fail(message);
        } catch (ParseException expected) {
            // Matches a substring, so a case pins only the part of the message that tells it
            // apart; on a mismatch the full message becomes the failure text.
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void certificateRulesSplitTheAliasAndDefaultTheSlot() throws Exception {
        // A lower-case level is accepted. With no digest or visual option given, the defaults are
        // SHA256 and no visual signature.
        KeaeszCLISignParameters parameters = valid(sign("a.xml", "xades_baseline_b", a -> { }));
        // "CN-serial", split at the last hyphen
        assertEquals("Kiss-Nagy Anna", parameters.getCertificateProfile().getCertificateSelector().getCommonName());
        assertEquals("01A2", parameters.getCertificateProfile().getCertificateSelector().getSerialNumber());
        assertEquals(KeaeszDigestAlgorithm.SHA256, parameters.getDigestAlgorithm());
        assertEquals(VisualSignatureModeEnum.NONE, parameters.getVisualSignatureSettings().getMode());
        // PKCS11 store type with a driver file and a slot index that is not a number.
        Consumer<KeaeszCLIArguments> p11 = a -> {
            a.setStoreType("PKCS11");
            a.setPkcs11DriverFile(dir + "d.p11");
            a.setPkcs11SlotIndex("x");
        };
        // The keystore file and password set by sign remain, and the first rule reported is the
        // missing card management password.
        refused("Missing required option: card_mgmt_password", xades(p11));
        // With the keystore file and password cleared and a card password given, the PKCS11
        // request passes and yields a P11CertificateProfile.
        P11CertificateProfile profile = (P11CertificateProfile) valid(xades(p11.andThen(a -> {
            a.setKeystoreFile(null);
            a.setKeystorePassword(null);
            a.setCardManagementPassword("1234");
        }))).getCertificateProfile();
        // The slot "x" given above ends up as 0: a slot index that does not parse falls back to 0
        // and is not an error.
        assertEquals(0, profile.getSlotIndex());
        refused("Invalid argument: storetype [PFX]", xades(a -> a.setStoreType("PFX")));
        // A driver file next to a pkcs12 store type is refused, and the message names the store
        // type as it was given.
        refused("Mutually exclusive options: storetype [pkcs12], pkcs11_driver", xades(a -> a.setPkcs11DriverFile(dir + "d.p11")));
        // An alias with no hyphen can't be split into name and serial.
        refused("Invalid argument: signing_alias [signer]", xades(a -> a.setSigningAlias("signer")));
    }

    @Test
    public void levelRulesBindFilesPackagingAndTimestamp() throws Exception {
        // Several files under a XAdES level are refused as bundled mode.
        refused("Bundled mode is incompatible", sign("a.xml,b.pdf", "XAdES_BASELINE_B", a -> { }));
        // A PAdES level on an XML file is refused, and the message names the file.
        refused("is incompatible with given file [a.xml]", sign("a.xml", "PAdES_BASELINE_B", a -> { }));
        refused("Invalid argument: signature_level [XAdES_C]", sign("a.xml", "XAdES_C", a -> { }));
        refused("Invalid argument: signature_packaging [WRAPPED]", xades(a -> a.setSignaturePackaging("WRAPPED")));
        refused("Invalid argument: digest_algorithm [MD5]", xades(a -> a.setDigestAlgorithm("MD5")));
        // A _T level requires the timestamp flag.
        refused("Missing required option: timestamp", sign("a.xml", "XAdES_BASELINE_T", a -> { }));
        // A _B level refuses the timestamp flag.
        refused("Incompatible options: signature_level [XAdES_BASELINE_B], timestamp", xades(a -> a.setTimestampRequired(true)));
        // With the timestamp flag on, a timestamp URL is also required.
        refused("Missing required option: t_url", sign("a.xml", "ASiC_E_BASELINE_T", a -> a.setTimestampRequired(true)));
        Consumer<KeaeszCLIArguments> timestamp = a -> {
            a.setTimestampRequired(true);
            a.setTimestampURL("https://localhost/tsa");
            a.setSignatureLevel("XAdES_BASELINE_T");
        };
        // A trust store password given without its trust store file is refused.
        refused("Missing required option: t_truststore_file", xades(timestamp.andThen(a -> a.setTimestampTruststorePassword("x"))));
        // A client keystore file given without its password is refused.
        refused("Missing required option: t_keystore_password", xades(timestamp.andThen(a -> a.setTimestampKeystoreFile(dir + "k.p12"))));
        // A URL without a scheme is refused.
        refused("Invalid argument: t_url [tsa]", xades(timestamp.andThen(a -> a.setTimestampURL("tsa"))));
        // The empty level passed to sign is overwritten twice, first to XAdES_BASELINE_T by the
        // timestamp consumer and then to ASiC_E_BASELINE_LT. Two files are therefore accepted
        // under an ASiC level, and the lower-case digest name "sha512" is parsed.
        KeaeszCLISignParameters parameters = valid(sign("a.xml,b.pdf", "", timestamp.andThen(a -> {
            a.setSignatureLevel("ASiC_E_BASELINE_LT");
            a.setTimestampSignRequired(true);
            a.setDigestAlgorithm("sha512");
        })));
        assertEquals(2, parameters.getInputFiles().size());
        assertEquals("https://localhost/tsa", parameters.getTimestampProfile().getTimestampURL());
        assertTrue(parameters.isTimestampSignRequired());
        assertEquals(KeaeszDigestAlgorithm.SHA512, parameters.getDigestAlgorithm());
    }

    @Test
    public void visualSignatureRulesAndDefaults() throws Exception {
        Consumer<KeaeszCLIArguments> visual = a -> {
            a.setVisualSignatureRequired(true);
            a.setVisualSignatureImageFile(dir + "i.jpg");
        };
        // An image alone gives JUST_IMAGE mode, and page 1 is the default.
        VisualSignatureProfile profile = valid(pades(visual)).getVisualSignatureSettings();
        assertEquals(VisualSignatureModeEnum.JUST_IMAGE, profile.getMode());
        assertEquals(1, profile.getPage());
        profile = valid(pades(visual.andThen(a -> {
            a.setVisualSignatureText("Aláírta");
            a.setVisualSignatureTextColor("#00ff00");
            // 842 is accepted here, while 843 is refused below, so 842 is the largest y these
            // cases allow.
            a.setVisualSignatureY("842");
        }))).getVisualSignatureSettings();
        assertEquals(VisualSignatureModeEnum.IMAGE_AND_TEXT, profile.getMode());
        assertEquals(Color.web("#00ff00"), profile.getTextColor());
        assertEquals(842, profile.getCoordinateY());
        // A visual signature is refused under a XAdES level.
        refused("Incompatible options: signature_level [XAdES_BASELINE_B], visual_signature", xades(visual));
        // A text size given without text is refused.
        refused("Missing required option: vs_text", pades(visual.andThen(a -> a.setVisualSignatureTextSize("12"))));
        // The visual flag alone, with neither image nor text, is refused.
        refused("At least one of the following options is required", pades(a -> a.setVisualSignatureRequired(true)));
        // A PDF given as the image file is refused, although the file exists.
        refused("Invalid argument: vs_image", pades(visual.andThen(a -> a.setVisualSignatureImageFile(dir + "b.pdf"))));
        // Page 1000 is out of range.
        refused("Invalid argument: vs_page [1000]", pades(visual.andThen(a -> a.setVisualSignaturePage("1000"))));
        refused("Invalid argument: vs_y [843]", pades(visual.andThen(a -> a.setVisualSignatureY("843"))));
        // Text size 31 is refused; CommandLineTest signs with size 20.
        refused("Invalid argument: vs_text_size [31]", pades(visual.andThen(a -> a.setVisualSignatureTextSize("31"))));
        // The three-digit colour form is refused, while the six-digit "#00ff00" above is accepted.
        refused("Invalid argument: vs_text_color [#F00]", pades(visual.andThen(a -> a.setVisualSignatureTextColor("#F00"))));
    }

    @Test
    public void checkModeAndProxyRules() throws Exception {
        // A validate request with an original file and a proxy; validate then returns validation
        // parameters.
        KeaeszCLIArguments arguments = new KeaeszCLIArguments();
        arguments.setValidateMode(true);
        arguments.addInputFile(dir + "a.xml");
        arguments.setOutputFile(dir + "r.txt");
        arguments.setOriginalFile(dir + "b.pdf");
        arguments.setProxyRequired(true);
        arguments.setProxyURL("http://proxy.local");
        arguments.setProxyPort("3128");
        KeaeszCLIValidationParameters parameters = (KeaeszCLIValidationParameters) ArgumentsValidator.validate(arguments);
        assertEquals(dir + "b.pdf", parameters.getOriginalFile().getPath());
        // The port is kept as the string that was given.
        assertEquals("3128", parameters.getProxySettings().getPort());
        // A proxy user name without a password is refused.
        arguments.setProxyUsername("u");
        refused("Missing required option: p_password", arguments);
        // The user name without a password is still set, and the message expected now names the
        // non-numeric port.
        arguments.setProxyPort("80a");
        refused("Invalid argument: p_port [80a]", arguments);
        // A relative output path is refused.
        arguments.setOutputFile("relative.txt");
        refused("Invalid ouput file", arguments);
    }
}
