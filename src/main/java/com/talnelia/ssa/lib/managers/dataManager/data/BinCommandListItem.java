/*
 * Command entry that also holds a byte array reference, a public part index and a parts-count
 * update flag.
 */
package com.talnelia.ssa.lib.managers.dataManager.data;

import com.talnelia.ssa.lib.events.Handler;

public class BinCommandListItem extends CommandListItem {
    private final byte[] _dataPart;
    public int dataPartIndex;
    public boolean updatePartsCount;

    public BinCommandListItem(Handler completeHandler) {
        super(completeHandler);
        _dataPart = null;
        dataPartIndex = 0;
        updatePartsCount = false;
    }

    /**
     * dataPartIndex and updatePartsCount keep Java defaults, 0 and false, as in the other
     * constructor.
     */
    public BinCommandListItem(Handler completeHandler, byte[] dataPart){
        super(completeHandler);
        _dataPart = dataPart;
    }

    public byte[] getDataPart(){ return _dataPart;}
}
