/*
 * Models one pump protocol packet, either an outgoing request made with the no-argument
 * constructor and sent through getRequest, or a reply decoded from received bytes. The static
 * factory reads byte 0 as the packet type and byte 1 as the opcode, and maps type 195 or 178 plus
 * an opcode to a concrete subclass. Both constructors call init first, so a subclass sets opCode
 * and its defaults there. The byte constructor then passes the raw bytes to setResponse, which
 * reads the payload from DATA_START. The two static helpers copy a byte slice and turn it into an
 * unsigned little-endian int.
 */
package com.lormenix.anydana.data.packet;

import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Cancel_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Get_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Basal_Rate;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Profile_Number;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_Off;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Suspend_On;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Set_Temporary_Basal;
import com.lormenix.anydana.data.packet.basal.DanaR_Packet_Basal_Temporary_Basal_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Dual_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Bolus_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Extended_Menu_Option_State;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Get_Step_Bolus_Information;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Option;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Bolus_Rate;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_CIR_CF_Array;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Dual_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Start;
import com.lormenix.anydana.data.packet.bolus.DanaR_Packet_Bolus_Set_Step_Bolus_Stop;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Keep_Connection;
import com.lormenix.anydana.data.packet.etc.DanaR_Packet_Etc_Set_History_Save;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Delivery_Status;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Get_Password;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Initial_Screen_Information;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Alarm;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Complete;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Rate_Display;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Missed_Bolus_Alarm;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_Pump_Time;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Set_User_Option;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Alarm;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_All_History;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Basal;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Blood_Glucose;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus_Avg;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Carbohydrate;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Daily;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_More_Information;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Pump_Check;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Shipping_Information;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_Today_Delivery_Total;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_User_Time_Change_Flag;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Prime;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Refill;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_History_Upload_Mode;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Suspend;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Temporary;

public abstract class DanaR_Packet_Base {
    /**
     * Set to true only by the byte-array constructor or by setIsResponse, so it tells a decoded
     * reply from a locally built request.
     */
    private boolean _isReponse = false;
    /**
     * Left at 0 unless the subclass's init assigns it; getOpCode returns whatever init stored.
     */
    protected int opCode;
    /**
     * Fixed offsets into every packet: index 0 holds the type (195 or 178 in the factory), index 1
     * the opcode, and payload fields start at index 2.
     */
    protected static final int TYPE_START = 0;
    protected static final int OPCODE_START = 1;
    protected static final int DATA_START = 2;

    /**
     * Request form: only init runs, and isResponse() stays false.
     */
    public DanaR_Packet_Base() {
        init();
    }

    public DanaR_Packet_Base(byte[] data) {
        // The flag is set before init so that init can already see isResponse() as true and
        // prepare for decoding.
        _isReponse = true;
        init();

        // Runs after init, so decoding may rely on anything init set up. Both run inside this base
        // constructor, which comes before any field initializers declared in the subclass.
        setResponse(data);
    }

    /**
     * Lets a subclass change the request/response flag after construction.
     */
    protected void setIsResponse(boolean isResponse) {
        this._isReponse = isResponse;
    }

    public boolean isResponse() {
        return this._isReponse;
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * Called from both constructors, before the subclass constructor body runs.
     */
    abstract protected void init();
    /**
     * Receives the whole packet including type and opcode bytes, so payload reads should use
     * offsets from DATA_START.
     */
    abstract protected void setResponse(byte[] data);
    /**
     * Returns the bytes to send for this packet.
     */
    abstract public byte[] getRequest();

    // factory
    public static DanaR_Packet_Base pasingResponse(byte[] data) {
        // Stays null unless exactly one matching case builds a packet, and that null is what
        // callers get for anything unrecognised.
        DanaR_Packet_Base packet = null;
        try {
            // A 1-byte slice is masked to 0..255, so for input {0xB2, 0x4C, ...} the type is 178
            // and the opcode is 76, which selects DanaR_Packet_Bolus_Get_Bolus_Rate. If data is
            // null or empty, getBytes returns null, byteArrayToInt throws, and the catch below
            // leaves packet null.
            int PACKET_TYPE = byteArrayToInt(getBytes(data, TYPE_START, 1));
            int PACKET_OPCODE = byteArrayToInt(getBytes(data, OPCODE_START, 1));
            // 195: notification packet
            if (PACKET_TYPE == 195) {
                // An opcode with no case under type 195 falls through and leaves packet null.
                switch (PACKET_OPCODE) {
                    // NOTIFY
                    case 1:
                        packet = new DanaR_Packet_Notify_Delivery_Complete(data);
                        break;
                    case 2:
                        packet = new DanaR_Packet_Notify_Delivery_Rate_Display(data);
                        break;
                    case 3:
                        packet = new DanaR_Packet_Notify_Alarm(data);
                        break;
                    case 4:
                        packet = new DanaR_Packet_Notify_Missed_Bolus_Alarm(data);
                        break;
                }
            // 178: response packet
            } else if (PACKET_TYPE == 178) {
                // Cases are grouped by feature, not by number, so a new opcode must be checked
                // against every group. Java rejects duplicate case labels at compile time. Opcodes
                // not listed here, and any type other than 195 or 178, return null.
                switch (PACKET_OPCODE) {
                    // REVIEW
                    case 2:
                        packet = new DanaR_Packet_Review_Initial_Screen_Information(data);
                        break;
                    case 3:
                        packet = new DanaR_Packet_Review_Delivery_Status(data);
                        break;
                    case 4:
                        packet = new DanaR_Packet_Review_Get_Password(data);
                        break;
                    case 16:
                        packet = new DanaR_Packet_Review_Bolus_Avg(data);
                        break;
                    case 17:
                        packet = new DanaR_Packet_Review_Bolus(data);
                        break;
                    case 18:
                        packet = new DanaR_Packet_Review_Daily(data);
                        break;
                    case 19:
                        packet = new DanaR_Packet_Review_Prime(data);
                        break;
                    case 20:
                        packet = new DanaR_Packet_Review_Refill(data);
                        break;
                    case 21:
                        packet = new DanaR_Packet_Review_Blood_Glucose(data);
                        break;
                    case 22:
                        packet = new DanaR_Packet_Review_Carbohydrate(data);
                        break;
                    case 23:
                        packet = new DanaR_Packet_Review_Temporary(data);
                        break;
                    case 24:
                        packet = new DanaR_Packet_Review_Suspend(data);
                        break;
                    case 25:
                        packet = new DanaR_Packet_Review_Alarm(data);
                        break;
                    case 26:
                        packet = new DanaR_Packet_Review_Basal(data);
                        break;
                    case 31:
                        packet = new DanaR_Packet_Review_All_History(data);
                        break;
                    case 32:
                        packet = new DanaR_Packet_Review_Get_Shipping_Information(data);
                        break;
                    case 33:
                        packet = new DanaR_Packet_Review_Get_Pump_Check(data);
                        break;
                    case 34:
                        packet = new DanaR_Packet_Review_Get_User_Time_Change_Flag(data);
                        break;
                    case 35:
                        packet = new DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear(data);
                        break;
                    case 36:
                        packet = new DanaR_Packet_Review_Get_More_Information(data);
                        break;
                    case 37:
                        packet = new DanaR_Packet_Review_Set_History_Upload_Mode(data);
                        break;
                    case 38:
                        packet = new DanaR_Packet_Review_Get_Today_Delivery_Total(data);
                        break;
                    // BOLUS
                    case 80:
                        packet = new DanaR_Packet_Bolus_Get_Bolus_Option(data);
                        break;
                    case 81:
                        packet = new DanaR_Packet_Bolus_Set_Bolus_Option(data);
                        break;
                    case 78:
                        packet = new DanaR_Packet_Bolus_Get_CIR_CF_Array(data);
                        break;
                    case 79:
                        packet = new DanaR_Packet_Bolus_Set_CIR_CF_Array(data);
                        break;
                    case 76:
                        packet = new DanaR_Packet_Bolus_Get_Bolus_Rate(data);
                        break;
                    case 77:
                        packet = new DanaR_Packet_Bolus_Set_Bolus_Rate(data);
                        break;
                    case 75:
                        packet = new DanaR_Packet_Bolus_Get_Calculation_Information(data);
                        break;
                    case 71:
                        packet = new DanaR_Packet_Bolus_Set_Extended_Bolus(data);
                        break;
                    case 73:
                        packet = new DanaR_Packet_Bolus_Set_Extended_Bolus_Cancel(data);
                        break;
                    case 64:
                        packet = new DanaR_Packet_Bolus_Get_Step_Bolus_Information(data);
                        break;
                    case 65:
                        packet = new DanaR_Packet_Bolus_Get_Extended_Bolus_State(data);
                        break;
                    case 74:
                        packet = new DanaR_Packet_Bolus_Set_Step_Bolus_Start(data);
                        break;
                    case 68:
                        packet = new DanaR_Packet_Bolus_Set_Step_Bolus_Stop(data);
                        break;
                    case 72:
                        packet = new DanaR_Packet_Bolus_Set_Dual_Bolus(data);
                        break;
                    case 70:
                        packet = new DanaR_Packet_Bolus_Get_Extended_Menu_Option_State(data);
                        break;
                    case 69:
                        packet = new DanaR_Packet_Bolus_Get_Carbohydrate_Calculation_Information(data);
                        break;
                    case 67:
                        packet = new DanaR_Packet_Bolus_Get_Dual_Bolus(data);
                        break;
                    case 66:
                        packet = new DanaR_Packet_Bolus_Get_Extended_Bolus(data);
                        break;
                    // BASAL
                    case 99:
                        packet = new DanaR_Packet_Basal_Get_Profile_Number(data);
                        break;
                    case 100:
                        packet = new DanaR_Packet_Basal_Set_Profile_Number(data);
                        break;
                    case 103:
                        packet = new DanaR_Packet_Basal_Get_Basal_Rate(data);
                        break;
                    case 104:
                        packet = new DanaR_Packet_Basal_Set_Basal_Rate(data);
                        break;
                    case 97:
                        packet = new DanaR_Packet_Basal_Temporary_Basal_State(data);
                        break;
                    case 96:
                        packet = new DanaR_Packet_Basal_Set_Temporary_Basal(data);
                        break;
                    case 98:
                        packet = new DanaR_Packet_Basal_Cancel_Temporary_Basal(data);
                        break;
                    case 101:
                        packet = new DanaR_Packet_Basal_Get_Profile_Basal_Rate(data);
                        break;
                    case 102:
                        packet = new DanaR_Packet_Basal_Set_Profile_Basal_Rate(data);
                        break;
                    case 105:
                        packet = new DanaR_Packet_Basal_Set_Suspend_On(data);
                        break;
                    case 106:
                        packet = new DanaR_Packet_Basal_Set_Suspend_Off(data);
                        break;
                    // OPTION
                    case 112:
                        packet = new DanaR_Packet_Option_Get_Pump_Time(data);
                        break;
                    case 113:
                        packet = new DanaR_Packet_Option_Set_Pump_Time(data);
                        break;
                    case 114:
                        packet = new DanaR_Packet_Option_Get_User_Option(data);
                        break;
                    case 115:
                        packet = new DanaR_Packet_Option_Set_User_Option(data);
                        break;
                    // ETC
                    case 255:
                        // Reaches this case because the opcode byte 0xFF is masked to 255, not
                        // read as the signed value -1.
                        packet = new DanaR_Packet_Etc_Keep_Connection(data);
                        break;
                    case 224:
                        // Opcode 0xE0 reads as 224 for the same reason.
                        packet = new DanaR_Packet_Etc_Set_History_Save(data);
                        break;
                }
            }
        } catch (Exception e) {
        }

        // Null when the type or opcode is unknown, when data is too short to hold both header
        // bytes, or when a subclass constructor throws, since every exception is swallowed above.
        return packet;
    }

    /**
     * Copies size bytes from data starting at start into a new array. If data is null, the range
     * runs past the end, or size is negative, the exception is printed and null is returned
     * instead of being thrown. Callers that pass the result straight on, like the factory, then
     * fail with a NullPointerException.
     */
    protected static byte[] getBytes(byte[] data, int start, int size) {
        try {
            byte[] buff = new byte[size];
            System.arraycopy(data, start, buff, 0, size);
            return buff;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    protected static int byteArrayToInt(byte[] b)
    {
        // Stays -1 for any length outside 1 to 4, including an empty array. A null array throws
        // instead.
        int result = -1;
        switch (b.length) {
            case 1:
                // The & 0xFF mask turns a signed byte into 0..255, so (byte) 0xFF gives 255.
                result = (b[0] & 0xFF);
                break;
            case 2:
                // Little-endian: b[0] is the low byte, so {0x34, 0x12} gives 0x1234 = 4660.
                result = ((b[1] & 0xFF) << 8) +
                        ((b[0] & 0xFF));
                break;
            case 3:
                // For example {0x01, 0x00, 0x01} gives 65536 + 0 + 1 = 65537.
                result = ((b[2] & 0xFF) << 16) +
                        ((b[1] & 0xFF) << 8) +
                        ((b[0] & 0xFF));
                break;
            case 4:
                // The top byte is shifted into the int's sign bit, so a 4-byte value whose b[3] is
                // 0x80 or more comes out negative. {0x00, 0x00, 0x00, 0x80} gives
                // Integer.MIN_VALUE.
                result = ((b[3] & 0xFF) << 24) +
                        ((b[2] & 0xFF) << 16) +
                        ((b[1] & 0xFF) << 8) +
                        ((b[0] & 0xFF));
                break;
        }
        return result;
    }
}
