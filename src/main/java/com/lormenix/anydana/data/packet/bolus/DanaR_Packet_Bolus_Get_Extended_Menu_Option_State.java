/*
 * Holds the reply to opcode 70. setResponse reads two one-byte values, the menu option at offset
 * argument 2 and the bolus state at 3, into fields that the getters return. It reads no error byte
 * before them and has no setters.
 */
package com.lormenix.anydana.data.packet.bolus;

import com.lormenix.anydana.data.packet.DanaR_Packet_Base;

public class DanaR_Packet_Bolus_Get_Extended_Menu_Option_State extends DanaR_Packet_Base {

    private int extendedMenuOption;
    private int extendedBolusState;

    public DanaR_Packet_Bolus_Get_Extended_Menu_Option_State() {
        super();
    }

    public DanaR_Packet_Bolus_Get_Extended_Menu_Option_State(byte[] data) {
        super(data);
    }

    @Override
    protected void init() { opCode = 70; }

    @Override
    protected void setResponse(final byte[] buffer) {
        extendedMenuOption = byteArrayToInt(getBytes(buffer, 2, 1));
        extendedBolusState = byteArrayToInt(getBytes(buffer, 3, 1));
    }

    public int getExtendedMenuOption() { return extendedMenuOption; }
    public int getExtendedBolusState() { return extendedBolusState; }

    @Override
    public byte[] getRequest() { return null; }
}
