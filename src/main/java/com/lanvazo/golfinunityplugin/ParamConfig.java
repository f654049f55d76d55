/*
 * Plain holder of a club name, numeric id, float value and description; the no-argument
 * constructor sets empty strings, id -1 and value 0.
 */
package com.lanvazo.golfinunityplugin;

public class ParamConfig {
    public String club__, desc__;
    public int id____;
    public float value_;

    public ParamConfig() {
        club__ = "";
        id____ = -1;
        value_ = 0;
        desc__ = "";
    }

    public ParamConfig(String cn__, int _id__, float vl__, String ds__) {
        club__ = cn__;
        id____ = _id__;
        value_ = vl__;
        desc__ = ds__;
    }

}
