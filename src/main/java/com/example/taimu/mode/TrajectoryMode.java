/*
 * Gson target for one vehicle's trajectory summary on one date: name, date, top and average speed,
 * mileage and driving time, each kept as the text the server sent, with no units or parsing
 * applied here.
 */
package com.example.taimu.mode;

/**
 * 轨迹概要（gettrajectory）：车辆名、日期、最高速度、平均速度、里程、行驶时间
 */
public class TrajectoryMode {

    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {

        private String carname;
        private String date;
        private String maxspeed;
        private String averagespeed;
        private String mileage;
        private String runningtime;

        public String getCarname() {
            return carname;
        }

        public String getDate() {
            return date;
        }

        public String getMaxspeed() {
            return maxspeed;
        }

        public String getAveragespeed() {
            return averagespeed;
        }

        public String getMileage() {
            return mileage;
        }

        public String getRunningtime() {
            return runningtime;
        }
    }
}
