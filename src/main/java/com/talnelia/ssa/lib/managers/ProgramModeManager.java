/*
 * Keeps one process-wide bit mask that records which kinds of device are connected and which data
 * are loaded, and tells registered handlers whenever that mask really changes. Connect and
 * disconnect calls turn a device type code into one bit from 2 to 256, and the file and
 * frequency-merge calls set or clear 1024 and 2048. setBit and resetBit are the only writers, and
 * each notifies only when the bit actually flips. The static is* predicates classify a mask passed
 * in, usually from getProgramMode, by which of bits 2 to 256 are set.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.events.Handler;

import java.util.ArrayList;

public class ProgramModeManager {
    // Bit set of connected devices and loaded data; bit 1 means no device.
    private int _programMode = 1;
    private final ArrayList<Handler> _programModeChangeHandlers = new ArrayList<>();

    /**
     * Created on first call to getInstance, so every caller shares the same mask and handler list.
     */
    private static ProgramModeManager _instance;

    public static ProgramModeManager getInstance(){
        if(_instance == null){
            _instance = new ProgramModeManager();
        }
        return _instance;
    }

    private ProgramModeManager(){

    }

    /**
     * Maps pairs of codes to one bit: 1 or 3 give 2, 4 or 6 give 4, and so on up to 22 or 24,
     * which give 256. Any other code, such as 2 or 0, keeps the value 1. Example: deviceType 9
     * gives 8, so a mask of 1 becomes 9 and the handlers are notified.
     */
    public void onDeviceConnect(int deviceType){
        int connectedDevice = 1;
        switch (deviceType){
            case 1:
            case 3:
                connectedDevice = 2;
                break;
            case 4:
            case 6:
                connectedDevice = 4;
                break;
            case 7:
            case 9:
                connectedDevice = 8;
                break;
            case 10:
            case 12:
                connectedDevice = 16;
                break;
            case 13:
            case 15:
                connectedDevice = 32;
                break;
            case 16:
            case 18:
                connectedDevice = 64;
                break;
            case 19:
            case 21:
                connectedDevice = 128;
                break;
            case 22:
            case 24:
                connectedDevice = 256;
                break;
        }
        // 1 is the value left when no case matched, so unknown codes change nothing and send no
        // notification.
        if(connectedDevice == 1){
            return;
        }
        setBit(connectedDevice);
    }

    /**
     * Uses the same table as onDeviceConnect; the two must stay in step, or a bit set on connect
     * would never be cleared on disconnect.
     */
    public void onDeviceDisconnect(int deviceType){
        int disconnectedDevice = 1;
        switch (deviceType){
            case 1:
            case 3:
                disconnectedDevice = 2;
                break;
            case 4:
            case 6:
                disconnectedDevice = 4;
                break;
            case 7:
            case 9:
                disconnectedDevice = 8;
                break;
            case 10:
            case 12:
                disconnectedDevice = 16;
                break;
            case 13:
            case 15:
                disconnectedDevice = 32;
                break;
            case 16:
            case 18:
                disconnectedDevice = 64;
                break;
            case 19:
            case 21:
                disconnectedDevice = 128;
                break;
            case 22:
            case 24:
                disconnectedDevice = 256;
                break;
        }
        if(disconnectedDevice == 1){
            return;
        }
        resetBit(disconnectedDevice);
    }

    /**
     * Returns early when the bit is already set, so a repeated connect for the same device sends
     * no second notification.
     */
    private void setBit(int bit)
    {
        if ((_programMode & bit) != 0) {
            return;
        }
        _programMode |= bit;
        sendProgramModeChangedEventMessage();
    }

    /**
     * Example: with mask 0x403, resetBit(2) leaves 0x401 and notifies; calling it again returns
     * early because bit 2 is already clear.
     */
    private void resetBit(int bit)
    {
        if ((_programMode & bit) == 0) {
            return;
        }
        _programMode &= ~bit;
        sendProgramModeChangedEventMessage();
    }

    /**
     * The data bits 1024 and 2048 lie outside bits 2 to 256, so they never change what the is*
     * predicates report.
     */
    void onFileLoaded() {
        setBit(1024);
    }

    void onFileUnloaded() {
        resetBit(1024);
    }

    void onFrequencyMergeLoaded() {
        setBit(2048);
    }

    void onFrequencyMergeUnloaded() {
        resetBit(2048);
    }

    public int getProgramMode(){
        return _programMode;
    }

    /**
     * Handlers are appended without a duplicate check and cannot be removed here, so a handler
     * added twice gets two messages for each change.
     */
    public void addProgramModeChangedHandler(Handler modeChangedCallback){
        _programModeChangeHandlers.add(modeChangedCallback);
    }

    /**
     * Sends an empty message with code 0 to every handler in the order they were added; the new
     * mask is not in the message, so receivers read it through getProgramMode.
     */
    private void sendProgramModeChangedEventMessage() {
        for (int i = 0; i < _programModeChangeHandlers.size(); i++) {
            Handler handler = _programModeChangeHandlers.get(i);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * True when none of bits 2 to 256 is set; bits 1, 1024 and 2048 are ignored. Example: 1025,
     * which is 1 plus 1024, gives true.
     */
    public static boolean isDisconnected(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    /**
     * True only when bit 2 is the single device bit set. Example: 3 gives true, but 7 (bits 2 and
     * 4) gives false and is matched by isAnalyzerAndGenerator instead.
     */
    public static boolean isAnalyzer(int programMode){
        return (programMode & 2)  != 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isGenerator(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) != 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    /**
     * The only predicate that accepts two device bits, 2 and 4 together. Any other pair, such as 2
     * and 8, matches none of these predicates.
     */
    public static boolean isAnalyzerAndGenerator(int programMode){
        return (programMode & 2)  != 0 &&
                (programMode & 4) != 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    /**
     * Each of this and the following predicates requires exactly one device bit: 8, 0x10, 0x20,
     * 0x40, 0x80 and 0x100 in turn. All the others among 2 to 256 must be clear.
     */
    public static boolean isTrackingGenerator(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) != 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isTrackingGeneratorBP(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) != 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isTrackingGeneratorCalibrator(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) != 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isTrackingGeneratorWithoutAmplifier(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) != 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isUniversalDevice(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) != 0 &&
                (programMode & 0x100) == 0;
    }

    public static boolean isUniversalCalibratorDevice(int programMode){
        return (programMode & 2)  == 0 &&
                (programMode & 4) == 0 &&
                (programMode & 8) == 0 &&
                (programMode & 0x10) == 0 &&
                (programMode & 0x20) == 0 &&
                (programMode & 0x40) == 0 &&
                (programMode & 0x80) == 0 &&
                (programMode & 0x100) != 0;
    }



}
