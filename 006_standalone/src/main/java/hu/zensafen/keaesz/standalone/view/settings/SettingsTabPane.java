/*
 * Builds the settings dialog's tab strip, choosing which tabs exist from two switches: the
 * expertMode flag passed to the constructor and the EKAT setting read from
 * VeltavoSystemPropertyProvider. Each tab is a SettingsTab wrapping one settings pane, and every
 * pane is tagged with its own help key. The expert-mode profile panes are handed this tab pane,
 * and the public getters read profile lists back from those same panes. A selection listener
 * reloads the profile pane's tables whenever the profile tab is chosen.
 */
package hu.zensafen.keaesz.standalone.view.settings;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileExtensionAssignment;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.settings.certificate.CertificateProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.certificate.CertificateSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.check.CheckSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.ekat.EKATSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.general.GeneralSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.profile.ProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.proxy.ProxySettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.timestamp.TimestampProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.visual.VisualSignatureProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.visual.VisualSignatureSettingsPane;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsTabPane extends TabPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsTabPane.class);

    /**
     * Fixed at construction and read once by init(), so switching modes means building a new
     * SettingsTabPane.
     */
    private final boolean expertMode;
    /**
     * Each tab stays null unless its branch in init() runs: ehrTab needs EKAT enabled, profileTab
     * through visualSignatureProfileTab need expert mode, certTab and visualSignatureTab need
     * normal mode; networkTab is always built.
     */
    private SettingsTab profileTab, certTab, networkTab, certProfileTab, tsProfileTab, generalTab, checkTab,
            visualSignatureTab, visualSignatureProfileTab, ehrTab;
    /**
     * Like the tabs, these panes are created only in the mode that shows them, so the profile,
     * certificate-profile and timestamp panes are null outside expert mode.
     */
    private ProfileSettingsPane profileSettingsPane;
    private GeneralSettingsPane generalSettingsPane;
    private CertificateSettingsPane certSettingsPane;
    private ProxySettingsPane proxySettingsPane;
    private CertificateProfileSettingsPane certProfileSettingsPane;
    private TimestampProfileSettingsPane tsProfileSettingsPane;
    private CheckSettingsPane checkSettingsPane;
    private VisualSignatureSettingsPane visualSignatureSettingsPane;
    private VisualSignatureProfileSettingsPane visualSignatureprofileSettingsPane;
    private EKATSettingsPane ehrSettingsPane;

    public SettingsTabPane(boolean expertMode) {
        this.expertMode = expertMode;
        init();
    }

    /**
     * Runs once from the constructor after expertMode is assigned, since the branch below depends
     * on it.
     */
    private void init() {
        HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.main"));
        // Settings tabs are fixed parts of the dialog, so the user cannot close any of them.
        setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

        // The network tab is created before the mode split because both branches may add it.
        networkTab = new SettingsTab(Messages.getValue("settings.tab.network"));
        proxySettingsPane = new ProxySettingsPane();
        networkTab.setContentPane(proxySettingsPane);
        HelpUtils.setHelpId(proxySettingsPane, HelpKeys.getValue("SettingsTabPane.internet"));
		// The EKAT flag is read here and again when tabs are added; the EHR tab must already exist
		// when either branch adds it.
		if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
			ehrTab = new SettingsTab(Messages.getValue("settings.tab.ehr"));
			ehrSettingsPane = new EKATSettingsPane();
			ehrTab.setContentPane(ehrSettingsPane);
	        HelpUtils.setHelpId(ehrSettingsPane, HelpKeys.getValue("SettingsTabPane.ekat"));
		}

        if (expertMode) {
            profileTab = new SettingsTab(Messages.getValue("settings.tab.profile"));
            // The profile, certificate-profile, timestamp and visual-profile panes receive this
            // tab pane; the general and check panes are built without it.
            profileSettingsPane = new ProfileSettingsPane(this);
            profileTab.setContentPane(profileSettingsPane);
            HelpUtils.setHelpId(profileSettingsPane, HelpKeys.getValue("SettingsTabPane.profil"));

            certProfileTab = new SettingsTab(Messages.getValue("settings.tab.certprofile"));
            certProfileSettingsPane = new CertificateProfileSettingsPane(this);
            certProfileTab.setContentPane(certProfileSettingsPane);
            HelpUtils.setHelpId(certProfileSettingsPane, HelpKeys.getValue("SettingsTabPane.certprofil"));

            tsProfileTab = new SettingsTab(Messages.getValue("settings.tab.timestamp"));
            tsProfileSettingsPane = new TimestampProfileSettingsPane(this);
            tsProfileTab.setContentPane(tsProfileSettingsPane);
            HelpUtils.setHelpId(tsProfileSettingsPane, HelpKeys.getValue("SettingsTabPane.tsprofil"));

            generalTab = new SettingsTab(Messages.getValue("settings.tab.general"));
            generalSettingsPane = new GeneralSettingsPane();
            generalTab.setContentPane(generalSettingsPane);
            HelpUtils.setHelpId(generalSettingsPane, HelpKeys.getValue("SettingsTabPane.general"));

            checkTab = new SettingsTab(Messages.getValue("settings.tab.check"));
            checkSettingsPane = new CheckSettingsPane();
            checkTab.setContentPane(checkSettingsPane);
            HelpUtils.setHelpId(checkSettingsPane, HelpKeys.getValue("SettingsTabPane.checksettings"));

            visualSignatureProfileTab = new SettingsTab(Messages.getValue("settings.tab.visual"));
            visualSignatureprofileSettingsPane = new VisualSignatureProfileSettingsPane(this);
            visualSignatureProfileTab.setContentPane(visualSignatureprofileSettingsPane);
            HelpUtils.setHelpId(visualSignatureprofileSettingsPane, HelpKeys.getValue("SettingsTabPane.visual"));

            // This is the order the user sees: profile, certificate profile, timestamp, network,
            // general, check, visual profile, then EHR last when enabled.
            getTabs().addAll(profileTab, certProfileTab, tsProfileTab, networkTab, generalTab, checkTab, visualSignatureProfileTab);
			if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
				getTabs().add(ehrTab);
			}
        } else {
            // Normal mode shows a single certificate pane instead of the profile editors, and it
            // reuses the certificate-profile help key.
            certTab = new SettingsTab(Messages.getValue("settings.tab.cert"));
            certSettingsPane = new CertificateSettingsPane();
            certTab.setContentPane(certSettingsPane);
            HelpUtils.setHelpId(certSettingsPane, HelpKeys.getValue("SettingsTabPane.certprofil"));

            // Both modes use the same settings.tab.visual title, so selectTab with that title
            // finds whichever visual tab this mode built.
            visualSignatureTab = new SettingsTab(Messages.getValue("settings.tab.visual"));
            visualSignatureSettingsPane = new VisualSignatureSettingsPane();
            visualSignatureTab.setContentPane(visualSignatureSettingsPane);
            HelpUtils.setHelpId(visualSignatureSettingsPane, HelpKeys.getValue("SettingsTabPane.visual"));

			if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
				getTabs().addAll(ehrTab, visualSignatureTab);
			} else {
				getTabs().addAll(certTab, networkTab, visualSignatureTab);
			}
		}

        //Profil könyvtár betöltése, ha fül rákattint a felhasználó
        this.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {

            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab oldTab, Tab newTab) {
                // Profile tables are loaded only when the profile tab is selected, and reloaded
                // each time it is selected again.
                if (newTab == profileTab) {
                    profileSettingsPane.updateTables();
                }
            }
        });

    }

    /**
     * Selects the first tab whose visible text equals title exactly, case-sensitive; if none
     * matches the selection is left unchanged. Callers must pass the localized text from Messages,
     * not a message key.
     */
    public void selectTab(String title) {
        for (Tab tab : getTabs()) {
            if (tab.getText().equals(title)) {
                getSelectionModel().select(tab);
                break;
            }
        }
    }

    /**
     * Delegates to the profile pane, which is built only in expert mode; in normal mode
     * profileSettingsPane is null, so this getter and getExtensionAssignmentList need an
     * expert-mode instance.
     */
    public List<Profile> getProfiles() {
        return profileSettingsPane.getProfiles();
    }

    /**
     * Certificate profiles come from the expert-mode certificate-profile pane, not from the
     * normal-mode certSettingsPane.
     */
    public List<CertificateProfileHolder> getCertProfiles() {
        return certProfileSettingsPane.getCertProfileHolders();
    }

    /**
     * Timestamp profiles exist only in expert mode, where tsProfileSettingsPane is assigned.
     */
    public List<TimestampProfile> getTimestampProfiles() {
        return tsProfileSettingsPane.getTimestampProfiles();
    }

    public List<ProfileExtensionAssignment> getExtensionAssignmentList() {
        return profileSettingsPane.getExtensionAssignmentList();
    }

}
