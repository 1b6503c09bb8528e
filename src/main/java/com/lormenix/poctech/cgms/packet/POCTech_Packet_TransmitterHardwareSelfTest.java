/*
 * Self-test command 0x43. The request carries the same three-byte body as the start command. A
 * response with a valid checksum is decoded into working current, blank current, temperature and
 * battery, which the getters and the JSON toString expose. The static block hands the class to
 * POCTech_Packet_Base.addSubClass once.
 */
package com.lormenix.poctech.cgms.packet;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class POCTech_Packet_TransmitterHardwareSelfTest extends POCTech_Packet_Base {
    final private static byte POCTECH_BLE_PROC = 0x43;
    public static boolean isAddSubClass = false;

    static{
        addAubClass();
    }

    public static void addAubClass(){
        if(!isAddSubClass) {
            POCTech_Packet_Base.addSubClass( POCTECH_BLE_PROC, POCTech_Packet_TransmitterHardwareSelfTest.class );
            isAddSubClass = true;
        }
    }

    /**
     * These stay 0 until a response has been parsed.
     */
    private float workingCurrent;
    private float blankCurrent;
    private float temperature;
    private int battery;

    public POCTech_Packet_TransmitterHardwareSelfTest()
    {
    }

    @Override
    public byte[] getRequestPacket()
    {
        commCode = POCTECH_BLE_PROC;
        try{
            byte[] packet = new byte[3];
            ByteBuffer buffer = ByteBuffer.wrap( packet );
            buffer.put( POCTECH_BLE_PROC );
            buffer.put( (byte)0x55 );
            buffer.put( (byte)0xAA );
            return addCheckSum( packet );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    @Override
    protected boolean setResponsePacket( byte[] packet )
    {
        int result;
        // Fields are set in order, so an exception part way through leaves the earlier ones
        // updated while the method returns false.
        try
        {
            if( validCheckSum( packet ) )
            {
                // Currents arrive as raw counts in tenths, so a raw value of 123 becomes 12.3f.
                workingCurrent = byteArrayToInt( getBytes( packet, 1, 2 ) ) * 0.1f;
                blankCurrent = byteArrayToInt( getBytes( packet, 3, 2 ) ) * 0.1f;
                result = byteArrayToInt( getBytes( packet, 5, 1 ) );
                // high bit marks an extra half degree
                if( ( result & 0x80 ) != 0 )
                {
                    // A raw 0xA5 (165) gives 165 - 128 + 0.5 = 37.5, while a raw 0x25 (37) gives
                    // 37.0.
                    temperature = ( result - 128 ) + 0.5f;
                }
                else
                {
                    temperature = result;
                }
                battery = byteArrayToInt( getBytes( packet, 6, 1 ) );

                return true;
            }
        }
        catch( Exception e )
        {
        }

        return false;
    }

    public float getWorkingCurrent()
    {
        return workingCurrent;
    }

    public float getBlankCurrent()
    {
        return blankCurrent;
    }

    public float getTemperature()
    {
        return temperature;
    }

    public int getBattery()
    {
        return battery;
    }

    @Override
    public String toString()
    {
        try{
            JSONObject json2 = new JSONObject();
            json2.put( "workingCurrent", workingCurrent);
            json2.put( "blankCurrent", blankCurrent);
            json2.put( "temperature", temperature);
            json2.put( "battery", battery);
            // Nests the readings under "data" in the base class's JSON; if that string is not
            // JSON, the plain base string is returned instead.
            JSONObject json = new JSONObject(super.toString());
            json.put("data", json2);
            return json.toString();
        }
        catch( Exception e )
        {
            return super.toString();
        }
    }

}
