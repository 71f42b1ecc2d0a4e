/*
 * Base class for the sign and validation parameter classes, holding the values they share: the
 * output file, the proxy settings and the proxy truststore type.
 */
package hu.zensafen.keaesz.standalone.cli;

import hu.zensafen.keaesz.standalone.model.ProxySettings;

import java.io.File;

/**
 * A Keaesz Standalone CLI program paramétereinek absztrakt fedőosztálya
 *
 */
public abstract class KeaeszCLIParameters {

    private File outputFile;

    private ProxySettings proxySettings;
    /**
     * Kept as a String beside the ProxySettings object; each has its own setter and is set
     * separately, so either one can be null while the other is set.
     */
    private String proxyTruststoreType;


    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    public void setProxySettings(ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }

    public String getProxyTruststoreType() {
        return proxyTruststoreType;
    }

    public void setProxyTruststoreType(String proxyTruststoreType) {
        this.proxyTruststoreType = proxyTruststoreType;
    }
}
