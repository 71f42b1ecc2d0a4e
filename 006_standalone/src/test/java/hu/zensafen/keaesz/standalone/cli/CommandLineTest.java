package hu.zensafen.keaesz.standalone.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.zensafen.keaesz.standalone.VELTAVO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs VELTAVO.main as the command line does, in a child process with JavaFX on the module path.
 */
public class CommandLineTest {

    private static String[] run(String... args) throws Exception {
        List<String> fx = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            (new File(entry).getName().startsWith("javafx-") ? fx : rest).add(entry);
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--module-path", String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls,javafx.web,javafx.swing",
                "-cp", String.join(File.pathSeparator, rest), VELTAVO.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    public void helpListsTheOptionsInHelpOrderAndEnds() throws Exception {
        String[] result = run("-h");
        assertEquals(result[1], "0", result[0]);
        String help = result[1];
        assertTrue(help, help.contains("usage: VELTAVO"));
        assertTrue(help, help.indexOf("-s,--sign") < help.indexOf("-pkcs11_slotindex")
                && help.indexOf("-pkcs11_slotindex") < help.indexOf("-t_sign_required")
                && help.indexOf("-t_sign_required") < help.indexOf("-p_password"));
    }

    @Test
    public void wrongUseIsRefusedWithMinusOne() throws Exception {
        String[] unknown = run("-v", "x.asice", "-bogus");
        assertEquals(unknown[1], "255", unknown[0]);
        assertTrue(unknown[1], unknown[1].contains("Ismeretlen opció"));
        String[] both = run("-s", "a.pdf", "-v", "b.asice");
        assertEquals(both[1], "255", both[0]);
        assertTrue(both[1], both[1].contains("Kölcsönösen kizáró opciók"));
    }
}
