package com.talnelia.ssa.lib.utils;

import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public final class Util {
    private Util() {
    }

    //region Axis mapping

    // The visible span of an axis is defaultStep * defaultStepCount / scaleFactor, starting at min.

    public static double getValueXPosition(long value, long minX, long defaultStepX, double defaultStepCountX, double scaleX, Margin margin) {
        return margin.getLeft() + (value - minX) * scaleX / (defaultStepX * defaultStepCountX) * (margin.getRight() - margin.getLeft());
    }

    public static double getValueYPosition(long value, long minY, long defaultStepY, double defaultStepCountY, double scaleY, Margin margin) {
        return margin.getBottom() + (value - minY) * scaleY / (defaultStepY * defaultStepCountY) * (margin.getTop() - margin.getBottom());
    }

    public static long getXPositionFrequency(double xPos, long minX, long defaultStepX, double defaultStepCountX, double scaleX, Margin margin) {
        return minX + Math.round((xPos - margin.getLeft()) / (margin.getRight() - margin.getLeft()) * (defaultStepX * defaultStepCountX) / scaleX);
    }

    public static long getYPositionAmplitude(double yPos, long minY, long defaultStepY, double defaultStepCountY, double scaleY, Margin margin) {
        return minY + Math.round((yPos - margin.getBottom()) / (margin.getTop() - margin.getBottom()) * (defaultStepY * defaultStepCountY) / scaleY);
    }

    public static double getValueCoordinate(int orientation, long value, long min, long defaultStep, double defaultStepCount, double scaleFactor, Margin margin) {
        if (orientation == OrientationEnum.HORIZONTAL) {
            return getValueXPosition(value, min, defaultStep, defaultStepCount, scaleFactor, margin);
        }
        return getValueYPosition(value, min, defaultStep, defaultStepCount, scaleFactor, margin);
    }

    /**
     * Shrinks the total margin to the plot area: room on the left for the vertical labels and the big
     * segmentation marks, at the bottom for the horizontal labels and the marks, on the right for a horizontal
     * label beside the last mark (drawn right of its mark, up to half as wide again as "-100"), and a label height
     * at the top.
     */
    public static Margin recalculateGraphMargin(Margin totalMargin, SettingsManager settingsManager) {
        double labelWidth = settingsManager.getGridLabelTitleWidth();
        double labelHeight = settingsManager.getGridLabelTitleHeight();
        double bigSegmentationLength = settingsManager.getBigSegmentationLength();

        Margin graphMargin = new Margin();
        graphMargin.setLeft(totalMargin.getLeft() + labelWidth + bigSegmentationLength);
        graphMargin.setRight(totalMargin.getRight() - Math.max(bigSegmentationLength, labelWidth * 1.5));
        graphMargin.setTop(totalMargin.getTop() - labelHeight);
        graphMargin.setBottom(totalMargin.getBottom() + labelHeight + bigSegmentationLength);
        return graphMargin;
    }
    //endregion

    //region Interpolation

    /** y at x on the line through (x1, y1) and (x2, y2). */
    public static long interpolation(long x, long x1, long y1, long x2, long y2) {
        if (x1 == x2) {
            return y1;
        }
        return y1 + Math.round((double) (x - x1) * (y2 - y1) / (x2 - x1));
    }

    /** y at x on the line through (x1, y1) and (x2, y2). */
    public static double interpolation(double x, double x1, double y1, double x2, double y2) {
        if (x1 == x2) {
            return y1;
        }
        return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
    }
    //endregion

    //region Virtual and real frequency

    // With a frequency merge the ranges are laid end to end on the axis, starting at the start of the first range
    // ("virtual" frequency). Below the first range, and beyond the end of the last one, the axis runs 1:1.

    public static long virtualFrequencyToReal(RenderingBuffer buffer, long frequency) {
        return virtualFrequencyToReal(getFrequencyMerge(buffer), frequency);
    }

    public static long virtualFrequencyToReal(SettingsManager settingsManager, long frequency) {
        return virtualFrequencyToReal(settingsManager.getActiveFrequencyMerge(), frequency);
    }

    public static long realFrequencyToVirtual(RenderingBuffer buffer, long frequency) {
        return realFrequencyToVirtual(getFrequencyMerge(buffer), frequency);
    }

    public static long realFrequencyToVirtual(SettingsManager settingsManager, long frequency) {
        return realFrequencyToVirtual(settingsManager.getActiveFrequencyMerge(), frequency);
    }

    private static FrequencyMerge getFrequencyMerge(RenderingBuffer buffer) {
        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        return updateData == null ? null : updateData.getFrequencyMerge();
    }

    private static long virtualFrequencyToReal(FrequencyMerge frequencyMerge, long frequency) {
        ArrayList<FrequencyMergeRange> ranges = frequencyMerge == null ? null : frequencyMerge.ranges;
        if (ranges == null || ranges.isEmpty()) {
            return frequency;
        }
        long virtualStart = ranges.get(0).getStart();
        if (frequency <= virtualStart) {
            return frequency;
        }
        for (FrequencyMergeRange range : ranges) {
            long length = range.getStop() - range.getStart();
            if (frequency <= virtualStart + length) {
                return range.getStart() + (frequency - virtualStart);
            }
            virtualStart += length;
        }
        return ranges.get(ranges.size() - 1).getStop() + (frequency - virtualStart);
    }

    private static long realFrequencyToVirtual(FrequencyMerge frequencyMerge, long frequency) {
        ArrayList<FrequencyMergeRange> ranges = frequencyMerge == null ? null : frequencyMerge.ranges;
        if (ranges == null || ranges.isEmpty()) {
            return frequency;
        }
        long virtualStart = ranges.get(0).getStart();
        if (frequency <= virtualStart) {
            return frequency;
        }
        for (FrequencyMergeRange range : ranges) {
            if (frequency < range.getStart()) {
                // between two ranges: the joint of the two on the axis
                return virtualStart;
            }
            long length = range.getStop() - range.getStart();
            if (frequency <= range.getStop()) {
                return virtualStart + (frequency - range.getStart());
            }
            virtualStart += length;
        }
        return virtualStart + (frequency - ranges.get(ranges.size() - 1).getStop());
    }
    //endregion

    //region Formatting

    /** 0 = Hz, 1 = kHz, 2 = MHz, 3 = GHz: the largest unit the value reaches; divider is the value of 1 MHz. */
    public static int getFrequencyShortFormat(long value, long divider) {
        long absValue = Math.abs(value);
        if (absValue >= divider * 1000) {
            return 3;
        }
        if (absValue >= divider) {
            return 2;
        }
        if (absValue >= divider / 1000) {
            return 1;
        }
        return 0;
    }

    /**
     * The value in the unit of the format (see getFrequencyShortFormat), to 6 decimals without trailing zeros
     * (kHz steps in GHz: the value fields are sized for a dozen characters).
     */
    public static String getFrequencyStringValue(long value, int format, long divider) {
        BigDecimal unit;
        switch (format) {
            case 0:
                unit = BigDecimal.valueOf(divider).movePointLeft(6);
                break;
            case 1:
                unit = BigDecimal.valueOf(divider).movePointLeft(3);
                break;
            case 2:
                unit = BigDecimal.valueOf(divider);
                break;
            default:
                unit = BigDecimal.valueOf(divider).movePointRight(3);
                break;
        }
        BigDecimal result = BigDecimal.valueOf(value).divide(unit, 6, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.signum() == 0 ? "0" : result.toPlainString();
    }
    //endregion

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Checksum of a firmware block: the sum of its bytes taken as unsigned values. */
    public static int getSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
