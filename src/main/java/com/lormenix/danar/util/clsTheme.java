/*
 * Loads a named color theme and a set of tinted images for the UI, and shares them through one
 * instance. getInstance builds that instance on first use, and building it runs load. init reads
 * the theme name from preferences (default "Blue") and clears every color, then the entry of that
 * name in the Theme.json asset fills the public color strings. After all colors are read, each
 * listed drawable is tinted with Color_Bg, written as a PNG into a per-theme folder, and read back
 * into an in-memory map keyed by file name. loadImage serves bitmaps from that map and falls back
 * to the untinted drawable of the same name.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lormenix.anydana.R;
import com.belvivo.util.FileUtil;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller shares the one instance, so the public color fields and the image map change for
 * all of them whenever load runs again.
 */
public class clsTheme {
    /**
     * Created lazily by getInstance; the shown code never resets or replaces it once it is set.
     */
    private static clsTheme mInstance = null;
    /**
     * Private, so instances come only from getInstance. Because load runs here, the first
     * getInstance call does all the JSON parsing, image tinting and file writing before it
     * returns.
     */
    private clsTheme(Context context) {
        mContext = context;
        load();
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static clsTheme getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new clsTheme(context);
        }

        return mInstance;
    }

    /**
     * Used for preferences, assets, resources and the files directory.
     */
    private Context mContext = null;
    /**
     * Theme name from preferences; it picks both the top-level key in Theme.json and the subfolder
     * that holds that theme's tinted images.
     */
    private String mThemeColor = null;
    /**
     * Bitmaps keyed by file name in the theme folder. These names equal the drawable names passed
     * to saveToDisk, so loadImage can look them up by resource name.
     */
    private HashMap<String, Bitmap> mImageSet = null;

    //--------------------------------theme color json-----------------------------------//
    public String Color_Bg = null;
    /**
     * Each color field holds the string stored in the theme's JSON object under its own name minus
     * the Color_ prefix (Color_Text_01 comes from "Text_01"). Nothing here parses the string, and
     * a field stays null if loading stops before its key.
     */
    public String Color_Text_01 = null;
    public String Color_Text_02 = null;
    public String Color_Text_03 = null;
    public String Color_Icon = null;
    public String Color_Button_01_Bg = null;
    public String Color_Button_01_Content = null;
    public String Color_Button_02_Bg = null;
    public String Color_Button_02_Content = null;
    public String Color_Button_03_Bg = null;
    public String Color_Button_03_Content = null;
    public String Color_Button_04_Bg = null;
    public String Color_Button_04_Content = null;
    public String Color_Progress_01_Bg = null;
    public String Color_Progress_01_Bar = null;
    public String Color_Progress_02_Bg = null;
    public String Color_Progress_02_Bar = null;
    public String Color_Progress_03_Bg = null;
    public String Color_Progress_03_Bar = null;
    public String Color_Switch_01_On = null;
    public String Color_Switch_01_Off = null;
    public String Color_Switch_02_On = null;
    public String Color_Switch_02_Off = null;
    public String Color_Switch_02_Bg = null;
    public String Color_Switch_03_Bg = null;
    public String Color_Switch_03_Text = null;
    public String Color_Tab_Selected_Bg = null;
    public String Color_Tab_Selected_Text = null;
    public String Color_Tab_Unselected_Bg = null;
    public String Color_Tab_Unselected_Text = null;
    public String Color_Slider_Bg = null;
    public String Color_Slider_Bar = null;
    public String Color_Graph = null;
    //--------------------------------theme color json-----------------------------------//


    private void init() {
        // Re-reading the preference on every load is what lets a later load call switch to a
        // different theme.
        mThemeColor = PrefUtil.getInstance(mContext).getString("PREF_KEY_THEME_NAME", "Blue");
        // If loading stops before loadImageSet, this map stays empty and loadImage falls back to
        // the plain drawables.
        mImageSet = new HashMap<>();

        // Clearing every color first means a failed or partial load leaves nulls rather than
        // values left over from an earlier theme.
        Color_Bg = null;
        Color_Text_01 = null;
        Color_Text_02 = null;
        Color_Text_03 = null;
        Color_Icon = null;
        Color_Button_01_Bg = null;
        Color_Button_01_Content = null;
        Color_Button_02_Bg = null;
        Color_Button_02_Content = null;
        Color_Button_03_Bg = null;
        Color_Button_03_Content = null;
        Color_Button_04_Bg = null;
        Color_Button_04_Content = null;
        Color_Progress_01_Bg = null;
        Color_Progress_01_Bar = null;
        Color_Progress_02_Bg = null;
        Color_Progress_02_Bar = null;
        Color_Progress_03_Bg = null;
        Color_Progress_03_Bar = null;
        Color_Switch_01_On = null;
        Color_Switch_01_Off = null;
        Color_Switch_02_On = null;
        Color_Switch_02_Off = null;
        Color_Switch_02_Bg = null;
        Color_Switch_03_Bg = null;
        Color_Switch_03_Text = null;
        Color_Tab_Selected_Bg = null;
        Color_Tab_Selected_Text = null;
        Color_Tab_Unselected_Bg = null;
        Color_Tab_Unselected_Text = null;
        Color_Slider_Bg = null;
        Color_Slider_Bar = null;
        Color_Graph = null;
    }

    /**
     * Public so callers can rerun it after the theme preference changes; it resets all state
     * through init before filling it again.
     */
    public void load() {
        init();
        // The theme name is the key of the nested object to return, e.g. "Blue" selects the "Blue"
        // entry of Theme.json.
        JSONObject json = getJSONObjectFromAsset("Theme.json", mThemeColor);

        try {
            // getString throws JSONException on the first missing key; the catch below then leaves
            // that field and every later one null and skips the image step.
            Color_Bg = json.getString("Bg");
            Color_Text_01 = json.getString("Text_01");
            Color_Text_02 = json.getString("Text_02");
            Color_Text_03 = json.getString("Text_03");
            Color_Icon = json.getString("Icon");
            Color_Button_01_Bg = json.getString("Button_01_Bg");
            Color_Button_01_Content = json.getString("Button_01_Content");
            Color_Button_02_Bg = json.getString("Button_02_Bg");
            Color_Button_02_Content = json.getString("Button_02_Content");
            Color_Button_03_Bg = json.getString("Button_03_Bg");
            Color_Button_03_Content = json.getString("Button_03_Content");
            Color_Button_04_Bg = json.getString("Button_04_Bg");
            Color_Button_04_Content = json.getString("Button_04_Content");
            Color_Progress_01_Bg = json.getString("Progress_01_Bg");
            Color_Progress_01_Bar = json.getString("Progress_01_Bar");
            Color_Progress_02_Bg = json.getString("Progress_02_Bg");
            Color_Progress_02_Bar = json.getString("Progress_02_Bar");
            Color_Progress_03_Bg = json.getString("Progress_03_Bg");
            Color_Progress_03_Bar = json.getString("Progress_03_Bar");
            Color_Switch_01_On = json.getString("Switch_01_On");
            Color_Switch_01_Off = json.getString("Switch_01_Off");
            Color_Switch_02_On = json.getString("Switch_02_On");
            Color_Switch_02_Off = json.getString("Switch_02_Off");
            Color_Switch_02_Bg = json.getString("Switch_02_Bg");
            Color_Switch_03_Bg = json.getString("Switch_03_Bg");
            Color_Switch_03_Text = json.getString("Switch_03_Text");
            Color_Tab_Selected_Bg = json.getString("Tab_Selected_Bg");
            Color_Tab_Selected_Text = json.getString("Tab_Selected_Text");
            Color_Tab_Unselected_Bg = json.getString("Tab_Unselected_Bg");
            Color_Tab_Unselected_Text = json.getString("Tab_Unselected_Text");
            Color_Slider_Bg = json.getString("Slider_Bg");
            Color_Slider_Bar = json.getString("Slider_Bar");
            Color_Graph = json.getString("Graph");

            // Runs only after every color field is set, since changeColorImage tints with
            // Color_Bg.
            loadImageSet();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset as text, parses it as a JSON object and returns its child object under
     * colorName. Any read or parse failure, including a missing colorName key, is printed and
     * gives null.
     */
    private JSONObject getJSONObjectFromAsset(String fileName, String colorName) {

        String filePath = fileName;
        AssetManager assetmanager = mContext.getResources().getAssets();
        AssetManager.AssetInputStream raw = null;
        BufferedReader rd = null;
        try {
            // The name is used as given, relative to the assets root.
            raw = (AssetManager.AssetInputStream) assetmanager.open(filePath);
            rd = new BufferedReader(new InputStreamReader(raw));

            // Each read call returns at most this many chars (1,048,576).
            int size = 1048576; // read buffer, in chars
            char[] buff = new char[size];

            StringBuilder sb = new StringBuilder();
            for (;;) {
                int numRead = rd.read(buff);
                if (numRead == -1) {
                    break;
                }
                // A full buffer is appended whole; a partial one only up to numRead, so stale
                // chars from an earlier, longer read are never copied. For a 3,000-char file the
                // first read returns 3,000, those chars are appended one by one, and the next read
                // returns -1 and ends the loop.
                if (numRead == size) {
                    sb.append(buff);
                } else {
                    for (int i = 0; i < numRead; ++i) {
                        sb.append(buff[i]);
                    }
                }
            }

            String jsonStr = sb.toString();
            JSONObject dd = new JSONObject(jsonStr);
            // getJSONObject throws JSONException if the key is absent or its value is not an
            // object, which lands in the first catch.
            return dd.getJSONObject(colorName);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the streams it wraps, so the asset stream is
            // closed directly only when the reader was never built.
            try {
                if (rd != null) {
                    rd.close();
                } else if (raw != null) {
                    raw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception has been caught above.
        return null;
    }

    /**
     * Tints each listed drawable with Color_Bg through ImageResUtil and saves it under the
     * drawable's own resource name, so loadImage can find it by that same name. Adding a themed
     * image means adding a line here whose resource and file names match.
     */
    private void changeColorImage() {
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bg_pettern_1)), Color_Bg), "bg_pettern_1");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bg_pettern_2)), Color_Bg), "bg_pettern_2");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_01)), Color_Bg), "menu_01");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_01_block)), Color_Bg), "menu_01_block");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_02)), Color_Bg), "menu_02");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_03)), Color_Bg), "menu_03");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_03_on)), Color_Bg), "menu_03_on");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_04)), Color_Bg), "menu_04");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_05)), Color_Bg), "menu_05");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_05_a)), Color_Bg), "menu_05_a");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_05_b)), Color_Bg), "menu_05_b");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_05_c)), Color_Bg), "menu_05_c");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_05_d)), Color_Bg), "menu_05_d");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_add)), Color_Bg), "menu_add");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_basal_01)), Color_Bg), "menu_basal_01");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_basal_02)), Color_Bg), "menu_basal_02");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_basal_03)), Color_Bg), "menu_basal_03");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.menu_basal_04)), Color_Bg), "menu_basal_04");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_01)), Color_Bg), "review_menu_01");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_02)), Color_Bg), "review_menu_02");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_03)), Color_Bg), "review_menu_03");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_04)), Color_Bg), "review_menu_04");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_05)), Color_Bg), "review_menu_05");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_06)), Color_Bg), "review_menu_06");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_07)), Color_Bg), "review_menu_07");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_08)), Color_Bg), "review_menu_08");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_09)), Color_Bg), "review_menu_09");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_10)), Color_Bg), "review_menu_10");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.review_menu_11)), Color_Bg),         "review_menu_11");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.setting_basal_rate)), Color_Bg), "setting_basal_rate");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.setting_bolus_rate)), Color_Bg), "setting_bolus_rate");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.setting_circf)), Color_Bg), "setting_circf");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.setting_time)), Color_Bg), "setting_time");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.setting_useroption)), Color_Bg), "setting_useroption");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_injection_menu_01)), Color_Bg), "bolus_injection_menu_01");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_injection_menu_02)), Color_Bg), "bolus_injection_menu_02");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_injection_menu_03)), Color_Bg), "bolus_injection_menu_03");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_menu_02)), Color_Bg), "bolus_menu_02");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_menu_02_block)), Color_Bg), "bolus_menu_02_block");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.bolus_menu_03)), Color_Bg), "bolus_menu_03");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.disconnect)), Color_Bg), "disconnect");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.icon_cgms_monitor)), Color_Bg), "icon_cgms_monitor");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.icon_cgms_review)), Color_Bg), "icon_cgms_review");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.icon_radio_on)), Color_Bg), "icon_radio_on");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.radio_left_on)), Color_Bg), "radio_left_on");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.radio_right_on)), Color_Bg), "radio_right_on");
        saveToDisk(ImageResUtil.getBitmapAddColor(ImageResUtil.drawableToBitmap(DanaUtil.getDrawable(mContext,R.drawable.basal_change_popup_arrow)), Color_Bg), "basal_change_popup_arrow");
    }

    /**
     * Makes sure the theme's folder exists, writes the tinted images into it when the check below
     * calls for it, then replaces mImageSet with what is read back from the folder.
     */
    private void loadImageSet() {
        // This path comes from FileUtil, while loadFromDisk and saveToDisk build theirs from
        // getFilesDir; both must name the same folder for the saved images to be found.
        String imageSetPath = FileUtil.getLocalFileDir(mContext) + "/" + mThemeColor ;
        if(!FileUtil.IsDirectory(imageSetPath)) {
            FileUtil.MakeDirectory(imageSetPath);
        }

        File fileList[] = FileUtil.GetFileList(imageSetPath);

        // regenerate the tinted images unless the cached set looks complete
        if(fileList.length <= 0 || fileList.length != mImageSet.size()) {
            // Rewrites every image file, since saveToDisk overwrites files that already have the
            // same names.
            changeColorImage();
        }

        // Reading back from disk means the map holds whatever files are in the folder, including
        // any that changeColorImage did not write.
        mImageSet = loadFromDisk();
    }

    /**
     * Decodes every file in the theme folder into a bitmap keyed by its file name. A file that
     * fails to decode is stored with a null value, which loadImage treats like a miss.
     */
    private HashMap<String, Bitmap> loadFromDisk() {
        HashMap<String, Bitmap> imageSet = new HashMap<>();
        String path = mContext.getFilesDir().getAbsolutePath() + "/" + mThemeColor;

        File dir = new File(path);
        String[] list = dir.list();
        for (String str : list) {
            imageSet.put(str, BitmapFactory.decodeFile(path + "/" + str));
        }

        return imageSet;
    }

    /**
     * Writes the bitmap as a PNG named fileName, with no extension, into the theme folder. Errors
     * are printed and that image is simply left out.
     */
    private void saveToDisk(Bitmap bitmap, String fileName) {
        String path = mContext.getFilesDir().getAbsolutePath() + "/" + mThemeColor;
        File file = new File(path+"/"+fileName);

        //create image file
        try{
            // createNewFile does nothing if the file already exists; FileOutputStream then
            // truncates it, so an earlier image is replaced.
            file.createNewFile();
            OutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the tinted bitmap for resourceName when the theme map has one; otherwise it decodes
     * the untinted drawable of that name from this app's package. Pass a drawable name without
     * extension, like "menu_01", which matches both the map key and the resource name.
     */
    public Bitmap loadImage(String resourceName) {
        Bitmap ret = mImageSet.get(resourceName);
        if(ret == null) {
            // getIdentifier resolves the name at run time, e.g. "menu_01" to the same id as
            // R.drawable.menu_01.
            int id = mContext.getResources().getIdentifier(resourceName, "drawable", mContext.getPackageName());
            ret = BitmapFactory.decodeResource(mContext.getResources(), id);
        }
        return ret;
    }
}
