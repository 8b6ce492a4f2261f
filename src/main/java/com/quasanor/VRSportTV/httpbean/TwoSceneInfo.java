/*
 * Scene detail as shown on TV: name, content, summary, area, frame rate, file location and size,
 * and several view images. Most accessors pass values straight through, but two transform them on
 * the way out: getFileName cuts a fixed-length prefix off fileTvLocation, and getScenesContent
 * turns the stored HTML into plain text. The setters cover most fields, though carouselFigure,
 * summary and traffic can only be read here.
 */
package com.quasanor.VRSportTV.httpbean;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * TV场景详情
 */

public class TwoSceneInfo {
    private String area;
    private String carouselFigure;
    private int fileSize;
    private String fileTvLocation;
    private String frameRate;
    private String scenesContent;
    private int scenesId;
    private String scenesName;
    private String summary;
    private int traffic;
    private String tvExplodedView;
    private String tvViewOne;
    private String tvViewThree;
    private String tvViewTwo;
    private int type;
    private String yardage;

    public String getArea() {
        return area;
    }

    public String getCarouselFigure() {
        return carouselFigure;
    }

    /**
     * Returns "" when the location is null or empty; otherwise drops its first 10 characters, for
     * example a 14-character location yields its last 4. A non-empty location shorter than 10
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    public String getFileName() {
        String fileName = "";
        if (!TextUtils.isEmpty(fileTvLocation)) {
            fileName = fileTvLocation.substring(10, fileTvLocation.length());
        }
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getFileTvLocation() {
        return fileTvLocation;
    }

    public String getFrameRate() {
        return frameRate;
    }

    /**
     * Parses the stored HTML on every call and returns only its text, so tags are removed and
     * entities are decoded, for example "&amp;" becomes "&".
     */
    public String getScenesContent() {
        Spanned spanned = Html.fromHtml(scenesContent);
        return spanned.toString();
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

    public String getTvExplodedView() {
        return tvExplodedView;
    }

    public String getTvViewOne() {
        return tvViewOne;
    }

    public String getTvViewThree() {
        return tvViewThree;
    }

    public String getTvViewTwo() {
        return tvViewTwo;
    }

    public int getType() {
        return type;
    }

    /**
     * A String here, unlike the int yardage in OfflineData.
     */
    public String getYardage() {
        return yardage;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileTvLocation(String fileTvLocation) {
        this.fileTvLocation = fileTvLocation;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public void setScenesContent(String scenesContent) {
        this.scenesContent = scenesContent;
    }

    public void setScenesId(int scenesId) {
        this.scenesId = scenesId;
    }

    public void setScenesName(String scenesName) {
        this.scenesName = scenesName;
    }

    public void setTvExplodedView(String tvExplodedView) {
        this.tvExplodedView = tvExplodedView;
    }

    public void setTvViewOne(String tvViewOne) {
        this.tvViewOne = tvViewOne;
    }

    public void setTvViewThree(String tvViewThree) {
        this.tvViewThree = tvViewThree;
    }

    public void setTvViewTwo(String tvViewTwo) {
        this.tvViewTwo = tvViewTwo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setYardage(String yardage) {
        this.yardage = yardage;
    }
}
