/*
 * Builds the lists of menu entries that the app offers for its main screen.
 * Exec_Get_Main_Menu_Default_Items returns a fixed set of six entries.
 * Exec_Get_Main_Menu_Check_Possible_Items returns 22 entries keyed QUICK_MENU_01 to QUICK_MENU_22,
 * with a CGMS monitor entry placed in front only when CGM use is switched on in preferences and a
 * device address is stored. Every entry is made from an English label, a second identifier string,
 * two string resource ids, a boolean and a key. The boolean is false for every default entry and
 * true for every other entry.
 */
package com.lormenix.danar.util;

import android.content.Context;

import com.lormenix.anydana.R;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

/**
 * Holds no state. Each call builds and returns a fresh list, so a caller that changes one list
 * does not affect later calls.
 */
public class SharedAddMenu {
    
    /**
     * Returns six entries in a fixed order, or null if building them throws. Callers must
     * therefore handle a null result.
     */
    public static ArrayList<clsAdd_Menu_Item> Exec_Get_Main_Menu_Default_Items(Context context) {
        try {
            
            ArrayList<clsAdd_Menu_Item> nMenuArr = new ArrayList<clsAdd_Menu_Item>();
            
            // Some entries pass the same resource id twice (str_014 here). Each key is the label
            // written in upper case.
            nMenuArr.add(new clsAdd_Menu_Item("Bolus" 				, "menu_01"			, R.string.str_014, R.string.str_014, false  ,"BOLUS"));
            nMenuArr.add(new clsAdd_Menu_Item("Temporary Basal"		, "menu_02"			, R.string.str_037, R.string.str_038, false  ,"TEMPORARY BASAL"));
            nMenuArr.add(new clsAdd_Menu_Item("Suspend"			    , "menu_03"			, R.string.str_017, R.string.str_017, false  ,"SUSPEND"));
            nMenuArr.add(new clsAdd_Menu_Item("Review"				, "menu_04"			, R.string.str_039, R.string.str_039, false  ,"REVIEW"));
            nMenuArr.add(new clsAdd_Menu_Item("Basal"				, "menu_05"			, R.string.str_015, R.string.str_015, false  ,"BASAL"));

            // This entry comes last, and its second identifier does not follow the "menu_NN"
            // pattern used by the entries above it.
            nMenuArr.add(new clsAdd_Menu_Item("Disconnect"          , "disconnect"      , R.string.str_042, R.string.str_042, false  ,"DISCONNECT"));
                    
            return nMenuArr;
        } catch (Exception ex) {
            return null;
        }
        
    }
    
    /**
     * The optional CGMS entry shifts every index by one. For example, "Bolus Calculation" sits at
     * index 0 when the CGMS entry is absent and at index 1 when it is present.
     */
    public static ArrayList<clsAdd_Menu_Item> Exec_Get_Main_Menu_Check_Possible_Items(Context context) {
        try {
            
            ArrayList<clsAdd_Menu_Item> nMenuArr = new ArrayList<clsAdd_Menu_Item>();
            
            // Preferences are read on every call, so the list always reflects the current CGM
            // settings.
            boolean bUseCGMS = PrefUtil.getInstance(context).getBoolean("PREF_KEY_CGM_POCTECH_USE");
            String nCGMSAddress = PrefUtil.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
            
            // CGMS monitor is offered only when the CGM is enabled and a device address is stored
            boolean bCGMS_USE = bUseCGMS &&  nCGMSAddress != null && !"".equals(nCGMSAddress);
            
            
            // Adding this entry before all the others keeps it at index 0.
            if (bCGMS_USE) {
                nMenuArr.add(Exec_Get_CGMS_MONITOR_Item(context));
            }
    
            // The bolus-related entries take keys 01 to 04.
            nMenuArr.add(new clsAdd_Menu_Item("Bolus Calculation"   , "bolus_menu_02"       , R.string.str_043, R.string.str_275, true  ,"QUICK_MENU_01"));
            nMenuArr.add(new clsAdd_Menu_Item("Bolus Setting"       , "bolus_menu_03"       , R.string.str_044, R.string.str_045, true  ,"QUICK_MENU_02"));
            nMenuArr.add(new clsAdd_Menu_Item("CIR/CF Setting"      , "setting_circf"       , R.string.str_046, R.string.str_047, true  ,"QUICK_MENU_03"));
            nMenuArr.add(new clsAdd_Menu_Item("Bolus Rate Setting"  , "setting_bolus_rate"  , R.string.str_048, R.string.str_049, true  ,"QUICK_MENU_04"));
    
            // The review entries run from here to "Review Basal" and take the contiguous keys 05
            // to 15.
            nMenuArr.add(new clsAdd_Menu_Item("Review Bolus"            , "review_menu_01"  , R.string.str_050, R.string.str_051, true  ,"QUICK_MENU_05"));
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Bolus Average"        , "review_menu_02"  , R.string.str_052, R.string.str_053, true  ,"QUICK_MENU_06"));
            nMenuArr.add(new clsAdd_Menu_Item("Review Daily Total"          , "review_menu_03"  , R.string.str_054, R.string.str_055, true  ,"QUICK_MENU_07"));
            
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Refill"               , "review_menu_04"  , R.string.str_056, R.string.str_057, true  ,"QUICK_MENU_08"));  // recent refill
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Prime"                , "review_menu_05"  , R.string.str_058, R.string.str_059, true  ,"QUICK_MENU_09"));  // recent prime
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Carbohydrate"         , "review_menu_06"  , R.string.str_060, R.string.str_061, true  ,"QUICK_MENU_10"));
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Glucose"              , "review_menu_07"  , R.string.str_062, R.string.str_063, true  ,"QUICK_MENU_11"));
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Alarm Code"           , "review_menu_08"  , R.string.str_064, R.string.str_065, true  ,"QUICK_MENU_12"));
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Suspend"              , "review_menu_09"  , R.string.str_066, R.string.str_067, true  ,"QUICK_MENU_13"));
            nMenuArr.add(new clsAdd_Menu_Item("Review Temporary Basal"     	, "review_menu_10"  , R.string.str_068, R.string.str_069, true  ,"QUICK_MENU_14"));
    
            nMenuArr.add(new clsAdd_Menu_Item("Review Basal"                , "review_menu_11"  , R.string.str_070, R.string.str_071, true  ,"QUICK_MENU_15"));
    
            // Types A to D and the type editor take keys 16 to 20.
            nMenuArr.add(new clsAdd_Menu_Item("Type A Select"               , "menu_basal_01"   , R.string.str_072, R.string.str_073, true  ,"QUICK_MENU_16"));
            nMenuArr.add(new clsAdd_Menu_Item("Type B Select" 				, "menu_basal_02"   , R.string.str_074, R.string.str_075, true  ,"QUICK_MENU_17"));
            nMenuArr.add(new clsAdd_Menu_Item("Type C Select"				, "menu_basal_03"   , R.string.str_076, R.string.str_077, true  ,"QUICK_MENU_18"));
            nMenuArr.add(new clsAdd_Menu_Item("Type D Select"				, "menu_basal_04"   , R.string.str_078, R.string.str_079, true  ,"QUICK_MENU_19"));
			nMenuArr.add(new clsAdd_Menu_Item("Select Type Edit"			, "setting_basal_rate"    , R.string.str_080, R.string.str_081, true  ,"QUICK_MENU_20"));
                    
    
    
                    
            // The two settings entries come last, with keys 21 and 22.
            nMenuArr.add(new clsAdd_Menu_Item("Setting Time"                , "setting_time"    , R.string.str_082, R.string.str_083, true  ,"QUICK_MENU_21"));
                            
            nMenuArr.add(new clsAdd_Menu_Item("Setting User Option"         , "setting_useroption" , R.string.str_084, R.string.str_085, true  ,"QUICK_MENU_22"));


            
            
            return nMenuArr;
        } catch (Exception ex) {
            // Null signals that building the list failed, and callers need to check for it.
            return null;
        }
        
    }
    
    /**
     * Builds a new entry on each call. Its key is "CGMS_MONITOR" rather than a QUICK_MENU number,
     * so it sits outside the numbered sequence.
     */
    public static clsAdd_Menu_Item Exec_Get_CGMS_MONITOR_Item(Context context) {
        
       return new clsAdd_Menu_Item  ("CGMS Monitor"                 , "icon_cgms_monitor"  , R.string.str_268, R.string.str_229, true  ,"CGMS_MONITOR");
         
    }
}
