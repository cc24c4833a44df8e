/*
 * Checks the renderer's drawing and mouse handling by reading pixels back from the GL canvas and
 * by watching the settings manager after synthetic AWT mouse events. PixelReader is added as a GL
 * listener after the renderer, so each image it reads is the frame just drawn. Sweeps are fed
 * straight into the renderer instead of coming from a device. All tests share one graph window and
 * one menu window, so span, center, markers and averaging carry over unless a test resets them.
 */
package com.talnelia.ssa.drawing;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.menu.MenuWindow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The renderer on a GL canvas: what it draws and what the mouse does on it.
 */
class SavableGraphRendererTest {

    /**
     * Created before showGraph runs so it can be passed to GraphWindow.open as an extra listener.
     */
    private static final PixelReader _pixels = new PixelReader();
    private static GraphWindow _window;
    private static GLCanvas _canvas;
    private static SavableGraphRenderer _renderer;
    private static DesktopSettingsManager _settingsManager;
    private static MenuWindow _menu;

    @BeforeAll
    static void showGraph() throws Exception {
        _window = GraphWindow.open(_pixels);
        _canvas = _window.canvas;
        _renderer = _window.renderer;
        _settingsManager = _window.settingsManager;
        // the menu, which MainActivity builds after the graph, follows the same marker changes
        SwingUtilities.invokeAndWait(() -> {
            // Built on the Swing thread with a handler that accepts every message; x 900 places it
            // beside the 800-pixel-wide graph.
            _menu = new MenuWindow(StringManager.instance().getString("menu_json"), _settingsManager, message -> true);
            _menu.frame.setLocation(900, 0);
        });
    }

    @AfterAll
    static void closeGraph() throws Exception {
        // The menu is closed before the window, the reverse of the order in which they were
        // opened.
        _menu.close();
        _window.close();
    }

    @Test
    void drawsGridLabelsAndTraceFedThroughUpdateData() throws Exception {
        long peakFrequency = 1_815_000_000L;
        _settingsManager.setSpan(50);
        _settingsManager.setCenter(1_815);
        sweep();
        sweep();

        Margin margin = _settingsManager.getGraphMargin();
        // Margins are in pixels with y counted from the bottom, matching PixelReader's rows, so
        // bottom is less than top.
        int left = (int) Math.round(margin.getLeft());
        int right = (int) Math.round(margin.getRight());
        int bottom = (int) Math.round(margin.getBottom());
        int top = (int) Math.round(margin.getTop());

        // the trace is yellow; its highest point is the peak
        double peakX = left + (right - left) * (peakFrequency - _settingsManager.getMin(OrientationEnum.HORIZONTAL)) / (double) _settingsManager.getSpanLongValue();
        waitFor(() -> {
            int[][] image = _pixels.read();
            int highestX = -1;
            int highestY = -1;
            // Scanning starts 2 pixels inside each edge to keep the border out. Rows count from
            // the bottom, so the highest yellow point has the largest y.
            for (int y = bottom + 2; y < top - 2; y++)
                for (int x = left + 2; x < right - 2; x++)
                    if (isYellow(image[y][x]) && y > highestY) {
                        highestX = x;
                        highestY = y;
                    }
            // Retried until a frame matches, since drawing does not happen in step with the data;
            // the peak passes within 3 pixels of peakX.
            return highestY >= 0 && Math.abs(highestX - peakX) <= 3;
        });

        int[][] image = _pixels.read();
        assertTrue(isBright(image[(top + bottom) / 2][left]), "border");
        // Bright pixels left of the plot, stopping 10 pixels short of it, are taken as level
        // labels, and those below it as frequency labels; each check needs more than 20.
        assertTrue(countBright(image, 0, left - 10, bottom, top) > 20, "level labels");
        assertTrue(countBright(image, left, right, 0, bottom - 10) > 20, "frequency labels");
    }

    @Test
    void eachSinglePeakClickPutsItsMarkerOnThePeakWhileSweepsComeIn() throws Exception {
        _settingsManager.setSpan(50);
        _settingsManager.setCenter(1_815);
        AtomicBoolean streaming = new AtomicBoolean(true);
        // the stream comes on a thread of its own, as the device's does
        Thread stream = new Thread(() -> {
            while (streaming.get())
                sweep();
        });
        stream.start();
        try {
            // Each of the ten rounds clears the markers and then peaks, on the Swing thread, while
            // sweeps arrive. A click that lands between the two passes of a sweep must still find
            // 1815 MHz.
            for (int click = 0; click < 10; click++) {
                SwingUtilities.invokeAndWait(_settingsManager::clearMarkers);
                SwingUtilities.invokeAndWait(_settingsManager::peak);
                waitFor(() -> _settingsManager.getMarkers().size() == 1);
                assertEquals(1_815_000_000L, _settingsManager.getMarkers().get(0).getFrequency());
            }
        } finally {
            // The stream thread is stopped and joined in finally so it never keeps feeding later
            // tests.
            streaming.set(false);
            stream.join();
        }
    }

    @Test
    void anAverageCountLoweredToTheSweepsAveragedSoFarEndsTheAverage() throws Exception {
        // Both calls run on the Swing thread, and flushMessages then lets any messages they post
        // be handled before the first sweep.
        SwingUtilities.invokeAndWait(() -> {
            _settingsManager.setAverageCount(8);
            _settingsManager.startAverage();
        });
        GraphWindow.flushMessages();
        try {
            // the first sweep starts the count, each further one adds one
            for (int i = 0; i < 5; i++)
                sweep();
            // Of the five sweeps, the first starts the count and the other four add one each,
            // giving 4.
            assertEquals(4, _settingsManager.getTracingLevel());

            SwingUtilities.invokeAndWait(_settingsManager::decAverageBase);
            GraphWindow.flushMessages();
            sweep();
            // After the count is lowered, one more sweep leaves the level at 4, so averaging no
            // longer advances.
            assertEquals(4, _settingsManager.getTracingLevel());
        } finally {
            // Averaging is stopped even when an assertion fails, so later tests get plain sweeps.
            SwingUtilities.invokeAndWait(_settingsManager::stopAverage);
            GraphWindow.flushMessages();
        }
    }

    @Test
    void labelsFitBetweenTheWindowEdgesAndTheGraph() throws Exception {
        // a labelled mark (1840 MHz) just left of the graph's right end
        _settingsManager.setSpan(50);
        // With span 50, center 1815.2 puts the right end at 1840.2 MHz. The 1840 MHz mark then
        // sits 0.2 MHz inside the plot, and its label spills right of it.
        _settingsManager.setCenter(1_815.2);
        Margin margin = _settingsManager.getGraphMargin();
        int left = (int) Math.round(margin.getLeft());
        int bottom = (int) Math.round(margin.getBottom());
        int right = (int) Math.round(margin.getRight());
        // The wait looks for that label's pixels in the 28 columns right of the plot, below its
        // bottom edge.
        waitFor(() -> countBright(_pixels.read(), right + 2, right + 30, 0, bottom - 2) > 10);
        int[][] image = _pixels.read();

        assertTrue(left > _settingsManager.getGridLabelTitleWidth());
        assertTrue(bottom > _settingsManager.getGridLabelTitleHeight());
        // Three columns at each side and two rows at the bottom must hold no bright pixel, so no
        // label is cut off by the window edge.
        assertEquals(0, countBright(image, 0, 3, 0, image.length), "nothing cut at the left edge");
        assertEquals(0, countBright(image, 0, image[0].length, 0, 2), "nothing cut at the bottom edge");
        assertEquals(0, countBright(image, image[0].length - 3, image[0].length, 0, image.length), "nothing cut at the right edge");
        // Level labels must still appear between those edge columns and the plot.
        assertTrue(countBright(image, 3, left - 10, bottom, (int) margin.getTop()) > 20);
    }

    @Test
    void doubleClickPutsAMarkerAtThePointerAndDrawsItWithTheTable() throws Exception {
        _settingsManager.clearMarkers();
        // Style 1 draws a marker table at the top right; style 0, set later, shows labels on the
        // trace instead.
        _settingsManager.setMarkerViewStyle(1);
        Margin margin = _settingsManager.getGraphMargin();
        int right = (int) Math.round(margin.getRight());
        int top = (int) Math.round(margin.getTop());
        // The click goes 30% across the plot. AWT counts y from the top while the margin counts
        // from the bottom, so y is flipped by the canvas height.
        int x = (int) Math.round(margin.getLeft() + (margin.getRight() - margin.getLeft()) * 0.3);
        int y = _canvas.getHeight() - (int) Math.round((margin.getTop() + margin.getBottom()) / 2);
        // The frequency 30% of the span above the view's minimum.
        long expected = _settingsManager.getMin(OrientationEnum.HORIZONTAL)
                + Math.round(_settingsManager.getSpanLongValue() * 0.3);
        // Bright pixels in the 250 by 60 area at the top right before the click, the baseline the
        // table must add to.
        int tableBefore = countBright(_pixels.read(), right - 250, right, top - 60, top);

        // A MOUSE_CLICKED event with a click count of 2 is the double click; no press or release
        // is sent.
        dispatch(new MouseEvent(_canvas, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, MouseEvent.BUTTON1));

        waitFor(() -> _settingsManager.getMarkers().size() == 1);
        Marker marker = _settingsManager.getMarkers().get(0);
        // Hz per pixel of plot width, used as the tolerance so that rounding x by one pixel still
        // passes.
        double pixel = _settingsManager.getSpanLongValue() / (margin.getRight() - margin.getLeft());
        assertEquals(expected, marker.getFrequency(), pixel);
        assertTrue(marker.getIsSelected());

        // the marker line is orange; the table adds text at the top right
        waitFor(() -> {
            int[][] image = _pixels.read();
            // More than 20 orange pixels within 3 columns of x, across the plot height, show the
            // marker line.
            return countOrange(image, x - 3, x + 4, (int) margin.getBottom(), top) > 20
                    && countBright(image, right - 250, right, top - 60, top) > tableBefore;
        });

        // with no sweep coming, labels on the trace replace the table, and Remove all takes the marker away
        int table = countBright(_pixels.read(), right - 250, right, top - 60, top);
        _settingsManager.setMarkerViewStyle(0);
        waitFor(() -> countBright(_pixels.read(), right - 250, right, top - 60, top) < table);
        _settingsManager.clearMarkers();
        waitFor(() -> countOrange(_pixels.read(), x - 3, x + 4, (int) margin.getBottom(), top) == 0);
    }

    @Test
    void dragOnTheFrequencyAxisPansNoFurtherThanTheLowerLimit() throws Exception {
        _settingsManager.clearMarkers();
        _settingsManager.setSpan(50);
        // Center 65 with span 50 starts the view at 40 MHz.
        _settingsManager.setCenter(65);
        Margin margin = _settingsManager.getGraphMargin();
        // Five pixels below the plot's bottom edge, in the frequency axis area, flipped to AWT's
        // top-down y.
        int y = _canvas.getHeight() - (int) Math.round(margin.getBottom() - 5);
        int x = (int) Math.round(margin.getLeft() + 100);

        long time = System.currentTimeMillis();
        dispatch(new MouseEvent(_canvas, MouseEvent.MOUSE_PRESSED, time, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        // Twenty drag events of 25 pixels each move the pointer 500 pixels right, to where the
        // release is sent.
        for (int i = 1; i <= 20; i++)
            dispatch(new MouseEvent(_canvas, MouseEvent.MOUSE_DRAGGED, time + i * 10, InputEvent.BUTTON1_DOWN_MASK, x + i * 25, y, 0, false, MouseEvent.NOBUTTON));
        dispatch(new MouseEvent(_canvas, MouseEvent.MOUSE_RELEASED, time + 500, 0, x + 500, y, 1, false, MouseEvent.BUTTON1));

        long minLimit = _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL);
        waitFor(() -> _settingsManager.getMin(OrientationEnum.HORIZONTAL) == minLimit);
        // Checking again after 1.5 s shows the view stays at the limit after the gesture has
        // ended. The span must still be 50 MHz, so the drag only pans.
        Thread.sleep(1_500);
        assertEquals(minLimit, _settingsManager.getMin(OrientationEnum.HORIZONTAL));
        assertEquals(50_000_000L, _settingsManager.getSpanLongValue(), 1);
    }

    @Test
    void wheelZoomStopsAtTheSpanLimits() throws Exception {
        Margin margin = _settingsManager.getGraphMargin();
        int x = (int) Math.round((margin.getLeft() + margin.getRight()) / 2);
        int y = _canvas.getHeight() - (int) Math.round((margin.getTop() + margin.getBottom()) / 2);

        _settingsManager.setSpan(5_000);
        // Three notches outward from a 5000 MHz span must end at the maximum span, with both ends
        // inside the limits.
        wheel(x, y, 1, 3);
        long maxSpan = _settingsManager.getMaxSpan(OrientationEnum.HORIZONTAL);
        waitFor(() -> _settingsManager.getSpanLongValue() == maxSpan);
        assertTrue(_settingsManager.getMin(OrientationEnum.HORIZONTAL) >= _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL));
        assertTrue(_settingsManager.getMax(OrientationEnum.HORIZONTAL) <= _settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL));

        _settingsManager.setSpan(0.6);
        long center = _settingsManager.getCenterLongValue();
        // Three notches inward from 0.6 MHz, with the pointer at the plot's middle, must reach the
        // minimum span within 1 Hz and move the center by no more than 100 kHz.
        wheel(x, y, -1, 3);
        long minSpan = _settingsManager.getMinSpan(OrientationEnum.HORIZONTAL);
        waitFor(() -> Math.abs(_settingsManager.getSpanLongValue() - minSpan) <= 1);
        assertEquals(center, _settingsManager.getCenterLongValue(), 100_000);
    }

    /**
     * A sweep from 1790 to 1840 MHz with a tone at 1815 MHz, in interleaved passes (levels), the tone's pass first:
     * 1791, 1793, ... MHz, then 1790, 1792, ...
     */
    private static void sweep() {
        _renderer.onStreamBegin();
        for (long level = 1; level >= 0; level--) {
            // Level 1 starts at 1791 MHz and level 0 at 1790, each stepping 2 MHz, so together the
            // two passes cover every whole MHz.
            for (long frequency = 1_790_000_000L + level * 1_000_000L; frequency <= 1_840_000_000L; frequency += 2_000_000L) {
                long distance = Math.abs(frequency - 1_815_000_000L);
                // Within 2 MHz of 1815 the amplitude falls 1 dB per MHz from -40 dB: 1815 gives
                // -4000, and 1814 and 1816 give -5000. Every other point gets -7000.
                _renderer.updateData(frequency, distance < 2_000_000L ? -4_000L - distance / 1_000L : -7_000L);
            }
        }
        _renderer.onStreamEnd();
    }

    private static void wheel(int x, int y, int rotation, int count) throws Exception {
        // Each event scrolls 3 units, and the sign of rotation chooses between zooming out and
        // zooming in.
        for (int i = 0; i < count; i++)
            dispatch(new MouseWheelEvent(_canvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
        // The one-second pause lets the zoom finish before the caller reads the span.
        Thread.sleep(1_000);
    }

    private static void dispatch(MouseEvent event) throws Exception {
        _window.dispatch(event);
    }

    private static void waitFor(GraphWindow.Condition condition) throws Exception {
        GraphWindow.waitFor(condition);
    }

    private static boolean isYellow(int rgb) {
        // Red and green above 200 with blue below 80.
        return (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) > 200 && (rgb & 0xFF) < 80;
    }

    private static boolean isBright(int rgb) {
        // The channel sum must exceed 300; for example, a grey of 110 in each channel (330)
        // counts.
        return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) > 300;
    }

    private static int countOrange(int[][] image, int x0, int x1, int y0, int y1) {
        int count = 0;
        // Bounds are clamped to the image, so callers may pass ranges that reach past its edges.
        for (int y = Math.max(0, y0); y < Math.min(image.length, y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(image[y].length, x1); x++) {
                int rgb = image[y][x];
                // Strong red, green between 91 and 169, and little blue.
                if ((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) > 90 && (rgb >> 8 & 0xFF) < 170 && (rgb & 0xFF) < 60)
                    count++;
            }
        return count;
    }

    private static int countBright(int[][] image, int x0, int x1, int y0, int y1) {
        int count = 0;
        for (int y = Math.max(0, y0); y < Math.min(image.length, y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(image[y].length, x1); x++)
                if (isBright(image[y][x]))
                    count++;
        return count;
    }

    /**
     * Reads the frame the renderer has just drawn: rows from the bottom, 0xRRGGBB.
     */
    private static class PixelReader implements GLEventListener {
        /**
         * Written by display on the GL thread and polled by read on the test thread.
         */
        private volatile int[][] _image;

        int[][] read() throws Exception {
            // Cleared first so the wait returns only a frame drawn after this call.
            _image = null;
            SwingUtilities.invokeAndWait(() -> _canvas.display());
            waitFor(() -> _image != null);
            return _image;
        }

        @Override
        public void display(GLAutoDrawable drawable) {
            int width = drawable.getSurfaceWidth();
            int height = drawable.getSurfaceHeight();
            ByteBuffer buffer = Buffers.newDirectByteBuffer(width * height * 4);
            // glReadPixels reads from the bottom-left corner, which is why rows count from the
            // bottom; each pixel takes 4 bytes in RGBA order.
            drawable.getGL().glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buffer);

            int[][] image = new int[height][width];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    // For example, x 2 and y 1 on a width of 800 start at byte (800 + 2) * 4 =
                    // 3208.
                    int i = (y * width + x) * 4;
                    // The alpha byte at i + 3 is dropped.
                    image[y][x] = (buffer.get(i) & 0xFF) << 16 | (buffer.get(i + 1) & 0xFF) << 8 | (buffer.get(i + 2) & 0xFF);
                }
            _image = image;
        }

        /**
         * Only display is needed to capture frames, so the other listener callbacks do nothing.
         */
        @Override
        public void init(GLAutoDrawable drawable) {
        }

        @Override
        public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        }

        @Override
        public void dispose(GLAutoDrawable drawable) {
        }
    }
}
