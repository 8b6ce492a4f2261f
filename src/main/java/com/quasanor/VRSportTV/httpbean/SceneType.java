/*
 * Scene type entry whose accessible data is its id, logo and name. The paging and ordering fields
 * below have no accessors in this class.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 场景类型
 */
public class SceneType {
    private String creater;
    private int end;
    private int limitLength;
    private int limitStart;
    private String orderByDesc;
    private String orderByDesc2;
    private String orderByField;
    private String orderByField2;
    private int start;
    private int typeId;
    private String typeLogo;
    private String typeName;
    private String updater;

    /**
     * Returns 0 when no id was filled in.
     */
    public int getTypeId() {
        return typeId;
    }

    public String getTypeLogo() {
        return typeLogo;
    }

    public String getTypeName() {
        return typeName;
    }
}
