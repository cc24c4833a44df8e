/*
 * Turns a rendering buffer's metering points into vertex lists for five polygon lines (main trace,
 * average, min-hold, max-hold and phantom) and draws them. The public update clears all five
 * lines, caches step sizes and the vertical minimum from the buffer's update data, then either
 * splits the total margin into one grid cell per frequency merge range or uses the single graph
 * margin. For each region, the private update picks a frequency window and updateRange walks the
 * points in it, feeding segments through insertLineBetweenPoints to insertLine. insertLine maps
 * each point to a screen position, clips it to the margin and appends vertices. prepareToDraw runs
 * only after every region is filled, and show draws the lines with the main trace last.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.MathUtil;
import com.talnelia.ssa.lib.utils.Util;

import java.util.ArrayList;

public class GraphViewMeteringDataManager extends BaseGraphViewManager {

	/**
	 * init sets this to zero, and every amplitude has it subtracted before it is mapped to a Y
	 * position.
	 */
	private long _amplitudeDelta;

	/**
	 * Vertical minimum taken from the update data on each update; getMinY returns it when rangeNum
	 * is -1.
	 */
	private long _minY;
	/**
	 * Per-range vertical minimums read from settings. They are filled only on the split-view path
	 * of update, and getMinY indexes them by range number.
	 */
	private long[] _minYForRange;

	/**
	 * X step values cached from the update data on each update. insertLine uses them both to map
	 * positions and to derive a per-range X scale factor.
	 */
	private long _defaultStepX;
	private double _defaultStepCountX;

	/**
	 * Y step values cached the same way and used by insertLine for vertical mapping.
	 */
	private long _defaultStepY;
	private double _defaultStepCountY;

	@Override
	public void init(SettingsManager settingsManager,
			IFontLabelManager fontLabelManager,
			IGLShapesRenderer glShapesRenderer) {
		super.init(settingsManager, fontLabelManager, glShapesRenderer);

		_amplitudeDelta = 0;
	}

	@Override
	public void update(RenderingBuffer buffer) {

		// A null buffer or margin returns before the lines are cleared, so the vertices from the
		// previous update stay in place.
		if (buffer == null) {
			return;
		}

		Margin totalMargin = _settingsManager.getTotalMargin();
		if (totalMargin == null) {
			return;
		}

		GraphPolygonLineModel graphPolygonLine = buffer.getGraphPolygonLine();
		GraphPolygonLineModel graphAVGPolygonLine = buffer
				.getGraphAVGPolygonLine();
		GraphPolygonLineModel graphMinHoldPolygonLine = buffer
				.getGraphMinHoldPolygonLine();
		GraphPolygonLineModel graphMaxHoldPolygonLine = buffer
				.getGraphMaxHoldPolygonLine();
		GraphPolygonLineModel graphPhantomPolygonLine = buffer
				.getGraphPhantomPolygonLine();

		// Every update rebuilds all five lines from scratch, because all regions append into these
		// same objects.
		graphPolygonLine.clear();
		graphAVGPolygonLine.clear();
		graphMinHoldPolygonLine.clear();
		graphMaxHoldPolygonLine.clear();
		graphPhantomPolygonLine.clear();

		RenderingBufferUpdateData updateData = buffer.getUpdateData();
		// Returning here leaves the lines empty, and prepareToDraw is not called for this update.
		if (updateData == null) {
			return;
		}

		// These cached values must be set before any insertLine call, because insertLine reads
		// them instead of the update data.
		_defaultStepX = updateData.getDefaultStep().x;
		_defaultStepCountX = updateData.getDefaultStepCount().x;
		_defaultStepY = updateData.getDefaultStep().y;
		_defaultStepCountY = updateData.getDefaultStepCount().y;

		_minY = updateData.getMinY();

		FrequencyMerge activeFrequencyMerge = _settingsManager
				.getActiveFrequencyMerge();

		// With no active merge there is one region. Otherwise there is one region per range, but
		// the range count only matters when split view is on.
		int splitCount = activeFrequencyMerge != null ? activeFrequencyMerge.ranges
				.size() : 1;
		if (activeFrequencyMerge != null
				&& _settingsManager.getFrequencyMergesSplitView()
				&& splitCount != 1) {

			// Cells are laid out in two rows, with half the ranges per row rounded up. For
			// example, 5 ranges give 5/2 = 2 plus 1 = 3 columns, which makes six cells.
			int colCount = Math.round(splitCount / 2)
					+ (splitCount % 2 == 0 ? 0 : 1);
			int rowCount = 2;

			// One vertical minimum per range, indexed the same way as the rangeNum passed below.
			_minYForRange = new long[activeFrequencyMerge.ranges.size()];

			for (int i = 0; i < _minYForRange.length; i++) {
				_minYForRange[i] = _settingsManager
						.getMin(OrientationEnum.VERTICAL, i);
			}

			// Counts cells in row-major order, and cntr - 1 becomes the range index. Cells beyond
			// the range count are skipped, for example the sixth cell when there are 5 ranges.
			int cntr = 0;
			for (int i = 0; i < rowCount; i++) {

				for (int j = 0; j < colCount; j++) {

					if (++cntr > splitCount) {
						continue;
					}

					Margin localTotalMargin = new Margin();

					// calculate left and right based on colCount
					localTotalMargin.setLeft(totalMargin.getLeft()
							+ ((totalMargin.getRight() - totalMargin.getLeft()) / colCount)
							* j);

					localTotalMargin.setRight(localTotalMargin.getLeft()
							+ ((totalMargin.getRight() - totalMargin.getLeft()) / colCount));

					// calculate top and bottom based on rowCount
					localTotalMargin.setTop(totalMargin.getTop()
							- ((totalMargin.getTop() - totalMargin
									.getBottom()) / rowCount) * i);

					localTotalMargin
							.setBottom(localTotalMargin.getTop()
									- ((totalMargin.getTop() - totalMargin
											.getBottom()) / rowCount));

					// The cell plays the role of a total margin, and the inner plot area is
					// derived from it.
					Margin graphMargin = Util.recalculateGraphMargin(
							localTotalMargin, _settingsManager);

					update(buffer, graphMargin, cntr - 1);

				}

			}

		} else {

			// A rangeNum of -1 means no merge range, so X comes from the update data and Y uses
			// _minY.
			update(buffer, _settingsManager.getGraphMargin(), -1);

		}

		if (_settingsManager.getFileLoaded()) {
			_settingsManager.setPts(buffer.getMeteringData().size());
		}

		// Prepared only once, after every region has appended its vertices.
		graphPolygonLine.prepareToDraw();
		graphAVGPolygonLine.prepareToDraw();
		graphMinHoldPolygonLine.prepareToDraw();
		graphMaxHoldPolygonLine.prepareToDraw();
		graphPhantomPolygonLine.prepareToDraw();
	}

	private void update(RenderingBuffer buffer, Margin graphMargin, int rangeNum) {

		RenderingBufferUpdateData updateData = buffer.getUpdateData();

		FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();
		// One window is drawn when there is no merge or when split view is on, since each cell
		// then has its own range. Otherwise every merge range overlapping the visible span is
		// drawn into the same margin.
		if (frequencyMerge == null
				|| _settingsManager.getFrequencyMergesSplitView()) {

			// The default window is the visible span, limited to the horizontal min and max limits
			// from settings.
			long _minX = _settingsManager
					.getMinLimit(OrientationEnum.HORIZONTAL);
			long maxX = _settingsManager
					.getMaxLimit(OrientationEnum.HORIZONTAL);

			long startPos = updateData.getMinX();
			long endPos = updateData.getMaxX();

			// In split view with a valid range index, the range's start and stop replace both the
			// window and the limits. If an exception is thrown, the settings limits and the
			// visible span are kept.
			if (frequencyMerge != null
					&& rangeNum >= 0
					&& rangeNum < frequencyMerge.ranges.size()) {
				try {
					FrequencyMergeRange range = frequencyMerge.ranges
							.get(rangeNum);
					startPos = range.getStart();
					endPos = range.getStop();

					_minX = startPos;
					maxX = endPos;
				} catch (Exception e) {
				}

			}

			// Clamps the window to the limits. For example, limits 100..500 with a visible span of
			// 50..600 give a window of 100..500.
			startPos = startPos < _minX ? _minX : startPos;

			endPos = endPos > maxX ? maxX : endPos;
			ArrayList<GraphViewMeteringData> data = buffer.getMeteringData();
			updateRange(buffer, data, buffer.getMeteringData().size(),
					graphMargin, rangeNum, startPos, endPos);

			// The phantom data is drawn through the same window when a file is loaded.
			if (updateData.getFileLoaded()) {
				ArrayList<GraphViewMeteringData> phantomData = buffer
						.getPhantomMeteringData();
				updateRange(buffer, phantomData, buffer
						.getPhantomMeteringData().size(), graphMargin, rangeNum,
						startPos, endPos);
			}

		} else {

			// The visible span is stored in virtual frequencies. It is converted to real ones so
			// that it can be compared with the range bounds.
			long startFrequency = Util.virtualFrequencyToReal(buffer,
					updateData.getMinX());
			long stopFrequency = Util.virtualFrequencyToReal(buffer,
					updateData.getMaxX());

			for (int i = 0; i < frequencyMerge.ranges.size(); i++) {

				FrequencyMergeRange range = frequencyMerge.ranges.get(i);

				// Skips ranges that do not overlap the visible span. For a span of 100..200, a
				// range of 200..300 is skipped because its start is not below 200.
				if (range.getStart() >= stopFrequency
						|| range.getStop() <= startFrequency) {
					continue;
				}

				long startPos = range.getStart();
				long endPos = range.getStop();

				long startMerge = Util.virtualFrequencyToReal(buffer,
						updateData.getMinX());
				long finishMerge = Util.virtualFrequencyToReal(buffer,
						updateData.getMaxX());

				// The window is the intersection of the range and the visible span. For example,
				// range 150..300 and span 100..200 give 150..200. In this branch rangeNum is -1,
				// so insertLine converts frequencies back to virtual.
				startPos = startMerge < startPos ? startPos : startMerge;
				endPos = finishMerge > endPos ? endPos : finishMerge;

				ArrayList<GraphViewMeteringData> data = buffer
						.getMeteringData();
				updateRange(buffer, data, buffer.getMeteringData().size(),
						graphMargin, rangeNum, startPos, endPos);

				if (updateData.getFileLoaded()) {
					ArrayList<GraphViewMeteringData> phantomData = buffer
							.getPhantomMeteringData();
					updateRange(buffer, phantomData, buffer
							.getPhantomMeteringData().size(), graphMargin,
							rangeNum, startPos, endPos);
				}

			}
		}
	}

	/**
	 * Draws the part of data that lies between startPos and endPos. The first and last segments
	 * are cut off at the window edges by interpolating between the neighbouring points.
	 */
	private void updateRange(RenderingBuffer buffer,
			ArrayList<GraphViewMeteringData> data, int dataSize,
			Margin graphMargin, int rangeNum, long startPos, long endPos) {

		if (data == null || data.size() == 0) {
			return;
		}

		// The last point read before item. It is used to interpolate the left edge and to close
		// the trace at the right edge.
		GraphViewMeteringData prevItem = null;

		// Two scratch points reused for every segment. The insert methods read their fields only
		// during the call.
		GraphViewMeteringData prevViewPoint = new GraphViewMeteringData();
		GraphViewMeteringData viewPoint = new GraphViewMeteringData();

		boolean startLine = true;

		int i = 0;
		// Indexes are bounded by dataSize from the caller rather than by data.size(). When the
		// index passes the end, item becomes null and both loops stop.
		GraphViewMeteringData item = data.get(i++);
		if (item != null) {
			// Skips points below the window while keeping the last skipped point as prevItem, so
			// that the first segment can start at startPos.
			while (item != null && item.frequency < startPos) {
				if (i > dataSize - 1) {
					item = null;
					continue;
				}
				prevItem = item;
				item = data.get(i++);
			}

			while (item != null && item.frequency <= endPos) {

				// When no point lies below the window, the first segment starts and ends on the
				// first point.
				if (prevItem == null) {

					copyPoint(prevViewPoint, item);

				} else if (prevItem.frequency < startPos
						&& prevItem.frequency != 0) {

					prevViewPoint.frequency = startPos;

					prevViewPoint.amplitude = Util.interpolation(
							startPos, prevItem.frequency, prevItem.amplitude,
							item.frequency, item.amplitude);

					prevViewPoint.avgAmplitude = Util.interpolation(
							startPos, prevItem.frequency, prevItem.avgAmplitude,
							item.frequency, item.avgAmplitude);

					prevViewPoint.minHoldAmplitude = Util.interpolation(
							startPos, prevItem.frequency,
							prevItem.minHoldAmplitude, item.frequency,
							item.minHoldAmplitude);

					prevViewPoint.maxHoldAmplitude = Util.interpolation(
							startPos, prevItem.frequency,
							prevItem.maxHoldAmplitude, item.frequency,
							item.maxHoldAmplitude);

					prevViewPoint.phantomAmplitude = Util.interpolation(
							startPos, prevItem.frequency,
							prevItem.phantomAmplitude, item.frequency,
							item.phantomAmplitude);

				} else {
					copyPoint(prevViewPoint, prevItem);
				}

				copyPoint(viewPoint, item);

				// Only for the first segment: each active line's last vertex is moved to the
				// starting point, and a zero-length segment is added with startLine set so that
				// insertLine also places its first vertex.
				if (startLine) {
					updateLastPoint(buffer, graphMargin, rangeNum, prevViewPoint);
					insertLineBetweenPoints(buffer, graphMargin, rangeNum,
							prevViewPoint, prevViewPoint, true);
					startLine = false;
				}

				insertLineBetweenPoints(buffer, graphMargin, rangeNum,
						prevViewPoint, viewPoint);

				prevItem = item;

				// At the end of the data item becomes null, which ends the loop and also stops the
				// right-edge closing below.
				if (i > dataSize - 1) {
					item = null;
					continue;
				}

				item = data.get(i++);
			}

			// If the data ran out or no point was read at all, the trace ends at the last
			// in-window point.
			if (item == null || prevItem == null) return;

			// If the gap to the first point past the window is wider than the intermediate
			// frequency, no edge segment is drawn across it.
			if (item.frequency - prevItem.frequency >
					_settingsManager.getIntermediateFrequency()) {
				return;
			}

			copyPoint(prevViewPoint, prevItem);

			if (item.isActualData) {

				if (item.frequency <= endPos) {

					copyPoint(viewPoint, item);

				} else {

					// Right edge: every amplitude is interpolated at endPos between the last
					// in-window point and the first point past it.
					viewPoint.frequency = endPos;

					viewPoint.amplitude = Util.interpolation(endPos,
							prevItem.frequency, prevItem.amplitude,
							item.frequency, item.amplitude);

					viewPoint.avgAmplitude = Util.interpolation(endPos,
							prevItem.frequency, prevItem.avgAmplitude,
							item.frequency, item.avgAmplitude);

					viewPoint.minHoldAmplitude = Util.interpolation(
							endPos, prevItem.frequency,
							prevItem.minHoldAmplitude, item.frequency,
							item.minHoldAmplitude);

					viewPoint.maxHoldAmplitude = Util.interpolation(
							endPos, prevItem.frequency,
							prevItem.maxHoldAmplitude, item.frequency,
							item.maxHoldAmplitude);

					viewPoint.phantomAmplitude = Util.interpolation(
							endPos, prevItem.frequency,
							prevItem.phantomAmplitude, item.frequency,
							item.phantomAmplitude);
				}

			} else {

				// The same interpolation at endPos, used when the point past the window is not
				// marked as actual data.
				viewPoint.frequency = endPos;
				viewPoint.amplitude = Util.interpolation(endPos,
						prevItem.frequency, prevItem.amplitude, item.frequency,
						item.amplitude);
				viewPoint.avgAmplitude = Util.interpolation(endPos,
						prevItem.frequency, prevItem.avgAmplitude,
						item.frequency, item.avgAmplitude);
				viewPoint.minHoldAmplitude = Util.interpolation(endPos,
						prevItem.frequency, prevItem.minHoldAmplitude,
						item.frequency, item.minHoldAmplitude);
				viewPoint.maxHoldAmplitude = Util.interpolation(endPos,
						prevItem.frequency, prevItem.maxHoldAmplitude,
						item.frequency, item.maxHoldAmplitude);
				viewPoint.phantomAmplitude = Util.interpolation(endPos,
						prevItem.frequency, prevItem.phantomAmplitude,
						item.frequency, item.phantomAmplitude);
			}

			// The closing segment runs to endPos. The end point is then passed twice more as
			// zero-length segments, and each of those adds the same end vertex again when it lies
			// inside the margin and off the top and bottom edges.
			insertLineBetweenPoints(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint);
			insertLineBetweenPoints(buffer, graphMargin, rangeNum, viewPoint,
					viewPoint);
			insertLineBetweenPoints(buffer, graphMargin, rangeNum, viewPoint,
					viewPoint);
		}
	}

	private void insertLineBetweenPoints(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint) {

		insertLineBetweenPoints(buffer, graphMargin, rangeNum, prevViewPoint,
				viewPoint, false);
	}

	private void insertLineBetweenPoints(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint,
			GraphViewMeteringData viewPoint, boolean startLine) {

		// The main amplitude decides for every line: if either end is at or below the no-signal
		// level, the segment is skipped on every line, including the average, hold and phantom
		// lines.
		long noSignalAmplitudeLevel = _settingsManager
				.getNoSignalAmplitudeLevel();

		if (prevViewPoint.amplitude <= noSignalAmplitudeLevel
				|| viewPoint.amplitude <= noSignalAmplitudeLevel) {
			return;
		}

		// Modes are checked in a fixed order: spreading power, then min hold, max hold, average,
		// and finally the plain trace. Only the first matching mode is drawn.
		if (buffer.getUpdateData().getSpreadingPower()) {

			insertSpreadingPowerLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);

		} else if (buffer.getUpdateData().getMinHold()) {

			insertMinHoldLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);

		} else if (buffer.getUpdateData().getMaxHold()) {

			insertMaxHoldLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);

		} else if (buffer.getUpdateData().getAVG()) {

			insertAVGLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);

		} else {

			insertLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);
		}

		// The phantom line is added alongside whichever mode was drawn.
		if (buffer.getUpdateData().getFileLoaded()) {
			insertPhantomLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);
		}
	}

	private void insertLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		GraphPolygonLineModel graphPolygonLine = buffer.getGraphPolygonLine();

		insertLine(buffer, graphPolygonLine, graphMargin, rangeNum,
				prevViewPoint.frequency, prevViewPoint.amplitude,
				viewPoint.frequency, viewPoint.amplitude, startLine);
	}

	private void insertAVGLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		GraphPolygonLineModel graphAVGPolygonLine = buffer
				.getGraphAVGPolygonLine();

		insertLine(buffer, graphAVGPolygonLine, graphMargin, rangeNum,
				prevViewPoint.frequency, prevViewPoint.avgAmplitude,
				viewPoint.frequency, viewPoint.avgAmplitude, startLine);
	}

	private void insertMinHoldLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		// The main trace is drawn together with the hold line, but only when no file is loaded.
		if (buffer.getUpdateData().getFileLoaded() == false) {
			insertLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);
		}

		GraphPolygonLineModel graphMinHoldPolygonLine = buffer
				.getGraphMinHoldPolygonLine();

		insertLine(buffer, graphMinHoldPolygonLine, graphMargin, rangeNum,
				prevViewPoint.frequency, prevViewPoint.minHoldAmplitude,
				viewPoint.frequency, viewPoint.minHoldAmplitude, startLine);
	}

	private void insertMaxHoldLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		if (buffer.getUpdateData().getFileLoaded() == false) {
			insertLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);
		}

		GraphPolygonLineModel graphMaxHoldPolygonLine = buffer
				.getGraphMaxHoldPolygonLine();

		insertLine(buffer, graphMaxHoldPolygonLine, graphMargin, rangeNum,
				prevViewPoint.frequency, prevViewPoint.maxHoldAmplitude,
				viewPoint.frequency, viewPoint.maxHoldAmplitude, startLine);
	}

	/**
	 * Spreading power draws both the min-hold and max-hold lines, plus the main trace when no file
	 * is loaded.
	 */
	private void insertSpreadingPowerLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		if (buffer.getUpdateData().getFileLoaded() == false) {
			insertLineToPolygonLine(buffer, graphMargin, rangeNum,
					prevViewPoint, viewPoint, startLine);
		}

		insertLine(buffer, buffer.getGraphMinHoldPolygonLine(), graphMargin,
				rangeNum, prevViewPoint.frequency,
				prevViewPoint.minHoldAmplitude, viewPoint.frequency,
				viewPoint.minHoldAmplitude, startLine);
		insertLine(buffer, buffer.getGraphMaxHoldPolygonLine(), graphMargin,
				rangeNum, prevViewPoint.frequency,
				prevViewPoint.maxHoldAmplitude, viewPoint.frequency,
				viewPoint.maxHoldAmplitude, startLine);
	}

	private void insertPhantomLineToPolygonLine(RenderingBuffer buffer,
			Margin graphMargin, int rangeNum,
			GraphViewMeteringData prevViewPoint, GraphViewMeteringData viewPoint,
			boolean startLine) {

		GraphPolygonLineModel graphPhantomPolygonLine = buffer
				.getGraphPhantomPolygonLine();

		insertLine(buffer, graphPhantomPolygonLine, graphMargin, rangeNum,
				prevViewPoint.frequency, prevViewPoint.phantomAmplitude,
				viewPoint.frequency, viewPoint.phantomAmplitude, startLine);
	}

	/**
	 * Range -1 uses the global minimum. Any other value indexes _minYForRange, which is filled
	 * only by the split-view path of update.
	 */
	private long getMinY(int rangeNum) {
		return rangeNum == -1 ? _minY : _minYForRange[rangeNum];
	}

	/**
	 * Maps the segment's two points to screen positions. It adds a vertex where the segment
	 * crosses the bottom or top edge, drops points outside left or right, clamps Y to the margin,
	 * and then adds or moves the last vertex.
	 */
	private void insertLine(RenderingBuffer buffer,
			GraphPolygonLineModel graphPolygonLine, Margin graphMargin,
			int rangeNum, long prevFrequency, long prevAmplitude,
			long itemFrequency, long itemAmplitude, boolean startLine) {

		if (buffer == null) {
			return;
		}

		RenderingBufferUpdateData updateData = buffer.getUpdateData();

		long _minX = updateData.getMinX();

		double scaleFactorX = updateData.getScaleFactor().x;
		double scaleFactorY = updateData.getScaleFactor().y;

		FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();
		// In split view, X starts at the range's start, and the scale stretches the range over the
		// full default width. For example, a step of 100 with 10 steps covers 1000 units, so range
		// 1000..3000 gives a scale of 0.5.
		if (frequencyMerge != null
				&& _settingsManager.getFrequencyMergesSplitView()) {

			if (rangeNum >= 0 && rangeNum < frequencyMerge.ranges.size()) {

				try {
					FrequencyMergeRange range = frequencyMerge.ranges
							.get(rangeNum);
					_minX = range.getStart();
					long maxX = range.getStop();

					scaleFactorX = (double) (_defaultStepX * _defaultStepCountX)
							/ (maxX - _minX);
				} catch (Exception e) {
				}

			}

		}

		// IMPORTANT: convert to virtual frequencies

		if (frequencyMerge == null
				|| !_settingsManager.getFrequencyMergesSplitView()) {

			prevFrequency = Util.realFrequencyToVirtual(buffer, prevFrequency);

			itemFrequency = Util.realFrequencyToVirtual(buffer, itemFrequency);
		}

		double prevXPosition = Util.getValueXPosition(prevFrequency, _minX,
				_defaultStepX, _defaultStepCountX, scaleFactorX, graphMargin);

		double prevYPosition = Util.getValueYPosition(prevAmplitude
				- _amplitudeDelta, this.getMinY(rangeNum), _defaultStepY,
				_defaultStepCountY, scaleFactorY, graphMargin);

		double xPosition = Util.getValueXPosition(itemFrequency, _minX,
				_defaultStepX, _defaultStepCountX, scaleFactorX, graphMargin);

		double yPosition = Util.getValueYPosition(itemAmplitude
				- _amplitudeDelta, this.getMinY(rangeNum), _defaultStepY,
				_defaultStepCountY, scaleFactorY, graphMargin);

		int renderingType = updateData.getRenderingType();

		// A previous position of exactly 0 is treated as having no previous point, so no edge
		// crossing is computed.
		if (prevXPosition == 0 || prevYPosition == 0) {
		} else {

			double tempXPosition = 0;
			double tempYPosition = 0;

			// If the segment crosses the bottom edge, the crossing X is interpolated from Y. The
			// bottom edge is checked first, so only one crossing is recorded even when the segment
			// spans both edges.
			if ((prevYPosition >= graphMargin.getBottom() && yPosition <= graphMargin
					.getBottom())
					|| (prevYPosition <= graphMargin.getBottom() && yPosition >= graphMargin
							.getBottom())) {
				tempXPosition = Util.interpolation(graphMargin.getBottom(),
						prevYPosition, prevXPosition, yPosition, xPosition);
				tempYPosition = graphMargin.getBottom();
			} else if ((prevYPosition >= graphMargin.getTop() && yPosition <= graphMargin
					.getTop())
					|| (prevYPosition <= graphMargin.getTop() && yPosition >= graphMargin
							.getTop())) {
				tempXPosition = Util.interpolation(graphMargin.getTop(),
						prevYPosition, prevXPosition, yPosition, xPosition);
				tempYPosition = graphMargin.getTop();
			}

			// Zero doubles as "no crossing found". The crossing vertex is added and then set again
			// as the last point.
			if (tempXPosition != 0 && tempYPosition != 0) {

				addPoint(graphPolygonLine, tempXPosition, tempYPosition, renderingType);

				graphPolygonLine.updateLastPoint(tempXPosition, tempYPosition, 0);
			}
		}

		// Points outside the left or right edge add nothing, although a crossing vertex may
		// already have been added above.
		if (xPosition < graphMargin.getLeft()
				|| xPosition > graphMargin.getRight()) {
			return;
		}

		if (yPosition < graphMargin.getBottom()) {
			yPosition = graphMargin.getBottom();
		}
		if (yPosition > graphMargin.getTop()) {
			yPosition = graphMargin.getTop();
		}

		// A point on or clamped to the top or bottom edge moves the last vertex instead of adding
		// a new one, so a run along an edge keeps a single vertex.
		if (yPosition == graphMargin.getTop()
				|| yPosition == graphMargin.getBottom()) {

			graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);

		} else {

			// The first point of a line also moves the last vertex before a new one is added.
			if (startLine) {
				graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);
			}

			addPoint(graphPolygonLine, xPosition, yPosition, renderingType);
		}
	}

	/**
	 * Rendering type 0 adds one polygon vertex. Type 1 adds three vertical strips at x - 1, x and
	 * x + 1, each a pair of vertices at y and y - 3, for six vertices in all. Any other type adds
	 * nothing.
	 */
	private void addPoint(GraphPolygonLineModel polygonLine, double xPos, double yPos, int renderingType)
	{
		if (renderingType == 0) {

				polygonLine.addPolygonVertexes(xPos, yPos, 0);

		} else if (renderingType == 1) {

				polygonLine.addVertexes(xPos - 1d, yPos, 0);
				polygonLine.addVertexes(xPos - 1d, yPos - 3d, 0);

				polygonLine.addVertexes(xPos, yPos, 0);
				polygonLine.addVertexes(xPos, yPos - 3d, 0);

				polygonLine.addVertexes(xPos + 1d, yPos, 0);
				polygonLine.addVertexes(xPos + 1d, yPos - 3d, 0);

		}
	}

	/**
	 * Copies the frequency and all five amplitudes. isActualData is not copied.
	 */
	private void copyPoint(GraphViewMeteringData dest,
			GraphViewMeteringData source) {
		dest.frequency = source.frequency;
		dest.amplitude = source.amplitude;
		dest.avgAmplitude = source.avgAmplitude;
		dest.minHoldAmplitude = source.minHoldAmplitude;
		dest.maxHoldAmplitude = source.maxHoldAmplitude;
		dest.phantomAmplitude = source.phantomAmplitude;
	}

	/**
	 * Moves the last vertex of each line that the current mode draws to the given point. It uses
	 * the same precedence as insertLineBetweenPoints, with positions rounded to 2 decimals.
	 */
	private void updateLastPoint(RenderingBuffer buffer, Margin graphMargin,
			int rangeNum, GraphViewMeteringData endPoint) {

		GraphPolygonLineModel graphPolygonLine = buffer.getGraphPolygonLine();
		GraphPolygonLineModel graphAVGPolygonLine = buffer
				.getGraphAVGPolygonLine();
		GraphPolygonLineModel graphMinHoldPolygonLine = buffer
				.getGraphMinHoldPolygonLine();
		GraphPolygonLineModel graphMaxHoldPolygonLine = buffer
				.getGraphMaxHoldPolygonLine();
		GraphPolygonLineModel graphPhantomPolygonLine = buffer
				.getGraphPhantomPolygonLine();

		RenderingBufferUpdateData updateData = buffer.getUpdateData();

		long _minX = updateData.getMinX();

		long defaultStepX = updateData.getDefaultStep().x;
		double defaultStepCountX = updateData.getDefaultStepCount().x;

		double scaleFactorX = updateData.getScaleFactor().x;

		FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();
		// The range override applies whenever the range index is valid, whether split view is on
		// or not. If an exception is thrown, the values from the update data are kept.
		if (frequencyMerge != null && rangeNum >= 0
				&& rangeNum < frequencyMerge.ranges.size()) {

			try {
				FrequencyMergeRange range = frequencyMerge.ranges.get(rangeNum);
				_minX = range.getStart();
				long maxX = range.getStop();
				scaleFactorX = (double) (defaultStepX * defaultStepCountX)
						/ (maxX - _minX);
			} catch (Exception e) {
			}

		}

		// The minimum is read from settings for rangeNum, including -1, rather than from the
		// cached fields.
		long _minY = _settingsManager.getMin(OrientationEnum.VERTICAL, rangeNum);

		long defaultStepY = updateData.getDefaultStep().y;
		double defaultStepCountY = updateData.getDefaultStepCount().y;

		double scaleFactorY = updateData.getScaleFactor().y;

		// The frequency is always converted from real to virtual here, whether split view is on or
		// not.
		double xPosition = MathUtil.round(Util.getValueXPosition(
				Util.realFrequencyToVirtual(buffer, endPoint.frequency), _minX,
				defaultStepX, defaultStepCountX, scaleFactorX, graphMargin), 2);

		double yPosition = MathUtil.round(Util.getValueYPosition(
				endPoint.amplitude - _amplitudeDelta, _minY, defaultStepY,
				defaultStepCountY, scaleFactorY, graphMargin), 2);
		double yAVGPosition = MathUtil.round(Util.getValueYPosition(
				endPoint.avgAmplitude - _amplitudeDelta, _minY, defaultStepY,
				defaultStepCountY, scaleFactorY, graphMargin), 2);
		double yMinHoldPosition = MathUtil.round(Util.getValueYPosition(
				endPoint.minHoldAmplitude - _amplitudeDelta, _minY,
				defaultStepY, defaultStepCountY, scaleFactorY, graphMargin), 2);
		double yMaxHoldPosition = MathUtil.round(Util.getValueYPosition(
				endPoint.maxHoldAmplitude - _amplitudeDelta, _minY,
				defaultStepY, defaultStepCountY, scaleFactorY, graphMargin), 2);
		double yPhantomPosition = MathUtil.round(Util.getValueYPosition(
				endPoint.phantomAmplitude - _amplitudeDelta, _minY,
				defaultStepY, defaultStepCountY, scaleFactorY, graphMargin), 2);

		if (buffer.getUpdateData().getSpreadingPower()) {

			graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);
			graphMinHoldPolygonLine.updateLastPoint(xPosition, yMinHoldPosition,
					0);
			graphMaxHoldPolygonLine.updateLastPoint(xPosition, yMaxHoldPosition,
					0);

		} else if (buffer.getUpdateData().getMinHold()) {

			graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);
			graphMinHoldPolygonLine.updateLastPoint(xPosition, yMinHoldPosition,
					0);

		} else if (buffer.getUpdateData().getMaxHold()) {

			graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);
			graphMaxHoldPolygonLine.updateLastPoint(xPosition, yMaxHoldPosition,
					0);

		} else if (buffer.getUpdateData().getAVG()) {

			graphAVGPolygonLine.updateLastPoint(xPosition, yAVGPosition, 0);

		} else {

			graphPolygonLine.updateLastPoint(xPosition, yPosition, 0);
		}

		// The phantom line's last vertex is moved too, in addition to those of the chosen mode.
		if (buffer.getUpdateData().getFileLoaded()) {

			graphPhantomPolygonLine.updateLastPoint(xPosition,
					yPhantomPosition, 0);
		}
	}

	/**
	 * Draws the prepared lines. The flags come from the caller and are not read from the buffer's
	 * update data.
	 */
	public void show(GraphPolygonLineModel graphPolygonLine,
			GraphPolygonLineModel graphAVGPolygonLine,
			GraphPolygonLineModel graphMinHoldPolygonLine,
			GraphPolygonLineModel graphMaxHoldPolygonLine,
			GraphPolygonLineModel graphPhantomPolygonLine, boolean avg,
			boolean isMinHold, boolean isMaxHold, boolean fileLoaded,
			float[] projectionAndViewMatrix) {

		// Nothing is drawn without a renderer or a main line.
		if (_glShapesRenderer == null || graphPolygonLine == null) {
			return;
		}

		// Phantom, average, min-hold and max-hold are drawn first, each only when its flag is set
		// and its line is non-null, and the main trace is always drawn last.
		if (fileLoaded && graphPhantomPolygonLine != null) {
			_glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix,
					graphPhantomPolygonLine);
		}

		if (avg && graphAVGPolygonLine != null) {
			_glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix,
					graphAVGPolygonLine);
		}

		if (isMinHold && graphMinHoldPolygonLine != null) {
			_glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix,
					graphMinHoldPolygonLine);
		}

		if (isMaxHold && graphMaxHoldPolygonLine != null) {
			_glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix,
					graphMaxHoldPolygonLine);
		}

		_glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix,
				graphPolygonLine);
	}

}
