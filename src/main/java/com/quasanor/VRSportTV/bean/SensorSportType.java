package com.quasanor.VRSportTV.bean;

/**
 * Constant order fixes the ordinals. Only the first seven constants get a MET value in
 * setSportType.
 */
public enum SensorSportType {
    // 动感单车
    DYNAMIC_BIKE,
    // 健身/动力单车
    EXERCISE_BIKE,
    // 划船机
    ROWING_MACHINE,
    // 小轮椭圆机
    ELLIPSE_BIKE,
    // 健腹轮
    ABDOMINAL_WHEEL,
    // 跑步机
    TREADMILL,
    // 跑鞋
    RUNNING_SHOES,
    // 其他
    OTHER,
    // 手环
    BAND,
    // 体重秤
    SCALE
}
