/*
 * Turns the command-line arguments into a signing or validation run. Options are built from
 * OptionEnum in the constructor, so parsing needs no setup call. Parsed values go into a
 * KeaeszCLIArguments, ArgumentsValidator turns them into typed parameters, the proxy is applied,
 * and the run goes to CLISignController or CLIValidateController. Help output and parse errors end
 * the process here: exit 0 for help, -1 for errors, after the error text is translated to
 * Hungarian.
 */
package hu.zensafen.keaesz.standalone.cli;

import static hu.zensafen.keaesz.standalone.cli.OptionEnum.*;

import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class handles CLI argument parsing
 */
public class CLIProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(CLIProcessor.class);

  private final Options options;
  /**
   * Filled only by processArguments and then handed to ArgumentsValidator.
   */
  private final KeaeszCLIArguments arguments;
  private final CommandLineParser parser;
  /**
   * Set by parseCLIArguments; stays null until then.
   */
  private KeaeszCLIParameters parameters;

  public CLIProcessor() {
    options = new Options();
    arguments = new KeaeszCLIArguments();
    parser = new DefaultParser();
    initOptions();
  }

  /**
   * Parses CLI arguments agains the pre-set options
   *
   * @param args the CLI parameters
   */
  public void parseCLIArguments(String[] args) {
    try {
      // Help is checked on the raw array before parsing, because the required sign/validate group
      // would otherwise make the parser fail when only -h is given.
      if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setOptionComparator(new OptionComparator());
        formatter.printHelp("VELTAVO", options);
        // The launcher has started the JavaFX toolkit for the Application main class, so the
        // process ends here rather than waiting for it, as the other command-line paths do.
        System.exit(0);
      } else {
        CommandLine line = parser.parse(options, args);
        processArguments(line);
        parameters = ArgumentsValidator.validate(arguments);
        // The proxy options are applied before the controllers ask ProxyProvider for the proxy.
        if (parameters != null && parameters.getProxySettings() != null) {
          ProxyProvider.useProxy(parameters.getProxySettings());
        }
        // Validation returns one of two parameter subtypes, and the subtype chooses the
        // controller; anything that is not sign parameters is cast to validation parameters.
        if (parameters instanceof KeaeszCLISignParameters) {
          CLISignController.sign((KeaeszCLISignParameters) parameters);
        } else {
          CLIValidateController.validate((KeaeszCLIValidationParameters) parameters);
        }
      }
    } catch (ParseException ex) {
      String message = translateMessage(ex);
      // An empty translation means the message matched no known prefix, so the parser's English
      // text is logged instead.
      LOGGER.error("Feldolgozási hiba! " + (message.isEmpty() ? ex.getMessage() : message));
      System.exit(-1);
    }
  }

  private void initOptions() {
    OptionGroup optionGroup = new OptionGroup();
    for (OptionEnum oe : OptionEnum.getValues()) {
      Option option = new Option(oe.getName(), oe.hasArg(), oe.getDescription());
      option.setRequired(oe.isRequired());
      option.setLongOpt(oe.getLongName());
      // A non-zero separator character makes the option take any number of values, and the parser
      // splits each given value on that character.
      if (oe.getSeparator() > '\0') {
        option.setArgs(Option.UNLIMITED_VALUES);
        option.setValueSeparator(oe.getSeparator());
      }
      if (oe.getArgName() != null) {
        option.setArgName(oe.getArgName());
      }
      // Sign and validate share a group, so at most one can be given; making the group required
      // below means exactly one must be. Giving both makes the parser fail with the
      // already-selected message handled in translateMessage.
      if (oe.equals(OptionEnum.SIGN) || oe.equals(OptionEnum.VALIDATE)) {
        optionGroup.addOption(option);
      } else {
        options.addOption(option);
      }
    }
    optionGroup.setRequired(true);
    options.addOptionGroup(optionGroup);
  }

  private void processArguments(CommandLine line) {
    // Because of the required group, exactly one of the two mode flags is true here.
    arguments.setSignMode(line.hasOption(SIGN.getName()));
    arguments.setValidateMode(line.hasOption(VALIDATE.getName()));
    if (arguments.isSignMode()) {
      // Sign mode keeps every value of the sign option as an input file. Validate mode takes a
      // single value.
      arguments.setInputFiles(Arrays.asList(line.getOptionValues(SIGN.getName())));
    } else {
      arguments.addInputFile(line.getOptionValue(VALIDATE.getName()));
    }
    // getOptionValue returns null for an option that was not given, so absent settings reach the
    // validator as nulls, and hasOption flags become false.
    arguments.setOutputFile(line.getOptionValue(OUTPUT.getName()));
    arguments.setOriginalFile(line.getOptionValue(ORIGINAL.getName()));

    arguments.setStoreType(line.getOptionValue(C_STORETYPE.getName()));
    arguments.setKeystoreFile(line.getOptionValue(C_KEYSTORE.getName()));
    arguments.setKeystorePassword(line.getOptionValue(C_KEYSTORE_PASSWORD.getName()));
    arguments.setSigningAlias(line.getOptionValue(C_ALIAS.getName()));
    arguments.setPkcs11DriverFile(line.getOptionValue(C_PKCS11_DRIVER.getName()));
    // The slot index has its own option, apart from the driver file.
    arguments.setPkcs11SlotIndex(line.getOptionValue(C_PKCS11_SLOTINDEX.getName()));
    arguments.setCardManagementPassword(line.getOptionValue(C_CARD_MGMT_PASSWORD.getName()));

    arguments.setSignatureLevel(line.getOptionValue(SIGNATURE_LEVEL.getName()));
    arguments.setSignaturePackaging(line.getOptionValue(SIGNATURE_PACKAGINIG.getName()));
    arguments.setDigestAlgorithm(line.getOptionValue(DIGEST_ALGORITHM.getName()));

    arguments.setVisualSignatureRequired(line.hasOption(VISUAL_SIGNATURE.getName()));
    arguments.setVisualSignaturePage(line.getOptionValue(VS_PAGE.getName()));
    arguments.setVisualSignatureX(line.getOptionValue(VS_X.getName()));
    arguments.setVisualSignatureY(line.getOptionValue(VS_Y.getName()));
    arguments.setVisualSignatureText(line.getOptionValue(VS_TEXT.getName()));
    arguments.setVisualSignatureTextColor(line.getOptionValue(VS_TEXT_COLOR.getName()));
    arguments.setVisualSignatureTextSize(line.getOptionValue(VS_TEXT_SIZE.getName()));
    arguments.setVisualSignatureTextPosition(line.getOptionValue(VS_TEXT_POSITION.getName()));
    arguments.setVisualSignatureImageFile(line.getOptionValue(VS_IMAGE.getName()));

    arguments.setTimestampRequired(line.hasOption(TIMESTAMP.getName()));
    arguments.setTimestampURL(line.getOptionValue(T_URL.getName()));
    arguments.setTimestampUsername(line.getOptionValue(T_USERNAME.getName()));
    arguments.setTimestampPassword(line.getOptionValue(T_PASSWORD.getName()));
    arguments.setTimestampTruststoreFile(line.getOptionValue(T_TRUSTSTORE_FILE.getName()));
    arguments.setTimestampTruststorePassword(line.getOptionValue(T_TRUSTSTORE_PASSWORD.getName()));
    arguments.setTimestampTruststoreType(line.getOptionValue(T_TRUSTSTORE_TYPE.getName()));
    arguments.setTimestampKeystoreFile(line.getOptionValue(T_KEYSTORE_FILE.getName()));
    arguments.setTimestampKeystorePassword(line.getOptionValue(T_KEYSTORE_PASSWORD.getName()));
    arguments.setTimestampKeystoreType(line.getOptionValue(T_KEYSTORE_TYPE.getName()));
    arguments.setTimestampSignRequired(line.hasOption(T_SIGN_REQUIRED.getName()));

    arguments.setProxyRequired(line.hasOption(PROXY.getName()));
    arguments.setProxyURL(line.getOptionValue(P_URL.getName()));
    arguments.setProxyUsername(line.getOptionValue(P_USERNAME.getName()));
    arguments.setProxyPassword(line.getOptionValue(P_PASSWORD.getName()));
    arguments.setProxyPort(line.getOptionValue(P_PORT.getName()));
  }

  private String translateMessage(ParseException ex) {
    // The text after the first colon carries the option names. For example "Missing required
    // option: o" gives "Hiányzó kötelező opció: o".
    String[] message = ex.getMessage().split(":");
    if (message[0].startsWith("Unrecognized option")) {
      return "Ismeretlen opció:" + message[1];
    }
    // The plural prefix must be tested before the singular one below, since "Missing required
    // option" is also a prefix of the plural message and would take it over.
    if (message[0].startsWith("Missing required options")) {
      return "Hiányzó kötelező opciók:" + message[1];
    }
    if (message[0].startsWith("Missing argument for option")) {
      return "Hiányzó argumentum:" + message[1];
    }
    if (message[0].startsWith("Missing required option")) {
      return "Hiányzó kötelező opció:" + message[1];
    }
    if (message[0].contains("option from this group has already been selected")) {
      // The only option group holds sign and validate, so this message can only concern them, and
      // the names are fixed in the text.
      return "Kölcsönösen kizáró opciók: s, v";
    }
    return "";
  }

  /**
   * Orders the help output by each option's OptionEnum help index instead of by option name.
   */
  private static class OptionComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      Option opt1 = (Option) o1;
      Option opt2 = (Option) o2;

      // Smaller help indexes sort first. For example, indexes 3 and 5 give -1, so the option with
      // index 3 is printed above the one with index 5. The method never returns 0.
      return getOptionEnum(opt1).getHelpIndex() > getOptionEnum(opt2).getHelpIndex() ? 1 : -1;
    }
  }
}
