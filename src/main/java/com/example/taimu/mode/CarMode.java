/*
 * Gson target for the vehicle-list response: a message, a status and a list of DataEntity records.
 * DataEntity holds one vehicle as parsed from JSON. Its isNormal and isFort checks are computed
 * from the status and alertstatus strings. It implements Parcelable so a record can travel inside
 * an Intent. writeToParcel and the Parcel constructor must handle the fields in the same order
 * with the same types, because a Parcel is read by position, not by name.
 */
package com.example.taimu.mode;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Gson fills fields by matching their names to JSON keys, so renaming a field breaks parsing of
 * that key unless a mapping is added.
 */
public class CarMode {

    private String msg;
    private String status;
    /**
     * Stays null if the response has no data key.
     */
    private List<DataEntity> data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the held list itself, not a copy, so the fragment's cars field and this object share
     * one list.
     */
    public List<DataEntity> getData() {
        return data;
    }

    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    /**
     * Static, so both Gson and CREATOR can build instances without an enclosing CarMode.
     */
    public static class DataEntity implements Parcelable {

        private String exception;
        /**
         * The int fields take JSON numbers; a non-numeric string for one of them makes Gson fail
         * the whole parse, and a missing key leaves 0.
         */
        private int totlemileage;
        private String starttime;
        private String startdate;
        private String autoalert;
        private String status1;
        private String restartflag;
        private String callnotification;
        private int id;
        private String radius;
        /**
         * Kept as text; the list row parses it with Double.parseDouble before reverse geocoding,
         * so it must hold decimal text, for example "120.15".
         */
        private String longitude;
        private int mileage;
        private String ip;
        private int tspeed;
        private String enddate;
        private String name;
        private String vehiclestatus3;
        private String vehiclestatus2;
        private String vehiclestatus4;
        private String longdirection;
        private String vehiclestatus1;
        /**
         * Compared by isNormal against the expired label; any other value, including null, counts
         * as normal.
         */
        private String status;
        private String latdirection;
        private String code;
        /**
         * "Y" means armed, both for isFort and for the row's status text.
         */
        private String alertstatus;
        private String latitude;
        /**
         * Starts as the server's value and is overwritten in place by the list row once a
         * reverse-geocode address arrives.
         */
        private String alertlocation;
        /**
         * Shown by the list row with a km/h suffix.
         */
        private int speed;
        private String alertphone;
        private String totletime;
        private String sn;
        /**
         * The list row shows nothing extra for "Y" and a power-cut label for any other non-null
         * value.
         */
        private String power;
        private String direction;
        private String status6;
        private String endtime;
        private String status7;
        private String status8;
        private String message;
        private String shockalert;
        private String status2;
        private String status3;
        private String status4;
        private String status5;
        private String isread;
        private String isview;
        private String location;
        private String time;
        private String updatetime;
        private String username;
        private String cuttinglinealert;
        /**
         * These two are filled only if the JSON carries matching keys, and they are carried
         * through the Parcel; isNormal and isFort do not read them but derive their answers from
         * status and alertstatus.
         */
        private boolean normal;
        private boolean fort;

        public String getException() {
            return exception;
        }

        public void setException(String exception) {
            this.exception = exception;
        }

        /**
         * Shown by the list row as total mileage in km.
         */
        public int getTotlemileage() {
            return totlemileage;
        }

        public void setTotlemileage(int totlemileage) {
            this.totlemileage = totlemileage;
        }

        public String getStarttime() {
            return starttime;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public String getStartdate() {
            return startdate;
        }

        public void setStartdate(String startdate) {
            this.startdate = startdate;
        }

        public String getAutoalert() {
            return autoalert;
        }

        public void setAutoalert(String autoalert) {
            this.autoalert = autoalert;
        }

        public String getStatus1() {
            return status1;
        }

        public void setStatus1(String status1) {
            this.status1 = status1;
        }

        public String getRestartflag() {
            return restartflag;
        }

        public void setRestartflag(String restartflag) {
            this.restartflag = restartflag;
        }

        public String getCallnotification() {
            return callnotification;
        }

        public void setCallnotification(String callnotification) {
            this.callnotification = callnotification;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getRadius() {
            return radius;
        }

        public void setRadius(String radius) {
            this.radius = radius;
        }

        /**
         * Null when the JSON has no longitude key; Double.parseDouble throws on null, so the list
         * row needs a value here.
         */
        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        /**
         * Shown by the list row as the day's mileage in km.
         */
        public int getMileage() {
            return mileage;
        }

        public void setMileage(int mileage) {
            this.mileage = mileage;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getTspeed() {
            return tspeed;
        }

        public void setTspeed(int tspeed) {
            this.tspeed = tspeed;
        }

        public String getEnddate() {
            return enddate;
        }

        public void setEnddate(String enddate) {
            this.enddate = enddate;
        }

        /**
         * Used as the row title and logged when the row's switch toggles.
         */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVehiclestatus3() {
            return vehiclestatus3;
        }

        public void setVehiclestatus3(String vehiclestatus3) {
            this.vehiclestatus3 = vehiclestatus3;
        }

        public String getVehiclestatus2() {
            return vehiclestatus2;
        }

        public void setVehiclestatus2(String vehiclestatus2) {
            this.vehiclestatus2 = vehiclestatus2;
        }

        public String getVehiclestatus4() {
            return vehiclestatus4;
        }

        public void setVehiclestatus4(String vehiclestatus4) {
            this.vehiclestatus4 = vehiclestatus4;
        }

        public String getLongdirection() {
            return longdirection;
        }

        public void setLongdirection(String longdirection) {
            this.longdirection = longdirection;
        }

        public String getVehiclestatus1() {
            return vehiclestatus1;
        }

        public void setVehiclestatus1(String vehiclestatus1) {
            this.vehiclestatus1 = vehiclestatus1;
        }

        /**
         * The raw value behind isNormal.
         */
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getLatdirection() {
            return latdirection;
        }

        public void setLatdirection(String latdirection) {
            this.latdirection = latdirection;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        /**
         * The list row calls equals on this result, so it must be non-null there.
         */
        public String getAlertstatus() {
            return alertstatus;
        }

        public void setAlertstatus(String alertstatus) {
            this.alertstatus = alertstatus;
        }

        /**
         * Parsed as the first argument of the reverse-geocode point; it must be decimal text, as
         * longitude must.
         */
        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        /**
         * Read by the list row both before and after the address lookup, so it shows the server's
         * text until the address replaces it.
         */
        public String getAlertlocation() {
            return alertlocation;
        }

        /**
         * Called by the list row's geocode callback on the shared instance, so later binds of that
         * car see the resolved address.
         */
        public void setAlertlocation(String alertlocation) {
            this.alertlocation = alertlocation;
        }

        /**
         * An int, so the row shows whole numbers only, for example "速度:0km/h" when the key is
         * missing.
         */
        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public String getAlertphone() {
            return alertphone;
        }

        public void setAlertphone(String alertphone) {
            this.alertphone = alertphone;
        }

        public String getTotletime() {
            return totletime;
        }

        public void setTotletime(String totletime) {
            this.totletime = totletime;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        /**
         * Compared with "Y" by the list row, so a null value throws there.
         */
        public String getPower() {
            return power;
        }

        public void setPower(String power) {
            this.power = power;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getStatus6() {
            return status6;
        }

        public void setStatus6(String status6) {
            this.status6 = status6;
        }

        public String getEndtime() {
            return endtime;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }

        public String getStatus7() {
            return status7;
        }

        public void setStatus7(String status7) {
            this.status7 = status7;
        }

        public String getStatus8() {
            return status8;
        }

        public void setStatus8(String status8) {
            this.status8 = status8;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getShockalert() {
            return shockalert;
        }

        public void setShockalert(String shockalert) {
            this.shockalert = shockalert;
        }

        public String getStatus2() {
            return status2;
        }

        public void setStatus2(String status2) {
            this.status2 = status2;
        }

        public String getStatus3() {
            return status3;
        }

        public void setStatus3(String status3) {
            this.status3 = status3;
        }

        public String getStatus4() {
            return status4;
        }

        public void setStatus4(String status4) {
            this.status4 = status4;
        }

        public String getStatus5() {
            return status5;
        }

        public void setStatus5(String status5) {
            this.status5 = status5;
        }

        public String getIsread() {
            return isread;
        }

        public void setIsread(String isread) {
            this.isread = isread;
        }

        public String getIsview() {
            return isview;
        }

        public void setIsview(String isview) {
            this.isview = isview;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        public void setUpdatetime(String updatetime) {
            this.updatetime = updatetime;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getCuttinglinealert() {
            return cuttinglinealert;
        }

        public void setCuttinglinealert(String cuttinglinealert) {
            this.cuttinglinealert = cuttinglinealert;
        }

        /**
         * Null-safe because equals is called on the literal; for example status "已失效" gives false,
         * while null or "正常" gives true.
         */
        public boolean isNormal() {
            return !"已失效".equals(status);
        }

        /**
         * Case-sensitive and null-safe: "Y" gives true, while "y", "N" or null give false.
         */
        public boolean isFort() {
            return "Y".equals(alertstatus);
        }

        @Override
        public int describeContents() {
            // Zero, because the record holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.exception);
            dest.writeInt(this.totlemileage);
            dest.writeString(this.starttime);
            dest.writeString(this.startdate);
            dest.writeString(this.autoalert);
            dest.writeString(this.status1);
            dest.writeString(this.restartflag);
            dest.writeString(this.callnotification);
            dest.writeInt(this.id);
            dest.writeString(this.radius);
            dest.writeString(this.longitude);
            dest.writeInt(this.mileage);
            dest.writeString(this.ip);
            dest.writeInt(this.tspeed);
            dest.writeString(this.enddate);
            dest.writeString(this.name);
            dest.writeString(this.vehiclestatus3);
            dest.writeString(this.vehiclestatus2);
            dest.writeString(this.vehiclestatus4);
            dest.writeString(this.longdirection);
            dest.writeString(this.vehiclestatus1);
            dest.writeString(this.status);
            dest.writeString(this.latdirection);
            dest.writeString(this.code);
            dest.writeString(this.alertstatus);
            dest.writeString(this.latitude);
            dest.writeString(this.alertlocation);
            dest.writeInt(this.speed);
            dest.writeString(this.alertphone);
            dest.writeString(this.totletime);
            dest.writeString(this.sn);
            dest.writeString(this.power);
            dest.writeString(this.direction);
            dest.writeString(this.status6);
            dest.writeString(this.endtime);
            dest.writeString(this.status7);
            dest.writeString(this.status8);
            dest.writeString(this.message);
            dest.writeString(this.shockalert);
            dest.writeString(this.status2);
            dest.writeString(this.status3);
            dest.writeString(this.status4);
            dest.writeString(this.status5);
            dest.writeString(this.isread);
            dest.writeString(this.isview);
            dest.writeString(this.location);
            dest.writeString(this.time);
            dest.writeString(this.updatetime);
            dest.writeString(this.username);
            dest.writeString(this.cuttinglinealert);
            // Booleans go in as one byte each, 1 for true and 0 for false.
            dest.writeByte(this.normal ? (byte) 1 : (byte) 0);
            dest.writeByte(this.fort ? (byte) 1 : (byte) 0);
        }

        /**
         * The public no-argument constructor lets Gson and plain callers build an empty record.
         */
        public DataEntity() {
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them; a new field must be added at
         * the same position in both methods, or every later field gets the wrong value.
         */
        protected DataEntity(Parcel in) {
            this.exception = in.readString();
            this.totlemileage = in.readInt();
            this.starttime = in.readString();
            this.startdate = in.readString();
            this.autoalert = in.readString();
            this.status1 = in.readString();
            this.restartflag = in.readString();
            this.callnotification = in.readString();
            this.id = in.readInt();
            this.radius = in.readString();
            this.longitude = in.readString();
            this.mileage = in.readInt();
            this.ip = in.readString();
            this.tspeed = in.readInt();
            this.enddate = in.readString();
            this.name = in.readString();
            this.vehiclestatus3 = in.readString();
            this.vehiclestatus2 = in.readString();
            this.vehiclestatus4 = in.readString();
            this.longdirection = in.readString();
            this.vehiclestatus1 = in.readString();
            this.status = in.readString();
            this.latdirection = in.readString();
            this.code = in.readString();
            this.alertstatus = in.readString();
            this.latitude = in.readString();
            this.alertlocation = in.readString();
            this.speed = in.readInt();
            this.alertphone = in.readString();
            this.totletime = in.readString();
            this.sn = in.readString();
            this.power = in.readString();
            this.direction = in.readString();
            this.status6 = in.readString();
            this.endtime = in.readString();
            this.status7 = in.readString();
            this.status8 = in.readString();
            this.message = in.readString();
            this.shockalert = in.readString();
            this.status2 = in.readString();
            this.status3 = in.readString();
            this.status4 = in.readString();
            this.status5 = in.readString();
            this.isread = in.readString();
            this.isview = in.readString();
            this.location = in.readString();
            this.time = in.readString();
            this.updatetime = in.readString();
            this.username = in.readString();
            this.cuttinglinealert = in.readString();
            // Any nonzero byte reads back as true, which matches the 1 written for true.
            this.normal = in.readByte() != 0;
            this.fort = in.readByte() != 0;
        }

        /**
         * Android finds this field by the exact name CREATOR when unpacking a parcel, for example
         * when a screen reads the "car" extra.
         */
        public static final Creator<DataEntity> CREATOR = new Creator<DataEntity>() {
            @Override
            public DataEntity createFromParcel(Parcel source) {
                return new DataEntity(source);
            }

            @Override
            public DataEntity[] newArray(int size) {
                // Returns an array of nulls of the requested size; the platform uses it when
                // unpacking arrays of records.
                return new DataEntity[size];
            }
        };
    }
}
