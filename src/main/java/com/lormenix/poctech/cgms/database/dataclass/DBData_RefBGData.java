/*
 * Holds one stored reference entry: an id, a bg value, its time in milliseconds and a memo, fixed
 * at construction and read through getters. toString renders it as JSON, formatting time through
 * TimeUtil.getTimeToString and falling back to Object.toString if anything throws.
 */
package com.lormenix.poctech.cgms.database.dataclass;

import com.lormenix.danar.util.TimeUtil;

import org.json.JSONObject;

public class DBData_RefBGData {
    private int id;
    private float bg;
    private long time;
    private String memo;

    public DBData_RefBGData(int id, float bg, long time, String memo) {
        this.id = id;
        this.bg = bg;
        this.time = time;
        this.memo = memo;
    }

    //get set

    public int getId() {
        return id;
    }

    public float getBg() {
        return bg;
    }

    public long getTime() {
        return time;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        try{
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("bg", bg);
            json.put("time", TimeUtil.getTimeToString(time));
            json.put("memo", memo);

            return json.toString();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
