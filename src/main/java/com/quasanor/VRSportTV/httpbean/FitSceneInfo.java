/*
 * Describes a scene package: names, version, HTML content, file locations and sizes for the scene
 * and its Unity 2D and 3D variants, preview images, and type and summary data. Several getters
 * derive values from server paths by dropping their first ten characters. getDownImgUrl builds an
 * encoded download address from the exploded-view path. Only some fields have setters.
 */
package com.quasanor.VRSportTV.httpbean;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 场景实体类
 */

public class FitSceneInfo {

    private int vrId;
    private String vrName;
    private String vrVersion;
    private String vrContent;
    private String vrFileLocation;
    private int vrFileSize;
    private String tvExplodedView;
    private String tvViewOne;
    private String tvViewTwo;
    private String tvViewThree;
    private String unity2DFileLocation;
    private int unity2DFileSize;
    private String unity3DFileLocation;
    private int unity3DFileSize;
    private String vrType;
    private String vrTypeName;
    private String vrCarouselFigure;
    private String vrYardage;
    private String vrSummary;
    private int vrTraffic;
    public String getOnlyFileName() { //只获取编号名称，不带后缀
        // Removes the last twelve characters of getFileName, so a 25-character name leaves its
        // first 13. An empty result from getFileName returns an empty string, and a name shorter
        // than twelve throws StringIndexOutOfBoundsException.
        if (TextUtils.isEmpty(getFileName())) {
            return "";
        }
        return getFileName().substring(0, getFileName().length() - 12);
    }
    public String getFileName() {
        // A null or empty location returns an empty string. Otherwise the first ten characters are
        // removed, so a 30-character location yields its last 20. A non-empty location shorter
        // than ten throws StringIndexOutOfBoundsException.
        if (TextUtils.isEmpty(vrFileLocation)) {
            return "";
        }
        return vrFileLocation.substring(10, vrFileLocation.length());
    }
    //获取唯一标志的地址
    public String getImgName() {
        // There is no empty check here: a null tvExplodedView throws NullPointerException, and one
        // shorter than ten characters throws StringIndexOutOfBoundsException.
        return tvExplodedView.substring(10, tvExplodedView.length());
    }

    public String getDownImgUrl() {
        String imgUrl = "";
        try {
            // The name is URL-encoded as UTF-8, turning spaces into + and other reserved
            // characters into percent escapes, before it is appended to the server image path.
            imgUrl = "http://www.api-host.example/vrbicycle/file_img/" + URLEncoder.encode(getImgName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset Java must support, so this branch is not expected; if it
            // ran, the empty string from above would be returned.
            e.printStackTrace();
        }

        return imgUrl;
    }

    public int getVrId() {
        return vrId;
    }

    public String getVrName() {
        return vrName;
    }

    public String getVrVersion() {
        return vrVersion;
    }

    public String getVrContent() {
        // Same HTML stripping as Dynamic: the markup is parsed and only the text is kept.
        Spanned spanned = Html.fromHtml(vrContent);
        return spanned.toString();
    }

    public String getVrFileLocation() {
        return vrFileLocation;
    }

    public int getVrFileSize() {
        return vrFileSize;
    }

    public String getTvExplodedView() {
        return tvExplodedView;
    }

    public String getTvViewOne() {
        return tvViewOne;
    }

    public String getTvViewTwo() {
        return tvViewTwo;
    }

    public String getTvViewThree() {
        return tvViewThree;
    }

    public String getUnity2DFileLocation() {
        return unity2DFileLocation;
    }

    public int getUnity2DFileSize() {
        return unity2DFileSize;
    }

    public String getUnity3DFileLocation() {
        return unity3DFileLocation;
    }

    public int getUnity3DFileSize() {
        return unity3DFileSize;
    }

    public String getVrType() {
        return vrType;
    }

    public String getVrTypeName() {
        return vrTypeName;
    }

    public String getVrCarouselFigure() {
        return vrCarouselFigure;
    }

    public String getVrYardage() {
        return vrYardage;
    }

    public String getVrSummary() {
        return vrSummary;
    }

    public int getVrTraffic() {
        return vrTraffic;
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

    public void setVrContent(String vrContent) {
        this.vrContent = vrContent;
    }

    public void setVrFileLocation(String vrFileLocation) {
        this.vrFileLocation = vrFileLocation;
    }

    public void setVrFileSize(int vrFileSize) {
        this.vrFileSize = vrFileSize;
    }

    public void setVrId(int vrId) {
        this.vrId = vrId;
    }

    public void setVrName(String vrName) {
        this.vrName = vrName;
    }

    public void setVrVersion(String vrVersion) {
        this.vrVersion = vrVersion;
    }
}
