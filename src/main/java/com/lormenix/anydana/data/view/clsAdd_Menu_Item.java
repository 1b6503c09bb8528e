/*
 * Holds one entry of an add-menu list and converts it to and from a JSON object whose keys are the
 * field names. Exec_Get_Dictionary builds the JSON and Exec_Get_String serialises it.
 * Exec_Set_String parses text and hands the result to Exec_Set_Dictionary, which copies the keys
 * back into the fields. m_bChecked is kept out of the JSON, so it returns to false after a round
 * trip.
 */
package com.lormenix.anydana.data.view;

import org.json.JSONObject;

public class clsAdd_Menu_Item {

    private String m_sItem_Key = "";
    private String m_sImageName = "";
    private String m_sTitle = "";
    private int m_sTitle_Id = 0;
    private String m_sTitle_In_TAC = "";
    private int m_sTitle_In_TAC_Id = 0;
    private boolean m_bCheck_Possible = false;
    /**
     * Selection state only; it is never written to or read from the JSON.
     */
    private boolean m_bChecked = false;
    private String m_sAction = "";


    /**
     * Bad JSON text leaves every field at its default, because Exec_Set_String swallows the parse
     * error.
     */
    public clsAdd_Menu_Item(String sDictionary){ Exec_Set_String(sDictionary); }
    /**
     * Leaves m_sTitle and m_sTitle_In_TAC empty; the titles come only from their ids here.
     */
    public clsAdd_Menu_Item(String sItemKey, String sImageName, int sTitleId, int sTitleInTacId, boolean bCheckPossible, String sAction){
        this.m_sItem_Key = sItemKey;
        this.m_sImageName = sImageName;
        this.m_sTitle_Id = sTitleId;
        this.m_sTitle_In_TAC_Id = sTitleInTacId;
        this.m_bCheck_Possible = bCheckPossible;
        this.m_sAction = sAction;
    }
    public clsAdd_Menu_Item(JSONObject jDictionary){
        Exec_Set_Dictionary(jDictionary);
    }


    public String Exec_Get_String(){
        // Stays null when Exec_Get_Dictionary returns null, because calling toString on it then
        // throws and the catch swallows it.
        String sReturn = null;

        try{
            sReturn = Exec_Get_Dictionary().toString();
        }catch (Exception error){

        }


        return sReturn;
    }
    public JSONObject Exec_Get_Dictionary(){
        JSONObject jReturn = null;

        try{
            jReturn = new JSONObject();

            jReturn.put("m_sItem_Key", this.m_sItem_Key);
            jReturn.put("m_sImageName", this.m_sImageName);
            jReturn.put("m_sTitle", this.m_sTitle);
            jReturn.put("m_sTitle_Id", this.m_sTitle_Id);
            jReturn.put("m_sTitle_In_TAC", this.m_sTitle_In_TAC);
            jReturn.put("m_sTitle_In_TAC_Id", this.m_sTitle_In_TAC_Id);
            jReturn.put("m_bCheck_Possible", this.m_bCheck_Possible);
            jReturn.put("m_sAction", this.m_sAction);
        }catch (Exception error){
            // Any put failure yields null instead of a partly filled object.
            jReturn = null;
        }

        return jReturn;
    }

    public void Exec_Set_String(String sDictionary){
        try{
            // A malformed string throws before any field is touched, so the item keeps its current
            // values.
            Exec_Set_Dictionary(new JSONObject(sDictionary));
        }catch (Exception error){}
    }
    public void Exec_Set_Dictionary(JSONObject jDictionary){
        try{
            // Keys are read in order without a rollback, so a missing or mistyped key stops the
            // copy there: fields before it are updated and the rest keep their old values. A null
            // argument changes nothing.
            this.m_sItem_Key = jDictionary.getString("m_sItem_Key");
            this.m_sImageName = jDictionary.getString("m_sImageName");
            this.m_sTitle = jDictionary.getString("m_sTitle");
            this.m_sTitle_Id = jDictionary.getInt("m_sTitle_Id");
            this.m_sTitle_In_TAC = jDictionary.getString("m_sTitle_In_TAC");
            this.m_sTitle_In_TAC_Id = jDictionary.getInt("m_sTitle_In_TAC_Id");
            this.m_bCheck_Possible = jDictionary.getBoolean("m_bCheck_Possible");
            this.m_sAction = jDictionary.getString("m_sAction");
        }catch (Exception error){
            
        }
    }


    public String getM_sItem_Key() {
        return m_sItem_Key;
    }

    public String getM_sImageName() {
        return m_sImageName;
    }
    public void setM_sImageName(String m_sImageName) {
        this.m_sImageName = m_sImageName;
    }

    public String getM_sTitle() {
        return m_sTitle;
    }

    public void setM_sTitle_Id(int m_sTitle_Id) {
        this.m_sTitle_Id = m_sTitle_Id;
    }
    public int getM_sTitle_Id() {
        return m_sTitle_Id;
    }

    public String getM_sTitle_In_TAC() {
        return m_sTitle_In_TAC;
    }

    public int getM_sTitle_In_TAC_Id() {
        return m_sTitle_In_TAC_Id;
    }

    public boolean isM_bCheck_Possible() {
        return m_bCheck_Possible;
    }

    public String getM_sAction() {
        return m_sAction;
    }

    public boolean isM_bChecked() {
        return m_bChecked;
    }
    public void setM_bChecked(boolean m_bChecked) {
        this.m_bChecked = m_bChecked;
    }
}
