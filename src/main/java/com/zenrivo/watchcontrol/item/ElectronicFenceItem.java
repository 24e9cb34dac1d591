/*
 * Mutable record for one electronic fence of a watch: id, name, owning watch id, setter, address,
 * a type number, a data string, enter and exit times and an effective-data number. Each value is
 * only stored and returned by its accessor; no field is validated or derived from another.
 */
package com.zenrivo.watchcontrol.item;

public class ElectronicFenceItem {
    private int efId;
    /**
     * Defaults to 0, the same number GeoFenceData treats as a centre-and-radius fence; the int
     * fields without an initializer also start at 0.
     */
    private int efDataType = 0;
    private int efEnterTime;//进入电子围栏
    private int efExitTime;//离开电子围栏
    private int efEffectiveData;
    private String efWatchId;
    private String efName;
    private String efData;
    private String efAddress;
    private String efSetter;
    /**
     * The enter-time getter is cased getEf while its setter and the other accessors use EF, so
     * callers must use the exact spelling.
     */
    public int getEfEnterTime() {
        return efEnterTime;
    }
    public void setEFEnterTime(int mEnterTime) {
        this.efEnterTime = mEnterTime;
    }
    public int getEFExitTime() {
        return efExitTime;
    }
    public void setEFExitTime(int mExitTime) {
        this.efExitTime = mExitTime;
    }

    public String getEFSetter() {
        return efSetter;
    }

    public void setEFSetter(String efSetter) {
        this.efSetter = efSetter;
    }

    public int getEFEffectiveData() {
        return efEffectiveData;
    }

    public void setEFEffectiveData(int mEffectivedata) {
        this.efEffectiveData = mEffectivedata;
    }

    public void setEFId(int id) {
        efId = id;
    }
	
	public int getEFId() {
        return efId;
    }

    public void setWatchId(String watchid) {
        this.efWatchId = watchid;
    }

    public String getWatchId() {
        return efWatchId;
    }
    
    public void setEFName(String name) {
        this.efName = name;
    }

    public String getEFName() {
        return efName;
    }

    public void setEFDataType(int type) {
        this.efDataType = type;
    }

    public int getEFDataType() {
        return this.efDataType;
    }
    
    public void setEFData(String data) {
        this.efData = data;
    }
    public String getEFData() {
        return efData;
    }

    public void setEFAddress(String address) {
        this.efAddress = address;
    }

    public String getEFAddress() {
        return efAddress;
    }
}
