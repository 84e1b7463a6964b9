/*
 * Gson fills this from the home-page response: counts of bound, armed and lost vehicles, plus a
 * list of vehicle positions. No name mapping is declared, so each field name must match its JSON
 * key.
 */
package com.example.taimu.mode;

import java.util.List;

/**
 * 首页数据（getindex）：绑定、设防、失联车辆数和各车辆位置
 */
public class IndexMode {

    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {

        private int snNumber;
        private int statusNumber;
        private int lostNumber;
        /**
         * Written in upper case to match the JSON key; it stays null when the key is missing.
         */
        private List<GPSEntity> GPS;

        public int getSnNumber() {
            return snNumber;
        }

        public int getStatusNumber() {
            return statusNumber;
        }

        public int getLostNumber() {
            return lostNumber;
        }

        public List<GPSEntity> getGPS() {
            return GPS;
        }

        public static class GPSEntity {

            private String sn;
            private String name;
            /**
             * Kept as the text received; any conversion to numbers is left to the code that reads
             * them.
             */
            private String latitude;
            private String longitude;
            private boolean up;

            public String getSn() {
                return sn;
            }

            public String getName() {
                return name;
            }

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public boolean isUp() {
                return up;
            }

            public void setUp(boolean up) {
                this.up = up;
            }
        }
    }
}
