/*
 * Each instance binds one DmccCommands constant to decoder arguments and defaults, and run answers
 * a GET, SET or OTHER request for it. run picks a branch by where the constant's ordinal falls
 * among the ascending bounds in the inherited commandGroups array. It then either queries or
 * changes the BarcodeScanner decoder, or reads and writes static settings on CameraConnector,
 * PartialView and SolvilioCameraManager. Replies are strings: a value or ON/OFF for gets, empty
 * for success, or a status code such as 102 for a wrong parameter count or out-of-range value.
 * mw_command_arg2, mw_command_arg3 and minLengthEnabled are mutable per-instance state, so a later
 * GET reports what an earlier SET on the same instance stored.
 */
package com.solvilio.dataman.sdk;

import com.lormebex.BarcodeScanner;
import com.lormebex.cameramanager.SolvilioCameraManager;

/**
 * Command table entry and handler in one: the final fields fix which decoder code, subcode or flag
 * the entry touches, and run interprets b1..b3 against them. The class and its constructors have
 * package access, so instances are built only within this package.
 */
class CameraCommands extends CommonData {
	/**
	 * The four constructors differ only in how many defaults they take; arg_count records that
	 * number (0 to 3), and every default not supplied is set to -1. commandOrdinal is cached from
	 * cmd so run can compare it with the commandGroups bounds without calling ordinal() again.
	 */
	CameraCommands(DmccCommands cmd, int mw_arg1, int mw_arg2, boolean get, boolean set, boolean def, boolean reset) {
		command = cmd;
		commandOrdinal = cmd.ordinal();
		mw_command_arg1 = mw_arg1;
		mw_command_arg2 = mw_arg2;
		this.gets = get;
		this.sets = set;
		this.defaults = def;
		this.resets = reset;

		this.arg_count = 0;
		this.default1 = -1;
		this.default2 = -1;
		this.default3 = -1;
	}

	CameraCommands(DmccCommands cmd, int mw_arg1, int mw_arg2, boolean get, boolean set, boolean def, boolean reset, int default1) {
		command = cmd;
		commandOrdinal = cmd.ordinal();
		mw_command_arg1 = mw_arg1;
		mw_command_arg2 = mw_arg2;
		this.gets = get;
		this.sets = set;
		this.defaults = def;
		this.resets = reset;

		this.arg_count = 1;
		this.default1 = default1;
		this.default2 = -1;
		this.default3 = -1;
	}

	CameraCommands(DmccCommands cmd, int mw_arg1, int mw_arg2, boolean get, boolean set, boolean def, boolean reset, int default1, int default2) {
		command = cmd;
		commandOrdinal = cmd.ordinal();
		mw_command_arg1 = mw_arg1;
		mw_command_arg2 = mw_arg2;
		this.gets = get;
		this.sets = set;
		this.defaults = def;
		this.resets = reset;

		this.arg_count = 2;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = -1;
	}

	/**
	 * Three-default form, the only one that fills default3.
	 */
	CameraCommands(DmccCommands cmd, int mw_arg1, int mw_arg2, boolean get, boolean set, boolean def, boolean reset, int default1, int default2, int default3) {
		command = cmd;
		commandOrdinal = cmd.ordinal();
		mw_command_arg1 = mw_arg1;
		mw_command_arg2 = mw_arg2;
		this.gets = get;
		this.sets = set;
		this.defaults = def;
		this.resets = reset;

		this.arg_count = 3;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = default3;

	}

	/**
	 * The constant this entry handles; run switches on it inside each ordinal group.
	 */
	public final DmccCommands command;
	/**
	 * Decoder code identifier passed as the bcType argument to the symbology, subcode, flag and
	 * length calls; DECODER_CENTERING_WINDOW and DECODER_ROI_PERCENT instead use it as the first
	 * of their four window values.
	 */
	public final int mw_command_arg1;
	/**
	 * Not final: subcode and flag entries hand it to the decoder as a subcode or flag mask, while
	 * option, aimer, timeout, effort and orientation entries overwrite it on SET so the following
	 * GET can echo the stored value.
	 */
	public int mw_command_arg2;
	public final boolean gets;
	public final boolean sets;
	public final boolean defaults;
	public final boolean resets;
	/**
	 * Number of defaults the chosen constructor received; default1..default3 beyond that count
	 * hold -1.
	 */
	public final int arg_count;
	/**
	 * DEVICE_ID answers a GET with this value, so the device id is fixed at construction.
	 */
	public final int default1;
	public final int default2;
	public final int default3;

	/**
	 * Position of command in DmccCommands; run selects its branch from where this falls among the
	 * commandGroups bounds, so reordering the enum moves commands between branches.
	 */
	public final int commandOrdinal;

	/**
	 * True only when every bit of bcType is set in the decoder's active-code mask. For example,
	 * with active codes 0b0110 and bcType 0b0100 the AND gives 0b0100 and the result is true; with
	 * bcType 0b1100 it also gives 0b0100, which differs from bcType, so the result is false.
	 */
	private final boolean isBarcodeSymbologyActive(int bcType) {
		if ((BarcodeScanner.MWBgetActiveCodes() & bcType) == bcType)
			return true;
		else
			return false;
	}

	/**
	 * Same all-bits test as above, applied to the active subcode mask of code bcType.
	 */
	private final boolean isBarcodeSymbologySubcodeActive(int bcType, int bcSubType) {
		if ((BarcodeScanner.MWBgetActiveSubcodes(bcType) & bcSubType) == bcSubType)
			return true;
		else
			return false;
	}

	/**
	 * Same all-bits test against the flags currently set for code bcType; public, unlike the two
	 * checks above.
	 */
	public final boolean isBarcodeSymbologySettingActive(int bcType, int bcFlags) {
		if ((BarcodeScanner.MWBgetFlags(bcType) & bcFlags) == bcFlags)
			return true;
		else
			return false;
	}

	/**
	 * Clears each flag in codeArray for bcType one call at a time; an empty array leaves the
	 * decoder unchanged. The option handlers call this before enabling a single entry so that only
	 * one option of the listed set stays on.
	 */
	public static final void disableAllFlags(int bcType, int[] codeArray) {
		for (int c : codeArray) {
			BarcodeScanner.MWBdisableFlag(bcType, c);
		}
	}

	/**
	 * Upper length stored by the min/max branch; it is only echoed in GET replies and is never
	 * passed to the decoder here. 40 is the value reported before any SET.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * Whether the min/max entry applies its minimum to the decoder; GET reports it as ON or OFF.
	 */
	private boolean minLengthEnabled = true;

	/**
	 * Handles one request for this entry. b1..b3 are the request's numeric parameters and
	 * actualParamCount how many were supplied; a SET is accepted when the count equals what the
	 * command needs or is -1, and most GETs need a count of zero or less. Returns the reply text:
	 * a value for GETs, empty when a SET succeeded, 102 for a bad count or range, 101 for
	 * read-only entries, 104 when a per-type limit exceeds the total and 501 for TRIGGER and BEEP.
	 */
	public String run(Operation op, int b1, int b2, int b3, int actualParamCount) {
		// An empty reply means success; every error path replaces it, and operations a branch does
		// not handle also return it unchanged.
		String out = "";
		boolean enabled;

		//Enum ordinals within the region defined by this number are barcode ENABLED/DISABLED settings. Others are "special" and require special processing
		if ((commandOrdinal >= 0) && (commandGroups[0] > commandOrdinal)) {
			//ENABLED/DISABLED
			if (op == Operation.GET) {
				// Ordinals below commandGroups[0]: whole-symbology on/off. A GET that carries
				// parameters is rejected with 102.
				if (actualParamCount <= 0) {
					//Ordinal 10 is handled as a subcode
					if (this.commandOrdinal == 10) {
						// Ordinal 10 sits in this group but is tested and toggled through its
						// subcode mask in mw_command_arg2 rather than the code's active bit.
						out = isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2) ? "ON" : "OFF";
					} else {
						out = isBarcodeSymbologyActive(mw_command_arg1) ? "ON" : "OFF";
					}
				} else {
					out = "102";
				}

			} else
				// SET COMMAND
				if (op == Operation.SET) {
					// SET takes exactly one parameter, or a count of -1.
					if ((actualParamCount == -1) || (actualParamCount == 1)) {
						// Only 1 enables; any other value, such as 0 or 2, disables.
						enabled = (b1 == 1);

						if (enabled) {
							if (this.commandOrdinal == 10)
								BarcodeScanner.MWBenableSubcode(mw_command_arg1, this.mw_command_arg2);
							else
								BarcodeScanner.MWBenableCode(mw_command_arg1);
						} else {
							if (this.commandOrdinal == 10)
								BarcodeScanner.MWBdisableSubcode(mw_command_arg1, this.mw_command_arg2);
							else
								BarcodeScanner.MWBdisableCode(mw_command_arg1);
						}
					} else {
						out = "102";
					}
				}
		} else
			//Enum ordinals within the region defined by the next number are barcode SUBCODE [ENABLED/DISABLED] settings. Others are "special" and require special processing
			if ((this.commandOrdinal >= commandGroups[0]) && (commandGroups[1] > this.commandOrdinal)) {
				// Ordinals from commandGroups[0] up to commandGroups[1]: subcode on/off, where
				// mw_command_arg2 names the subcode within code mw_command_arg1.
				if (op == Operation.GET) {
					if (actualParamCount <= 0) {
						out = isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2) ? "ON" : "OFF";
					} else {
						out = "102";
					}
				} else if (op == Operation.SET) {
					if ((actualParamCount == -1) || (actualParamCount == 1)) {
						enabled = (b1 == 1);
						if (enabled) {
							BarcodeScanner.MWBenableSubcode(mw_command_arg1, this.mw_command_arg2);
						} else {
							BarcodeScanner.MWBdisableSubcode(mw_command_arg1, this.mw_command_arg2);
						}
					} else {
						out = "102";
					}
				}
			} else
				//Enum ordinals within the region defined by the next number are barcode option and flag settings
				if ((this.commandOrdinal >= commandGroups[1]) && (commandGroups[2] > this.commandOrdinal)) {
					// Ordinals from commandGroups[1] up to commandGroups[2]: per-code flags and
					// options. Flag entries report ON/OFF from the decoder, while option entries
					// report the index last stored in mw_command_arg2.
					if (op == Operation.GET) {
						if (actualParamCount <= 0)
							switch (command) {
								//Option settings
								case C11_CHKCHAR_OPTION:
									// Reports the stored option index, not the decoder state; the
									// index is kept even when the check character itself is off.
									out = String.valueOf(mw_command_arg2);
									break;

									//Code Flags
								case I2O5_CHKCHAR:
									out = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
									break;
								case C39_CHKCHAR:
									out = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
									break;
								case C39_ASCII:
									out = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
									break;
								case C93_ASCII:
									out = isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2) ? "ON" : "OFF";
									break;
								case UPC_EAN_SUPPLEMENT:
									out = String.valueOf(mw_command_arg2);
									break;
								case MSI_CHKCHAR_OPTION:
									out = String.valueOf(mw_command_arg2);
									break;
							}
						else
							out = "102";
					} else if (op == Operation.SET) {
						if ((actualParamCount == -1) || (actualParamCount == 1)) {
							// enabled is used only by the four flag cases; the option cases read
							// b1 directly.
							enabled = (b1 == 1);
							switch (command) {
								//Option settings
								case C11_CHKCHAR_OPTION:
									// b1 picks an index into the inherited C11_CHKCHAR_OPTION flag
									// array, so only 0 and 1 are accepted.
									if ((b1 == 0) || (b1 == 1)) {
										// The inherited C11_CHKCHAR_STATE decides whether any
										// option flag is turned back on after all are cleared;
										// when it is false, a SET only records the index. Example:
										// b1=1 with the state true clears every listed flag and
										// then enables C11_CHKCHAR_OPTION[1].
										boolean checkCharEnabled = C11_CHKCHAR_STATE;
										mw_command_arg2 = b1;
										disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);
										if (checkCharEnabled) {
											BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2]);
										}
									} else {
										out = "102";
									}
									break;

									//Code Flags
								case I2O5_CHKCHAR:
									if (enabled) {
										BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
									} else {
										BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
									}
									break;
								case C39_CHKCHAR:
									if (enabled) {
										BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
									} else {
										BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
									}
									break;
								case C39_ASCII:
									if (enabled) {
										BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
									} else {
										BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
									}
									break;
								case C93_ASCII:
									if (enabled) {
										BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
									} else {
										BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
									}
									break;
								case UPC_EAN_SUPPLEMENT:
									// Accepts 0 to 4 and stores it for GET; the decoder only sees
									// whether it is zero. Example: b1=2 stores 2 and disables flag
									// 1 on the code, while b1=0 enables flag 1.
									if ((b1 < 0) || (b1 > 4)) {
										out = "102"; //Out-of-range
									} else {
										mw_command_arg2 = b1;
										enabled = (b1 > 0);
										if (enabled)
											BarcodeScanner.MWBdisableFlag(mw_command_arg1, 1);
										else
											BarcodeScanner.MWBenableFlag(mw_command_arg1, 1);
									}

									break;
								case MSI_CHKCHAR_OPTION:
									// Same clear-then-enable pattern as the C11 option, over the
									// inherited MSI_CHKCHAR_OPTION array with indexes 0 to 5,
									// gated by MSI_CHKCHAR_STATE.
									if ((b1 < 0) || (b1 > 5)) {
										out = "102"; //Out-of-range
									} else {
										boolean checkCharEnabled = MSI_CHKCHAR_STATE;
										mw_command_arg2 = b1;
										disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);
										if (checkCharEnabled) {
											BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);
										}
									}
									break;
							}
						} else
							out = "102";
					}
				} else
					//Enum ordinals within the region defined by the next number are barcode settings that require b1 and b2 [min/max] settings. Others are "special" and require special processing
					if ((this.commandOrdinal >= commandGroups[2]) && (commandGroups[3] > this.commandOrdinal)) {
						// Ordinals from commandGroups[2] up to commandGroups[3]: length limits.
						// GET replies with three words: ON or OFF, the stored minimum and the
						// stored maximum.
						enabled = (b1 == 1);
						if (op == Operation.GET) {
							if (actualParamCount <= 0) {
								out = ((minLengthEnabled) ? "ON" : "OFF") + " " + String.valueOf(mw_command_arg2) + " " + String.valueOf(mw_command_arg3);
							} else
								out = "102";

						} else if (op == Operation.SET) {
							// SET needs all three parameters: b1 turns the minimum on (1) or off,
							// b2 is the minimum within 2..50 and b3 the maximum within b2..50.
							// Example: b1=1, b2=4, b3=20 stores both and calls MWBsetMinLength
							// with 4, so a later GET gives ON 4 20; b2=30, b3=20 fails the second
							// check and returns 102 with nothing changed.
							if ((actualParamCount == -1) || (actualParamCount == 3)) {
								//MinMax SET Paramters
								if ((b2 >= 2) && (50 >= b2)) //VALID RANGE
									if ((b3 >= b2) && (50 >= b3)) //VALID RANGE
									{
										minLengthEnabled = enabled;
										mw_command_arg2 = b2;
										mw_command_arg3 = b3;

										if (enabled) {
											BarcodeScanner.MWBsetMinLength(mw_command_arg1, mw_command_arg2);
										} else {
											// Disabling sends a minimum of 0 but keeps b2 stored,
											// so GET still shows it.
											BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
										}
									} else
										out = "102";
								else
									out = "102";
							} else
								out = "102";
						}
					} else
						//Enum ordinals within the region defined by the next number are entirely unique
						if ((this.commandOrdinal >= commandGroups[3]) && (commandGroups[4] > this.commandOrdinal)) {
							// Ordinals from commandGroups[3] up to commandGroups[4]: firmware
							// version, decoder effort and 1D orientation, whose GETs need no
							// parameters.
							if (op == Operation.GET) {
								if (actualParamCount <= 0) {
									switch (command) {
										case DEVICE_FIRMWARE_VER:
											// libVersion is an inherited field, not a value read
											// from the decoder.
											out = libVersion;
											break;
										case DECODER_EFFORT:
											out = String.valueOf(mw_command_arg2);
											break;
										case DECODER_1D_SYMBOLORIENTATION:
											out = String.valueOf(mw_command_arg2);
											break;
									}
								} else
									out = "102";
							} else if (op == Operation.SET) {
								switch (command) {
									//Firmware Version, (no set)
									case DEVICE_FIRMWARE_VER:
										// The firmware version cannot be set; 101 is returned
										// whatever the parameter count.
										out = "101";
										break;

									case DECODER_EFFORT:
										if ((actualParamCount == -1) || (actualParamCount == 1)) {
											// Effort accepts 1 to 5 and is written in three
											// places: CameraConnector.param_effortLevel, this
											// entry's mw_command_arg2 for GET, and the decoder
											// level.
											if ((b1 < 1) || (5 < b1)) {
												out = "102"; //Out-of-range
											} else {
												CameraConnector.param_effortLevel = b1;
												mw_command_arg2 = b1;
												BarcodeScanner.MWBsetLevel(mw_command_arg2);
											}
										} else
											out = "102";
										break;

									case DECODER_1D_SYMBOLORIENTATION:
										if ((actualParamCount == -1) || (actualParamCount == 1)) {
											// b1 from 0 to 3 indexes the inherited
											// DECODER_1D_SYMBOLORIENTATION array, and the chosen
											// element, not b1, is passed to MWBsetDirection; GET
											// still reports the index.
											if ((b1 < 0) || (3 < b1)) {
												out = "102"; //Out-of-range
											} else {
												mw_command_arg2 = b1;
												BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[mw_command_arg2]);
											}
										} else
											out = "102";
										break;
								}
							}
						} else
							//Enum ordinals within the region defined by the next number are entirely unique
							if ((this.commandOrdinal >= commandGroups[4]) && (commandGroups[5] > this.commandOrdinal)) {
								// Ordinals from commandGroups[4] up to commandGroups[5]: camera,
								// image, communication and multi-code settings, most of them
								// static fields of CameraConnector shared by every instance. Each
								// GET case checks its own parameter count.
								if (op == Operation.GET) {
									//GETS
									switch (command) {
										case TRIGGER_TYPE:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_triggerType);
											} else
												out = "102";
											break;
										case LIGHT_AIMER:
											if (actualParamCount <= 0) {
												// The aimer value lives only in this entry's
												// mw_command_arg2; nothing here sends it to the
												// camera.
												out = String.valueOf(mw_command_arg2);
											} else
												out = "102";
											break;
										case LIGHT_AIMER_TIMEOUT:
											if (actualParamCount <= 0) {
												out = String.valueOf(mw_command_arg2);
											} else
												out = "102";
											break;
										case IMAGE_FORMAT:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_imageFormat);
											} else
												out = "102";
											break;
										case IMAGE_QUALITY:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_jpegQuality);
											} else
												out = "102";
											break;
										case IMAGE_SIZE:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_imageSize);
											} else
												out = "102";
											break;
										case DATA_RESULT_TYPE:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_resultType);
											} else
												out = "102";
											break;
										case DEVICE_ID:
											if (actualParamCount <= 0) {
												out = String.valueOf(default1);
											} else
												out = "102";
											break;
										case DEVICE_NAME:
											if (actualParamCount <= 0) {
												out = CommonData.deviceName;
											} else
												out = "102";
											break;
										case DEVICE_SERIAL_NUMBER:
											if (actualParamCount <= 0) {
												out = BarcodeScanner.MWBgetDeviceID();
											} else
												out = "102";
											break;
										case FOCUS_FOCUSTIME:
											if (actualParamCount <= 0) {
												// Integer division drops any part below a second, so
												// a stored 2500 would be reported as 2.
												out = String.valueOf(CameraConnector.param_focusTime / 1000); //stored in millis, reported in seconds
											} else
												out = "102";
											break;
										case DECODER_MAX_SCAN_TIMEOUT:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_timeout / 1000); //stored in millis, reported in seconds
											} else
												out = "102";
											break;
										case COM_DMCC_RESPONSE:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_dmcc_response);
											} else
												out = "102";
											break;
										case COM_DMCC_HEADER:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_dmcc_header);
											} else
												out = "102";
											break;

										case BEEP_GOOD:
											if (actualParamCount <= 0) {
												// Two words: beep count, then pitch, as the SET case
												// stores them together.
												out = String.valueOf(CameraConnector.numberOfBeeps) + " " + String.valueOf(CameraConnector.beepPitch);
											} else
												out = "102";
											break;

										case SYMBOL_MICROPDF417:
											if (actualParamCount <= 0) {
												// MicroPDF417 is checked as a subcode of code
												// mw_command_arg1, with mw_command_arg2 as the
												// subcode mask.
												out = isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2) ? "ON" : "OFF";

											} else
												out = "102";
											break;

										case MULTICODE_NUMBER_OF_CODES:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_numberOfCodes);
											} else
												out = "102";
											break;
										case MULTICODE_ALLOW_PARTIAL:
											if (actualParamCount <= 0) {
												out = (CameraConnector.param_allowPartial == true) ? "ON" : "OFF";
											} else
												out = "102";
											break;

										case MULTICODE_ALLOW_REREAD:
											if (actualParamCount <= 0) {
												out = String.valueOf(CameraConnector.param_allowReRead);
											} else
												out = "102";
											break;
										case MULTICODE_MAX_NUMBER_OF_CODES:
											// This GET takes one parameter, b1, choosing which
											// limit to report: 0 the total, 1 Data Matrix, 2
											// QR/Maxi/Aztec, 3 1D/Stacked/Postal, 5 DotCode; 4 and
											// anything else give 102.
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												switch (b1) {
													case 0:
														out = String.valueOf(CameraConnector.param_numberOfCodes); //Maximum number of codes
														break;

													case 1:
														out = String.valueOf(CameraConnector.param_max_DM); //Maximum Data Matrix
														break;
													case 2:
														out = String.valueOf(CameraConnector.param_max_QR_Maxi_Aztec); //Maximum QR, Maxi code, Aztec
														break;
													case 3:
														out = String.valueOf(CameraConnector.param_max_1D_Stacked_Postal); //Maximum 1D, Stacked, Postal
														break;
													case 4:
														out = "102";
														break;
													case 5:
														out = String.valueOf(CameraConnector.param_max_DotCode); //Maximum DotCode
														break;
													default:
														out = "102"; //out of range
														break;
												}
											} else
												out = "102";
											break;

										case SYMBOL_TELEPEN:
											if (actualParamCount <= 0) {
												out = isBarcodeSymbologyActive(mw_command_arg1) ? "ON" : "OFF";

											} else
												out = "102";
											break;
									}
								} else if (op == Operation.SET) {
									//SETS
									switch (command) {
										case TRIGGER_TYPE:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												//Only trigger types 2 and 5 are accepted
												if ((b1 == 2) || (b1 == 5))
													CameraConnector.param_triggerType = b1;
												else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case LIGHT_AIMER:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Only 0 or 1; stored for GET alone.
												if ((b1 == 0) || (b1 == 1)) {
													mw_command_arg2 = b1;
												} else
													out = "102"; //Out-of-range

											} else
												out = "102";
											break;
										case LIGHT_AIMER_TIMEOUT:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// 0 to 600, kept in this entry alone.
												if ((b1 >= 0) && (b1 <= 600))
													mw_command_arg2 = b1;
												else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case IMAGE_FORMAT:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 2))
													CameraConnector.param_imageFormat = b1;
												else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case IMAGE_QUALITY:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 100))
													CameraConnector.param_jpegQuality = b1;
												else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case IMAGE_SIZE:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 3))
													CameraConnector.param_imageSize = b1;
												else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case DATA_RESULT_TYPE:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// No range check: any b1 becomes the result type.
												CameraConnector.param_resultType = b1;
											} else
												out = "102";
											break;
										case DEVICE_ID:
											// Both identifiers are read-only and answer 101
											// whatever the parameter count.
											out = "101"; //read-only
											break;
										case DEVICE_SERIAL_NUMBER:
											out = "101";
											break;
										case FOCUS_FOCUSTIME:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Seconds 0 to 10 are stored as milliseconds and
												// also copied to
												// SolvilioCameraManager.REFOCUSING_DELAY, so b1=3
												// makes both 3000.
												if ((b1 >= 0) && (b1 <= 10)) {
													CameraConnector.param_focusTime = b1 * 1000;
													SolvilioCameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime;
												} else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case DECODER_MAX_SCAN_TIMEOUT:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Seconds 0 to 120 are stored as milliseconds, e.g.
												// 45 becomes 45000; GET divides back.
												if ((b1 >= 0) && (b1 <= 120)) { //max 2 minutes
													CameraConnector.param_timeout = b1 * 1000;
												} else
													out = "102"; //Out-of-range
											} else
												out = "102";
											break;
										case COM_DMCC_RESPONSE:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 2))
													CameraConnector.param_dmcc_response = b1;
												else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case COM_DMCC_HEADER:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 2))
													CameraConnector.param_dmcc_header = b1;
												else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case BEEP_GOOD:
											// Both values arrive together: b1 the beep count 0..3
											// and b2 the pitch 0..2; if either is out of range,
											// neither changes.
											if ((actualParamCount == -1) || (actualParamCount == 2)) {
												if (((b1 >= 0) && (b1 <= 3)) && ((b2 >= 0) && (b2 <= 2))) {
													CameraConnector.numberOfBeeps = b1;
													CameraConnector.beepPitch = b2;
												} else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case SYMBOL_MICROPDF417: {
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												enabled = (b1 == 1);
												if (enabled) {
													BarcodeScanner.MWBenableSubcode(mw_command_arg1, this.mw_command_arg2);
												} else {
													BarcodeScanner.MWBdisableSubcode(mw_command_arg1, this.mw_command_arg2);
												}
											} else
												out = "102";
											break;
										}
										case MULTICODE_NUMBER_OF_CODES:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Total codes 1..255. Each per-type maximum above
												// the new total is lowered to it, so no per-type
												// limit exceeds the total. Example: total 10 with
												// param_max_DM at 8, then SET 5, leaves param_max_DM
												// at 5.
												if ((b1 >= 1) && (b1 <= 255)) {
													CameraConnector.param_numberOfCodes = b1;

													if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes) {
														CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
													}
													if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes) {
														CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
													}
													if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes) {
														CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
													}
													if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes) {
														CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
													}

													// Flag 256 on code 0 is enabled only when more than
													// one code may be read, and disabled for a total of
													// 1.
													if (CameraConnector.param_numberOfCodes > 1) {
														BarcodeScanner.MWBenableFlag(0, 256); //Enable
													} else {
														BarcodeScanner.MWBdisableFlag(0, 256); //Disable
													}

												} else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case MULTICODE_ALLOW_PARTIAL:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Only 1 allows partial results; any other value
												// turns them off.
												CameraConnector.param_allowPartial = (b1 == 1);
											} else
												out = "102";
											break;
										case MULTICODE_ALLOW_REREAD:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												if ((b1 >= 0) && (b1 <= 100)) {
													CameraConnector.param_allowReRead = b1;
												} else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case MULTICODE_MAX_NUMBER_OF_CODES:
											if ((actualParamCount == -1) || (actualParamCount == 2)) {
												// b1 chooses the limit as in the GET case and b2 is
												// its new value, 0..255; b2 may be 0 for a per-type
												// limit but not for the total, which the next check
												// rejects.
												if (((b1 >= 0) && (b1 <= 5)) && ((b2 >= 0) && (b2 <= 255))) {
													if ((b1 == 0) && (b2 == 0)) {
														out = "102"; //0 codes is not accepted
														// This break leaves the outer command switch, so
														// nothing is stored.
														break;
													}
													switch (b1) {
														case 0:
															// Setting the total through selector 0 repeats the
															// clamping and flag update done by
															// MULTICODE_NUMBER_OF_CODES.
															CameraConnector.param_numberOfCodes = b2;

															//Clamp [sub] MAX to NUM MAX
															if (CameraConnector.param_max_DM > CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_DM = CameraConnector.param_numberOfCodes;
															}
															if (CameraConnector.param_max_QR_Maxi_Aztec > CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_QR_Maxi_Aztec = CameraConnector.param_numberOfCodes;
															}
															if (CameraConnector.param_max_1D_Stacked_Postal > CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_1D_Stacked_Postal = CameraConnector.param_numberOfCodes;
															}
															if (CameraConnector.param_max_DotCode > CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_DotCode = CameraConnector.param_numberOfCodes;
															}

															if (CameraConnector.param_numberOfCodes > 1) {
																BarcodeScanner.MWBenableFlag(0, 256); //Enable
															} else {
																BarcodeScanner.MWBdisableFlag(0, 256); //Disable
															}
															break;
														case 1:
															// A per-type limit may equal the total but not
															// exceed it; with a total of 5, b2=6 returns 104 and
															// leaves param_max_DM unchanged.
															if (b2 <= CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_DM = b2;
															} else {
																out = "104"; //must not exceed the maximum number of codes
															}
															break;

														case 2:
															if (b2 <= CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_QR_Maxi_Aztec = b2;
															} else {
																out = "104";
															}
															break;

														case 3:
															if (b2 <= CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_1D_Stacked_Postal = b2;
															} else {
																out = "104";
															}
															break;
														case 4:
															// Selector 4 is rejected in SET just as in GET.
															out = "102";
															break;
														case 5:
															if (b2 <= CameraConnector.param_numberOfCodes) {
																CameraConnector.param_max_DotCode = b2;
															} else {
																out = "104";
															}
															break;
														default:
															out = "102"; //out-of-range
															break;
													}
												} else
													out = "102"; //out-of-range
											} else
												out = "102";
											break;
										case SYMBOL_TELEPEN:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// Only 1 enables Telepen; any other value disables
												// the code.
												if (b1 == 1)
													BarcodeScanner.MWBenableCode(mw_command_arg1);
												else
													BarcodeScanner.MWBdisableCode(mw_command_arg1);
											} else
												out = "102";
											break;

										case LIGHT_INTERNAL_ENABLE:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												//Flash setting only applies in camera modes 0 and 3
												if ((CameraConnector.param_cameraMode == 0) || (CameraConnector.param_cameraMode == 3)) {
													// In any other camera mode the request is ignored
													// but still answered with an empty, successful
													// reply.
													CameraConnector.param_startWithFlash = (b1 == 1);
												}
											} else
												out = "102";
											break;
									}
								} else if (op == Operation.OTHER) {
									//misc functions like TRIGGER
									switch (command) {
										// OTHER covers action commands; only TRIGGER and BEEP get
										// 501, and any other command returns empty.
										case TRIGGER:
											out = "501"; //special response for Trigger
											break;
										case BEEP:
											out = "501"; //special response for Beep
											break;
									}
								}
							} else
								//Enum ordinals from here on are decoder and camera settings that only support SET
								if ((this.commandOrdinal >= commandGroups[5]) && (op == Operation.SET)) {
									// Ordinals from commandGroups[5] on: decoder and camera
									// settings handled only for SET; a GET or OTHER for them
									// returns an empty reply.
									switch (command) {
										case DECODER_THREADS_USED:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// An out-of-range thread count is not rejected: it
												// falls back to PartialView.MAX_THREADS, so b1=0
												// acts like asking for the maximum.
												if ((b1 >= 1) && (b1 <= PartialView.MAX_THREADS))
													PartialView.param_maxThreads = b1;
												else
													PartialView.param_maxThreads = PartialView.MAX_THREADS;
											} else
												out = "102";
											break;
										case DECODER_TARGET_DECODING:
											if ((actualParamCount == -1) || (actualParamCount == 1))
												CameraConnector.param_targetDecodingEnabled = (b1 == 1);
											else
												out = "102";
											break;
										case DECODER_CENTERING_WINDOW:
											if ((actualParamCount == -1) || (actualParamCount == 4)) {
												// Four values are needed, and run has only three
												// parameter slots: the left position is taken from
												// mw_command_arg1, while b1..b3 supply top, width
												// and height; none is range-checked.
												CameraConnector.param_targetDecodingLeftPosition = mw_command_arg1;
												CameraConnector.param_targetDecodingTopPosition = b1;
												CameraConnector.param_targetDecodingWidth = b2;
												CameraConnector.param_targetDecodingHeight = b3;
											} else
												out = "102";
											break;
										case DECODER_DISPLAY_TARGET:
											if ((actualParamCount == -1) || (actualParamCount == 1))
												CameraConnector.param_displayTargetEnabled = (b1 == 1);
											else
												out = "102";
											break;
										case DECODER_ROI_PERCENT:
											// Same four-value layout as the centering window,
											// passed as one array to PartialView.setDecoderROI
											// together with CameraConnector.usePercentageROI and
											// true.
											if ((actualParamCount == -1) || (actualParamCount == 4))
												PartialView.setDecoderROI(new int[] { mw_command_arg1, b1, b2, b3 }, CameraConnector.usePercentageROI, true);
											else
												out = "102";
											break;

										case CAMERA_ZOOM:
											if ((actualParamCount == -1) || (actualParamCount == 1))
												PartialView.zoomLevel = b1;
											else
												out = "102";
											break;
										case CAMERA_ZOOM_PERCENT:
											if ((actualParamCount == -1) || (actualParamCount == 1)) {
												// One value drives both PartialView zoom levels.
												PartialView.param_ZoomLevel1 = b1;
												PartialView.param_ZoomLevel2 = b1;
											} else
												out = "102";
											break;
									}
								}

		return out;
	}
}
