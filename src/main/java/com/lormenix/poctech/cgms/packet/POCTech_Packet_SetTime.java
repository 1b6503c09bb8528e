/*
 * Request and response for command byte 0x54, which sends a given epoch time split into local
 * calendar fields. The static block passes the command byte and this class to
 * POCTech_Packet_Base.addSubClass once, guarded by isAddSubClass. getRequestPacket builds the
 * frame, and setResponsePacket only checks the checksum.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class POCTech_Packet_SetTime extends POCTech_Packet_Base {
    final private static byte POCTECH_BLE_PROC = 0x54;
    public static boolean isAddSubClass = false;

    static{
        addAubClass();
    }

    public static void addAubClass(){
        if(!isAddSubClass) {
            POCTech_Packet_Base.addSubClass( POCTECH_BLE_PROC, POCTech_Packet_SetTime.class );
            isAddSubClass = true;
        }
    }

    private long transmitterTime;

    /**
     * transmitterTime is in epoch milliseconds, read back through Calendar.setTimeInMillis.
     */
    public POCTech_Packet_SetTime(long transmitterTime)
    {
        this.transmitterTime = transmitterTime;
    }

    public POCTech_Packet_SetTime()
    {
    }

    @Override
    public byte[] getRequestPacket()
    {
        commCode = POCTECH_BLE_PROC;

        // A time of 0, which the no-argument constructor leaves, yields no packet.
        if(this.transmitterTime == 0)
        {
            return null;
        }
        try {
            // Eight bytes: the command, two year bytes, then month, day, hour, minute and second
            // in the default time zone, before addCheckSum.
            byte[] packet = new byte[8];
            ByteBuffer buffer = ByteBuffer.wrap(packet);
            buffer.put( POCTECH_BLE_PROC );
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(transmitterTime);
            int temp = cal.get( Calendar.YEAR );
            // The year is written big-endian in two bytes: high = year / 256, low = year & 0xFF.
            buffer.put( (byte) ( ( temp / 256 ) & 0xFF ) );
            buffer.put( (byte) ( temp & 0xFF ) );
            // Calendar.MONTH is zero-based, so adding 1 sends 1 to 12.
            buffer.put( (byte) ( ( cal.get( Calendar.MONTH ) + 1 ) & 0xFF ) );
            buffer.put( (byte) ( cal.get( Calendar.DAY_OF_MONTH ) & 0xFF ) );
            buffer.put( (byte) ( cal.get( Calendar.HOUR_OF_DAY ) & 0xFF ) );
            buffer.put( (byte) ( cal.get( Calendar.MINUTE ) & 0xFF ) );
            buffer.put( (byte) ( cal.get( Calendar.SECOND ) & 0xFF ) );

            return addCheckSum( packet );
        } catch( Exception e ) {
            return null;
        }
    }

    public long getTransmitterTime() {
        return transmitterTime;
    }

    @Override
    protected boolean setResponsePacket( byte[] packet )
    {
        try
        {
            if( validCheckSum( packet ) )
            {
                return true;
            }
        }
        catch( Exception e )
        {
        }

        return false;
    }
}
