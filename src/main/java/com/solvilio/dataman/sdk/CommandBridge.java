/*
 * Turns text commands into calls on a table of CameraCommands objects and returns a status string.
 * A command is an operation word ("GET", "SET" or empty), a command name and up to three argument
 * strings. The constructor maps each of the 86 entries of commandStrings to a CameraCommands built
 * from the matching dmccCommandsArray and commandData entries. run clears the shared argument
 * fields, lets parseCommand check the operation, name and arguments and store them in those
 * fields, then either handles a special case itself or forwards to the mapped object's run. The
 * C11 and MSI check-character commands, DEVICE.NAME and DATA.RESULT-TYPE are handled here using
 * state fields inherited through CommonData, and resetSDK restores scanner defaults through
 * BarcodeScanner and the stored defaults of entries 34 onward.
 */
package com.solvilio.dataman.sdk;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* CommandBridge class has functions and data to parse
string data into Java Objects as well as an object map*/
class CommandBridge extends CommonData
{
    /**
     * First parsed argument: ON gives 1, OFF gives 0, anything else its integer value. clear_args
     * sets it to -1, which run reads as "no first argument" on a SET.
     */
    int arg1_cast;
    /**
     * Second parsed argument, with the same ON/OFF/integer rules and -1 when absent.
     */
    int arg2_cast;
    /**
     * Third parsed argument, with the same rules; a fourth or later argument is never parsed.
     */
    int arg3_cast;
    /**
     * Length of the opt array, which counts null entries and entries beyond the third. It stays 0
     * when opt is null.
     */
    int arg_count;
    /**
     * Set by parseCommand from the operation word. It is null after clear_args and stays null when
     * the word is not recognised, in which case "101" is returned.
     */
    Operation operation;
    /**
     * Looked up by command name in parseCommand and run, and by index through commandStrings in
     * resetSDK and the check-character branches of run.
     */
    Map<String, CameraCommands> commandStringToObjectLink = new HashMap<>();
    /**
     * Upper bound for resetSDK's loops, so it must equal the number of map entries filled by the
     * constructor.
     */
    public final int implementedCommands;

    /**
     * Registers one CameraCommands per command name, with indices 0 to 85 in the same order in
     * commandStrings, dmccCommandsArray and commandData, because run and resetSDK reach entries by
     * index.
     */
    public CommandBridge()
    {
        //Code to populate the data map
        commandStringToObjectLink.put(commandStrings[0], new CameraCommands(dmccCommandsArray[0],
                commandData[0], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[1], new CameraCommands(dmccCommandsArray[1],
                commandData[1], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[2], new CameraCommands(dmccCommandsArray[2],
                commandData[2], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[3], new CameraCommands(dmccCommandsArray[3],
                commandData[3], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[4], new CameraCommands(dmccCommandsArray[4],
                commandData[4], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[5], new CameraCommands(dmccCommandsArray[5],
                commandData[5], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[6], new CameraCommands(dmccCommandsArray[6],
                commandData[6], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[7], new CameraCommands(dmccCommandsArray[7],
                commandData[7], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[8], new CameraCommands(dmccCommandsArray[8],
                commandData[8], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[9], new CameraCommands(dmccCommandsArray[9],
                commandData[9], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[10], new CameraCommands(dmccCommandsArray[10],
                commandData[10], 1, true, true, false, false, 0));

        commandStringToObjectLink.put(commandStrings[11], new CameraCommands(dmccCommandsArray[11],
                commandData[11], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[12], new CameraCommands(dmccCommandsArray[12],
                commandData[12], 8, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[13], new CameraCommands(dmccCommandsArray[13],
                commandData[13], 15, true, true, false, false, 0));
        // From entry 14 the literal comes before commandData. Entries 14–17 use 4, 18–24 use 256,
        // 25–29 use 16 and 30–33 use 32768, the same first values resetSDK passes to
        // MWBsetActiveSubcodes.
        commandStringToObjectLink.put(commandStrings[14], new CameraCommands(dmccCommandsArray[14],
                4, commandData[14], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[15], new CameraCommands(dmccCommandsArray[15],
                4, commandData[15], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[16], new CameraCommands(dmccCommandsArray[16],
                4, commandData[16], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[17], new CameraCommands(dmccCommandsArray[17],
                4, commandData[17], true, true, false, false, 0));

        commandStringToObjectLink.put(commandStrings[18], new CameraCommands(dmccCommandsArray[18],
                256, commandData[18], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[19], new CameraCommands(dmccCommandsArray[19],
                256, commandData[19], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[20], new CameraCommands(dmccCommandsArray[20],
                256, commandData[20], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[21], new CameraCommands(dmccCommandsArray[21],
                256, commandData[21], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[22], new CameraCommands(dmccCommandsArray[22],
                256, commandData[22], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[23], new CameraCommands(dmccCommandsArray[23],
                256, commandData[23], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[24], new CameraCommands(dmccCommandsArray[24],
                256, commandData[24], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[25], new CameraCommands(dmccCommandsArray[25],
                16, commandData[25], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[26], new CameraCommands(dmccCommandsArray[26],
                16, commandData[26], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[27], new CameraCommands(dmccCommandsArray[27],
                16, commandData[27], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[28], new CameraCommands(dmccCommandsArray[28],
                16, commandData[28], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[29], new CameraCommands(dmccCommandsArray[29],
                16, commandData[29], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[30], new CameraCommands(dmccCommandsArray[30],
                32768, commandData[30], true, true, false, false, 0));

        commandStringToObjectLink.put(commandStrings[31], new CameraCommands(dmccCommandsArray[31],
                32768, commandData[31], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[32], new CameraCommands(dmccCommandsArray[32],
                32768, commandData[32], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[33], new CameraCommands(dmccCommandsArray[33],
                32768, commandData[33], true, true, false, false, 0));

        // Entries 34 and 40 are also fetched directly by run for the C11 and MSI check-character
        // commands. Their 4096 and 8192 are the values passed to disableAllFlags for those
        // commands. resetSDK replays only entries 34 onward.
        commandStringToObjectLink.put(commandStrings[34], new CameraCommands(dmccCommandsArray[34],
                4096, commandData[34], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[35], new CameraCommands(dmccCommandsArray[35],
                256, commandData[35], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[36], new CameraCommands(dmccCommandsArray[36],
                8, commandData[36], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[37], new CameraCommands(dmccCommandsArray[37],
                8, commandData[37], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[38], new CameraCommands(dmccCommandsArray[38],
                512, commandData[38], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[39], new CameraCommands(dmccCommandsArray[39],
                16, commandData[39], true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[40], new CameraCommands(dmccCommandsArray[40],
                8192, commandData[40], true, true, true, true, 0));

        // Entries 41–47 use the form with commandData second, then 4, four flags, and the three
        // numbers 0, 4 and 50.
        commandStringToObjectLink.put(commandStrings[41], new CameraCommands(dmccCommandsArray[41], commandData[41],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[42], new CameraCommands(dmccCommandsArray[42], commandData[42],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[43], new CameraCommands(dmccCommandsArray[43], commandData[43],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[44], new CameraCommands(dmccCommandsArray[44], commandData[44],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[45], new CameraCommands(dmccCommandsArray[45], commandData[45],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[46], new CameraCommands(dmccCommandsArray[46], commandData[46],
                4, true, true, true, true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[47], new CameraCommands(dmccCommandsArray[47], commandData[47],
                4, true, true, true, true, 0, 4, 50));

        commandStringToObjectLink.put(commandStrings[48], new CameraCommands(dmccCommandsArray[48],
                0, commandData[48], true, false, false, false, 0));
        commandStringToObjectLink.put(commandStrings[49], new CameraCommands(dmccCommandsArray[49],
                0, commandData[49], true, true, true, true, commandData[49]));
        commandStringToObjectLink.put(commandStrings[50], new CameraCommands(dmccCommandsArray[50],
                0, commandData[50], true, true, true, true, commandData[50]));
        commandStringToObjectLink.put(commandStrings[51], new CameraCommands(dmccCommandsArray[51],
                0, commandData[51], true, true, true, true, commandData[51]));
        commandStringToObjectLink.put(commandStrings[52], new CameraCommands(dmccCommandsArray[52],
                0, 0, true, true, false, false, commandData[52]));
        commandStringToObjectLink.put(commandStrings[53], new CameraCommands(dmccCommandsArray[53],
                0, commandData[53], true, true, true, false, commandData[53]));
        commandStringToObjectLink.put(commandStrings[54], new CameraCommands(dmccCommandsArray[54],
                0, commandData[54], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[55], new CameraCommands(dmccCommandsArray[55],
                0, commandData[55], true, true, true, true, commandData[55]));
        commandStringToObjectLink.put(commandStrings[56], new CameraCommands(dmccCommandsArray[56],
                0, 0, true, true, false, false, commandData[56]));
        commandStringToObjectLink.put(commandStrings[57], new CameraCommands(dmccCommandsArray[57],
                0, commandData[57], true, true, true, true, commandData[57]));
        commandStringToObjectLink.put(commandStrings[58], new CameraCommands(dmccCommandsArray[58],
                0, commandData[58], true, true, true, true, commandData[58]));
        commandStringToObjectLink.put(commandStrings[59], new CameraCommands(dmccCommandsArray[59],
                0, commandData[59], true, true, true, true, commandData[59]));
        commandStringToObjectLink.put(commandStrings[60], new CameraCommands(dmccCommandsArray[60],
                0, commandData[60], true, true, true, false, commandData[60]));
        commandStringToObjectLink.put(commandStrings[61], new CameraCommands(dmccCommandsArray[61],
                0, 0, true, true, false, false, commandData[61]));
        commandStringToObjectLink.put(commandStrings[62], new CameraCommands(dmccCommandsArray[62],
                0, 0, true, true, false, false, commandData[62]));
        commandStringToObjectLink.put(commandStrings[63], new CameraCommands(dmccCommandsArray[63],
                0, commandData[63], true, true, false, false, commandData[63]));
        commandStringToObjectLink.put(commandStrings[64], new CameraCommands(dmccCommandsArray[64],
                0, commandData[64], true, true, true, true, commandData[64]));
        commandStringToObjectLink.put(commandStrings[65], new CameraCommands(dmccCommandsArray[65],
                0, commandData[65], true, true, false, false, commandData[65]));
        commandStringToObjectLink.put(commandStrings[66], new CameraCommands(dmccCommandsArray[66],
                0, 0, true, true, false, false, commandData[66]));
        commandStringToObjectLink.put(commandStrings[67], new CameraCommands(dmccCommandsArray[67],
                0, commandData[67], true, true, true, true, commandData[67]));
        commandStringToObjectLink.put(commandStrings[68], new CameraCommands(dmccCommandsArray[68],
                0, commandData[68], true, true, true, true, commandData[68]));
        commandStringToObjectLink.put(commandStrings[69], new CameraCommands(dmccCommandsArray[69],
                0, commandData[69], true, true, true, false, commandData[69]));
        commandStringToObjectLink.put(commandStrings[70], new CameraCommands(dmccCommandsArray[70],
                0, commandData[70], true, true, true, false, commandData[70]));
        commandStringToObjectLink.put(commandStrings[71], new CameraCommands(dmccCommandsArray[71],
                0, 0, true, true, false, false, commandData[71]));
        commandStringToObjectLink.put(commandStrings[72], new CameraCommands(dmccCommandsArray[72],
                commandData[72], commandData[72], true, true, true, true,
                commandData[72], commandData[72]));
        commandStringToObjectLink.put(commandStrings[73], new CameraCommands(dmccCommandsArray[73],
                commandData[73], 2, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[74], new CameraCommands(dmccCommandsArray[74],
                0, 0, true, true, true, true, commandData[74]));
        commandStringToObjectLink.put(commandStrings[75], new CameraCommands(dmccCommandsArray[75],
                0, 0, true, true, true, true, commandData[75]));
        commandStringToObjectLink.put(commandStrings[76], new CameraCommands(dmccCommandsArray[76],
                0, 0, true, true, true, true, commandData[76]));
        commandStringToObjectLink.put(commandStrings[77], new CameraCommands(dmccCommandsArray[77],
                0, 0, true, true, true, true, 0, commandData[77]));
        commandStringToObjectLink.put(commandStrings[78], new CameraCommands(dmccCommandsArray[78],
                commandData[78], 0, true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[79], new CameraCommands(dmccCommandsArray[79],
                0, 0, true, true, true, true, commandData[79]));
        commandStringToObjectLink.put(commandStrings[80], new CameraCommands(dmccCommandsArray[80],
                0, 0, true, true, true, true, commandData[80]));
        commandStringToObjectLink.put(commandStrings[81], new CameraCommands(dmccCommandsArray[81],
                commandData[81], 0, true, true, true, true, 50, 10, 10));
        commandStringToObjectLink.put(commandStrings[82], new CameraCommands(dmccCommandsArray[82],
                0, 0, true, true, true, true, commandData[82]));
        // Entry 83 takes its last three numbers from the PartialView.RECT_FULL rectangle instead
        // of commandData.
        commandStringToObjectLink.put(commandStrings[83], new CameraCommands(dmccCommandsArray[83],
                commandData[83], 0, true, true, true, true,
                PartialView.RECT_FULL.right, PartialView.RECT_FULL.top, PartialView.RECT_FULL.bottom));
        commandStringToObjectLink.put(commandStrings[84], new CameraCommands(dmccCommandsArray[84],
                0, 0, true, true, true, true, commandData[84]));
        // Entry 85 is the last. implementedCommands below is 86 so resetSDK's loop reaches it, and
        // adding an entry means raising that count as well.
        commandStringToObjectLink.put(commandStrings[85], new CameraCommands(dmccCommandsArray[85],
                0, 0, true, true, true, true, commandData[85], commandData[85]));

        //Record how many commands are implemented and are in the list
        implementedCommands = 86;
    }

    /**
     * With reset_all true, every entry from 34 whose defaults flag is set is re-run as a SET with
     * its stored defaults. With false, only entries that also have resets set are re-run. The
     * device name, vibration and region of interest are restored in both cases.
     */
    public void resetSDK(boolean reset_all) {

        //reset
        BarcodeScanner.MWBsetActiveCodes(0);
        // Codes are first set to 0, then to the default mask, before the subcode calls below.
        BarcodeScanner.MWBsetActiveCodes(0x8140); //default codes
        // Each subcode call's first value matches the literal stored for constructor entries
        // 14–33.
        BarcodeScanner.MWBsetActiveSubcodes(4, 8);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);

        // Stays 0 unless the assignment inside the try runs, and is read only inside it.
        int commandCount = 0;
        try {
            commandCount = implementedCommands; //number of commands to run
            if (reset_all) {
                // Starts at 34, so entries 0–33 are never replayed here. Every index up to
                // implementedCommands − 1 must be in the map: a missing entry gives null, the
                // field access throws, and the catch ends the block silently, skipping later
                // entries and the check-character reset.
                for (int index = 34; index < commandCount; index++) //run all implemented
                { //cast into objects for dealing
                    CameraCommands cameraCommand = commandStringToObjectLink.get(commandStrings[index]);
                    if (cameraCommand.defaults) {
                        // Passes -1 as the argument count, and all three stored defaults are
                        // always supplied.
                        cameraCommand.run(Operation.SET, cameraCommand.default1, cameraCommand.default2, cameraCommand.default3, -1);
                    }
                }
            } else //only run certain ones
            {
                for (int index = 34; index < commandCount; index++) //run all implemented
                { //cast into objects for dealing
                    CameraCommands cameraCommand = commandStringToObjectLink.get(commandStrings[index]);
                    // A partial reset needs both flags; an entry with defaults but not resets
                    // keeps its current setting.
                    if (cameraCommand.defaults && cameraCommand.resets) {
                        cameraCommand.run(Operation.SET, cameraCommand.default1, cameraCommand.default2, cameraCommand.default3, -1);
                    }
                }
            }
            // Both check-character states are cleared, so the tests below always disable every
            // flag in the C11 and MSI option arrays.
            C11_CHKCHAR_STATE = false;
            MSI_CHKCHAR_STATE = false;
            if(!C11_CHKCHAR_STATE){
                CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
            }
            if(!MSI_CHKCHAR_STATE){
                CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
            }
        } catch (Exception e) {
        }
        // Runs after the try/catch, so these three settings are restored even when the loop above
        // threw.
        deviceName = DEFAULT_DEVICE_NAME;
        CameraConnector.vibrateOnDecode = true;
        // Passed with both flags true to PartialView.setDecoderROI as the default region.
        int roiPercent[] = {2, 96, 2, 96};
        PartialView.setDecoderROI(roiPercent, true, true);
    }

    /**
     * Accepts desired only when every set bit is one of positions 0–4 or 7, and no higher than bit
     * 10. For example, 5 (binary 101) sets bits 0 and 2, both allowed, and is stored; 32 sets only
     * bit 5, sums to 0 and is rejected with "102". The largest accepted value is 1+2+4+8+16+128 =
     * 159. On success it writes the total and the per-bit flags into CameraConnector and returns
     * "0".
     */
    private String parseDataResultType(int desired){
        // Any negative value is rejected, including -1, which run passes when the argument was
        // null.
        if (desired < 0)
        {
            return "102";
        }

        String newString = "";
        newString += Integer.toBinaryString(desired);
        // Reversed so that character i is bit i, the lowest bit first.
        newString = new StringBuilder(newString).reverse().toString();
        // Allowed bit positions are 0–4 and 7; the array has 11 entries, so positions 0–10 can be
        // checked.
        boolean activeIDtype[] = {true, true, true, true, true, false, false, true, false, false, false};
        boolean actType[] = {false, false, false, false, false, false, false, false, false, false, false};
        int finalTotal = 0;
        int nStringLength = newString.length();

        // More than 11 binary digits, e.g. 2048, would index past both arrays, so such values are
        // rejected here.
        if (nStringLength > actType.length)
        {
            return "102";
        }

        //create resultant type
        for (int i = 0; i < nStringLength; i++)
        {
            // Bits at disallowed positions are not added, which makes finalTotal differ from
            // desired when any is set.
            if (activeIDtype[i])
            {
                // Math.pow returns a double
                finalTotal += (newString.charAt(i) == '1') ? Math.pow(2, i) : 0;
                // The compound += above converts the double from Math.pow back to int, which is
                // exact for these small powers of two.
                actType[i] = (newString.charAt(i) == '1');
            }
        }

        //check for matching rT
        if (finalTotal != desired)
        {
            // A mismatch means desired had a bit at a disallowed position; nothing in
            // CameraConnector has been changed yet.
            return "102";
        }

        //output active rT type into camera arrays so we can refer back to it later
        CameraConnector.param_resultType = finalTotal;
        // Only allowed positions are written, so entries of param_resultTypeArray at disallowed
        // positions keep their earlier values.
        for (int i = 0; i < activeIDtype.length; i++)
        {
            if(activeIDtype[i])
            {
                CameraConnector.param_resultTypeArray[i] = actType[i];
            }
        }
        return "0";
    }

    ////////
    //Contains String
    private boolean containsString(String user_input, String valid_array[]) {
        // Returns true at the first exact, case-sensitive equals match and false for an empty
        // array. A null user_input throws NullPointerException once the array has at least one
        // element.
        boolean comp_result = false;
        int arrLength = valid_array.length;
        for (int temp = 0; temp < arrLength; temp++) {
            if (user_input.equals(valid_array[temp])) {
                comp_result = true;
                break;
            }
        }
        return comp_result;
    }

    ////////
    //Parser
    private String parseCommand(String Optype, String command, String opt[]) {
        // Hash codes 70454, 81986 and 0 belong to "GET", "SET" and the empty string; each case
        // confirms with equals and yields 0, 1 or 2, and anything else yields -1.
        int temp_int = Optype.hashCode();
        switch (temp_int) {
            case 70454:
                if (Optype.equals("GET")) {
                    temp_int = 0;
                } else {
                    temp_int = -1;
                }
                break;
            case 81986:
                if (Optype.equals("SET")) {
                    temp_int = 1;
                } else {
                    temp_int = -1;
                }
                break;
            case 0:
                if (Optype.equals("")) {
                    temp_int = 2;
                } else {
                    temp_int = -1;
                }
                break;
            default:
                temp_int = -1;
                break;
        }
        // An empty operation word becomes OTHER. An unknown word returns "101" with operation
        // still null and no arguments parsed.
        switch (temp_int) {
            case 0:
                operation = Operation.GET;
                break;
            case 1:
                operation = Operation.SET;
                break;
            case 2:
                operation = Operation.OTHER;
                break;
            default:
                return ("101");
        }
        //Parse as much as possible
        if (opt != null) {
            // With a null opt, arg_count keeps the 0 set by clear_args, so no argument is read.
            arg_count = opt.length;
        }
        // These names are checked before the map lookup, so they return "501" whether or not the
        // map holds them.
        ArrayList <String> not_impl_list = new ArrayList<>();
        not_impl_list.add("BATTERY.CHARGE");
        not_impl_list.add("LIVEIMG.MODE");
        not_impl_list.add("LIVEIMG.SEND");
        not_impl_list.add("CAMERA.ZOOM");
        not_impl_list.add("CAMERA.ZOOM-PERCENT");
        not_impl_list.add("DECODER.MAX-THREADS");
        not_impl_list.add("DECODER.THREADS-USED");
        not_impl_list.add("VIBRATION.GOOD");
        not_impl_list.add("DECODER.ROI-PERCENT");
        not_impl_list.add("DECODER.TARGET-DECODING");
        not_impl_list.add("DECODER.CENTERING-WINDOW");
        not_impl_list.add("DECODER.DISPLAY-TARGET");
        not_impl_list.add("LIGHT.INTERNAL-ENABLE");

        if (not_impl_list.contains(command)){
            return ("501");
        }


        // The two check-character commands skip the map, device-name, connector and settable
        // checks below.
        boolean special = (command.equals("C11.CHKCHAR") || command.equals("MSI.CHKCHAR")); //check for c11/msi special chars
        if (!special)
        {
            // Any other name missing from the map is rejected with "101".
            if (commandStringToObjectLink.containsKey(command)) {//stay ok, step into next switch
            } else {
                return ("101");
            }
            // A SET of DEVICE.NAME returns "61" before the arguments are parsed, so run checks and
            // takes the quoted name itself. A GET continues to the map like any other command.
            if (operation == Operation.SET && command.equals("DEVICE.NAME")) //skip NA check
            {
                return ("61");
            }
            CameraCommands cameraCommand = commandStringToObjectLink.get(command); //if default number is -501, not supported
            // Commands whose first default is HANDLED_BY_CONNECTOR report "501" for every
            // operation.
            if (cameraCommand.default1 == HANDLED_BY_CONNECTOR) {
                return ("501");
            }
            // The object's sets flag decides whether a SET is allowed. GET and OTHER pass this
            // check.
            if (operation == Operation.SET && !cameraCommand.sets) //not settable
            {
                return ("101");
            }
        }
        // ON and OFF match in any case, but parseInt sees the original text, so "on" gives 1 while
        // " 5" gives "102". A null entry leaves the field at -1.
        if (arg_count > 0) { //y arg1 exist
            if (opt[0] != null) {
                String upper_arg = opt[0].toUpperCase();
                switch (upper_arg) {
                    case "ON":
                        arg1_cast = 1;
                        break;
                    case "OFF":
                        arg1_cast = 0;
                        break;
                    default:
                        try {
                            arg1_cast = Integer.parseInt(opt[0]);
                        } catch (NumberFormatException e) {
                            return "102";
                        }
                }
            }
        }
        // Same rules as the first argument; a parse failure here returns "102" even though the
        // first argument was already stored.
        if (arg_count > 1) { //y arg2 exist
            if (opt[1] != null) {
                String upper_arg = opt[1].toUpperCase();
                switch (upper_arg) {
                    case "ON":
                        arg2_cast = 1;
                        break;
                    case "OFF":
                        arg2_cast = 0;
                        break;
                    default:
                        try {
                            arg2_cast = Integer.parseInt(opt[1]);
                        } catch (NumberFormatException e) {
                            return "102";
                        }
                }
            }
        }
        // Same rules for the third argument; later entries of opt are counted in arg_count but
        // never parsed.
        if (arg_count > 2) { //y arg3 exist
            if (opt[2] != null) {
                String upper_arg = opt[2].toUpperCase();
                switch (upper_arg) {
                    case "ON":
                        arg3_cast = 1;
                        break;
                    case "OFF":
                        arg3_cast = 0;
                        break;
                    default:
                        try {
                            arg3_cast = Integer.parseInt(opt[2]);
                        } catch (NumberFormatException e) {
                            return "102";
                        }
                }
            }
        }

        // run maps "x34" to entry 34 and the C11 state, and "x40" to entry 40 and the MSI state.
        if (special) {
            if (command.equals("C11.CHKCHAR")) {
                return "x34";
            } else {
                return "x40";
            }
        } else if (operation == Operation.SET && command.equals("DATA.RESULT-TYPE")) {
            // Only a SET of DATA.RESULT-TYPE is diverted here. A GET falls through to "0" and goes
            // to the mapped object.
            return "57";
        }
        return "0";
    }

    private void clear_args() {
        // Runs at the start of every run call, so operation and arguments from an earlier call
        // never carry over; -1 marks an absent argument.
        operation = null;
        arg1_cast = -1;
        arg2_cast = -1;
        arg3_cast = -1;
        arg_count = 0;
    }

    ////////////////
    public String run(String Optype, String command, String opt[]) {
        // Must come before parseCommand, which fills only the fields it finds input for.
        clear_args();
        String status = parseCommand(Optype, command, opt);
        // Statuses are compared with == and !=, which works because every status returned by
        // parseCommand and parseDataResultType is a string literal, so new codes must also be
        // literals. A SET with no first argument, or with an explicit -1, gets "102" here.
        if (status == "0" && operation == Operation.SET && arg1_cast == -1) {
            return "102";
        }
        if (status == "61") {
            // Exactly one argument, wrapped in double quotes and longer than one character. For
            // example, "\"Cam1\"" stores Cam1 and returns "", while a lone quote character is
            // rejected because its length is 1.
            if ((arg_count == 1) && (opt[0] != null) && (opt[0].length() > 1) && opt[0].startsWith("\"") && opt[0].endsWith("\"")) {
                deviceName = opt[0].substring(1, opt[0].length() - 1);
                return "";
            } else {
                return "102";
            }
        } else if (status == "57") {
            // One argument is required. A null argument reaches parseDataResultType as -1 and gets
            // "102", and a "0" result becomes "" like the other successful SETs.
            if (arg_count == 1) {
                status = parseDataResultType(arg1_cast);
                return (status == "0") ? "" : status;
            } else {
                return "102";
            }
        } else if (status == "x34") {
            String result = "";
            // Entry 34 supplies both the flag group passed to MWBenableFlag and the index into
            // C11_CHKCHAR_OPTION.
            CameraCommands checkCharCommand = commandStringToObjectLink.get(commandStrings[34]);
            if (operation == Operation.GET) {
                // GET takes no arguments and reports the stored state, not a value read from the
                // scanner.
                if (arg_count == 0) {
                    result = (C11_CHKCHAR_STATE) ? "ON" : "OFF";
                } else {
                    return "102";
                }
            } else if (operation == Operation.SET) {
                if (arg_count == 1) {
                    // Only 1 (or ON) enables. 0, OFF, any other number and -1 from a null argument
                    // all clear the state and disable every C11 option flag.
                    if (arg1_cast == 1) {
                        C11_CHKCHAR_STATE = true;
                        BarcodeScanner.MWBenableFlag(checkCharCommand.mw_command_arg1, C11_CHKCHAR_OPTION[checkCharCommand.mw_command_arg2]);
                    } else {
                        C11_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
                    }
                } else {
                    return "102";
                }
            } else {
                // An empty operation word gets "101" for this command.
                return "101";
            }
            return result;
        } else if (status == "x40") {
            String result = "";
            // Entry 40 plays the same part for MSI that entry 34 plays for C11 above.
            CameraCommands checkCharCommand = commandStringToObjectLink.get(commandStrings[40]);
            if (operation == Operation.GET) {
                if (arg_count == 0) {
                    result = (MSI_CHKCHAR_STATE) ? "ON" : "OFF";
                } else {
                    return "102";
                }
            } else if (operation == Operation.SET) {
                if (arg_count == 1) {
                    // As with C11, only 1 enables and every other value disables all MSI option
                    // flags.
                    if (arg1_cast == 1) {
                        MSI_CHKCHAR_STATE = true;
                        BarcodeScanner.MWBenableFlag(checkCharCommand.mw_command_arg1, MSI_CHKCHAR_OPTION[checkCharCommand.mw_command_arg2]);
                    } else {
                        MSI_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
                    }
                } else {
                    return "102";
                }
            } else {
                // An empty operation word gets "101" for this command too.
                return "101";
            }
            return result;
        } else if (status != "0") {
            // Passes on "101", "102" and "501" from parseCommand unchanged.
            return status;
        } else {
            // The command is known to be in the map here, because parseCommand returned "0" only
            // after a successful lookup. The argument fields still hold -1 for missing arguments,
            // and arg_count tells the object how many were given.
            return commandStringToObjectLink.get(command).run(operation, arg1_cast, arg2_cast, arg3_cast, arg_count);
        }
    }

}
