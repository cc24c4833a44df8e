/*
 * Checks how MenuManager turns menu JSON into a MenuFragment page: which component each item type
 * makes, which input fragment each parameter opens, how new-value messages reach the settings, and
 * which items are shown. showPage builds the page on the event thread with fresh default settings,
 * and the tests then read the page's package-visible fields _components, _buttons and
 * _currentFragment directly. setUp must run before showPage so that StringManager has its provider
 * when the items are built. Values are set through the page's own message handler, followed by a
 * flush, as they would be at run time.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.managers.MenuManager;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeDecimalInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeMInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeStepInputFragment;
import com.talnelia.ssa.menu.inputsFragments.ColorInputFragment;
import com.talnelia.ssa.menu.inputsFragments.DirectoryInputFragment;
import com.talnelia.ssa.menu.inputsFragments.DoubleInputFragment;
import com.talnelia.ssa.menu.inputsFragments.EMailInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyKInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyOffsetInputFragment;
import com.talnelia.ssa.menu.inputsFragments.PowerDecimalInputFragment;
import com.talnelia.ssa.menu.inputsFragments.TextInputFragment;
import com.talnelia.ssa.menu.inputsFragments.TimeInputFragment;
import com.talnelia.ssa.menu.inputsFragments.UnsignedIntegerInputFragment;
import com.talnelia.ssa.menu.menuItems.ADCCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.AboutMenuItem;
import com.talnelia.ssa.menu.menuItems.AdvancedBooleanMenuItem;
import com.talnelia.ssa.menu.menuItems.AmplitudeLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.AmplitudeMLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.AnalyzerCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.AutoInputMenuItem;
import com.talnelia.ssa.menu.menuItems.BatteryCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.BooleanMenuItem;
import com.talnelia.ssa.menu.menuItems.ColorInputMenuItem;
import com.talnelia.ssa.menu.menuItems.CopyMenuButton;
import com.talnelia.ssa.menu.menuItems.DeviceNumberMenuItem;
import com.talnelia.ssa.menu.menuItems.DiagnosticsTwoStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.DirectoryInputMenuItem;
import com.talnelia.ssa.menu.menuItems.DoubleMenuItem;
import com.talnelia.ssa.menu.menuItems.EMailMenuItem;
import com.talnelia.ssa.menu.menuItems.EnumMenuItem;
import com.talnelia.ssa.menu.menuItems.FragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.FrequencyKLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.FrequencyLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.GeneratorCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.menu.menuItems.PowerLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.ReferenceClockCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.RegionsInputMenuItem;
import com.talnelia.ssa.menu.menuItems.RegionsLocationInputMenuItem;
import com.talnelia.ssa.menu.menuItems.RemoveMarkersMenuButton;
import com.talnelia.ssa.menu.menuItems.RemoveMenuButton;
import com.talnelia.ssa.menu.menuItems.ResetEnumMenuItem;
import com.talnelia.ssa.menu.menuItems.ResetMenuButton;
import com.talnelia.ssa.menu.menuItems.ShowRegionsBooleanMenuInput;
import com.talnelia.ssa.menu.menuItems.TextMenuItem;
import com.talnelia.ssa.menu.menuItems.TimeInputMenuItem;
import com.talnelia.ssa.menu.menuItems.TraceMenuItem;
import com.talnelia.ssa.menu.menuItems.TraceThreeStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.TwoStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.UnsignedIntegerMenuItem;
import com.talnelia.ssa.menu.menuItems.UpAndDownLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.UpdateMenuItem;
import com.talnelia.ssa.menu.menuItems.VoltageMenuItem;
import com.talnelia.ssa.providers.StringManagerProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import static com.talnelia.ssa.menu.MenuWindow.flush;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A page as MenuManager builds it from menu JSON: the class made for each item type, the reflection set of each
 * parameter type, and the visibility rules of the items.
 */
class MenuFragmentTest {
    /**
     * Each row holds an item type number, the parameter id, the component class expected for that
     * item (null when the type makes none), and the input fragment class that setInputMode should
     * open (null when no fragment is checked). Row order matters, because the created components
     * are compared with this list in order. The type 9 row expects no component, so a page built
     * from every row has one component fewer than there are rows.
     */
    private static final Object[][] ITEMS = {
            { 0, "", MenuButton.class, null },
            { 1, "Start", FrequencyLabelValueMenuItem.class, FrequencyInputFragment.class },
            { 14, "FrequencyOffset", FrequencyLabelValueMenuItem.class, FrequencyOffsetInputFragment.class },
            { 23, "RBW", FrequencyKLabelValueMenuItem.class, FrequencyKInputFragment.class },
            { 2, "AttenuationStart", AmplitudeLabelValueMenuItem.class, AmplitudeInputFragment.class },
            { 3, "AmplitudeStep", AmplitudeLabelValueMenuItem.class, AmplitudeStepInputFragment.class },
            { 36, "RefOffset", AmplitudeLabelValueMenuItem.class, AmplitudeDecimalInputFragment.class },
            { 46, "AttenuationStartForBP", AmplitudeMLabelValueMenuItem.class, AmplitudeMInputFragment.class },
            { 61, "AmplitudeRefLevel", PowerLabelValueMenuItem.class, PowerDecimalInputFragment.class },
            { 4, "ShowMarkers", BooleanMenuItem.class, null },
            { 55, "MenuCoverGraph", AdvancedBooleanMenuItem.class, null },
            { 60, "ShowRegions", ShowRegionsBooleanMenuInput.class, null },
            { 6, "RenderingType", EnumMenuItem.class, null },
            { 21, "TracingType", ResetEnumMenuItem.class, null },
            { 5, "", FragmentMenuButton.class, null },
            { 7, "MultiPeakNumber", UpAndDownLabelValueMenuItem.class, null },
            { 8, "SamplesCount", AutoInputMenuItem.class, null },
            { 13, "Average", TraceMenuItem.class, null },
            { 10, "RegionTitle", TextMenuItem.class, TextInputFragment.class },
            { 53, "BluetoothConnectedAddress", TextMenuItem.class, null },
            { 54, "FileRootDirectory", TextMenuItem.class, null },
            { 58, "FeaturesStoreEMail", EMailMenuItem.class, EMailInputFragment.class },
            { 11, "RegionColor", ColorInputMenuItem.class, ColorInputFragment.class },
            { 15, "PresetRootDirectory", DirectoryInputMenuItem.class, DirectoryInputFragment.class },
            { 59, "RegionsLocation", RegionsLocationInputMenuItem.class, null },
            { 51, "FrequencyBands", RegionsInputMenuItem.class, null },
            { 22, "CalibrationScanDeviceType", UnsignedIntegerMenuItem.class, UnsignedIntegerInputFragment.class },
            { 43, "FrequencySetTimeOut", DoubleMenuItem.class, DoubleInputFragment.class },
            { 30, "DeviceStandByTimeOut", TimeInputMenuItem.class, TimeInputFragment.class },
            { 27, "", AboutMenuItem.class, null },
            { 28, "", UpdateMenuItem.class, null },
            { 29, "AnalyzerVoltageBat", VoltageMenuItem.class, null },
            { 45, "DeviceId", DeviceNumberMenuItem.class, null },
            { 12, "", RemoveMenuButton.class, null },
            { 48, "", RemoveMarkersMenuButton.class, null },
            { 47, "", CopyMenuButton.class, null },
            { 19, "", ResetMenuButton.class, null },
            { 24, "GeneratorIsOn", TwoStatesFragmentMenuButton.class, null },
            { 25, "", TraceThreeStatesFragmentMenuButton.class, null },
            { 42, "", DiagnosticsTwoStatesFragmentMenuButton.class, null },
            { 33, "", AnalyzerCalibrationClearButton.class, null },
            { 57, "", GeneratorCalibrationClearButton.class, null },
            { 40, "", ReferenceClockCalibrationClearButton.class, null },
            { 39, "", ADCCalibrationClearButton.class, null },
            { 44, "", BatteryCalibrationClearButton.class, null },
            { 9, "1", null, null }
    };

    /**
     * Replaced by each showPage call on the event thread and read by the tests after invokeAndWait
     * has returned.
     */
    private SettingsManager _settingsManager;
    private MenuManager _menuManager;
    private MenuFragment _page;

    @BeforeEach
    void setUp() {
        // Each test builds its page after this call, so titles and other strings have a provider
        // behind them.
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    /**
     * Builds the whole page inside invokeAndWait, so the test thread waits for the build and then
     * sees the fields assigned on the event thread.
     */
    private void showPage(String menuJson) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The settings get their defaults first, then go to the visibility calculator and the
            // server request manager, and only then does initMenu build items that read them.
            _settingsManager = new SettingsManager();
            _settingsManager.initDefaultValues();
            MenuItemVisibleCalcUtil.init(_settingsManager);
            ServerRequestManager.instance().initSettingsManager(_settingsManager);

            JPanel menuPanel = new JPanel(new BorderLayout());
            _menuManager = new MenuManager();
            _menuManager.initMenu(menuJson, menuPanel, _settingsManager);

            // The menu panel's first child holds the pages, and its own first child is the page of
            // the single "Root" entry in the JSON.
            _page = (MenuFragment) ((Container) menuPanel.getComponent(0)).getComponent(0);
        });
    }

    @Test
    void eachItemTypeMakesItsItemAndOpensItsInputFragment() throws Exception {
        // Turns each row into one item object, with a comma before every object but the first. The
        // first two rows give {"id":"","type":0,"title":"t"},{"id":"Start","type":1,"title":"t"}.
        StringBuilder items = new StringBuilder();
        for (Object[] item : ITEMS) {
            items.append(items.length() == 0 ? "" : ",")
                    .append("{\"id\":\"").append(item[1]).append("\",\"type\":").append(item[0]).append(",\"title\":\"t\"}");
        }
        showPage("[{\"id\":\"Root\",\"items\":[" + items + "]}]");

        // Rows with a null class are skipped, so the comparison below checks both the order and
        // the number of components made.
        List<Class<?>> expectedItems = new ArrayList<>();
        for (Object[] item : ITEMS) {
            if (item[2] != null) {
                expectedItems.add((Class<?>) item[2]);
            }
        }
        List<Class<?>> createdItems = new ArrayList<>();
        for (JComponent component : _page._components) {
            // A MenuItem is recorded by its own class. Any other entry is read as a panel whose
            // first child is the component that was made.
            createdItems.add(component instanceof MenuItem ? component.getClass() : ((JPanel) component).getComponent(0).getClass());
        }
        assertEquals(expectedItems, createdItems);

        // The fragment depends on the parameter, not only on the item class. Start and
        // FrequencyOffset both make a FrequencyLabelValueMenuItem, yet they should open
        // FrequencyInputFragment and FrequencyOffsetInputFragment.
        for (Object[] item : ITEMS) {
            if (item[3] != null) {
                PageItemModel model = _page.getParamModel((String) item[1]);
                SwingUtilities.invokeAndWait(() -> _page.setInputMode(model));
                // The type number goes into the failure message so a failing row can be
                // identified.
                assertEquals(item[3], _page._currentFragment.getClass(), "type " + item[0]);
            }
        }
    }

    @Test
    void newValuesOfEachParameterTypeAreSetThroughTheSetters() throws Exception {
        // One parameter for each value kind the handler takes: an int, a boolean, a string and a
        // double.
        showPage("[{\"id\":\"Root\",\"items\":["
                + "{\"id\":\"MultiPeakNumber\",\"type\":7,\"title\":\"Peaks\"},"
                + "{\"id\":\"ShowMarkers\",\"type\":4,\"title\":\"Markers\"},"
                + "{\"id\":\"FeaturesStoreEMail\",\"type\":58,\"title\":\"E-mail\"},"
                + "{\"id\":\"FrequencySetTimeOut\",\"type\":43,\"title\":\"Time-out\"}]}]");
        // The current value is read first, so the test can send its opposite and see a change
        // whatever the default is.
        boolean showMarkers = _settingsManager.getShowMarkers();

        setNewValue("MultiPeakNumber", "5", MenuFragment.INT_VALUE);
        setNewValue("ShowMarkers", String.valueOf(!showMarkers), MenuFragment.BOOLEAN_VALUE);
        setNewValue("FeaturesStoreEMail", "user@example.org", MenuFragment.STRING_VALUE);
        setNewValue("FrequencySetTimeOut", "75", MenuFragment.DOUBLET_VALUE);
        // Stop is not on this page. The line below expects its value to stay away from 100, so the
        // handler ignores parameters the page does not hold.
        setNewValue("Stop", "100", MenuFragment.DOUBLET_VALUE);

        assertEquals(5, _settingsManager.getMultiPeakNumber());
        assertEquals(!showMarkers, _settingsManager.getShowMarkers());
        assertEquals("user@example.org", _settingsManager.getFeaturesStoreEMail());
        assertEquals(75, _settingsManager.getFrequencySetTimeOut());
        assertTrue(_settingsManager.getStop() != 100, "an id that is not on the page is not set");
    }

    @Test
    void hiddenFormulaAndVersionLimitsDecideTheItemsShown() throws Exception {
        // Five items: one hidden behind the key 31.5, one behind the formula "generator", one with
        // a minimum device version, one with a maximum device version, and a plain button behind
        // "!disconnected".
        showPage("[{\"id\":\"Root\",\"items\":["
                + "{\"id\":\"ShowMarkers\",\"type\":4,\"title\":\"a\",\"hidden\":true,\"openKey\":31.5},"
                + "{\"id\":\"ShowRegions\",\"type\":4,\"title\":\"b\",\"visibleFormula\":\"generator\"},"
                + "{\"id\":\"Fade\",\"type\":4,\"title\":\"c\",\"minDeviceVersion\":\"1.0.0\"},"
                + "{\"id\":\"UseMaxValue\",\"type\":4,\"title\":\"d\",\"maxDeviceVersion\":\"9.0.0\"},"
                + "{\"type\":0,\"title\":\"e\",\"onClick\":\"Root\",\"visibleFormula\":\"!disconnected\"}]}]");

        // With fresh default settings, only the item limited by a maximum version is shown.
        assertEquals(Arrays.asList(false, false, false, true, false), visibility());

        // Entering the item's own openKey, 31.5, should reveal the hidden item and change nothing
        // else. flush is called before the check so that updates queued by the key have run.
        _settingsManager.enterSecretKey(31.5);
        flush();

        assertEquals(Arrays.asList(true, false, false, true, false), visibility());
    }

    @Test
    void itemsCanHideWhileAQuestionWithoutItemIsOpen() throws Exception {
        // The clear-calibration button (type 33) has no parameter id, so the question it opens
        // belongs to no item.
        showPage("[{\"id\":\"Root\",\"items\":["
                + "{\"id\":\"ShowMarkers\",\"type\":4,\"title\":\"a\",\"visibleFormula\":\"generator\"},"
                + "{\"type\":33,\"title\":\"Clear calibration\"}]}]");
        // The button is the page's only entry in _buttons. doClick(0) clicks it without the usual
        // pressed delay.
        SwingUtilities.invokeAndWait(() -> ((JButton) _page._buttons.get(0)).doClick(0));
        assertTrue(_page.inInputMode());

        // Visibility is recalculated while the question is open. ShowMarkers fails its formula and
        // hides, and the page has to stay in input mode.
        SwingUtilities.invokeAndWait(_page::updateItemVisible);

        assertFalse(_page._components.get(0).isVisible());
        assertTrue(_page.inInputMode());
    }

    /**
     * Lists isVisible for each entry of _components in page order, so each assertion reads
     * position by position against the JSON item order.
     */
    private List<Boolean> visibility() {
        List<Boolean> result = new ArrayList<>();
        for (JComponent component : _page._components) {
            result.add(component.isVisible());
        }
        return result;
    }

    /**
     * Builds a MESSAGE_UPDATE_VALUE message on the handler the page gives out for new values. The
     * message carries the value as a string, plus the parameter name and type. The flush lets the
     * handler finish before the caller asserts.
     */
    private void setNewValue(String paramName, String newValue, int paramType) throws Exception {
        Handler handler = _page.getNewValueFragmentMessageHandler();
        Message message = handler.obtainMessage(MenuFragment.MESSAGE_UPDATE_VALUE);
        Bundle bundle = new Bundle();
        bundle.putString(MenuFragment.NEW_VALUE, newValue);
        bundle.putString(MenuFragment.PARAM_NAME, paramName);
        bundle.putInt(MenuFragment.PARAM_TYPE, paramType);
        message.setData(bundle);
        handler.sendMessage(message);
        flush();
    }
}
