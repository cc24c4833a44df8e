package com.talnelia.ssa.lib.menu;

import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.utils.log.Log;

/**
 * Evaluates the visibleFormula of a menu item. MenuFragment evaluates the formulas again when the program mode,
 * the tracking generator state or the device's feature list changes, so a formula reads only these:
 * <pre>
 * formula := or
 * or      := and ( "||" and )*
 * and     := not ( "&amp;&amp;" not )*
 * not     := "!" not | "(" or ")" | atom
 * atom    := "mode(" N ")"      program mode has bit N set (2 analyzer, 4 generator, 8 tracking generator,
 *                               16 TG-BP, 32 TG calibrator, 64 TG without amplifier, 128 universal device,
 *                               256 universal calibrator, 1024 file loaded, 2048 frequency merge loaded)
 *          | "feature(" N ")"   feature N of the connected device is enabled
 *          | "features"         the connected device offers features
 *          | "trackingMode"     tracking generator mode is on (SettingsManager.getTrackingGenerator)
 *          | disconnected | analyzer | generator | analyzerAndGenerator | trackingGenerator | trackingGeneratorBP
 *          | trackingGeneratorCalibrator | trackingGeneratorWithoutAmplifier | universalDevice | universalCalibratorDevice
 *                               ProgramModeManager.is&lt;Name&gt;(program mode): exactly that device is connected
 * </pre>
 * Blanks are ignored. An unknown atom counts as true and a malformed formula is true, so the item stays visible.
 */
public class MenuItemVisibleCalcUtil {
    private static final String TAG = MenuItemVisibleCalcUtil.class.getSimpleName();

    private static SettingsManager _settingsManager;

    private final String _formula;
    private int _position;

    private MenuItemVisibleCalcUtil(String formula) {
        _formula = formula.replaceAll("\\s+", "");
        _position = 0;
    }

    public static void init(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    public static boolean calc(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return true;
        }

        MenuItemVisibleCalcUtil parser = new MenuItemVisibleCalcUtil(formula);
        try {
            boolean result = parser.parseOr();
            if (parser._position != parser._formula.length()) {
                throw new IllegalArgumentException("unexpected '" + parser._formula.substring(parser._position) + "'");
            }
            return result;
        } catch (RuntimeException exception) {
            Log.i(TAG, "formula \"" + formula + "\": " + exception.getMessage());
            return true;
        }
    }

    private boolean parseOr() {
        boolean result = parseAnd();
        while (accept("||")) {
            boolean right = parseAnd();
            result = result || right;
        }
        return result;
    }

    private boolean parseAnd() {
        boolean result = parseNot();
        while (accept("&&")) {
            boolean right = parseNot();
            result = result && right;
        }
        return result;
    }

    private boolean parseNot() {
        if (accept("!")) {
            return !parseNot();
        }
        if (accept("(")) {
            boolean result = parseOr();
            expect(")");
            return result;
        }
        return parseAtom();
    }

    private boolean parseAtom() {
        int start = _position;
        while (_position < _formula.length() && Character.isLetter(_formula.charAt(_position))) {
            _position++;
        }
        String name = _formula.substring(start, _position);
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name expected at " + start);
        }

        if (accept("(")) {
            int argument = parseNumber();
            expect(")");
            return evaluateFunction(name, argument);
        }

        return evaluateName(name);
    }

    private int parseNumber() {
        int start = _position;
        while (_position < _formula.length() && Character.isDigit(_formula.charAt(_position))) {
            _position++;
        }
        if (start == _position) {
            throw new IllegalArgumentException("number expected at " + start);
        }
        return Integer.parseInt(_formula.substring(start, _position));
    }

    private boolean accept(String token) {
        if (_formula.startsWith(token, _position)) {
            _position += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("'" + token + "' expected at " + _position);
        }
    }

    private static boolean evaluateFunction(String name, int argument) {
        switch (name) {
            case "mode":
                return (ProgramModeManager.getInstance().getProgramMode() & argument) != 0;
            case "feature":
                if (_settingsManager == null) {
                    return false;
                }
                FeatureModel featureModel = _settingsManager.getFeatureModelById(argument);
                return featureModel != null && featureModel.featureEnabled;
            default:
                Log.i(TAG, "unknown function " + name);
                return true;
        }
    }

    private static boolean evaluateName(String name) {
        int mode = ProgramModeManager.getInstance().getProgramMode();

        switch (name) {
            case "features":
                return _settingsManager != null && _settingsManager.haveAvailableFeatures();
            case "trackingMode":
                return _settingsManager != null && _settingsManager.getTrackingGenerator();
            case "disconnected":
                return ProgramModeManager.isDisconnected(mode);
            case "analyzer":
                return ProgramModeManager.isAnalyzer(mode);
            case "generator":
                return ProgramModeManager.isGenerator(mode);
            case "analyzerAndGenerator":
                return ProgramModeManager.isAnalyzerAndGenerator(mode);
            case "trackingGenerator":
                return ProgramModeManager.isTrackingGenerator(mode);
            case "trackingGeneratorBP":
                return ProgramModeManager.isTrackingGeneratorBP(mode);
            case "trackingGeneratorCalibrator":
                return ProgramModeManager.isTrackingGeneratorCalibrator(mode);
            case "trackingGeneratorWithoutAmplifier":
                return ProgramModeManager.isTrackingGeneratorWithoutAmplifier(mode);
            case "universalDevice":
                return ProgramModeManager.isUniversalDevice(mode);
            case "universalCalibratorDevice":
                return ProgramModeManager.isUniversalCalibratorDevice(mode);
            default:
                Log.i(TAG, "unknown name " + name);
                return true;
        }
    }
}
