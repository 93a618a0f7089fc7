/*
 * Collects common parameters through setters and renders them as JSON in toString. Each field
 * name, such as c_id or timestemp, is used as the key exactly as written.
 */
package me.obnonia.rk.bean.oldbeans;

import com.google.gson.Gson;

/**
 * 提供给H5的公共参数，toString为JSON
 */
public class CommonBean {
    private String c_id;
    private String d_id;
    private String utdid;
    private String p;
    private String timestemp;
    private String from;
    private String location;
    private String d_bd;
    private String d_ml;
    private String u_id;
    private String token;
    private String ver;

    public void setC_id(String c_id) {
        this.c_id = c_id;
    }

    public void setD_id(String d_id) {
        this.d_id = d_id;
    }

    public void setUtdid(String utdid) {
        this.utdid = utdid;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setTimestemp(String timestemp) {
        this.timestemp = timestemp;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setD_bd(String d_bd) {
        this.d_bd = d_bd;
    }

    public void setD_ml(String d_ml) {
        this.d_ml = d_ml;
    }

    public void setU_id(String u_id) {
        this.u_id = u_id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        // Gson leaves out fields that are still null by default, so unset parameters are absent
        // from the string rather than sent as null; a new Gson is built on each call.
        return new Gson().toJson(this);
    }
}
