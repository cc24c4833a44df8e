/*
 * Names four normalization kinds; the enum carries no data or behavior.
 */
package com.talnelia.ssa.lib.managers.components.data.enums;

public enum NormalizationType
{
    S21Normalization,
    ShortNormalization,
    OpenNormalization,
    LoadNormalization
}
