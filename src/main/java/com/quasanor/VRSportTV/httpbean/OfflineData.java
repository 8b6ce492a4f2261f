/*
 * Holds one offline scene record as two parallel groups of fields: scene fields such as carousel
 * figure, detail views, exploded view, file location and size, and a matching set prefixed with
 * vr. The class has no setters or constructor of its own, and each getter returns its field
 * unchanged. A field that was never filled stays null for String or 0 for int, so callers must
 * handle both.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * Getter names mirror the field names as written, including their differing spellings, so renaming
 * a field here also changes the getter that callers use.
 */
public class OfflineData {
    private String carouselFigure;
    private String detailledViewOne;
    private String detailledViewThree;
    private String detailledViewTwo;
    private String explodedView;
    private String fileLocation;
    /**
     * Kept as an int, so any size above Integer.MAX_VALUE cannot be held here; the same applies to
     * vrFileSize.
     */
    private int fileSize;
    private String scenesContent;
    private int scenesId;
    private String scenesName;
    private String summary;
    private int traffic;
    /**
     * From here on, each vr-prefixed field parallels one of the scene fields above, plus VR-only
     * data such as id, type, type name and version.
     */
    private String vrCarouselFigure;
    private String vrContent;
    private String vrDetailedViewOne;
    private String vrDetailedViewThree;
    private String vrDetailedViewTwo;
    private String vrExplodedView;
    private String vrFileLocation;
    private int vrFileSize;
    private int vrId;
    private String vrName;
    private String vrSummary;
    private int vrTraffic;
    private String vrType;
    private String vrTypeName;
    private String vrVersion;
    /**
     * An int here, whereas TwoSceneInfo keeps its yardage as a String.
     */
    private int yardage;
    public String getCarouselFigure() {
        return carouselFigure;
    }
    public String getDetailledViewOne() {
        return detailledViewOne;
    }
    public String getDetailledViewThree() {
        return detailledViewThree;
    }
    public String getDetailledViewTwo() {
        return detailledViewTwo;
    }
    public String getExplodedView() {
        return explodedView;
    }
    public String getFileLocation() {
        return fileLocation;
    }
    public int getFileSize() {
        return fileSize;
    }
    public String getScenesContent() {
        return scenesContent;
    }
    public int getScenesId() {
        return scenesId;
    }
    public String getScenesName() {
        return scenesName;
    }
    public String getSummary() {
        return summary;
    }
    public int getTraffic() {
        return traffic;
    }
    public String getVrCarouselFigure() {
        return vrCarouselFigure;
    }
    public String getVrContent() {
        return vrContent;
    }
    public String getVrDetailedViewOne() {
        return vrDetailedViewOne;
    }
    public String getVrDetailedViewThree() {
        return vrDetailedViewThree;
    }
    public String getVrDetailedViewTwo() {
        return vrDetailedViewTwo;
    }
    public String getVrExplodedView() {
        return vrExplodedView;
    }
    public String getVrFileLocation() {
        return vrFileLocation;
    }
    public int getVrFileSize() {
        return vrFileSize;
    }
    public int getVrId() {
        return vrId;
    }
    public String getVrName() {
        return vrName;
    }
    public String getVrSummary() {
        return vrSummary;
    }
    public int getVrTraffic() {
        return vrTraffic;
    }
    public String getVrType() {
        return vrType;
    }
    public String getVrTypeName() {
        return vrTypeName;
    }
    public String getVrVersion() {
        return vrVersion;
    }
    public int getYardage() {
        return yardage;
    }
}
