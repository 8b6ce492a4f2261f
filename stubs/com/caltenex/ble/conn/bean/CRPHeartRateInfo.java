// Stand-in for the FIT band device SDK: a finished heart-rate measurement (the stand-in makes none).
package com.caltenex.ble.conn.bean;

public class CRPHeartRateInfo {
}
