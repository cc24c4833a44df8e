/*
 * Exercises saving and loading through the renderer of one shown graph: settings files read back
 * by a second, non-saving instance, saved traces with their reference offset, region files,
 * presets and frequency merge files. Every load goes through the same loadFile call, so several
 * tests also check that a file of the wrong kind or with a bad line changes nothing. The window,
 * renderer and settings manager are opened once and shared, so span, center and bands left by one
 * test carry into the next.
 */
package com.talnelia.ssa.drawing;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings persistence and the trace, region, preset and frequency merge files, through the renderer of a shown graph.
 */
class SavableGraphRendererFilesTest {

    private static GraphWindow _window;
    private static SavableGraphRenderer _renderer;
    private static DesktopSettingsManager _settingsManager;

    @BeforeAll
    static void showGraph() throws Exception {
        _window = GraphWindow.open();
        _renderer = _window.renderer;
        _settingsManager = _window.settingsManager;
    }

    @AfterAll
    static void closeGraph() throws Exception {
        _window.close();
    }

    @Test
    void aSettingsFileOfAnotherKindLeavesTheDefaults() throws Exception {
        File settingsFile = DesktopSettingsManager.getSettingsFile();
        // A gesture's save runs 300 ms late. Settling first lets any pending save finish before
        // the file is overwritten, so restartAndLoad reads the content written here.
        GraphWindow.settle();
        // The header names a preset rather than a settings file, so the loader is expected to skip
        // the whole file: language and rendering type stay 0, and the regions are the location's
        // defaults rather than none.
        Files.writeString(settingsFile.toPath(), "#ssa preset\nlanguage=1\nrenderingType=1\n");

        DesktopSettingsManager settings = restartAndLoad();

        assertEquals(0, settings.getLanguage());
        assertEquals(0, settings.getRenderingType());
        assertFalse(settings.getFrequencyBands().isEmpty(), "the regions of the location");
        // Removing the hand-written file keeps it from being read by later tests.
        settingsFile.delete();
    }

    @Test
    void aSavedTraceLoadsBackWithItsOwnOffsetsAndUnloads() throws Exception {
        // Span 50 at center 1815 MHz shows 1790 to 1840 MHz, which the loop below fills with 51
        // points at 1 MHz steps.
        _settingsManager.setSpan(50);
        _settingsManager.setCenter(1_815);
        _settingsManager.setRefOffset(5);
        _renderer.onStreamBegin();
        for (long frequency = 1_790_000_000L; frequency <= 1_840_000_000L; frequency += 1_000_000L)
            _renderer.updateData(frequency, -9_000L + (frequency / 1_000_000L) % 7 * 100);
        _renderer.onStreamEnd();
        // Taken before saving, so the loaded trace is compared with exactly what was shown.
        ArrayList<GraphViewMeteringData> saved = snapshot();

        _renderer.saveFile("trace 1", 1);
        // The offset of 5 is stored in hundredths as 500. Resetting it after the save means a
        // reading of 500 after the load can only have come from the file.
        _settingsManager.setRefOffset(0);
        // Recorded with the live offset of 0 in place, so the unload below can be checked to
        // return to the live view.
        long liveMin = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
        File file = new File(_settingsManager.getFileRootDirectory(), "trace 1");
        _renderer.loadFile(file.getPath());

        assertTrue(_settingsManager.getFileLoaded());
        assertEquals("trace 1", _settingsManager.getLoadedFile().getName());
        assertEquals(1, _settingsManager.getFileTraceType());
        assertEquals(500, _settingsManager.getRefOffsetLongValue());
        ArrayList<GraphViewMeteringData> loaded = snapshot();
        // Points must match in count and in order, including the averaged amplitude, not only the
        // shown value.
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).frequency, loaded.get(i).frequency);
            assertEquals(saved.get(i).amplitude, loaded.get(i).amplitude);
            assertEquals(saved.get(i).avgAmplitude, loaded.get(i).avgAmplitude);
        }

        // Unloading must restore the live offset of 0 and the horizontal start recorded before the
        // load.
        _renderer.unloadFile();

        assertFalse(_settingsManager.getFileLoaded());
        assertEquals(0, _settingsManager.getRefOffsetLongValue());
        assertEquals(liveMin, _settingsManager.getMin(OrientationEnum.HORIZONTAL));
    }

    @Test
    void aTraceFileWithABadPointIsNotLoaded() throws Exception {
        File file = new File(_settingsManager.getFileRootDirectory(), "bad trace");
        // The header and trace type are well formed, and the test expects its single point line to
        // make the whole load fail, leaving no file loaded.
        Files.writeString(file.toPath(), "#ssa trace\ntraceType=1\n1790000000;-9000;-9000\n");

        _renderer.loadFile(file.getPath());

        assertFalse(_settingsManager.getFileLoaded());
    }

    @Test
    void regionsSavedToAFileLoadBackAndOtherFilesAreRefused() throws Exception {
        _settingsManager.setFrequencyBands(bands());
        // The bands are saved and then all removed, so the load below is the only way they can
        // come back.
        _renderer.saveRegionFile("regions 1", 0);
        _renderer.removeAllFrequencyBands();

        File file = new File(_settingsManager.getRegionRootDirectory(), "regions 1");
        _renderer.loadFile(file.getPath());
        // bands() builds a fresh list, so the comparison is by value, not by identity.
        assertBandsEqual(bands(), _settingsManager.getFrequencyBands());

        File bad = new File(_settingsManager.getRegionRootDirectory(), "bad regions");
        // This band's start of 88 MHz lies above its stop of 87 MHz.
        Files.writeString(bad.toPath(), "#ssa regions\nfrequencyBand=88000000;87000000;FF00FF00;reversed\n");
        _renderer.loadFile(bad.getPath());
        File notSsa = new File(_settingsManager.getRegionRootDirectory(), "notes.txt");
        // The file has no "#ssa regions" header line, so it is no region file even though its line
        // has the band format.
        Files.writeString(notSsa.toPath(), "frequencyBand=1;2;FF00FF00;x\n");
        _renderer.loadFile(notSsa.getPath());
        // Neither refused file may replace or add to the bands loaded from "regions 1".
        assertBandsEqual(bands(), _settingsManager.getFrequencyBands());
    }

    @Test
    void aPresetLoadsBackItsSettingsOnly() throws Exception {
        _settingsManager.setRenderingType(1);
        _settingsManager.setRBW(0.1);
        _settingsManager.setSpan(10);
        _settingsManager.setCenter(433);
        // Span 10 at 433 MHz puts the horizontal start at 428 MHz; it is compared after the preset
        // load.
        long min = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
        _renderer.savePresetFile("preset 1", 0);

        _settingsManager.setRenderingType(0);
        _settingsManager.setRBW(0.4);
        _settingsManager.setCenter(900);
        // The region folder is changed after the preset is saved; finding it unchanged after the
        // load shows the preset does not restore it.
        _settingsManager.setRegionRootDirectory(new File(DesktopSettingsManager.getSettingsDirectory(), "other").getPath());
        _renderer.loadFile(new File(_settingsManager.getPresetRootDirectory(), "preset 1").getPath());

        assertEquals(1, _settingsManager.getRenderingType());
        assertEquals(0.1, _settingsManager.getRBW(), 1e-9);
        assertEquals(min, _settingsManager.getMin(OrientationEnum.HORIZONTAL));
        assertEquals(new File(DesktopSettingsManager.getSettingsDirectory(), "other").getPath(), _settingsManager.getRegionRootDirectory());

        // a settings file is no preset
        _renderer.save();
        // save() writes rendering type 1 to the settings file. After setting 0, loading that file
        // must leave 0, so a settings file is never applied as a preset.
        _settingsManager.setRenderingType(0);
        _renderer.loadFile(DesktopSettingsManager.getSettingsFile().getPath());
        assertEquals(0, _settingsManager.getRenderingType());
    }

    @Test
    void aFrequencyMergeLoadsFromItsFileAndUnloads() throws Exception {
        _settingsManager.setSpan(50);
        _settingsManager.setCenter(1_815);
        long min = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
        // Each line holds a start and a stop in Hz, separated by a space.
        File merge = new File(_settingsManager.getFrequencyMergesRootDirectory(), "fm and air.fmf");
        Files.writeString(merge.toPath(), "88000000 108000000\n118000000 137000000\n");
        File bad = new File(_settingsManager.getFrequencyMergesRootDirectory(), "bad.fmf");
        // A line holding one number is no range, so this file must leave no merge active.
        Files.writeString(bad.toPath(), "88000000\n");

        _renderer.loadFile(bad.getPath());
        assertNull(_settingsManager.getActiveFrequencyMergeFile());

        _renderer.loadFile(merge.getPath());
        assertEquals(merge, _settingsManager.getActiveFrequencyMergeFile());
        // The two ranges, 88 to 108 and 118 to 137 MHz, cover 20 + 19 MHz, so the shown span
        // becomes 39 MHz; the delta allows 1 Hz.
        assertEquals(2, _settingsManager.getActiveFrequencyMerge().ranges.size());
        assertEquals(39_000_000L, _settingsManager.getSpanLongValue(), 1);

        _renderer.unloadFrequencyMergeFile();
        assertNull(_settingsManager.getActiveFrequencyMerge());
        // Unloading returns the horizontal start and the 50 MHz span recorded before the merge.
        assertEquals(min, _settingsManager.getMin(OrientationEnum.HORIZONTAL));
        assertEquals(50_000_000L, _settingsManager.getSpanLongValue(), 1);

        // ranges off whole megahertz
        Files.writeString(merge.toPath(), "88500000 108250000\n");
        _renderer.loadFile(merge.getPath());
        assertEquals(88_500_000L, _settingsManager.getMin(OrientationEnum.HORIZONTAL), 1);
        // 108.25 minus 88.5 MHz leaves 19.75 MHz, so ranges that are not on whole megahertz keep
        // their exact edges.
        assertEquals(19_750_000L, _settingsManager.getSpanLongValue(), 1);
        _renderer.unloadFrequencyMergeFile();
    }

    /**
     * The settings a restarted program loads; that program only shows them and saves nothing.
     */
    private static DesktopSettingsManager restartAndLoad() {
        // This manager is separate from the shared window's but reads the same settings file under
        // the temporary home.
        DesktopSettingsManager settings = new DesktopSettingsManager();
        SavableGraphRenderer renderer = new SavableGraphRenderer();
        renderer.init(settings, new Handler(message -> true));
        renderer.load(false);
        // The save handler is replaced only after loading, so any save this instance triggers is
        // dropped and cannot overwrite the shared window's settings.
        settings.initSaveHandler(new Handler(message -> true));
        return settings;
    }

    private static ArrayList<GraphViewMeteringData> snapshot() {
        ArrayList<GraphViewMeteringData> data = new ArrayList<>();
        // Covers every frequency and keeps every prepared point, unlike GraphWindow.shownTrace,
        // which drops points outside its range or not marked as actual data.
        MeteringDataManager.instance().fillMeteringDataSnapshot(data, 0, 0, Long.MAX_VALUE, MeteringDataListTypeEnum.PREPARED);
        return data;
    }

    private static ArrayList<FrequencyBand> bands() {
        ArrayList<FrequencyBand> bands = new ArrayList<>();
        FrequencyBand fm = new FrequencyBand();
        fm.startFrequency = 88_000_000L;
        fm.stopFrequency = 108_000_000L;
        fm.setColor(0x8000FF00);
        // The title contains the semicolon that separates fields in a region line, plus a
        // non-ASCII letter, so the round trip must preserve both.
        fm.title = "FM; radio \u00e9";
        bands.add(fm);
        FrequencyBand air = new FrequencyBand();
        air.startFrequency = 118_000_000L;
        air.stopFrequency = 137_000_000L;
        // No color is set on this band, so its default color must also survive saving and loading.
        air.title = "Air";
        bands.add(air);
        return bands;
    }

    private static void assertBandsEqual(ArrayList<FrequencyBand> expected, ArrayList<FrequencyBand> actual) {
        // Sizes are compared first so the index loop below cannot run past the shorter list.
        assertEquals(expected.size(), actual.size());
        // the region pages find a band by its id
        assertEquals(actual.size(), actual.stream().mapToInt(band -> band.id).distinct().count());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).startFrequency, actual.get(i).startFrequency);
            assertEquals(expected.get(i).stopFrequency, actual.get(i).stopFrequency);
            assertEquals(expected.get(i).getColor(), actual.get(i).getColor());
            assertEquals(expected.get(i).title, actual.get(i).title);
        }
    }
}
