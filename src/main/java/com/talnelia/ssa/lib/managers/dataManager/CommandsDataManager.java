/*
 * Turns high-level requests into queued CommandListItem objects, and turns the text replies of
 * completed commands into messages for the callers' handlers. Each builder fills a header and a
 * request from string resources, picks a numeric device type from the program-mode bit mask, and
 * passes the command to pushCommand in the base class. For every reply line the base class calls
 * onCommandResponseReceive, then onCommandComplete or onCommandFail. onCommandComplete matches the
 * header against resource strings and routes the command to a parser, which posts a Message to the
 * command's complete handler, usually with null or -1 when the reply is empty or bad. A firmware
 * update splits the binaries into BinCommandListItem parts whose progress is kept in the settings
 * manager, and diagnostics replies stream to a handler registered separately.
 */
package com.talnelia.ssa.lib.managers.dataManager;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dataManager.data.BinCommandListItem;
import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;
import com.talnelia.ssa.lib.managers.enums.DataManagerEventEnum;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Abstract layer over BaseDataManager that builds commands and parses their replies. The queue,
 * the transport and the settings come from the base class through pushCommand, _commandList and
 * _settingsManager, which this class uses without owning.
 */
abstract class CommandsDataManager extends BaseDataManager {

    private static final String TAG = CommandsDataManager.class.getSimpleName();

	/**
	 * Receives diagnostics events: what 1 when a diagnostics command completes, and what 2
	 * carrying one reply line for each streamed line, with arg1 0 for general diagnostics and 1
	 * for tracking-generator diagnostics. It stays null until initDiagnosticsHandler is called,
	 * and those events are dropped until then.
	 */
	private Handler _diagnosticsHandler;

    /**
     * Parts of the latest application binary and updater binary built by sendBin. Each list is
     * replaced by a new one at the start of its own sendBin call, so only the parts of the most
     * recent upload are kept here.
     */
    private ArrayList<CommandListItem> _applicationBinBuf = new ArrayList<>();
    private ArrayList<CommandListItem> _updaterBinBuf = new ArrayList<>();

    /**
     * Runs after the base class reports that a command was sent. If the command is a firmware
     * part, its raw bytes follow as a second send to the same device type with the false flag. The
     * test compares the exact class, so a subclass of BinCommandListItem does not take this path,
     * and a part whose data is null sends nothing more.
     */
    void onSuccessCommandSending(CommandListItem command) {
		super.onSuccessCommandSending(command);

        if (command != null && command.getClass() == BinCommandListItem.class) {
			BinCommandListItem binCommandListItem = (BinCommandListItem) command;
            byte[] dataPart = binCommandListItem.getDataPart();
            if (dataPart != null) {
                sendMessage(binCommandListItem.deviceType, false, dataPart);
            }
        }
	}

    /**
     * Called once per reply line. Lines for the general and tracking-generator diagnostics
     * commands go straight to the diagnostics handler and never enter command.response. Every
     * other command collects its lines in arrival order for the completion parsers below.
     */
    protected void onCommandResponseReceive(CommandListItem command, String message) {
        if (command.header.contentEquals(getString("start_diagnostics_command_header"))) {
			sendDiagnosticsMessage(message);
			// Stamps wall-clock milliseconds on every streamed line, so the command's
			// last-response time follows the most recent diagnostics output rather than the time
			// the command was sent.
			command.lastResponseTime = new Date().getTime();
		} else if (command.header.contentEquals(getString("start_tracking_generator_diagnostics_command_header")) || command.header.contentEquals(getString("start_tracking_generator_lock_diagnostics_command_header"))) {
            sendTrackingGeneratorDiagnosticsMessage(message);
			command.lastResponseTime = new Date().getTime();
		} else {
            // The parsers read these lines by position. The device-id parser, for example, needs
            // exactly three of them, and most others use only the first.
            command.response.add(message);
        }
    }

	/**
	 * Routes a finished command by comparing its header with each resource header in turn, and the
	 * first match wins. The analyzer and generator forms of both calibration queries share one
	 * parser. Each getString call resolves the header again for every completed command.
	 */
	protected void onCommandComplete(CommandListItem command) {
		if (command.header.contentEquals(getString("get_version_command_header"))) {
            onGetVersionCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_stand_by_time_out_command_header"))) {
            onGetStandByTimeOutCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_use_stand_by_command_header"))) {
            onGetUseStandByCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_analyzer_calibration_frequency_list_command_header"))) {
            onGetCalibrationFrequencyListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_generator_calibration_frequency_list_command_header"))) {
            onGetCalibrationFrequencyListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_analyzer_calibration_list_command_header"))) {
            onGetCalibrationListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_generator_calibration_list_command_header"))) {
            onGetCalibrationListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_device_type_command_header"))) {
            onGetDeviceTypeCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_device_id_command_header"))) {
            onGetDeviceIdCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_reference_clk_value_command_header"))) {
            onGetReferenceClkValueCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_version_updated_command_header"))) {
            onGetVersionUpdatedCommandComplete(command);
		} else if (command.header.contentEquals(getString("write_new_application_part_command_header"))) {
            onWriteNewApplicationPartCommandComplete(command);
		} else if (command.header.contentEquals(getString("start_diagnostics_command_header"))
                   || command.header.contentEquals(getString("start_tracking_generator_diagnostics_command_header"))
                   || command.header.contentEquals(getString("start_tracking_generator_lock_diagnostics_command_header"))) {
            // The three diagnostics headers that stream in onCommandResponseReceive also finish
            // here, with a single what-1 event to the diagnostics handler.
            onStartDiagnosticsCommandComplete();
		} else if (command.header.contentEquals(getString("get_feature_list_command_header"))) {
            onGetFeatureListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_feature_trial_left_command_header"))) {
            onGetFeatureTrialListCommandComplete(command);
		} else if (command.header.contentEquals(getString("get_voltage_command_header"))) {
            onGetVoltageCommandComplete(command);
		} else if (command.getCompleteHandler() != null && !command.header.contentEquals(getString("set_attenuation_command_header"))) {
            command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
        }

        // Runs last, after the matching parser has posted its message, whichever branch was taken.
        super.onCommandComplete(command);
	}

	/**
	 * A failed firmware part, whether application or updater, moves the state machine to
	 * RESTART_COMMAND and skips the failure handling of the base class. Every other command fails
	 * through the base class.
	 */
	protected void onCommandFail(CommandListItem command) {
		if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
            String message = "Command fail";
            Log.i(TAG, message);
        }
		if (command.header.contentEquals(StringManager.instance().getString("write_new_application_part_command_header")) || command.header.contentEquals(StringManager.instance().getString("write_new_updater_part_command_header"))) {
			changeState(DataManagerEventEnum.RESTART_COMMAND);
		} else {
			super.onCommandFail(command);
		}
	}

	/**
	 * Posts the first reply line unchanged as the message object, with what 0 and arg1 -1. Later
	 * lines are ignored, and a reply with no lines posts a null object.
	 */
	private void sendStringResponse(CommandListItem command) {
		if (command.response.size() == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			String stringValue = command.response.get(0);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, stringValue).sendToTarget();
            }
		} catch (Exception e) {
            // Any exception while reading the line still posts a message with a null object, so a
            // waiting caller always hears back once the handler is set.
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * Parses the first reply line after removing every space and posts the value as arg1, so "1
	 * 024" becomes "1024" and arg1 is 1024. A missing or empty reply posts arg1 -1, while a line
	 * that fails to parse posts arg1 0, the same value as a real zero.
	 */
	private void sendIntegerResponse(CommandListItem command) {
		if (command.response == null || command.response.size() <= 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			// Only the space character is removed. Any other whitespace stays in the string and
			// makes parseInt throw, which leads to the arg1 0 path.
			String stringValue = command.response.get(0).replace(" ","");
			int integerValue = Integer.parseInt(stringValue);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, integerValue, -1, null).sendToTarget();
            }
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, 0, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * The version reaches the caller as the raw first reply line, with its spaces kept.
	 */
	private void onGetVersionCommandComplete(CommandListItem command) {
        sendStringResponse(command);
	}

	/**
	 * The stand-by timeout arrives as an integer in arg1, following the empty and parse-failure
	 * rules of sendIntegerResponse.
	 */
	private void onGetStandByTimeOutCommandComplete(CommandListItem command) {
        sendIntegerResponse(command);
	}

	/**
	 * An empty reply is turned into "0" in the command's own response list. The handler then gets
	 * arg1 0 instead of the -1 that sendIntegerResponse posts when there are no lines.
	 */
	private void onGetUseStandByCommandComplete(CommandListItem command) {
		if(command.response.isEmpty()) {
			command.response.add("0");
		}
        sendIntegerResponse(command);
	}

	/**
	 * Each reply line, with its spaces removed, is one frequency parsed as a long and kept in
	 * reply order, so the lines "1 000" and "2000" give [1000, 2000]. A single line that cannot be
	 * parsed throws away the whole list and posts null, and an empty reply also posts null.
	 */
	private void onGetCalibrationFrequencyListCommandComplete(CommandListItem command) {
		int count = command.response.size();
		if (count == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			String stringValue;
			ArrayList<Long> frequencyList = new ArrayList<Long>();
			for (int i = 0; i < count; i++) {
				stringValue = command.response.get(i);
				stringValue = stringValue.replace(" ","");
				frequencyList.add(Long.parseLong(stringValue));
			}
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, frequencyList).sendToTarget();
            }
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * Each line reads "frequency k1 k2" with single spaces between. The frequency is multiplied by
	 * the horizontal divider, the base amplitude is k1 rounded, and the current amplitude is the
	 * base minus k2 rounded. For example, "100 12.6 2.4" with divider 1000 gives frequency 100000,
	 * base 13 and current 11. An empty reply posts an empty list, not null.
	 */
	private void onGetCalibrationListCommandComplete(CommandListItem command) {
		int count = command.response.size();
		if (count == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1,  new ArrayList<CalibrationData>()).sendToTarget();
            }
			return;
		}
		try {
			String stringValue;
			String[] parts;

			ArrayList<CalibrationData> calibrationDataList = new ArrayList<CalibrationData>();
			for (int i = 0; i < count; i++) {
				stringValue = command.response.get(i);
				// split(" ") makes an empty field for each extra space, so " 100 1 2" puts "" in
				// parts[0] and moves the numbers one place to the right.
				parts = stringValue.split(" ");
				float k1 = 0;
				float k2 = 0;
				// A bad or missing amplitude only leaves k1 and k2 at 0 for that line. A bad
				// frequency in parts[0] is not caught here: it reaches the outer catch, and the
				// whole list becomes null.
				try {
					// Math.round on a double already gives a whole number, so the second
					// Math.round below keeps the same value.
					k1 = Math.round(Double.valueOf(parts[1]));
					k2 = Math.round(Double.valueOf(parts[2]));
				} catch (Exception e) {
                    logException(e);
                }

				CalibrationData calibrationData = new CalibrationData();
				// The frequency field is parsed with no removal of spaces, and the divider read
				// here is the one the calibration writers divide by, so a read followed by a write
				// brings back the device's value.
				calibrationData.setFrequency(Long.valueOf(parts[0]) * _settingsManager.getDivider(OrientationEnum.HORIZONTAL));
				calibrationData.setBaseAmplitude(Math.round(k1));
				// The current amplitude is kept as an offset below the base. Base 13 with k2
				// rounded to 2 stores 11, and with k2 equal to 0 the two are the same.
				calibrationData.setCurrentAmplitude(calibrationData.getBaseAmplitude() - Math.round(k2));
				calibrationDataList.add(calibrationData);
			}
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1,  calibrationDataList).sendToTarget();
            }
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * The device type reaches the caller as an integer in arg1, where -1 means no reply and 0
	 * means a reply that could not be parsed.
	 */
	private void onGetDeviceTypeCommandComplete(CommandListItem command) {
        sendIntegerResponse(command);
    }

	/**
	 * Needs exactly three lines. Each line loses its spaces, and the three are joined with
	 * hyphens, so "12 34", "56" and "78" give "1234-56-78". Any other number of lines, or a null
	 * list, posts null.
	 */
	private void onGetDeviceIdCommandComplete(CommandListItem command) {
		if (command.response == null || command.response.size() != 3) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			String stringValue0 = command.response.get(0).replace(" ","");
			String stringValue1 = command.response.get(1).replace(" ","");
			String stringValue2 = command.response.get(2).replace(" ","");
			String deviceId = stringValue0 + "-" + stringValue1 + "-" + stringValue2;
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, deviceId).sendToTarget();
            }
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * The reference clock value arrives as an integer in arg1 through sendIntegerResponse.
	 */
	private void onGetReferenceClkValueCommandComplete(CommandListItem command) {
        sendIntegerResponse(command);
	}

	/**
	 * The updated-version flag arrives as an integer in arg1 through sendIntegerResponse.
	 */
	private void onGetVersionUpdatedCommandComplete(CommandListItem command) {
        sendIntegerResponse(command);
	}

	/**
	 * Moves the stored update progress to one past the index of the part that finished, so when
	 * part 0 completes the current index becomes 1. With the parts count set in
	 * insertApplicationBinCommandsToCommandList, this gives the progress as index over count.
	 * Updater parts are not routed here, so they do not move the index.
	 */
	private void onWriteNewApplicationPartCommandComplete(CommandListItem command) {
		BinCommandListItem binCommandListItem = (BinCommandListItem) command;

		if (binCommandListItem == null) {
			return;
		}
		_settingsManager.setCurrentUpdatePartsIndex(binCommandListItem.dataPartIndex + 1);
	}

	/**
	 * Sends the what-1 completion event to the diagnostics handler. The general diagnostics header
	 * and both tracking-generator headers share it.
	 */
	private void onStartDiagnosticsCommandComplete() {
		sendDiagnosticsMessage(1);
	}

	/**
	 * Rebuilds the feature list in the settings manager: it clears the list, adds one FeatureModel
	 * per line with the line's position as its id, then commits. For the lines "A" and "B" the
	 * features get ids 0 and 1. Success posts nothing to the complete handler. An empty reply or
	 * an exception posts null, and after an exception the list keeps only the features added
	 * before the failure, without a commit.
	 */
	private void onGetFeatureListCommandComplete(CommandListItem command) {
		int count = command.response.size();
		if (count == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			_settingsManager.clearFeaturesList();
			String stringValue;
			for (int i = 0; i < count; i++) {
				stringValue = command.response.get(i);
				FeatureModel fm = new FeatureModel(i, stringValue);
				_settingsManager.addFeature(fm);
			}
			_settingsManager.commitFeatureList();
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * Each line reads "id max left". Lines with fewer than three fields are skipped, and ids with
	 * no known FeatureModel are ignored. For "2 10 7", feature 2 gets max 10 and left 7. The
	 * lookups go through getFeatureModelById, so the feature list must already be loaded by the
	 * feature-list command, or every line is ignored.
	 */
	private void onGetFeatureTrialListCommandComplete(CommandListItem command) {
		if (command.response.size() == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
			for (String responseLine : command.response) {
				String[] responseParts = responseLine.split(" ");
				if (responseParts.length >= 3) {
					Integer featureId = Integer.parseInt(responseParts[0]);
					Integer trialMaxValue = Integer.parseInt(responseParts[1]);
					Integer trialTimeValue = Integer.parseInt(responseParts[2]);
					FeatureModel fm = _settingsManager.getFeatureModelById(featureId);
					if (fm != null) {
						fm.featureTrialMax = trialMaxValue;
						fm.featureTrialLeft = trialTimeValue;
						// A feature is marked as in trial once its max and left values differ, and
						// this code never clears the flag. A feature whose values are equal keeps
						// whatever flag it had.
						if (!fm.featureTrial && fm.featureTrialMax != fm.featureTrialLeft) {
							fm.featureTrial = true;
						}
					}
				}
			}
			// One update event is sent after all lines are applied, not one per feature. An
			// exception on any line skips this event, and the features updated before that line
			// keep their new values.
			_settingsManager.sendFeaturesTrialLeftUpdatedEventMessage();
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
        }
	}

	/**
	 * Passes the first reply line, as bytes in the platform default charset, to the overridable
	 * hook below. An empty reply, or an exception thrown from the hook, posts null to the complete
	 * handler.
	 */
	private void onGetVoltageCommandComplete(CommandListItem command) {
		if (command.response.size() == 0) {
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
			return;
		}
		try {
            byte[] message = command.response.get(0).getBytes();
            onGetVoltageCommandComplete(command, message);
		} catch (Exception e) {
            logException(e);
            if (command.getCompleteHandler() != null) {
                command.getCompleteHandler().obtainMessage(0, -1, -1, null).sendToTarget();
            }
		}
	}

	/**
	 * Does nothing by default, so a subclass supplies the voltage decoding. Only the first reply
	 * line arrives here, and any message to a handler on success is the subclass's job.
	 */
	protected void onGetVoltageCommandComplete(CommandListItem command ,byte[] message){}

	/**
	 * Logs only the exception's message, not its stack, and only when data-manager logging is on
	 * in the settings manager.
	 */
	private void logException(Exception e) {
        if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
            Log.i(TAG, e.getMessage());
        }
    }

	/**
	 * The public form queues the attenuation change with insert type -1 and no complete handler.
	 * What an insert value means is decided by pushCommand in the base class.
	 */
	public void setAttenuation(long attenuation) {
		setAttenuation(attenuation, -1);
	}
	private void setAttenuation(long attenuation, int insertType) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_attenuation_command_header");
		// The value sent is offset by 10000, so attenuation -30 becomes 9970 and 25 becomes 10025.
		// Any value above -10000 therefore goes out as a positive number.
		command.request = String.format(getString("set_attenuation_command"), 10000L + attenuation);
        // The device type comes from the first set bit in this order: 0x2 gives 3, 0x8 gives 9,
        // 0x40 gives 18, 0x10 gives 12, 0x20 gives 15, 0x80 gives 21, 0x100 gives 24, and
        // otherwise 0. Order matters when several bits are set: mode 0x48 has both 0x8 and 0x40
        // and gives 9. The mode is read again on each call, and many builders below repeat this
        // chain.
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command, insertType);
	}


	/**
	 * Without a device type, the generator chain in the three-argument private overload picks the
	 * device. With a device type it is used as given. Both public forms queue with insert type 1,
	 * unlike setAttenuation, which uses -1.
	 */
	public void setGeneratorAttenuation(long attenuation) {
        setGeneratorAttenuation(attenuation, null);
	}
	public void setGeneratorAttenuation(long attenuation, int deviceType) {
		setGeneratorAttenuation(attenuation, null, deviceType);
	}
	public void setGeneratorAttenuation(long attenuation, Handler completeHandler, int deviceType) {
		setGeneratorAttenuation(attenuation, 1, completeHandler, deviceType);
	}
	private void setGeneratorAttenuation(long attenuation, Handler completeHandler) {
        setGeneratorAttenuation(attenuation, 1, completeHandler);
	}
	/**
	 * Uses the caller's device type directly and skips the program-mode lookup.
	 */
	private void setGeneratorAttenuation(long attenuation, int insertType, Handler completeHandler, int deviceType) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("set_generator_attenuation_command_header");
		command.request = String.format(getString("set_generator_attenuation_command"), 10000L + attenuation);
		command.deviceType = deviceType;
		pushCommand(command, insertType);
	}
	/**
	 * Same order as the chain in setAttenuation, except that the first test is bit 0x4 giving 6
	 * instead of 0x2 giving 3. Mode 0x6 therefore gives 6 here but 3 in that chain, and a mode
	 * with only 0x2 set falls through to 0.
	 */
	private void setGeneratorAttenuation(long attenuation, int insertType, Handler completeHandler) {
        CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("set_generator_attenuation_command_header");
        command.request = String.format(getString("set_generator_attenuation_command"), 10000L + attenuation);
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

        pushCommand(command, insertType);
	}

	/**
	 * The clock value is formatted as given, with no offset, and queued through the default
	 * pushCommand overload without a handler.
	 */
	public void setReferenceClockValue(long value) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_reference_clk_value_command_header");
		command.request = String.format(getString("set_reference_clk_value_command"), value);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The reply is parsed by sendIntegerResponse, so the handler receives the clock value in arg1.
	 */
	public void getReferenceClockValue(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_reference_clk_value_command_header");
        command.request = getString("get_reference_clk_value_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Sends the flag as given. The matching read, getVersionUpdated, returns it as an integer in
	 * arg1.
	 */
	public void setVersionUpdated(int versionUpdated) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_version_updated_command_header");
		command.request = String.format(getString("set_version_updated_command"), versionUpdated);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The reply goes to sendIntegerResponse, so no reply gives arg1 -1 and an unparsable reply
	 * gives 0.
	 */
	public void getVersionUpdated(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_version_updated_command_header");
        command.request = getString("get_version_updated_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The frequency is sent as given, without the divider scaling that the calibration writers
	 * apply.
	 */
	public void setFrequency(long frequency) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_frequency_command_header");
		command.request = String.format(getString("set_frequency_command"), frequency);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

    /**
     * Uses the caller's device type directly. No parser matches this header, so a non-null handler
     * gets only the bare completion message.
     */
    public void setGeneratorFrequencyWithoutCalibration(long frequency, Handler completeHandler, int deviceType) {
        CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("set_generator_frequency_without_calibration_command_header");
        command.request = String.format(getString("set_generator_frequency_without_calibration_command"), frequency);
        command.deviceType = deviceType;
        pushCommand(command);
    }


	/**
	 * The device type comes from the generator chain, which starts with bit 0x4 giving 6.
	 */
	public void setGeneratorFrequencyWithoutCalibration(long frequency, Handler completeHandler) {
        CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("set_generator_frequency_without_calibration_command_header");
        command.request = String.format(getString("set_generator_frequency_without_calibration_command"), frequency);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
        pushCommand(command);
	}

	/**
	 * Builds the command through the overload that takes a device type, so no program-mode lookup
	 * happens.
	 */
	public void setGeneratorFrequency(long frequency, Handler completeHandler, int deviceType) {
        CommandListItem command = getGeneratorFrequencyCommand(frequency, completeHandler, deviceType);
        pushCommand(command);
	}

	public void setGeneratorFrequency(long frequency, Handler completeHandler) {
        CommandListItem command = getGeneratorFrequencyCommand(frequency, completeHandler);
        pushCommand(command);
	}

	/**
	 * Builds the command with the generator chain, then replaces its device type with the given
	 * one. The result matches setGeneratorFrequency called with the same device type.
	 */
	public void setTrackingGeneratorFrequency(long frequency, Handler completeHandler, int deviceType) {
        CommandListItem command = getGeneratorFrequencyCommand(frequency, completeHandler);
        command.deviceType= deviceType;
        pushCommand(command);
	}

    /**
     * Identical to the two-argument setGeneratorFrequency: same header, request and generator
     * chain.
     */
    public void setTrackingGeneratorFrequency(long frequency, Handler completeHandler) {
        CommandListItem command = getGeneratorFrequencyCommand(frequency, completeHandler);
        pushCommand(command);
    }

    /**
     * Shared builder for a set-generator-frequency command with a fixed device type. It only
     * builds the command, so queuing is left to the caller.
     */
    private CommandListItem getGeneratorFrequencyCommand(long frequency, Handler completeHandler, int deviceType) {
        CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("set_generator_frequency_command_header");
        command.request = String.format(getString("set_generator_frequency_command"), frequency);
        command.deviceType = deviceType;
        return command;
    }

    /**
     * Shared builder that picks the device type through the generator chain. The frequency is sent
     * unscaled.
     */
    private CommandListItem getGeneratorFrequencyCommand(long frequency, Handler completeHandler) {
        CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("set_generator_frequency_command_header");
        command.request = String.format(getString("set_generator_frequency_command"), frequency);
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

        return command;
    }

	/**
	 * Neither 0x2 nor 0x4 is tested here, so a mode with only those bits set sends to device type
	 * 0. Mode 0x4 alone, for example, gives 0 here but 6 in the generator chain.
	 */
	public void setUseGeneratorAutoOutputPower(long autoOutputPower) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_use_generator_auto_output_power_command_header");
		command.request = String.format(getString("set_use_generator_auto_output_power_command"), autoOutputPower);
		int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Uses the same chain as the auto-output-power setter, without the 0x2 and 0x4 tests. The
	 * power is formatted as given.
	 */
	public void setGeneratorOutputPower(int outputPower) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_generator_output_power_command_header");
		command.request = String.format(getString("set_generator_output_power_command"), outputPower);
		int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Sends the timeout unchanged. getStandByTimeOut reads it back as an integer.
	 */
	public void setStandByTimeOut(long standByTimeOut) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_stand_by_time_out_command_header");
		command.request = String.format(getString("set_stand_by_time_out_command"), standByTimeOut);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Parsed by sendIntegerResponse, so the timeout arrives in arg1, with -1 when there is no
	 * reply.
	 */
	public void getStandByTimeOut(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_stand_by_time_out_command_header");
        command.request = getString("get_stand_by_time_out_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Sends the value as given. The matching read treats an empty reply as 0.
	 */
	public void setUseStandBy(long useStandBy) {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("set_use_stand_by_command_header");
		command.request = String.format(getString("set_use_stand_by_command"), useStandBy);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The reply goes through onGetUseStandByCommandComplete, where an empty reply is reported as
	 * arg1 0 rather than -1.
	 */
	public void getUseStandBy(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_use_stand_by_command_header");
        command.request = getString("get_use_stand_by_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Has no handler and no parser, so completion reaches only the base class.
	 */
	public void standByOn() {
		CommandListItem command = new CommandListItem(null);
        command.header = getString("stand_by_on_command_header");
        command.request = getString("stand_by_on_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The reply goes to sendStringResponse, so the handler receives the first line as a String, or
	 * null.
	 */
	public void getVersion(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_version_command_header");
		command.request = getString("get_version_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Both binaries must be non-empty, or nothing is queued at all. The steps then run in this
	 * order: clear both pages, queue all updater parts, queue all application parts, then queue a
	 * reset. Only the application parts update the stored progress, through updatePartsCount true
	 * and their completion handler.
	 */
	public void update(byte[] newUpdaterPartsBin, byte[] newApplicationPartBin) {
		if (newUpdaterPartsBin == null || newUpdaterPartsBin.length == 0){
			return;
		}
		if (newApplicationPartBin == null || newApplicationPartBin.length == 0){
			return;
		}
		clearPage(getString("clear_new_updater_page_command_header"), getString("clear_new_updater_page_command"));
		clearPage(getString("clear_new_application_page_command_header"), getString("clear_new_application_page_command"));
		sendBin(getString("write_new_updater_part_command_header"), getString("write_new_updater_part_command"), newUpdaterPartsBin, false);
		sendBin(getString("write_new_application_part_command_header"), getString("write_new_application_part_command"), newApplicationPartBin, true);
		CommandListItem command = new CommandListItem(null);
		command.header = getString("reset_command_header");
		command.request = getString("reset_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Queues a page-clear command through the boolean pushCommand overload, the same one the
	 * firmware parts use.
	 */
	private void clearPage(String header, String request) {
		CommandListItem command = new CommandListItem(null);
		command.header = header;
		command.request = request;
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command, false);
	}

	/**
	 * Cuts data into parts of at most the configured part size and turns each part into a
	 * BinCommandListItem with its index and checksums. For 10 bytes and size 4, the parts are 4, 4
	 * and 2 bytes, with indices 0, 1 and 2. The parts are then pushed to the queue.
	 */
	private void sendBin(String header, String request, byte[] data, boolean updatePartsCount) {
		int i, j;
		int commandsCount = 0;
		int dataSize = data.length;
		// The part size is the loop step, so it must be positive for the loop to move forward.
		int updatePartsSize = _settingsManager.getUpdatePartsSize();
		// The running checksum starts as the sum of the whole binary and is sent unchanged with
		// part 0.
		int sum_all = Util.getSum(data);

		byte[] dataPart;
		CommandListItem command;
		// Resets the progress index before the parts exist. For application parts,
		// insertApplicationBinCommandsToCommandList sets it to 0 again after setting the count.
		_settingsManager.setCurrentUpdatePartsIndex(0);
		// Only the buffer that matches the header is replaced. Any other header builds parts that
		// are added to neither buffer and never queued.
		if (header.contentEquals(StringManager.instance().getString("write_new_application_part_command_header"))) {
			_applicationBinBuf = new ArrayList<CommandListItem>();
		} else if (header.contentEquals(StringManager.instance().getString("write_new_updater_part_command_header"))) {
			_updaterBinBuf = new ArrayList<CommandListItem>();
		}
		commandsCount = 0;

		for (i = 0; i < dataSize; i = i + j) {
			j = updatePartsSize;
			// The last part takes whatever is left, so its length can be shorter than the part
			// size.
			if (dataSize - i < j) {
				j = dataSize - i;
			}
			dataPart = new byte[j];
			System.arraycopy(data, i, dataPart, 0, j);
			int sum = Util.getSum(dataPart);
			// From part 1 on, the running checksum is XORed with each part's sum. With whole sum S
			// and part sums s1 and s2, part 1 carries S^s1 and part 2 carries S^s1^s2.
			if (i != 0) {
				sum_all = sum_all ^ sum;
			}

			command = new BinCommandListItem(null, dataPart);
			command.header = header;
			// Format arguments, in order: part length, part index, this part's sum, the running
			// checksum, and the total binary length.
			command.request = String.format(request, dataPart.length, commandsCount, sum, sum_all, data.length);
			((BinCommandListItem) command).dataPartIndex = commandsCount++;
			((BinCommandListItem) command).updatePartsCount = updatePartsCount;
            int programMode = ProgramModeManager.getInstance().getProgramMode();

            if ((programMode & 2) != 0) {
                command.deviceType = 3;
            } else if ((programMode & 8) != 0) {
                command.deviceType = 9;
            } else if ((programMode & 0x40) != 0) {
                command.deviceType = 18;
            } else if ((programMode & 0x10) != 0) {
                command.deviceType = 12;
            } else if ((programMode & 0x20) != 0) {
                command.deviceType = 15;
            } else if ((programMode & 0x80) != 0) {
                command.deviceType = 21;
            } else if ((programMode & 0x100) != 0) {
                command.deviceType = 24;
            } else {
                command.deviceType = 0;
            }

			if (header.contentEquals(StringManager.instance().getString("write_new_application_part_command_header"))) {
				_applicationBinBuf.add(command);

			} else if (header.contentEquals(StringManager.instance().getString("write_new_updater_part_command_header"))) {
				_updaterBinBuf.add(command);
			}
		}
		// The buffer is queued only after every part is built, so a part-building exception queues
		// none of this binary's parts.
		if (header.contentEquals(StringManager.instance().getString("write_new_application_part_command_header"))) {
			insertApplicationBinCommandsToCommandList();

		} else if (header.contentEquals(StringManager.instance().getString("write_new_updater_part_command_header"))) {
			insertUpdaterBinCommandsToCommandList();
		}
	}

	/**
	 * Records the number of parts and resets the index before queuing. With 3 parts, progress
	 * starts at 0 of 3 and reaches 3 of 3 when part 2 completes.
	 */
	private void insertApplicationBinCommandsToCommandList() {
		_settingsManager.setUpdatePartsCount(_applicationBinBuf.size());
		_settingsManager.setCurrentUpdatePartsIndex(0);
		for (CommandListItem c : _applicationBinBuf) {
			pushCommand(c, false);
		}
	}

	/**
	 * Queues the updater parts without setting a parts count, so the progress values are left as
	 * sendBin set them.
	 */
	private void insertUpdaterBinCommandsToCommandList() {
		for (CommandListItem c : _updaterBinBuf) {
			pushCommand(c, false);
		}
	}

	/**
	 * The reply goes to the shared frequency-list parser, which posts a List of Long or null.
	 */
	public void getAnalyzerCalibrationFrequencyList(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_analyzer_calibration_frequency_list_command_header");
        command.request = getString("get_analyzer_calibration_frequency_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The reply goes to the shared calibration-list parser. An empty reply gives an empty list,
	 * and any bad frequency gives null.
	 */
	public void getAnalyzerCalibrationList(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_analyzer_calibration_list_command_header");
        command.request = getString("get_analyzer_calibration_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Uses the generator chain, so mode 0x4 sends this query to device 6.
	 */
	public void getGeneratorCalibrationFrequencyList(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_generator_calibration_frequency_list_command_header");
        command.request = getString("get_generator_calibration_frequency_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Uses the generator chain and the same parser as the analyzer calibration list.
	 */
	public void getGeneratorCalibrationList(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("get_generator_calibration_list_command_header");
        command.request = getString("get_generator_calibration_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Queues one update command per entry, then one write command that carries the handler, so
	 * only the write signals completion. Frequencies are divided by the horizontal divider, the
	 * reverse of the scaling on read: 100000 with divider 1000 goes back to 100, and 100500 also
	 * becomes 100 because the division is integer division. A null list queues nothing.
	 */
	public void writeAnalyzerCalibration(Handler completeHandler, ArrayList<CalibrationData> calibrationList){
		if (calibrationList == null) {
			return;
		}
		for (int i = 0; i < calibrationList.size(); i++) {
			CalibrationData cd = calibrationList.get(i);
            updateAnalyzerCalibration(
                    cd.getFrequency() / _settingsManager.getDivider(OrientationEnum.HORIZONTAL),
                    cd.getBaseAmplitude(),
                    cd.getCurrentAmplitude()
            );
			// The changed flag is cleared as soon as the entry's command is queued, not when the
			// device confirms it.
			cd.changed = false;
		}
        writeAnalyzerCalibration(completeHandler);
	}

	/**
	 * Both amplitudes get the same 10000 offset as the attenuation commands, so base 13 goes out
	 * as 10013 and current -2 as 9998.
	 */
	private void updateAnalyzerCalibration(long freq, long base_amplitude, long current_amplitude){
		base_amplitude = 10000L + base_amplitude;
		current_amplitude = 10000L + current_amplitude;
		CommandListItem command = new CommandListItem(null);
		command.header = getString("update_analyzer_calibration_data_command_header");
		command.request = String.format(getString("update_analyzer_calibration_data_command"), freq, base_amplitude, current_amplitude);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Queued after all the update commands from the public writer, and it is the only command in
	 * that sequence with a handler.
	 */
	private void writeAnalyzerCalibration(Handler completeHandler){
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("write_analyzer_calibration_data_command_header");
        command.request = getString("write_analyzer_calibration_data_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * No parser matches this header, so a non-null handler gets the bare completion message.
	 */
	public void resetAnalyzerCalibrationList(Handler completeHandler){
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("reset_analyzer_calibration_list_command_header");
        command.request = getString("reset_analyzer_calibration_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Follows the same steps as writeAnalyzerCalibration: per-entry updates scaled by the divider,
	 * flags cleared when queued, then one write that carries the handler.
	 */
	public void writeGeneratorCalibration(Handler completeHandler, ArrayList<CalibrationData> calibrationList){
		if (calibrationList == null) {
			return;
		}
		for (int i = 0; i < calibrationList.size(); i++) {
			CalibrationData cd = calibrationList.get(i);
            updateGeneratorCalibration(
                    cd.getFrequency() / _settingsManager.getDivider(OrientationEnum.HORIZONTAL),
                    cd.getBaseAmplitude(),
                    cd.getCurrentAmplitude()
            );
			cd.changed = false;
		}
        writeGeneratorCalibration(completeHandler);
	}

	/**
	 * The generator update and write commands use the chain without 0x2 and 0x4, while the
	 * generator reads and the reset use the 0x4 chain. With mode 0x4 alone, reads go to device 6
	 * but these writes go to device 0.
	 */
	private void updateGeneratorCalibration(long freq, long base_amplitude, long current_amplitude){
		base_amplitude = 10000L + base_amplitude;
		current_amplitude = 10000L + current_amplitude;
		CommandListItem command = new CommandListItem(null);
		command.header = getString("update_generator_calibration_data_command_header");
		command.request = String.format(getString("update_generator_calibration_data_command"), freq, base_amplitude, current_amplitude);
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

        pushCommand(command);
	}

	/**
	 * Uses the same chain as updateGeneratorCalibration, so the write goes to the same device as
	 * the updates before it.
	 */
	private void writeGeneratorCalibration(Handler completeHandler){
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("write_generator_calibration_data_command_header");
        command.request = getString("write_generator_calibration_data_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

		pushCommand(command);
	}

	/**
	 * Uses the generator chain that starts with 0x4, unlike the generator calibration writes.
	 */
	public void resetGeneratorCalibrationList(Handler completeHandler){
		CommandListItem command = new CommandListItem(completeHandler);
        command.header = getString("reset_generator_calibration_list_command_header");
        command.request = getString("reset_generator_calibration_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 4) != 0) {
            command.deviceType = 6;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The device type reported by the device arrives as an integer in arg1, through
	 * sendIntegerResponse.
	 */
	public void getDeviceType(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_device_type_command_header");
		command.request = getString("get_device_type_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Queued with insert type -1, like setAttenuation. The reply must have exactly three lines to
	 * produce an id.
	 */
	public void getDeviceId(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_device_id_command_header");
		command.request = getString("get_device_id_command");
		int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command, -1);
	}

	/**
	 * The three values are formatted into the request as given, with no offset. Completion reaches
	 * the handler only as the bare message.
	 */
	public void sendSecret(long secret1, long secret2, long secret3, Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("set_secret_command_header");
		command.request = String.format(getString("set_secret_command"), secret1, secret2, secret3);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The six values fill the request in parameter order, ending with the index. No parser matches
	 * this header, so the handler receives only the bare completion message, not a voltage.
	 */
	public void getPointVoltage2(long frequency, long span, long mechanicalAttenuation, long generatorAmplitude, long analyzerAttenuation, int index, Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_adc_point_voltage_2_command_header");
		command.request = String.format(getString("get_adc_point_voltage_2_command"), frequency, span, mechanicalAttenuation, generatorAmplitude, analyzerAttenuation, index);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Has no parser of its own, so the handler gets the bare completion message once the device
	 * finishes.
	 */
	public void writeAdcCalibrationData(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_write_adc_calibration_data_command_header");
		command.request = getString("get_write_adc_calibration_data_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Also has no parser, so completion is signalled with arg1 -1 and a null object.
	 */
	public void resetAdcCalibrationData(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_reset_adc_calibration_data_command_header");
		command.request = getString("get_reset_adc_calibration_data_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The voltage is sent as given. The handler gets only the bare completion message.
	 */
	public void calibrateBattery(long batteryVoltage, Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("calibrate_battery_command_header");
		command.request = String.format(getString("calibrate_battery_command"), batteryVoltage);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The handler is signalled only through the generic completion branch.
	 */
	public void resetBatteryCalibrationData(Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("get_reset_battery_calibration_data_command_header");
		command.request = getString("get_reset_battery_calibration_data_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Unlike the other builders, every set bit queues its own voltage query instead of only the
	 * first match, so mode 0x0A queues queries for devices 3 and 9. The queries are issued in the
	 * order the bits are tested here, with 0x40 and 0x4 last.
	 */
	public void getVoltage() {
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 2) != 0) {
            getVoltage(3);
        }

        if ((programMode & 8) != 0) {
            getVoltage(9);
        }

        if ((programMode & 0x10) != 0) {
            getVoltage(12);
        }

        if ((programMode & 0x20) != 0) {
            getVoltage(15);
        }

        if ((programMode & 0x80) != 0) {
            getVoltage(21);
        }

        if ((programMode & 0x100) != 0) {
            getVoltage(24);
        }

        if ((programMode & 0x40) != 0) {
            getVoltage(18);
        }

        if ((programMode & 4) != 0) {
            getVoltage(6);
        }
	}

	/**
	 * No handler is attached, and results reach the overridable hook only through
	 * onGetVoltageCommandComplete. The existence check is given only the header, not the device
	 * type.
	 */
	private void getVoltage(int deviceType) {
		CommandListItem command = new CommandListItem(null);
		String commandName = deviceType == 6 ? "get_generator_voltage_command" : "get_voltage_command"; // the generator has a code of its own
		command.header = getString(commandName + "_header");
		command.request = getString(commandName);
		command.deviceType = deviceType;
		if (!isCommandExistInList(command.header)) {
			pushCommand(command);
		}
	}

	/**
	 * No handler is attached. The reply rebuilds the feature list in the settings manager instead
	 * of being posted to a caller.
	 */
	public void getAvailableFeatures() {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("get_feature_list_command_header");
		command.request = getString("get_feature_list_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Must run after the feature list has loaded, because the trial parser changes only features
	 * already known by id.
	 */
	void getFeatureTrialLeft() {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("get_feature_trial_left_command_header");
		command.request = getString("get_feature_trial_left_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * The feature id and three codes fill the request in order. Completion reaches the handler
	 * only as the bare message.
	 */
	public void startTrialOnDevice(int featureId, int featureCode0, int featureCode1, int featureCode2, Handler completeHandler) {
		CommandListItem command = new CommandListItem(completeHandler);
		command.header = getString("start_feature_trial_command_header");
		command.request = String.format(getString("start_feature_trial_command"), featureId, featureCode0, featureCode1, featureCode2);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }
		pushCommand(command);
	}

	/**
	 * Replaces any earlier handler. Passing null stops all diagnostics events.
	 */
	public void initDiagnosticsHandler(Handler diagnosticsHandler) {
		_diagnosticsHandler = diagnosticsHandler;
	}

	/**
	 * Sends an empty message whose what is the event number, for example 1 when a diagnostics
	 * command completes.
	 */
	private void sendDiagnosticsMessage(int event) {
		if (_diagnosticsHandler != null) {
			_diagnosticsHandler.sendEmptyMessage(event);
		}
	}

	/**
	 * what 2 marks a streamed reply line, and arg1 0 marks it as coming from general diagnostics.
	 */
	private void sendDiagnosticsMessage(String message) {
		if (_diagnosticsHandler != null) {
			_diagnosticsHandler.obtainMessage(2, 0, -1, message).sendToTarget();
		}
	}

	/**
	 * Same as the general form, but arg1 1 tells the receiver the line came from
	 * tracking-generator diagnostics.
	 */
	private void sendTrackingGeneratorDiagnosticsMessage(String message) {
		if (_diagnosticsHandler != null) {
			_diagnosticsHandler.obtainMessage(2, 1, -1, message).sendToTarget();
		}
	}

	/**
	 * Stream commands are removed from the base command list before the diagnostics command is
	 * pushed, so it is queued after that removal. Its reply lines stream to the diagnostics
	 * handler, not to a complete handler.
	 */
	public void startDiagnostics() {
		CommandListItem command = new CommandListItem(null);
		command.header = getString("start_diagnostics_command_header");
		command.request = getString("start_diagnostics_command");
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

		_commandList.removeStreamCommands();
		pushCommand(command);
	}

	public void stopDiagnostics() {
	}

	/**
	 * Starts the metering form of the sweep, using the start_tracking_generator_diagnostics
	 * command.
	 */
	public void startTrackingGeneratorDiagnosticButtonClick() {
		startTrackingGeneratorDiagnostic(true);
	}

	/**
	 * Starts the lock form of the sweep, using the start_tracking_generator_lock_diagnostics
	 * command.
	 */
	public void startTrackingGeneratorLockDiagnosticButtonClick() {
		startTrackingGeneratorDiagnostic(false);
	}

	/**
	 * Splits the horizontal range into windows whose edges are multiples of 100 times the divider,
	 * counted up from 0 and clipped to the range. With limits 250 and 700 and divider 1, the
	 * windows are 250-300, 300-400, 400-500, 500-600 and 600-700, and the windows that end at or
	 * below 250 are skipped. A maximum at or below 0 sends nothing.
	 */
	private void startTrackingGeneratorDiagnostic(boolean getMetering) {
		long localStart = 0;
		long localFinish = 0;
		int index = 0;
		long divider = 100;

		long start = this._settingsManager.getMinLimit(OrientationEnum.HORIZONTAL);
		long finish = this._settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL);
		long step = divider * _settingsManager.getDivider(OrientationEnum.HORIZONTAL);

		while (localFinish < finish) {
			index++;
			localStart = localFinish;
			localFinish = index * step;

			if (localStart < start) {
				localStart = start;
			}
			if (localFinish > finish) {
				localFinish = finish;
			}
			// Skips windows that lie wholly below the range start once they are clipped.
			if (localStart >= localFinish) {
				continue;
			}
			sendTrackingGeneratorDiagnosticCommand(localStart, localFinish, getMetering);
		}
	}

	/**
	 * The sweep step is fixed at 50000 and the generator amplitude at 10000. The timeout, sample
	 * count and intermediate frequency come from the settings at send time. The arguments fill the
	 * request in this order: start, finish, step, timeout, averaging, intermediate frequency,
	 * amplitude.
	 */
	private void sendTrackingGeneratorDiagnosticCommand(long start, long finish, boolean getMetering) {
		long step = 50000;
		long timeOut = (long) _settingsManager.getFrequencySetTimeOut();
		long averaging = (long) _settingsManager.getSamplesCount();
		long startByteFrequency = _settingsManager.getIntermediateFrequency();
		long generatorAmplitude = 10000L;

		String header = getMetering ? getString("start_tracking_generator_diagnostics_command_header") : getString("start_tracking_generator_lock_diagnostics_command_header");
		String request = getMetering ? getString("start_tracking_generator_diagnostics_command") : getString("start_tracking_generator_lock_diagnostics_command");


		CommandListItem command = new CommandListItem(null);
		command.header = header;
		command.request = String.format(request, start, finish, step, timeOut, averaging, startByteFrequency, generatorAmplitude);
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            command.deviceType = 3;
        } else if ((programMode & 8) != 0) {
            command.deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            command.deviceType = 18;
        } else if ((programMode & 0x10) != 0) {
            command.deviceType = 12;
        } else if ((programMode & 0x20) != 0) {
            command.deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            command.deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            command.deviceType = 24;
        } else {
            command.deviceType = 0;
        }

		// Stream commands are removed again before each window's command is pushed.
		_commandList.removeStreamCommands();
		pushCommand(command);
	}

	/**
	 * Uses its own order: 0x4, 0x20, 0x80, 0x100, 0x10, 0x8, 0x40, otherwise 0. Mode 0x18 gives 12
	 * here, but the chain used by setAttenuation would give 9.
	 */
	public void generatorOn() {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        int deviceType = 0;

        if ((programMode & 4) != 0) {
            deviceType = 6;
        } else if ((programMode & 0x20) != 0) {
            deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            deviceType = 24;
        } else if ((programMode & 0x10) != 0) {
            deviceType = 12;
        } else if ((programMode & 8) != 0) {
            deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            deviceType = 18;
        }

        generatorOn(deviceType);
	}

    /**
     * Uses the device type as given, with no handler attached.
     */
    public void generatorOn(int deviceType) {
        CommandListItem command = new CommandListItem(null);
        command.header = getString("generator_on_command_header");
        command.request = getString("generator_on_command");
        command.deviceType = deviceType;
        pushCommand(command);
    }

	/**
	 * Picks the device with the same order as generatorOn, so on and off always go to the same
	 * device for a given mode.
	 */
	public void generatorOff() {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        int deviceType = 0;

        if ((programMode & 4) != 0) {
            deviceType = 6;
        } else if ((programMode & 0x20) != 0) {
            deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            deviceType = 24;
        } else if ((programMode & 0x10) != 0) {
            deviceType = 12;
        } else if ((programMode & 8) != 0) {
            deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            deviceType = 18;
        }

        generatorOff(deviceType);
	}

    public void generatorOff(int deviceType) {
        CommandListItem command = new CommandListItem(null);
        command.header = getString("generator_off_command_header");
        command.request = getString("generator_off_command");
        command.deviceType = deviceType;
        pushCommand(command);
    }

	/**
	 * Chooses the device with the generatorOn order, then sends the on or off command for
	 * frequency re-setting.
	 */
	public void setTrackingGeneratorFrequencyReSetting(boolean trackingGeneratorFrequencyReSetting) {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        int deviceType = 0;

        if ((programMode & 4) != 0) {
            deviceType = 6;
        } else if ((programMode & 0x20) != 0) {
            deviceType = 15;
        } else if ((programMode & 0x80) != 0) {
            deviceType = 21;
        } else if ((programMode & 0x100) != 0) {
            deviceType = 24;
        } else if ((programMode & 0x10) != 0) {
            deviceType = 12;
        } else if ((programMode & 8) != 0) {
            deviceType = 9;
        } else if ((programMode & 0x40) != 0) {
            deviceType = 18;
        }

        setTrackingGeneratorFrequencyReSetting(trackingGeneratorFrequencyReSetting, deviceType);
	}
	/**
	 * The flag selects both the header and the request, so only one of the two commands is ever
	 * queued per call.
	 */
	private void setTrackingGeneratorFrequencyReSetting(boolean trackingGeneratorFrequencyReSetting, int deviceType) {
		CommandListItem command = new CommandListItem(null);
        command.deviceType = deviceType;
		if (trackingGeneratorFrequencyReSetting) {
			command.header = getString("tracking_generator_frequency_re_setting_on_command_header");
			command.request = getString("tracking_generator_frequency_re_setting_on_command");
		} else {
			command.header = getString("tracking_generator_frequency_re_setting_off_command_header");
			command.request = getString("tracking_generator_frequency_re_setting_off_command");
		}
		pushCommand(command);
	}
}
