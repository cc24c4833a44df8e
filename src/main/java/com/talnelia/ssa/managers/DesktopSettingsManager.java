/*
 * Keeps the desktop program's settings. Defaults put the user's folders under the .ssa folder in
 * the home directory, and the constructor creates those folders and reads only the language early.
 * Static helpers move values between a SettingsManager and a Properties file whose first line
 * names its kind. To load, call readSettingsFile and then readValues; to save, call writeValues
 * and then writeSettingsFile. Each key maps by reflection to the SettingsManager field named "_"
 * plus the key. Point fields use two entries, key.x and key.y, and markerType goes through its
 * getter and setter instead of a field.
 */
package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The settings of the desktop program: the defaults of a desktop, the user's folders under ~/.ssa/,
 * and the settings file (a java.util.Properties text file) that keeps what the user sets.
 */
public class DesktopSettingsManager extends SettingsManager
{
    private static final String TAG = DesktopSettingsManager.class.getSimpleName();

    /**
     * A kind is stored as the file's header comment and must match exactly on read, so a preset
     * file given where settings are expected is refused, and the reverse as well.
     */
    public static final String SETTINGS_KIND = "ssa settings";
    public static final String PRESET_KIND = "ssa preset";

    private static final String SETTINGS_DIRECTORY_NAME = ".ssa";
    private static final String SETTINGS_FILE_NAME = "settings.properties";

    /**
     * The settings a preset holds: a key is the name of a settings field without its leading '_'
     * (points as key.x and key.y); markerType is kept by the markers manager.
     */
    public static final String[] PRESET_KEYS = {
            "min", "scaleFactor", "step",
            "frequencyOffset", "attenuation", "refOffset",
            "amplitudeScale", "amplitudeStepValue", "amplitudeStepValueForBP",
            "rbw", "rbwDivider", "meteringStep", "samplesCountAutoMode", "samplesCount",
            "attenuationStart", "attenuationStartForBP",
            "intermediateFrequencyForAnalyzer", "intermediateFrequencyForTrackingGenerator",
            "showVerticalGridLines", "showHorizontalGridLines", "renderingType", "showPhantomSignal",
            "showRegions", "frequencyBandsLocation",
            "showMarkers", "markerViewStyle", "markerType", "showRelativePowerInMarkerTable", "multiPeakNumber",
            "tracingType", "averageBase", "maxHoldBase", "minHoldBase", "spreadingPowerBase",
            "frequencyMergesSplitView", "frequencyMergesSplitRefLevel",
            "trackingGeneratorMeasurementType", "trackingGeneratorAmplitude", "trackingGeneratorFrequencyReSetting",
            "analyzerAttenuationForNormalizedTrackingIndex", "analyzerAttenuationForTrackingIndex",
            "frequencyGeneratorValue", "generatorOutputPower", "generatorAttenuation"
    };

    /** The settings the settings file holds: the preset keys and the program's own settings. */
    public static final String[] SETTINGS_KEYS = join(PRESET_KEYS, new String[] {
            "language", "menuCoverGraph", "showLeftPanelOnSplitView", "showBottomPanelOnSplitView",
            "bluetoothAutoReconnect", "bluetoothConnectedAddress", "featuresStoreEMail",
            "fileRootDirectory", "regionRootDirectory", "presetRootDirectory", "frequencyMergesRootDirectory",
            "trackingGeneratorPresetRootDirectory",
            "frequencyLockTimeOut", "notCalibrate", "useOldScanAlgorithm", "useMaxValue", "testMode",
            "calibrationAttenuation", "calibrationSpan", "calibrationMeteringStep", "calibrationMeteringNumber",
            "generatorCalibrationCurrentAttenuation", "frequencyForReferenceClockCalibration", "batteryVoltageReferenceValue",
            "adcCalibrationFrequency", "adcCalibrationMechanicalAttenuation",
            "adcCalibrationPoint1GeneratorAttenuation", "adcCalibrationPoint1GeneratorAmplitude", "adcCalibrationPoint1AnalyzerAttenuation",
            "adcCalibrationPoint2GeneratorAttenuation", "adcCalibrationPoint2GeneratorAmplitude", "adcCalibrationPoint2AnalyzerAttenuation",
            "analyzerCalibrationFrequencyListIndex", "analyzerCalibrationAmplitudeListIndex",
            "generatorCalibrationFrequencyListIndex", "generatorCalibrationAmplitudeListIndex"
    });

    /**
     * This key is handled through getMarkerType and setMarkerType rather than by reflection, in
     * both writeValues and readValues.
     */
    private static final String MARKER_TYPE_KEY = "markerType";

    public DesktopSettingsManager()
    {
        super();

        // This runs after super(), so the desktop defaults below replace whatever the base
        // constructor left in these fields.
        initDefaultValues();

        // The folders are created from the defaults before any settings file is read. mkdirs does
        // not throw on failure, and its result is ignored here.
        String[] directories = { _fileRootDirectory, _regionRootDirectory, _presetRootDirectory, _frequencyMergesRootDirectory, _trackingGeneratorPresetRootDirectory };
        for (String directory : directories)
        {
            new File(directory).mkdirs();
        }

        // The program reads the language before the settings are loaded
        Properties values = readSettingsFile(getSettingsFile(), SETTINGS_KIND);
        // The result is null when the file is missing, unreadable or of another kind. In that case
        // the language keeps its default.
        if (values != null)
        {
            readValues(this, values, new String[] { "language" });
        }
    }

    @Override
    public void initDefaultValues()
    {
        super.initDefaultValues();

        // This is set after the base defaults, so it wins over any value they assign.
        _isDesktopVersion = true;

        // Each default is built from user.home on every call. For example, a home of /home/u gives
        // /home/u/.ssa/files.
        _fileRootDirectory = getFileRootDirectoryDefault();
        _regionRootDirectory = getRegionRootDirectoryDefault();
        _presetRootDirectory = getPresetRootDirectoryDefault();
        _frequencyMergesRootDirectory = getFrequencyMergesRootDirectoryDefault();
        _trackingGeneratorPresetRootDirectory = getTrackingGeneratorPresetRootDirectoryDefault();
    }

    @Override
    public String getFileRootDirectoryDefault()
    {
        return new File(getSettingsDirectory(), "files").getPath();
    }

    @Override
    public String getRegionRootDirectoryDefault()
    {
        return new File(getSettingsDirectory(), "regions").getPath();
    }

    @Override
    public String getPresetRootDirectoryDefault()
    {
        return new File(getSettingsDirectory(), "presets").getPath();
    }

    @Override
    public String getFrequencyMergesRootDirectoryDefault()
    {
        return new File(getSettingsDirectory(), "merges").getPath();
    }

    @Override
    public String getTrackingGeneratorPresetRootDirectoryDefault()
    {
        return new File(getSettingsDirectory(), "trackingPresets").getPath();
    }

    public static File getSettingsDirectory()
    {
        return new File(System.getProperty("user.home"), SETTINGS_DIRECTORY_NAME);
    }

    public static File getSettingsFile()
    {
        return new File(getSettingsDirectory(), SETTINGS_FILE_NAME);
    }

    /**
     * The values of a settings or preset file, or null when the file is missing or not of that kind
     * (its first line is "#" followed by the kind).
     */
    public static Properties readSettingsFile(File file, String kind)
    {
        // A null path, a missing file or a directory gives null without a log entry.
        if (file == null || !file.isFile())
            return null;

        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
        {
            // readLine consumes the header, so load reads only the rest. The header line is a
            // comment anyway, so loading it would add no keys. A byte order mark or trailing space
            // on the first line makes the match fail.
            String firstLine = reader.readLine();
            if (firstLine == null || !firstLine.contentEquals("#" + kind))
            {
                Log.i(TAG, file.getName() + " is not a file of kind " + kind);
                return null;
            }

            Properties values = new Properties();
            values.load(reader);
            return values;
        }
        catch (IOException | IllegalArgumentException e)
        {
            Log.e(TAG, e);
            return null;
        }
    }

    public static void writeSettingsFile(File file, String kind, Properties values) throws IOException
    {
        // The absolute path is used so that a bare file name gets the working directory as its
        // parent instead of null.
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null)
            directory.mkdirs();

        // An existing file is truncated. Unlike reading, any IOException here reaches the caller.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
        {
            // store writes the kind as the first comment line, "#" followed by the kind, which is
            // exactly what readSettingsFile checks.
            values.store(writer, kind);
        }
    }

    /**
     * Puts the settings named by keys into values.
     */
    public static void writeValues(SettingsManager settingsManager, Properties values, String[] keys)
    {
        for (String key : keys)
        {
            if (key.contentEquals(MARKER_TYPE_KEY))
            {
                values.setProperty(key, Integer.toString(settingsManager.getMarkerType()));
                continue;
            }

            try
            {
                // Only fields declared on SettingsManager itself are found. An unknown key throws
                // NoSuchFieldException, which is logged, and the remaining keys are still written.
                Field field = getField(key);
                Object value = field.get(settingsManager);

                // For example, a PointL field under key k with x=10 and y=20 writes k.x=10 and
                // k.y=20. The entry k itself is not written.
                if (value instanceof PointL)
                {
                    values.setProperty(key + ".x", Long.toString(((PointL) value).x));
                    values.setProperty(key + ".y", Long.toString(((PointL) value).y));
                }
                else if (value instanceof PointD)
                {
                    values.setProperty(key + ".x", Double.toString(((PointD) value).x));
                    values.setProperty(key + ".y", Double.toString(((PointD) value).y));
                }
                else if (value != null)
                {
                    // A null field writes nothing. A later readValues then finds no entry and
                    // keeps the setting as it is.
                    values.setProperty(key, value.toString());
                }
            }
            catch (ReflectiveOperationException e)
            {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Sets the settings named by keys from values; a key that values lacks or that does not parse keeps its setting.
     */
    public static void readValues(SettingsManager settingsManager, Properties values, String[] keys)
    {
        for (String key : keys)
        {
            try
            {
                // Each key is in its own try block, so one bad value is logged and skipped without
                // stopping the rest.
                if (key.contentEquals(MARKER_TYPE_KEY))
                {
                    String value = values.getProperty(key);
                    if (value != null)
                        settingsManager.setMarkerType(Integer.parseInt(value.trim()));
                    continue;
                }

                Field field = getField(key);
                Class<?> type = field.getType();

                if (type == PointL.class)
                {
                    // The existing point object is changed in place, not replaced, so anything
                    // holding it sees the new coordinates.
                    PointL point = (PointL) field.get(settingsManager);
                    String x = values.getProperty(key + ".x");
                    String y = values.getProperty(key + ".y");
                    if (x != null && y != null)
                    {
                        // x is parsed before y is assigned, so either coordinate failing to parse
                        // leaves the point unchanged. If only one of key.x and key.y is present,
                        // the point is left untouched too.
                        long newX = Long.parseLong(x.trim());
                        point.y = Long.parseLong(y.trim());
                        point.x = newX;
                    }
                    continue;
                }

                if (type == PointD.class)
                {
                    PointD point = (PointD) field.get(settingsManager);
                    String x = values.getProperty(key + ".x");
                    String y = values.getProperty(key + ".y");
                    if (x != null && y != null)
                    {
                        double newX = Double.parseDouble(x.trim());
                        point.y = Double.parseDouble(y.trim());
                        point.x = newX;
                    }
                    continue;
                }

                // For a point type the loop has already continued above, so only scalar fields
                // reach this line.
                String value = values.getProperty(key);
                if (value == null)
                    continue;

                // Field types other than the five below are skipped silently. Boolean.parseBoolean
                // never throws: anything but "true", in any case, gives false. Strings are stored
                // untrimmed, so their spaces are kept.
                if (type == long.class)
                    field.setLong(settingsManager, Long.parseLong(value.trim()));
                else if (type == int.class)
                    field.setInt(settingsManager, Integer.parseInt(value.trim()));
                else if (type == double.class)
                    field.setDouble(settingsManager, Double.parseDouble(value.trim()));
                else if (type == boolean.class)
                    field.setBoolean(settingsManager, Boolean.parseBoolean(value.trim()));
                else if (type == String.class)
                    field.set(settingsManager, value);
            }
            catch (ReflectiveOperationException | NumberFormatException e)
            {
                // For example, "12a" for an int field throws NumberFormatException and is logged
                // here, and that setting keeps its value.
                Log.e(TAG, e);
            }
        }
    }

    private static Field getField(String key) throws NoSuchFieldException
    {
        // For example, the key "rbw" looks up the field _rbw. Access is granted on every lookup
        // because the fields are not public.
        Field field = SettingsManager.class.getDeclaredField("_" + key);
        field.setAccessible(true);
        return field;
    }

    private static String[] join(String[] first, String[] second)
    {
        // PRESET_KEYS comes first in the result, followed by the program's own keys. SETTINGS_KEYS
        // calls this during static initialization, which works only because PRESET_KEYS is
        // declared, and so initialized, before it.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
