/*
 * Builds an information alert that shows the application title, the running version and the
 * developer in its header, and a static HTML list of used components in an embedded WebView as its
 * content. Everything is assembled once in the constructor, so the dialog shows fixed data until a
 * new instance is created.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.msg.Messages;

import javafx.scene.control.Alert;
import javafx.scene.web.WebView;

/**
 * Ez a dialógus jeleníti meg a KEÁSZ névjegyét
 */
public class AboutDialog extends Alert {

	public AboutDialog() {
		// The INFORMATION type gives the standard info icon and a single OK button from Alert.
		super(AlertType.INFORMATION);
		init();
	}

	private void init() {
		setTitle(Messages.getValue("about.title"));
		// The header joins three lines with newlines, and the version is read from the system
		// property provider when the dialog is constructed.
		setHeaderText(Messages.getValue("app.title") + "\nVerzió: "
				+ VeltavoSystemPropertyProvider.getInstance().getApplicationVersion() + "\nFejlesztő: Minta Szoftver Kft.");

		WebView webView = new WebView();
		webView.getEngine()
				.loadContent("<html>" + "<h4>Felhasznált komponensek</h4>" + "<ul>" + "<li>Oracle JDK (1.8)</li>"
						+ "<li>Apache Maven (3.3)</li>" + "<li>Microsoft .NET Framework (4.5)</li>"
						+ "<li>jni4net (0.8.8.0) (MIT license)</li>" + "<li>org.slf4j (1.7.25)</li>"
						+ "<li>ch.qos.logback (1.1.11)</li>" + "<li>eu.europa.ec.joinup.sd-dss (5.0)</li>"
						+ "<li>junit (4.12)</li>" + "<li>org.bouncycastle (1.56)</li>"
						+ "<li>com.thoughtworks.xstream (1.4.9)</li>" + "<li>commons-io (2.5)</li>"
						+ "<li>org.apache.santuario(2.0.5)</li>" + "<li>xalan (2.7.1)</li>" + "<li>commons-lang (2.6)</li>"
						+ "<li>commons-logging(1.2)</li>" + "<li>commons-codec (1.10)</li>"
						+ "<li>org.apache.httpcomponents (4.5.2)</li>" + "<li>org.apache.pdfbox (1.8.9)</li>"
						+ "<li>net.sf.jasperreports (6.4.1)</li>"
						+ "<li>com.google.fonts:opensans (1.0.0)</li>"
						+ "<li>com.thoughtworks.xstream:xstream (1.4.9)</li>" + "<li>commons-io (2.5)</li>"
						+ "<li>commons-codec (1.10)</li>" + "<li>commons-collections (3.2.2)</li>"
						+ "<li>commons-cli (1.3.1)</li>" + "</ul>" + "</html>");
		// The WebView replaces the dialog pane's default content, and its preferred size sets the
		// dialog's size; WebView scrolls when the list is longer than that.
		webView.setPrefSize(150, 370);
		getDialogPane().setContent(webView);

	}
}
