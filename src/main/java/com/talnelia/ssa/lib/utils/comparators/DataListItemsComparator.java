/*
 * Orders data list items by ascending frequency, returning 1, 0 or -1 from direct comparisons
 * rather than subtraction, so items with equal frequency compare as 0.
 */
package com.talnelia.ssa.lib.utils.comparators;

import com.talnelia.ssa.lib.entries.dataList.DataListItem;

import java.util.Comparator;

public class DataListItemsComparator implements Comparator<DataListItem> {
    @Override
    public int compare(DataListItem dataListItem, DataListItem otherItem) {
        return (dataListItem.frequency > otherItem.frequency) ? 1 : ((dataListItem.frequency == otherItem.frequency) ? 0 : -1);
    }
}
