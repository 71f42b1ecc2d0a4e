/*
 * Checks that the configuration saved by VeltavoPropertyProvider reads back unchanged, and that
 * readProperty refuses an archive whose hash entry was written by the test and not by
 * saveProperty. Both tests use the zip in user.home named by VeltavoSystemPropertyProvider and
 * share the provider singleton, so changes made in one test remain in the configuration the other
 * one sees.
 */
package hu.zensafen.keaesz.standalone.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.zensafen.keaesz.standalone.model.Configuration;
import hu.zensafen.keaesz.standalone.model.ConfigurationException;
import hu.zensafen.keaesz.standalone.model.ProxySettings;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.XStreamUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.paint.Color;

import org.junit.Test;

/**
 * The configuration saved at exit (VeltavoPropertyProvider.saveProperty) loads back unchanged.
 */
public class SavedConfigurationTest {

    @Test
    public void savedConfigurationLoadsBackUnchanged() throws Exception {
        // user.home may not exist in the test JVM, and the saved zip goes into it.
        Path home = Files.createDirectories(Paths.get(System.getProperty("user.home")));
        VeltavoPropertyProvider provider = VeltavoPropertyProvider.getInstance();
        Configuration configuration = provider.getConfiguration();
        // Alpha 0x80 checks that opacity survives saving as well as the colour channels.
        configuration.getVisualSignatureSettingsProfiles().get(0).setTextColor(Color.web("#12345680"));
        ProxySettings proxySettings = new ProxySettings();
        proxySettings.setUseProxy(true);
        proxySettings.setUrl("http://localhost");
        proxySettings.setPort("3128");
        configuration.setProxySettings(proxySettings);
        // Snapshot taken before saving, to compare with the configuration read back.
        String saved = XStreamUtils.xmlFromObject(configuration);

        provider.saveProperty();
        // Color is written in its web form: reflection on its fields fails when JavaFX is on the module path.
        assertTrue(saved, saved.contains("<textColor>0x12345680</textColor>"));
        // saveProperty writes the configuration zip name plus ".zip" into user.home.
        assertTrue(Files.exists(home.resolve(VeltavoSystemPropertyProvider.getInstance().getConfigZIPFileName() + ".zip")));
        // Reads the zip back. Comparing the XML form checks every saved field at once.
        provider.readProperty();
        try {
            assertEquals(saved, XStreamUtils.xmlFromObject(provider.getConfiguration()));
            assertEquals(Color.web("#12345680"), provider.getConfiguration().getVisualSignatureSettingsProfiles().get(0).getTextColor());
            // The proxy settings read back (proxy on, localhost, port 3128) yield a proxy
            // preference manager.
            assertNotNull(ProxyProvider.createProxyPreferenceManager());
        } finally {
            // Turns proxy use off again, even when an assertion above fails.
            ProxyProvider.dontUseProxy();
        }
    }

    @Test
    public void changedConfigurationIsRefused() throws Exception {
        Path zip = Files.createDirectories(Paths.get(System.getProperty("user.home")))
                .resolve(VeltavoSystemPropertyProvider.getInstance().getConfigZIPFileName() + ".zip");
        // Writes the two entries the reader looks for. The configuration entry matches the current
        // settings, but the hash is made here.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("veltavo.config"));
            out.write(XStreamUtils.xmlFromObject(VeltavoPropertyProvider.getInstance().getConfiguration()).getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("veltavo.config.hash"));
            // 32 bytes not derived from the configuration written above.
            out.write(new byte[32]);
        }
        try {
            VeltavoPropertyProvider.getInstance().readProperty();
            fail();
        } catch (ConfigurationException expected) {
            assertEquals("Config file megváltozott, ezért nem töltjük be", expected.getMessage());
        } finally {
            // Deletes the archive, so later reads in this JVM don't meet the refused file.
            Files.delete(zip);
        }
    }
}
