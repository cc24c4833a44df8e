/*
 * Evaluates formula strings with MenuItemVisibleCalcUtil.calc against the program mode that
 * connecting device type 1 sets, covering mode values, device predicates, operator precedence, the
 * tracking setting, feature predicates and formulas it cannot parse.
 * ProgramModeManager.getInstance() is shared, so each test connects before and disconnects after,
 * and calc reads the SettingsManager that init was given.
 */
package com.talnelia.ssa.lib.menu;

import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The visibility formulas of menu_json, over the program mode and the tracking generator state.
 */
class MenuItemVisibleCalcUtilTest {
    private static final int ANALYZER_DEVICE_TYPE = 1;

    private SettingsManager _settingsManager;

    @BeforeEach
    void connectAnalyzer() {
        _settingsManager = new SettingsManager();
        MenuItemVisibleCalcUtil.init(_settingsManager);
        ProgramModeManager.getInstance().onDeviceConnect(ANALYZER_DEVICE_TYPE);
    }

    @AfterEach
    void disconnectAnalyzer() {
        // The shared mode manager would otherwise keep the analyzer connected into the next test,
        // where the disconnected case expects the opposite.
        ProgramModeManager.getInstance().onDeviceDisconnect(ANALYZER_DEVICE_TYPE);
    }

    @Test
    void modeBitsAndDevicePredicates() {
        assertTrue(MenuItemVisibleCalcUtil.calc("mode(2)"));
        assertFalse(MenuItemVisibleCalcUtil.calc("mode(4)"));
        assertTrue(MenuItemVisibleCalcUtil.calc("analyzer"));
        assertFalse(MenuItemVisibleCalcUtil.calc("disconnected"));
        assertFalse(MenuItemVisibleCalcUtil.calc("mode(1024)"));

        ProgramModeManager.getInstance().onDeviceDisconnect(ANALYZER_DEVICE_TYPE);

        assertTrue(MenuItemVisibleCalcUtil.calc("disconnected"));
        assertFalse(MenuItemVisibleCalcUtil.calc("analyzer"));
    }

    @Test
    void operatorsBindAsWritten() {
        // True only if && binds tighter than ||: read as mode(4) || (mode(2) && !generator) it
        // holds, while the parenthesised form in the next line needs generator and is false.
        assertTrue(MenuItemVisibleCalcUtil.calc("mode(4) || mode(2) && !generator"));
        assertFalse(MenuItemVisibleCalcUtil.calc("(mode(4) || mode(2)) && generator"));
        assertTrue(MenuItemVisibleCalcUtil.calc("!!analyzer"));
        assertFalse(MenuItemVisibleCalcUtil.calc("!(analyzer || generator)"));
    }

    @Test
    void trackingModeFollowsTheSetting() {
        assertFalse(MenuItemVisibleCalcUtil.calc("trackingMode"));

        _settingsManager.setTrackingGenerator(true);

        assertTrue(MenuItemVisibleCalcUtil.calc("trackingMode"));
        assertFalse(MenuItemVisibleCalcUtil.calc("!trackingMode"));
    }

    @Test
    void featuresWithoutAFeatureListAreHidden() {
        // No feature list has been supplied, so both the bare and the numbered feature predicates
        // are false.
        assertFalse(MenuItemVisibleCalcUtil.calc("features"));
        assertFalse(MenuItemVisibleCalcUtil.calc("feature(3)"));
    }

    @Test
    void unknownOrMalformedFormulasKeepTheItemVisible() {
        // An unknown name, an unclosed parenthesis, a dangling operator and two terms with no
        // operator each yield true, so such items stay shown.
        assertTrue(MenuItemVisibleCalcUtil.calc("someFutureDevice"));
        assertTrue(MenuItemVisibleCalcUtil.calc("mode(4"));
        assertTrue(MenuItemVisibleCalcUtil.calc("mode(4) &&"));
        assertTrue(MenuItemVisibleCalcUtil.calc("mode(4) generator"));
    }
}
