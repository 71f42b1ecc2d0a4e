/*
 * Turns the raw command-line strings in KeaeszCLIArguments into a typed parameter object, throwing
 * a ParseException subtype on the first option that is missing, malformed or in conflict with
 * another. validate picks a path by mode. The sign path fills one KeaeszCLISignParameters through
 * the certificate, signature, visual-signature, timestamp and proxy helpers in turn. The
 * validation path only checks its files and proxy settings. The helpers share that parameters
 * object, and the visual-signature and timestamp steps read the signature level stored by
 * validateSignatureArguments, so that step must run before them; blank optional values fall back
 * to the DEFAULT_ constants.
 */
package hu.zensafen.keaesz.standalone.cli;

import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateTypes;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.ProxySettings;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: every member is static, and each validate call builds fresh parameter
 * and profile objects, so concurrent calls share nothing but the logger.
 */
public class ArgumentsValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArgumentsValidator.class);

    /**
     * Slot used when the PKCS#11 slot index option is present but not made of digits only, e.g.
     * "abc" or "-1".
     */
    private static final int DEFAULT_SLOT_INDEX = 0;
    /**
     * Digest stored when the digest option is blank; an unknown non-blank digest still throws
     * instead of falling back to this.
     */
    private static final KeaeszDigestAlgorithm DEFAULT_DIGEST_ALGORITHM = KeaeszDigestAlgorithm.
            SHA256;

    /**
     * Visual-signature fallbacks, applied only when a visual signature is requested and the
     * matching option is blank; the page is 1-based, since the page check rejects 0.
     */
    private static final int DEFAULT_VISUAL_SIGNATURE_PAGE = 1;
    private static final int DEFAULT_VISUAL_SIGNATURE_X = 10;
    private static final int DEFAULT_VISUAL_SIGNATURE_Y = 10;
    private static final int DEFAULT_VISUAL_SIGNATURE_TEXT_SIZE = 11;
    private static final SignatureImageTextParameters.SignerPosition
            DEFAULT_VISUAL_SIGNATURE_TEXT_POSITION = SignatureImageTextParameters.
            SignerPosition.RIGHT;
    
    private static final Color DEFAULT_VISUAL_SIGNATURE_TEXT_COLOR =
            Color.BLACK;

    /**
     * Store types recorded when the matching type option is blank; they are set on the parameters
     * even when no store file is given at all.
     */
    private static final String DEFAULT_TIMESTAMP_TRUSTSTORE_TYPE = "JKS";
    private static final String DEFAULT_TIMESTAMP_KEYSTORE_TYPE = "JKS";
    private static final String DEFAULT_PROXY_TRUSTSTORE_TYPE = "JKS";

    /**
     * Inclusive upper bound for the visual-signature page; larger values are rejected rather than
     * clamped.
     */
    private static final int MAX_PAGE = 999;

    /**
     * Returns KeaeszCLISignParameters in sign mode, KeaeszCLIValidationParameters in validate mode
     * and null when neither flag is set, so callers must handle null. Sign mode is tested first,
     * so it wins if both flags are true.
     */
    public static KeaeszCLIParameters validate(final KeaeszCLIArguments arguments)
            throws ParseException {
        if (arguments.isSignMode()) {
            KeaeszCLISignParameters parameters = new KeaeszCLISignParameters();

            // Files are checked in order and the first bad name aborts the whole call; at least
            // one input file is expected, because later checks read the first element of this
            // list.
            List<File> fileList = new ArrayList<>();
            for (String filename : arguments.getInputFiles()) {
                fileList.add(validateInputFile(filename));
            }
            parameters.setInputFiles(fileList);
            // The output check runs only after every input file has passed, so a bad input is
            // reported before a bad output path.
            parameters.setOutputFile(validateOutputFile(arguments.getOutputFile()));

            // Certificate checks come first, so a store-type error is reported before a
            // signature-level error; signature validation must precede the visual-signature and
            // timestamp steps, which read the stored level.
            validateCertificateArguments(arguments, parameters);

            validateSignatureArguments(arguments, parameters);

            validateVisualSignatureArguments(arguments, parameters);

            validateTimestampArguments(arguments, parameters);

            validateProxyArguments(arguments, parameters);

            return parameters;

        } else if (arguments.isValidateMode()) {
            KeaeszCLIValidationParameters parameters = new KeaeszCLIValidationParameters();
            
            // Only the first input name is validated and used; any further names are ignored, and
            // the list must hold at least one entry.
            parameters.setInputFile(validateInputFile(arguments.getInputFiles().get(0)));
            parameters.setOutputFile(validateOutputFile(arguments.getOutputFile()));
            
            // The file named by getOriginalFile is optional here, but when given it must pass the
            // same existing-regular-file check as the input.
            if (StringUtils.isNotBlank(arguments.getOriginalFile())) {
                parameters.setOriginalFile(validateInputFile(arguments.getOriginalFile()));
            }
            
            // Proxy settings are the only option group checked in both modes.
            validateProxyArguments(arguments, parameters);
            
            return parameters;
            
        } else {
            return null;
        }
    }

    /**
     * Accepts a path only when it exists and is a regular file, so a directory or a missing path
     * throws BadArgumentException; File resolves a relative name against the working directory.
     */
    private static File validateInputFile(final String filename) throws BadArgumentException {
        File file = new File(filename);
        if (file.exists() && file.isFile()) {
            LOGGER.info("Input file: [" + filename + "]");
            return file;
        } else {
            throw new BadArgumentException("Invalid input file [" + filename + "]");
        }
    }

    /**
     * Accepts a path only when it is absolute, its parent directory exists and the file itself
     * does not exist yet. A bare name such as out.pdf is rejected as relative, and a path that
     * already exists is rejected too.
     */
    private static File validateOutputFile(final String filename) throws BadArgumentException {
        File file = new File(filename);
        if (file.isAbsolute() && file.getParentFile().exists() && !file.exists()) {
            LOGGER.info("Output file: [" + filename + "]");
            return new File(filename);
        } else {
            throw new BadArgumentException("Invalid ouput file [" + filename + "]");
        }
    }
    
    /**
     * Each throw helper never returns normally; it only builds the message and picks the
     * commons-cli exception type, MissingArgumentException for absent options and
     * UnrecognizedOptionException for conflicting ones.
     */
    private static void throwMissingArgumentException(final OptionEnum optionEnum)
            throws MissingArgumentException {
        throw new MissingArgumentException("Missing required option: "
                + optionEnum.getName());
    }

    /**
     * The message names the option and echoes the rejected value in brackets, so the user sees
     * exactly what was parsed.
     */
    private static void throwBadArgumentException(final OptionEnum optionEnum, final String arg)
            throws BadArgumentException {
        throw new BadArgumentException("Invalid argument: "
                + optionEnum.getName() + " [" + arg + "]");
    }
    
    private static void throwMutuallyExclusiveOptionsException(final OptionEnum optionEnum1,
            final OptionEnum optionEnum2) throws UnrecognizedOptionException {
        throw new UnrecognizedOptionException("Mutually exclusive options: "
                + optionEnum1.getName() + ", "
                + optionEnum2.getName());
    }
    
    /**
     * Variant that also echoes the first option's value, used to show which store type ruled out
     * the second option.
     */
    private static void throwMutuallyExclusiveOptionsException(final OptionEnum optionEnum1,
            final String arg, final OptionEnum optionEnum2) throws UnrecognizedOptionException {
        throw new UnrecognizedOptionException("Mutually exclusive options: "
                + optionEnum1.getName() + " [" + arg + "], "
                + optionEnum2.getName());
    }
    
    /**
     * Used when two options are each valid on their own but not together; callers pass the literal
     * "true" as the value of a boolean flag.
     */
    private static void throwIncompatibleOptionsException(final OptionEnum option1, final String arg1, 
            final OptionEnum option2, final String arg2) throws UnrecognizedOptionException {
        throw new UnrecognizedOptionException("Incompatible options: "
                + option1.getName() + " [" + arg1 + "], "
                + option2.getName() + " [" + arg2 + "]");
    }

    /**
     * Maps the store type, then builds the matching CertificateProfile, requiring the options that
     * type needs and rejecting those that belong to other types, and last parses the signing
     * alias. The profile is stored on parameters only after all of these pass.
     */
    private static void validateCertificateArguments(final KeaeszCLIArguments arguments,
            final KeaeszCLISignParameters parameters) throws ParseException {
        if (StringUtils.isNotBlank(arguments.getStoreType())) {
            // Matching is case-insensitive, so pkcs12 and PKCS12 both map to
            // CertificateTypes.PKCS12; any other value, such as P12, throws.
            switch (arguments.getStoreType().toUpperCase()) {
                case "MSCAPI":
                    parameters.setStoreType(CertificateTypes.MSCAPI);
                    break;
                case "JKS":
                    parameters.setStoreType(CertificateTypes.JKS);
                    break;
                case "PKCS11":
                    parameters.setStoreType(CertificateTypes.PKCS11);
                    break;
                case "PKCS12":
                    parameters.setStoreType(CertificateTypes.PKCS12);
                    break;
                default:
                    throwBadArgumentException(OptionEnum.C_STORETYPE, arguments.getStoreType());
            }
        } else {
            throwMissingArgumentException(OptionEnum.C_STORETYPE);
        }

        CertificateProfile certificateProfile;

        // Reads back the value just set; every branch above that did not set it has already
        // thrown.
        switch (parameters.getStoreType()) {
            case JKS:
                certificateProfile = new JKSCertificateProfile();

                if (StringUtils.isNotBlank(arguments.getKeystoreFile())) {
                    File file = new File(arguments.getKeystoreFile());
                    // The keystore must be an existing regular file whose name ends with .jks,
                    // matched case-sensitively, so store.JKS is rejected; the absolute path is
                    // stored so later use does not depend on the working directory.
                    if (file.exists() && file.isFile() && file.getName().endsWith(".jks")) {
                        ((JKSCertificateProfile) certificateProfile).setFile(file.getAbsolutePath());
                    } else {
                        throwBadArgumentException(OptionEnum.C_KEYSTORE,
                                arguments.getKeystoreFile());
                    }
                } else {
                    throwMissingArgumentException(OptionEnum.C_KEYSTORE);
                }

                if (StringUtils.isNotBlank(arguments.getKeystorePassword())) {
                    ((JKSCertificateProfile) certificateProfile).setPassword(
                            arguments.getKeystorePassword());
                } else {
                    throwMissingArgumentException(OptionEnum.C_KEYSTORE_PASSWORD);
                }

                // JKS stores take no PKCS#11 driver, slot index or card-management password; any
                // of them triggers a mutual-exclusion error that echoes the store type exactly as
                // typed.
                if (StringUtils.isNotBlank(arguments.getPkcs11DriverFile())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_DRIVER);
                }

                if (StringUtils.isNotBlank(arguments.getPkcs11SlotIndex())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_SLOTINDEX);
                }
                
                if (StringUtils.isNotBlank(arguments.getCardManagementPassword())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_CARD_MGMT_PASSWORD);
                }

                break;

            case PKCS12:
                certificateProfile = new P12CertificateProfile();

                if (StringUtils.isNotBlank(arguments.getKeystoreFile())) {
                    File file = new File(arguments.getKeystoreFile());
                    // Same rules as the JKS branch, except that the file name must end with .p12.
                    if (file.exists() && file.isFile() && file.getName().endsWith(".p12")) {
                        ((P12CertificateProfile) certificateProfile).setFile(file.getAbsolutePath());
                    } else {
                        throwBadArgumentException(OptionEnum.C_KEYSTORE,
                                arguments.getKeystoreFile());
                    }
                } else {
                    throwMissingArgumentException(OptionEnum.C_KEYSTORE);
                }

                if (StringUtils.isNotBlank(arguments.getKeystorePassword())) {
                    ((P12CertificateProfile) certificateProfile).setPassword(
                            arguments.getKeystorePassword());
                } else {
                    throwMissingArgumentException(OptionEnum.C_KEYSTORE_PASSWORD);
                }

                if (StringUtils.isNotBlank(arguments.getPkcs11DriverFile())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_DRIVER);
                }

                if (StringUtils.isNotBlank(arguments.getPkcs11SlotIndex())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_SLOTINDEX);
                }
                
                if (StringUtils.isNotBlank(arguments.getCardManagementPassword())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_CARD_MGMT_PASSWORD);
                }

                break;

            case PKCS11:
                certificateProfile = new P11CertificateProfile();

                // The driver must be an existing regular file whose name ends with .p11, matched
                // case-sensitively; its absolute path is stored.
                if (StringUtils.isNotBlank(arguments.getPkcs11DriverFile())) {
                    File file = new File(arguments.getPkcs11DriverFile());
                    if (file.exists() && file.isFile() && file.getName().endsWith(".p11")) {
                        ((P11CertificateProfile) certificateProfile).setFile(file.getAbsolutePath());
                    } else {
                        throwBadArgumentException(OptionEnum.C_PKCS11_DRIVER,
                                arguments.getPkcs11DriverFile());
                    }
                } else {
                    throwMissingArgumentException(OptionEnum.C_PKCS11_DRIVER);
                }

                // A blank slot index throws, but a non-blank value that is not all digits, such as
                // "abc" or "-1", silently becomes slot 0, while "2" gives slot 2. A digit string
                // beyond int range passes isNumeric and makes parseInt throw
                // NumberFormatException.
                if (StringUtils.isNotBlank(arguments.getPkcs11SlotIndex())) {
                    if (StringUtils.isNumeric(arguments.getPkcs11SlotIndex())) {
                        ((P11CertificateProfile) certificateProfile).setSlotIndex(Integer.parseInt(
                                arguments.getPkcs11SlotIndex()));
                    } else {
                        ((P11CertificateProfile) certificateProfile).setSlotIndex(DEFAULT_SLOT_INDEX);
                    }
                } else {
                    throwMissingArgumentException(OptionEnum.C_PKCS11_SLOTINDEX);
                }
                
                // For PKCS#11 the card-management password becomes the profile password, and the
                // keystore file and keystore password options are rejected below.
                if (StringUtils.isNotBlank(arguments.getCardManagementPassword())) {
                    ((P11CertificateProfile) certificateProfile).setPassword(
                            arguments.getCardManagementPassword());
                } else {
                    throwMissingArgumentException(OptionEnum.C_CARD_MGMT_PASSWORD);
                }

                if (StringUtils.isNotBlank(arguments.getKeystoreFile())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_KEYSTORE);
                }

                if (StringUtils.isNotBlank(arguments.getKeystorePassword())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_KEYSTORE_PASSWORD);
                }

                break;

            case MSCAPI:
                // The MSCAPI profile needs no file, slot or password, so every store-specific
                // option is rejected for it.
                certificateProfile = new MSCAPICertificateProfile();

                if (StringUtils.isNotBlank(arguments.getKeystoreFile())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_KEYSTORE);
                }

                if (StringUtils.isNotBlank(arguments.getKeystorePassword())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_KEYSTORE_PASSWORD);
                }

                if (StringUtils.isNotBlank(arguments.getPkcs11DriverFile())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_DRIVER);
                }

                if (StringUtils.isNotBlank(arguments.getPkcs11SlotIndex())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_PKCS11_SLOTINDEX);
                }
                
                if (StringUtils.isNotBlank(arguments.getCardManagementPassword())) {
                    throwMutuallyExclusiveOptionsException(OptionEnum.C_STORETYPE,
                            arguments.getStoreType(), OptionEnum.C_CARD_MGMT_PASSWORD);
                }

                break;

            default:
                return;
        }

        // The signing alias is required for every store type and has the "CN-serial" form (serial
        // in hex), split on the last hyphen so the CN may itself contain hyphens. A value without a
        // hyphen throws BadArgumentException.
        if (StringUtils.isNotBlank(arguments.getSigningAlias())) {
            if (arguments.getSigningAlias().contains("-")) {
                String alias = arguments.getSigningAlias();
                // For "Test-CA-01AB" the CN is "Test-CA" and the serial "01AB"; spaces around
                // either half are trimmed, and a trailing hyphen leaves an empty serial.
                certificateProfile.setCertificateSelector(new CertificateSelector(
                        alias.substring(0, alias.lastIndexOf("-")).trim(), alias.substring(alias.lastIndexOf("-") + 1).trim()));
            } else {
                throwBadArgumentException(OptionEnum.C_ALIAS, arguments.getSigningAlias());
            }
        } else {
            throwMissingArgumentException(OptionEnum.C_ALIAS);
        }

        // Reached only when no check above threw, so a partly filled profile is never stored on
        // the parameters.
        parameters.setCertificateProfile(certificateProfile);
    }

    /**
     * Maps the signature level, packaging and digest, and checks the level against the number and
     * type of input files, so the input files must already be set on parameters.
     */
    private static void validateSignatureArguments(final KeaeszCLIArguments arguments,
            final KeaeszCLISignParameters parameters) throws BadArgumentException,
            MissingArgumentException {
        if (StringUtils.isNotBlank(arguments.getSignatureLevel())) {
            // Matching is case-insensitive; the upper-cased text maps onto the mixed-case enum
            // names, e.g. pades_baseline_lt becomes PAdES_BASELINE_LT, and anything else throws.
            switch (arguments.getSignatureLevel().toUpperCase()) {
                case "XADES_BASELINE_B":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_B);
                    break;
                case "XADES_BASELINE_T":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_T);
                    break;
                case "XADES_BASELINE_LT":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_LT);
                    break;
                case "XADES_BASELINE_LTA":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.XAdES_BASELINE_LTA);
                    break;
                case "PADES_BASELINE_B":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_B);
                    break;
                case "PADES_BASELINE_T":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_T);
                    break;
                case "PADES_BASELINE_LT":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_LT);
                    break;
                case "PADES_BASELINE_LTA":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.PAdES_BASELINE_LTA);
                    break;
                case "ASIC_E_BASELINE_LTA":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_LTA);
                    break;
                case "ASIC_E_BASELINE_LT":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_LT);
                    break;
                case "ASIC_E_BASELINE_T":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_T);
                    break;
                case "ASIC_E_BASELINE_B":
                    parameters.setSignatureLevel(KeaeszSignatureLevel.ASiC_E_BASELINE_B);
                    break;
                default:
                    throwBadArgumentException(OptionEnum.SIGNATURE_LEVEL,
                            arguments.getSignatureLevel());
            }
        } else {
            throwMissingArgumentException(OptionEnum.SIGNATURE_LEVEL);
        }
        
        // More than one input file is allowed only for levels that KeaeszSignatureLevel.isBundled
        // accepts; a single file passes this check for any level.
        if (!KeaeszSignatureLevel.isBundled(parameters.getSignatureLevel())
                && (parameters.getInputFiles().size() > 1)) {
            throw new BadArgumentException("Bundled mode is incompatible with given signature level ["
                    + arguments.getSignatureLevel() + "]");
        }
        
        // Only the first input file's name is checked, case-sensitively, so doc.PDF fails a
        // PDF-only level and further bundled files are not inspected here.
        if (KeaeszSignatureLevel.isForPDFOnly(parameters.getSignatureLevel())
                && !parameters.getInputFiles().get(0).getName().endsWith(".pdf")) {
            throw new BadArgumentException(parameters.getSignatureLevel()
                    + " is incompatible with given file [" + parameters.getInputFiles().get(0).getName() + "]");
        }

        // Packaging has no default: blank throws a missing-option error and an unknown value
        // throws a bad-argument error.
        if (StringUtils.isNotBlank(arguments.getSignaturePackaging())) {
            switch (arguments.getSignaturePackaging().toUpperCase()) {
                case "ENVELOPED":
                    parameters.setSignaturePackaging(KeaeszSignaturePackaging.ENVELOPED);
                    break;
                case "ENVELOPING":
                    parameters.setSignaturePackaging(KeaeszSignaturePackaging.ENVELOPING);
                    break;
                case "DETACHED":
                    parameters.setSignaturePackaging(KeaeszSignaturePackaging.DETACHED);
                    break;
                default:
                    throwBadArgumentException(OptionEnum.SIGNATURE_PACKAGINIG,
                            arguments.getSignaturePackaging());
            }
        } else {
            throwMissingArgumentException(OptionEnum.SIGNATURE_PACKAGINIG);
        }

        // Digest is optional: blank selects SHA256, while an unknown value such as SHA1 throws
        // rather than falling back.
        if (StringUtils.isNotBlank(arguments.getDigestAlgorithm())) {
            switch (arguments.getDigestAlgorithm().toUpperCase()) {
                case "SHA256":
                    parameters.setDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
                    break;
                case "SHA512":
                    parameters.setDigestAlgorithm(KeaeszDigestAlgorithm.SHA512);
                    break;
                default:
                    throwBadArgumentException(OptionEnum.DIGEST_ALGORITHM,
                            arguments.getDigestAlgorithm());
            }
        } else {
            parameters.setDigestAlgorithm(DEFAULT_DIGEST_ALGORITHM);
        }
    }
    
    /**
     * Always stores a VisualSignatureProfile: mode NONE when no visual signature is requested,
     * otherwise a profile with page, position, size and colour filled from options or defaults and
     * a mode chosen by which of text and image were given.
     */
    private static void validateVisualSignatureArguments(final KeaeszCLIArguments arguments, 
            final KeaeszCLISignParameters parameters) throws ParseException {
        VisualSignatureProfile visualSignatureSettings = new VisualSignatureProfile();
        
        if (arguments.isVisualSignatureRequired()) {
            // A visual signature needs a level for which isForPDFOnly is true; this reads the
            // level stored by validateSignatureArguments.
            if (!KeaeszSignatureLevel.isForPDFOnly(parameters.getSignatureLevel())) {
                throwIncompatibleOptionsException(OptionEnum.SIGNATURE_LEVEL,
                        arguments.getSignatureLevel(), OptionEnum.VISUAL_SIGNATURE, "true");
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignaturePage())) {
                // The page must lie in 1..MAX_PAGE: "0" fails the lower bound, "1000" the upper,
                // and a sign or decimal point fails isNumeric.
                if (StringUtils.isNumeric(arguments.getVisualSignaturePage())
                        && Integer.parseInt(arguments.getVisualSignaturePage()) > 0
                        && Integer.parseInt(arguments.getVisualSignaturePage()) <= MAX_PAGE) {
                    visualSignatureSettings.setPage(Integer.parseInt(
                            arguments.getVisualSignaturePage()));
                } else {
                    throwBadArgumentException(OptionEnum.VS_PAGE,
                            arguments.getVisualSignaturePage());
                }
            } else {
                visualSignatureSettings.setPage(DEFAULT_VISUAL_SIGNATURE_PAGE);
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignatureX())) {
                // X must lie in 0..A4_PAGE_WIDTH inclusive, so the edge value itself is accepted.
                if (StringUtils.isNumeric(arguments.getVisualSignatureX())
                        && Integer.parseInt(arguments.getVisualSignatureX()) >= 0
                        && Integer.parseInt(arguments.getVisualSignatureX()) <= VisualSignatureService.A4_PAGE_WIDTH) {
                    visualSignatureSettings.setCoordinateX(Integer.parseInt(
                            arguments.getVisualSignatureX()));
                } else {
                    throwBadArgumentException(OptionEnum.VS_X, arguments.getVisualSignatureX());
                }
            } else {
                visualSignatureSettings.setCoordinateX(DEFAULT_VISUAL_SIGNATURE_X);
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignatureY())) {
                // Y follows the same rule against A4_PAGE_HEIGHT.
                if (StringUtils.isNumeric(arguments.getVisualSignatureY())
                        && Integer.parseInt(arguments.getVisualSignatureY()) >= 0
                        && Integer.parseInt(arguments.getVisualSignatureY()) <= VisualSignatureService.A4_PAGE_HEIGHT) {
                    visualSignatureSettings.setCoordinateY(Integer.parseInt(
                            arguments.getVisualSignatureY()));
                } else {
                    throwBadArgumentException(OptionEnum.VS_Y, arguments.getVisualSignatureY());
                }
            } else {
                visualSignatureSettings.setCoordinateY(DEFAULT_VISUAL_SIGNATURE_Y);
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignatureTextSize())) {
                // Text size must lie in 3..30 inclusive, so 2 and 31 are rejected.
                if (StringUtils.isNumeric(arguments.getVisualSignatureTextSize())
                        && Integer.parseInt(arguments.getVisualSignatureTextSize()) >= 3
                        && Integer.parseInt(arguments.getVisualSignatureTextSize()) <= 30) {
                    visualSignatureSettings.setTextSize(Integer.parseInt(
                            arguments.getVisualSignatureTextSize()));
                } else {
                    throwBadArgumentException(OptionEnum.VS_TEXT_SIZE,
                            arguments.getVisualSignatureTextSize());
                }
            } else {
                visualSignatureSettings.setTextSize(DEFAULT_VISUAL_SIGNATURE_TEXT_SIZE);
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignatureTextPosition())) {
                // Position names match case-insensitively; any other value throws.
                switch (arguments.getVisualSignatureTextPosition().toUpperCase()) {
                    case "RIGHT":
                        visualSignatureSettings.setTextPosition(
                                SignatureImageTextParameters.SignerPosition.RIGHT);
                        break;
                    case "LEFT":
                        visualSignatureSettings.setTextPosition(
                                SignatureImageTextParameters.SignerPosition.LEFT);
                        break;
                    case "TOP":
                        visualSignatureSettings.setTextPosition(
                                SignatureImageTextParameters.SignerPosition.TOP);
                        break;
                    case "BOTTOM":
                        visualSignatureSettings.setTextPosition(
                                SignatureImageTextParameters.SignerPosition.BOTTOM);
                        break;
                    default:
                        throwBadArgumentException(OptionEnum.VS_TEXT_POSITION,
                                arguments.getVisualSignatureTextPosition());
                }
            } else {
                visualSignatureSettings.setTextPosition(DEFAULT_VISUAL_SIGNATURE_TEXT_POSITION);
            }
            
            if (StringUtils.isNotBlank(arguments.getVisualSignatureTextColor())) {
                // Five colour names match case-insensitively, and any other value must be six hex
                // digits with an optional leading hash.
                switch (arguments.getVisualSignatureTextColor().toUpperCase()) {
                    case "BLACK":
                        visualSignatureSettings.setTextColor(Color.BLACK);
                        break;
                    case "RED":
                        visualSignatureSettings.setTextColor(Color.RED);
                        break;
                    case "WHITE":
                        visualSignatureSettings.setTextColor(Color.WHITE);
                        break;
                    case "BLUE":
                        visualSignatureSettings.setTextColor(Color.BLUE);
                        break;
                    case "GREEN":
                        visualSignatureSettings.setTextColor(Color.GREEN);
                        break;
                    default:
                        // The pattern is tried on the value as typed, so 1A2B3C and #1a2b3c both
                        // reach Color.web, while short forms such as #FFF and other colour names
                        // are rejected.
                        if (arguments.getVisualSignatureTextColor().matches("#?[0-9a-fA-F]{6}")) {
                            visualSignatureSettings.setTextColor(Color.web(
                                    arguments.getVisualSignatureTextColor()));
                        } else {
                            throwBadArgumentException(OptionEnum.VS_TEXT_COLOR,
                                    arguments.getVisualSignatureTextColor());
                        }
                }
            } else {
                visualSignatureSettings.setTextColor(DEFAULT_VISUAL_SIGNATURE_TEXT_COLOR);
            }

            // Text, image or both must be given: text alone gives JUST_TEXT, both give
            // IMAGE_AND_TEXT and an image alone gives JUST_IMAGE.
            if (StringUtils.isNotBlank(arguments.getVisualSignatureText())
                    || StringUtils.isNotBlank(arguments.getVisualSignatureImageFile())) {
                if (StringUtils.isNotBlank(arguments.getVisualSignatureText())) {
                    visualSignatureSettings.setText(arguments.getVisualSignatureText());
                    if (StringUtils.isNotBlank(arguments.getVisualSignatureImageFile())) {
                        visualSignatureSettings.setMode(VisualSignatureModeEnum.IMAGE_AND_TEXT);
                    } else {
                        visualSignatureSettings.setMode(VisualSignatureModeEnum.JUST_TEXT);
                    }
                } else {
                    // In image-only mode an explicit text colour, position or size throws a
                    // missing-text error; because those values were checked above, a malformed one
                    // is reported before the missing text.
                    if (StringUtils.isNotBlank(arguments.getVisualSignatureTextColor())
                            || StringUtils.isNotBlank(arguments.getVisualSignatureTextPosition())
                            || StringUtils.isNotBlank(arguments.getVisualSignatureTextSize())) {
                        throwMissingArgumentException(OptionEnum.VS_TEXT);
                    }
                    visualSignatureSettings.setMode(VisualSignatureModeEnum.JUST_IMAGE);
                }
            } else {
                // Neither text nor image was given, so a MissingOptionException names both
                // options.
                throw new MissingOptionException("At least one of the following options is required: "
                        + OptionEnum.VS_TEXT + ", " + OptionEnum.VS_IMAGE);
            }
            
            // Checked after the mode is chosen: the image must be an existing file ending with
            // .jpg or .jpeg, case-sensitively, so .png and .JPG fail; unlike store files, the path
            // is kept as typed rather than made absolute.
            if (StringUtils.isNotBlank(arguments.getVisualSignatureImageFile())) {
                File file = new File(arguments.getVisualSignatureImageFile());
                if (file.exists() && file.isFile()
                        && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg"))) {
                    visualSignatureSettings.setImagePath(arguments.getVisualSignatureImageFile());
                } else {
                    throwBadArgumentException(OptionEnum.VS_IMAGE,
                            arguments.getVisualSignatureImageFile());
                }
            }
        } else {
            // Without a visual signature every other visual option is ignored, not rejected.
            visualSignatureSettings.setMode(VisualSignatureModeEnum.NONE);
        }
        
        parameters.setVisualSignatureSettings(visualSignatureSettings);
    }

    /**
     * Ties the timestamp flag to the signature level in both directions: a timestamped level needs
     * the flag and the flag needs a timestamped level. Credentials and store settings are checked
     * as groups in which giving one member requires its partners.
     */
    private static void validateTimestampArguments(final KeaeszCLIArguments arguments,
            final KeaeszCLISignParameters parameters) throws ParseException {
        TimestampProfile timestampProfile = new TimestampProfile();

        // Nothing below is checked unless a timestamp is requested; otherwise only the level check
        // at the end runs.
        if (arguments.isTimestampRequired()) {
            if (!KeaeszSignatureLevel.isTimeStamped(parameters.getSignatureLevel())) {
                throwIncompatibleOptionsException(OptionEnum.SIGNATURE_LEVEL,
                        arguments.getSignatureLevel(), OptionEnum.TIMESTAMP, "true");
            }

            // The URL constructor only checks the syntax and opens no connection; a value lacking
            // a protocol it knows throws MalformedURLException, which becomes
            // BadArgumentException.
            if (StringUtils.isNotBlank(arguments.getTimestampURL())) {
                try {
                    new URL(arguments.getTimestampURL());
                    timestampProfile.setTimestampURL(arguments.getTimestampURL());
                } catch (MalformedURLException ex) {
                    throwBadArgumentException(OptionEnum.T_URL, arguments.getTimestampURL());
                }
            } else {
                throwMissingArgumentException(OptionEnum.T_URL);
            }

            // Username and password go together: either one alone throws for the other, and giving
            // neither is allowed.
            if (StringUtils.isNotBlank(arguments.getTimestampUsername())) {
                timestampProfile.setUsername(arguments.getTimestampUsername());
            } else if (StringUtils.isNotBlank(arguments.getTimestampPassword())) {
                throwMissingArgumentException(OptionEnum.T_USERNAME);
            }

            if (StringUtils.isNotBlank(arguments.getTimestampPassword())) {
                timestampProfile.setPassword(arguments.getTimestampPassword());
            } else if (StringUtils.isNotBlank(arguments.getTimestampUsername())) {
                throwMissingArgumentException(OptionEnum.T_PASSWORD);
            }

            // The type check is case-insensitive but the value is stored as typed, so pkcs12 is
            // kept in lower case; a blank type stores JKS. The type goes on the parameters, not on
            // the profile.
            if (StringUtils.isNotBlank(arguments.getTimestampTruststoreType())) {
                if (!arguments.getTimestampTruststoreType().toUpperCase().equals("JKS")
                        && !arguments.getTimestampTruststoreType().toUpperCase().equals("PKCS12")) {
                    throwBadArgumentException(OptionEnum.T_TRUSTSTORE_TYPE,
                            arguments.getTimestampTruststoreType());
                } else {
                    parameters.setTimestampTruststoreType(arguments.getTimestampTruststoreType());
                }
            } else {
                parameters.setTimestampTruststoreType(DEFAULT_TIMESTAMP_TRUSTSTORE_TYPE);
            }

            // The truststore file is required when a type or password is given, and its absolute
            // path is stored.
            if (StringUtils.isNotBlank(arguments.getTimestampTruststoreFile())) {
                File file = new File(arguments.getTimestampTruststoreFile());
                if (file.exists() && file.isFile()) {
                    timestampProfile.setTruststoreFile(file.getAbsolutePath());
                } else {
                    throwBadArgumentException(OptionEnum.T_TRUSTSTORE_FILE,
                            arguments.getTimestampTruststoreFile());
                }
            } else if (StringUtils.isNotBlank(arguments.getTimestampTruststoreType())
                    || StringUtils.isNotBlank(arguments.getTimestampTruststorePassword())) {
                throwMissingArgumentException(OptionEnum.T_TRUSTSTORE_FILE);
            }

            // The password is required when a type or file is given, so file and password always
            // come together and an explicit type forces both.
            if (StringUtils.isNotBlank(arguments.getTimestampTruststorePassword())) {
                timestampProfile.setTruststoreFilePassword(
                        arguments.getTimestampTruststorePassword());
            } else if (StringUtils.isNotBlank(arguments.getTimestampTruststoreType())
                    || StringUtils.isNotBlank(arguments.getTimestampTruststoreFile())) {
                throwMissingArgumentException(OptionEnum.T_TRUSTSTORE_PASSWORD);
            }

            // Keystore type, file and password follow exactly the same rules as the truststore
            // options above.
            if (StringUtils.isNotBlank(arguments.getTimestampKeystoreType())) {
                if (!arguments.getTimestampKeystoreType().toUpperCase().equals("JKS")
                        && !arguments.getTimestampKeystoreType().toUpperCase().equals("PKCS12")) {
                    throwBadArgumentException(OptionEnum.T_KEYSTORE_TYPE,
                            arguments.getTimestampKeystoreType());
                } else {
                    parameters.setTimestampKeystoreType(arguments.getTimestampKeystoreType());
                }
            } else {
                parameters.setTimestampKeystoreType(DEFAULT_TIMESTAMP_KEYSTORE_TYPE);
            }

            if (StringUtils.isNotBlank(arguments.getTimestampKeystoreFile())) {
                File file = new File(arguments.getTimestampKeystoreFile());
                if (file.exists() && file.isFile()) {
                    timestampProfile.setKeystoreFile(file.getAbsolutePath());
                } else {
                    throwBadArgumentException(OptionEnum.T_KEYSTORE_FILE,
                            arguments.getTimestampKeystoreFile());
                }
            } else if (StringUtils.isNotBlank(arguments.getTimestampKeystoreType())
                    || StringUtils.isNotBlank(arguments.getTimestampKeystorePassword())) {
                throwMissingArgumentException(OptionEnum.T_KEYSTORE_FILE);
            }

            if (StringUtils.isNotBlank(arguments.getTimestampKeystorePassword())) {
                timestampProfile.setKeystoreFilePassword(
                        arguments.getTimestampKeystorePassword());
            } else if (StringUtils.isNotBlank(arguments.getTimestampKeystoreType())
                    || StringUtils.isNotBlank(arguments.getTimestampKeystoreFile())) {
                throwMissingArgumentException(OptionEnum.T_KEYSTORE_PASSWORD);
            }

            // The sign flag and the profile are stored only on this path, after every timestamp
            // check has passed.
            parameters.setTimestampSignRequired(arguments.isTimestampSignRequired());

            parameters.setTimestampProfile(timestampProfile);
        } else if (KeaeszSignatureLevel.isTimeStamped(parameters.getSignatureLevel())) {
            throwMissingArgumentException(OptionEnum.TIMESTAMP);
        }
    }
    
    /**
     * Typed to the base KeaeszCLIParameters so both modes can share it; settings are stored only
     * when a proxy is requested and are left untouched otherwise.
     */
    private static void validateProxyArguments(final KeaeszCLIArguments arguments,
            final KeaeszCLIParameters parameters) throws ParseException {
        ProxySettings proxySettings = new ProxySettings();
                
        if (arguments.isProxyRequired()) {
            
            // The URL gets the same syntax-only check as the timestamp URL, with no connection
            // attempt.
            if (StringUtils.isNotBlank(arguments.getProxyURL())) {
                try {
                    new URL(arguments.getProxyURL());
                    proxySettings.setUrl(arguments.getProxyURL());
                } catch (MalformedURLException ex) {
                    throwBadArgumentException(OptionEnum.P_URL, arguments.getProxyURL());
                }
            } else {
                throwMissingArgumentException(OptionEnum.P_URL);
            }
            
            // The port is stored as a string of digits, e.g. "8080", while "-1" or "80a" throws;
            // since a blank URL has already thrown, a blank port always throws here.
            if (StringUtils.isNotBlank(arguments.getProxyPort())) {
                if (StringUtils.isNumeric(arguments.getProxyPort())) {
                    proxySettings.setPort(arguments.getProxyPort());
                } else {
                    throwBadArgumentException(OptionEnum.P_PORT, arguments.getProxyPort());
                }
            } else if (StringUtils.isNotBlank(arguments.getProxyURL())) {
                throwMissingArgumentException(OptionEnum.P_PORT);
            }
            
            // Proxy username and password must be given together, like the timestamp credentials.
            if (StringUtils.isNotBlank(arguments.getProxyUsername())) {
                proxySettings.setUsername(arguments.getProxyUsername());
            } else if (StringUtils.isNotBlank(arguments.getProxyPassword())) {
                throwMissingArgumentException(OptionEnum.P_USERNAME);
            }
            
            if (StringUtils.isNotBlank(arguments.getProxyPassword())) {
                proxySettings.setPassword(arguments.getProxyPassword());
            } else if (StringUtils.isNotBlank(arguments.getProxyUsername())) {
                throwMissingArgumentException(OptionEnum.P_PASSWORD);
            }
            
            parameters.setProxySettings(proxySettings);
        }
    }
}
