/*
 * Describes an app version record: the current version level and number plus a recommended version
 * with its download location, file size and content text. Besides plain accessors it derives a
 * readable size string and a versioned APK file name from the recommended fields. It implements
 * Parcelable so a record can cross a Parcel, and writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.quasanor.VRSportTV.httpbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * APP检查更新的
 */

public class AppVersionInfo implements Parcelable {

    private int id;
    private String type;
    private int versionLevel;
    private String versionNumber;
    private int recommendVersionLevel;
    private String recommendVersionNumber;
    private String recommendVersionLocation;
    private int recommendVersionLocationFileSize;
    private String recommendVersionContent;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getVersionLevel() {
        return versionLevel;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public int getRecommendVersionLevel() {
        return recommendVersionLevel;
    }

    public String getRecommendVersionNumber() {
        return recommendVersionNumber;
    }

    public String getRecommendVersionLocation() {
        return recommendVersionLocation;
    }

    public int getRecommendVersionLocationFileSize() {
        return recommendVersionLocationFileSize;
    }

    /**
     * 文件大小转换成友好的
     * @return 友好的单位
     */
    public String getRecommendFileSizeStr(){
         // Uses decimal units with integer division, so results are truncated: 2500000 gives 2M,
         // 2500 gives 2K, 999 gives 999B. A negative size never passes the > 0 tests and falls to
         // the B branch.
         int size = recommendVersionLocationFileSize;
        if ((size / (1000*1000)) > 0){
            return size/(1000*1000) + "M";
        }else if ( (size / 1000) > 0){
            return size/1000 + "K";
        }else{
            return size +  "B";
        }

    }
    public String getRecommendVersionContent() {
        return recommendVersionContent;
    }
    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersionLevel(int versionLevel) {
        this.versionLevel = versionLevel;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setRecommendVersionLevel(int recommendVersionLevel) {
        this.recommendVersionLevel = recommendVersionLevel;
    }

    public void setRecommendVersionNumber(String recommendVersionNumber) {
        this.recommendVersionNumber = recommendVersionNumber;
    }

    public void setRecommendVersionLocation(String recommendVersionLocation) {
        this.recommendVersionLocation = recommendVersionLocation;
    }

    public void setRecommendVersionLocationFileSize(int recommendVersionLocationFileSize) {
        this.recommendVersionLocationFileSize = recommendVersionLocationFileSize;
    }

    public void setRecommendVersionContent(String recommendVersionContent) {
        this.recommendVersionContent = recommendVersionContent;
    }
    public String getAPKName(){
       // Takes the last path segment of the recommended location and puts the recommended level
       // before its last four characters. For a segment app.apk and level 12, name is app and end
       // is .apk, giving app_12_.apk. A null location throws NullPointerException, and a segment
       // shorter than four characters throws StringIndexOutOfBoundsException.
       String[] splits = recommendVersionLocation.split("/");
        String url = splits[splits.length-1];
        String name = url.substring(0, url.length() - 4);
        String end = url.substring(url.length() - 4, url.length());
        return name +"_"+recommendVersionLevel +"_"+ end;
    }

    /**
     * 实现Parcelable接口
     */
    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order differs from declaration order, since the file size comes before the
        // recommended number. createFromParcel reads in exactly this sequence, so any change must
        // be made in both places.
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeInt(versionLevel);
        dest.writeString(versionNumber);
        dest.writeInt(recommendVersionLevel);
        dest.writeInt(recommendVersionLocationFileSize);
        dest.writeString(recommendVersionNumber);
        dest.writeString(recommendVersionContent);
        dest.writeString(recommendVersionLocation);
    }
    /**
     * Static creator the Android framework uses to rebuild instances; it restores each value
     * through its setter in the same sequence writeToParcel wrote them.
     */
    public static final Creator<AppVersionInfo> CREATOR = new Creator<AppVersionInfo>() {
        @Override
        public AppVersionInfo createFromParcel(Parcel source) {
            AppVersionInfo info = new AppVersionInfo();
            info.setId(source.readInt());
            info.setType(source.readString());
            info.setVersionLevel(source.readInt());
            info.setVersionNumber(source.readString());
            info.setRecommendVersionLevel(source.readInt());
            info.setRecommendVersionLocationFileSize(source.readInt());
            info.setRecommendVersionNumber(source.readString());
            info.setRecommendVersionContent(source.readString());
            info.setRecommendVersionLocation(source.readString());

            return info;
        }

        @Override
        public AppVersionInfo[] newArray(int size) {
            return new AppVersionInfo[size];
        }
    };
}
