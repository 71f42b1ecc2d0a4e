/*
 * Lets the user choose between no proxy and a proxy, edit the proxy type and its connection
 * fields, and apply and persist the choice. init builds the controls, then load copies the stored
 * settings into them, and initGrid lays out the grid for the chosen type. save turns the controls
 * into a new ProxySettings, applies it through ProxyProvider and only then stores it.
 * wereChangesMade builds the same object and compares it against freshly read stored settings. The
 * proxySettings field is the cached stored copy shared by load, save and wereChangesMade.
 */
package hu.zensafen.keaesz.standalone.view.settings.proxy;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.ProxySettings;
import hu.zensafen.keaesz.standalone.model.proxy.ProxyType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxySettingsPane extends SettingsPane {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProxySettingsPane.class);

	private Label titleLabel;
	private VBox leftPanel;
	private GridPane centerPanel;

	private ToggleGroup radioGroup;
	private RadioButton radioProxy;
	private RadioButton radioNoProxy;
	private Label proxyTypeLabel;
	private ComboBox<ProxyType> proxyTypeComboBox;
	private Label urlLabel;
	private Label portLabel;
	private Label userLabel;
	private Label passLabel;
	private TextField urlField;
	private TextField portField;
	private TextField userField;
	private PasswordField passField;

	/**
	 * Last known stored settings, or null when the configuration holds none; replaced by save and
	 * re-read by wereChangesMade.
	 */
	private ProxySettings proxySettings;

	public ProxySettingsPane() {
		init();
	}

	private void init() {
		HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.internet"));

		titleLabel = new Label(Messages.getValue("settings.proxy.title"));
		proxySettings = VeltavoPropertyProvider.getInstance().getConfiguration().getProxySettings();

		leftPanel = new VBox(15); // LeftPanel
		leftPanel.getStyleClass().add("vertical-radio-panel");

		radioGroup = new ToggleGroup();

		radioProxy = new RadioButton(Messages.getValue("settings.proxy.radio.proxy"));
		HelpUtils.setHelpId(radioProxy, HelpKeys.getValue("ProxySettingsPane.radioProxy"));
		radioProxy.setUserData(true);
		radioProxy.setToggleGroup(radioGroup);

		radioNoProxy = new RadioButton(Messages.getValue("settings.proxy.radio.noproxy"));
		HelpUtils.setHelpId(radioNoProxy, HelpKeys.getValue("ProxySettingsPane.radioNoProxy"));
		radioNoProxy.setUserData(false);
		radioNoProxy.setToggleGroup(radioGroup);
		radioNoProxy.setSelected(true);
		// The listener is added after the default selection, so that selection fires no event
		// while centerPanel is still unassigned; later selections, including the one load may
		// make, run it once centerPanel exists.
		radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle,
					Toggle new_toggle) {
				// Only the proxy choice shows the grid, so switching back to no proxy hides the
				// fields without clearing them.
				if (radioProxy.isSelected()) {
					centerPanel.setVisible(true);
				} else {
					centerPanel.setVisible(false);
				}
			}
		});
		leftPanel.getChildren().addAll(radioNoProxy, radioProxy);

		centerPanel = new GridPane();
		// Hidden to match the default no-proxy selection; load can flip it through the toggle
		// listener.
		centerPanel.setVisible(false);
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		col1.setMinWidth(200);
		col2.setMinWidth(300);
		centerPanel.getColumnConstraints().addAll(col1, col2);
		centerPanel.setHgap(10);
		centerPanel.setVgap(5);

		proxyTypeLabel = new Label(Messages.getValue("settings.proxy.proxyType"));
		urlLabel = new Label(Messages.getValue("settings.proxy.url"));
		portLabel = new Label(Messages.getValue("settings.proxy.port"));
		userLabel = new Label(Messages.getValue("settings.proxy.user"));
		passLabel = new Label(Messages.getValue("settings.proxy.passwd"));

		proxyTypeComboBox = createCombobox(ProxyType.values());
		HelpUtils.setHelpId(proxyTypeComboBox, HelpKeys.getValue("ProxySettingsPane.proxyTypeComboBox"));
		// Each type change rebuilds the grid, so the visible rows always follow the selected type.
		proxyTypeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> initGrid(newValue));
		// With a single type there is nothing to choose, so the box is only shown, not editable.
		if (proxyTypeComboBox.getItems().size() == 1) {
			proxyTypeComboBox.setDisable(true);
		}

		urlField = FXUtils.getHelpCompatibleTextField();
		urlField.setPromptText(Messages.getValue("settings.proxy.prompt.url"));
		HelpUtils.setHelpId(urlField, HelpKeys.getValue("ProxySettingsPane.urlField"));

		portField = FXUtils.getHelpCompatibleTextField();
		portField.setPromptText(Messages.getValue("settings.proxy.prompt.port"));
		HelpUtils.setHelpId(portField, HelpKeys.getValue("ProxySettingsPane.portField"));

		userField = FXUtils.getHelpCompatibleTextField();
		userField.setPromptText(Messages.getValue("settings.proxy.prompt.user"));
		HelpUtils.setHelpId(userField, HelpKeys.getValue("ProxySettingsPane.userField"));

		passField = FXUtils.getHelpCompatiblePasswordField();
		passField.setPromptText(Messages.getValue("settings.proxy.prompt.passwd"));
		HelpUtils.setHelpId(passField, HelpKeys.getValue("ProxySettingsPane.passField"));

		// Must run after every control exists, since it writes into all of them and can fire both
		// listeners.
		load();

		// Builds the grid even when load set the value the box already held, because an unchanged
		// value fires no change event.
		initGrid(proxyTypeComboBox.getValue());

		setTop(titleLabel);
		setLeft(leftPanel);
		setCenter(centerPanel);
		getStyleClass().add("settings-tab");
	}

	/**
	 * Returns false, and stores nothing, when applying the proxy throws; the user sees a warning
	 * and the cached settings stay as they were.
	 */
	@Override
	public boolean save() {
		ProxySettings newProxySettings = new ProxySettings();
		newProxySettings.setUseProxy(radioProxy.isSelected());
		if (radioProxy.isSelected()) {
			newProxySettings.setProxyType(proxyTypeComboBox.getValue());
			newProxySettings.setUrl(urlField.getText());
			newProxySettings.setPort(portField.getText());
			newProxySettings.setUsername(userField.getText());
			newProxySettings.setPassword(passField.getText());

			try {
				ProxyProvider.useProxy(newProxySettings);
			} catch (Exception ex) {
				LOGGER.error("Proxy beállítása nem sikerült", ex);
				FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"),
						Messages.getValue("settings.proxy.alert"), getScene().getWindow());
				return false;
			}
		} else {
			// The fields are nulled explicitly, so a stored no-proxy record carries no host, port
			// or credentials.
			newProxySettings.setProxyType(null);
			newProxySettings.setUrl(null);
			newProxySettings.setPort(null);
			newProxySettings.setUsername(null);
			newProxySettings.setPassword(null);
			ProxyProvider.dontUseProxy();
		}
		// Persisting happens only after the proxy was applied or switched off, so a failed proxy
		// never reaches the stored configuration.
		VeltavoPropertyProvider.getInstance().addProxySettings(newProxySettings);

		// Keeps the cache in step with what was just stored, so wereChangesMade starts from the
		// saved state.
		proxySettings = newProxySettings;
		return true;
	}

	/**
	 * Clears the grid and re-adds its rows: the type row is always row 0, and BASIC adds four
	 * label/field rows 1 to 4 with labels in column 0 and inputs in column 1; other types show
	 * only the type row.
	 */
	private void initGrid(ProxyType proxyType) {
		centerPanel.getChildren().clear();
		centerPanel.add(proxyTypeLabel, 0, 0);
		centerPanel.add(proxyTypeComboBox, 1, 0);
		switch (proxyType) {
		case BASIC:
			centerPanel.add(urlLabel, 0, 1);
			centerPanel.add(urlField, 1, 1);
			centerPanel.add(portLabel, 0, 2);
			centerPanel.add(portField, 1, 2);
			centerPanel.add(userLabel, 0, 3);
			centerPanel.add(userField, 1, 3);
			centerPanel.add(passLabel, 0, 4);
			centerPanel.add(passField, 1, 4);
			break;
		default:
			break;
		}
		centerPanel.getStyleClass().add("simple-panel");
	}

	/**
	 * A missing type falls back to BASIC. With no stored settings at all, the pane stays on "no
	 * proxy" with the BASIC type.
	 */
	private void load() {
		if (proxySettings != null) {
			// No-proxy needs no action here, since init already selected it; selecting the proxy
			// choice fires the listener and shows the grid.
			if (proxySettings.isUseProxy()) {
				radioProxy.setSelected(true);
			}

			if (proxySettings.getProxyType() == null) {
				proxyTypeComboBox.setValue(ProxyType.BASIC);
			} else {
				proxyTypeComboBox.setValue(proxySettings.getProxyType());
			}
			// Fields are filled even when the proxy is off, so earlier values reappear when the
			// user switches it on.
			urlField.setText(proxySettings.getUrl());
			portField.setText(proxySettings.getPort());
			userField.setText(proxySettings.getUsername());
			passField.setText(proxySettings.getPassword());
		} else {
			radioNoProxy.setSelected(true);
			proxyTypeComboBox.setValue(ProxyType.BASIC);
		}
	}

	@Override
	public boolean wereChangesMade() {
		// Mirrors save: when the proxy is off, type and connection fields stay at the
		// ProxySettings defaults, so typed but hidden values are ignored. For example, with
		// nothing stored and no proxy chosen, the result is false.
		ProxySettings newProxySettings = new ProxySettings();
		newProxySettings.setUseProxy(radioProxy.isSelected());
		if (newProxySettings.isUseProxy()) {
			newProxySettings.setProxyType(proxyTypeComboBox.getValue());
			newProxySettings.setUrl(urlField.getText());
			newProxySettings.setPort(portField.getText());
			newProxySettings.setUsername(userField.getText());
			newProxySettings.setPassword(passField.getText());
		}

		// ensure that the property values were refreshed
		proxySettings = VeltavoPropertyProvider.getInstance().getConfiguration().getProxySettings();
		// Any difference reported by isSame counts as an unsaved change; with nothing stored, only
		// choosing a proxy does.
		return proxySettings == null ? newProxySettings.isUseProxy() : !proxySettings.isSame(newProxySettings);
	}
}
