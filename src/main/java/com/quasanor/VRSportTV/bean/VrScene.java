/*
 * Single display and download model for a scene. It is built from either a VR scene response
 * (FitSceneInfo) or a plain scene response (TwoSceneInfo) and passed between Android components as
 * a Parcelable. Both constructors prefix image paths with the server root and start in mode 0.
 * Only the VR constructor fills the Unity file fields, and only the plain one fills type, ratio,
 * frame rate and area. The path getters strip a fixed 10-character prefix, and writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.quasanor.VRSportTV.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quasanor.VRSportTV.httpbean.FitSceneInfo;
import com.quasanor.VRSportTV.httpbean.TwoSceneInfo;

/**
 * Vr场景的数据类
 */
public class VrScene implements Parcelable {
    /**
     * Prefixed to every view image path; getExplodedViewPath strips this length plus 10 more
     * characters.
     */
    private static final String SERVER_ROOT_URL = "http://www.server.example/vrbicycle";

    private int fileSize;
    private boolean vr;
    private String sceneId;
    private String name;
    private String traffic;
    private String content;
    private String fileLocation;
    private String explodedViewUrl;
    private String viewOneUrl;
    private String viewTwoUrl;
    private String viewThreeUrl;
    private int type;
    private float ratio;
    private String frameRate;
    private String area;
    private int unity3DFileSize;
    private int unity2DFileSize;
    private String vrVersion;
    private String vrType;
    private String unity3DFileLocation;
    private String unity2DFileLocation;
    /**
     * setMode keeps this between 0 and 2; both constructors start it at 0.
     */
    private byte mode;
    /**
     * A percentage that setProgress clamps to 0..100.
     */
    private int progress;
    private long downloads;
    private String extra;


    public VrScene(FitSceneInfo fitSceneInfo) {
        this.fileSize = fitSceneInfo.getVrFileSize();
        // Marks the scene as VR, which makes formatFileSize add the two Unity file sizes to
        // fileSize.
        this.vr = true;
        this.sceneId = String.valueOf(fitSceneInfo.getVrId());
        this.name = fitSceneInfo.getVrName();
        this.traffic = String.valueOf(fitSceneInfo.getVrTraffic());
        this.content = fitSceneInfo.getVrContent();
        this.fileLocation = fitSceneInfo.getVrFileLocation();
        // Plain string concatenation, so a null path in the response becomes the text "null" after
        // the root.
        this.explodedViewUrl = SERVER_ROOT_URL + fitSceneInfo.getTvExplodedView();
        this.viewOneUrl = SERVER_ROOT_URL + fitSceneInfo.getTvViewOne();
        this.viewTwoUrl = SERVER_ROOT_URL + fitSceneInfo.getTvViewTwo();
        this.viewThreeUrl = SERVER_ROOT_URL + fitSceneInfo.getTvViewThree();
        this.unity3DFileSize = fitSceneInfo.getUnity3DFileSize();
        this.unity2DFileSize = fitSceneInfo.getUnity2DFileSize();
        this.vrVersion = fitSceneInfo.getVrVersion();
        this.vrType = fitSceneInfo.getVrType();
        this.unity3DFileLocation = fitSceneInfo.getUnity3DFileLocation();
        this.unity2DFileLocation = fitSceneInfo.getUnity2DFileLocation();
        this.mode = 0;
    }

    public String getUnity2DFileLocation() {
        return unity2DFileLocation;
    }

    /**
     * Plain scenes leave the Unity sizes and locations at their defaults, so getUnity2DPath and
     * getUnity3DPath throw for them and formatFileSize uses fileSize alone.
     */
    public VrScene(TwoSceneInfo scene) {
        this.fileSize = scene.getFileSize();
        this.vr = false;
        this.sceneId = String.valueOf(scene.getScenesId());
        this.name = scene.getScenesName();
        this.traffic = String.valueOf(scene.getTraffic());
        this.content = scene.getScenesContent();
        this.fileLocation = scene.getFileTvLocation();
        this.explodedViewUrl = SERVER_ROOT_URL + scene.getTvExplodedView();
        this.viewOneUrl = SERVER_ROOT_URL + scene.getTvViewOne();
        this.viewTwoUrl = SERVER_ROOT_URL + scene.getTvViewTwo();
        this.viewThreeUrl = SERVER_ROOT_URL + scene.getTvViewThree();
        this.type = scene.getType();
        // Frame rate divided by yardage, both parsed from strings: "30" and "1200" give 0.025.
        // Null or non-numeric strings throw, and a zero yardage gives an infinite or NaN float.
        this.ratio = Float.parseFloat(scene.getFrameRate()) / Float.parseFloat(scene.getYardage());
        this.frameRate = scene.getFrameRate();
        this.area = scene.getArea();
        this.mode = 0;
    }

    public byte getMode() {
        return mode;
    }

    public int getProgress() {
        return progress;
    }

    public String formatFileSize() {
        if (vr) {
            // A VR scene reports the scene size plus the 2D and 3D map sizes: 800,000 + 150,000 +
            // 100,000 = 1,050,000 bytes, shown as "1M".
            int fileSize = this.fileSize + unity2DFileSize + unity3DFileSize;
            if (fileSize / 1000000 > 0) {
                return String.valueOf(fileSize / 1000000) + "M";
            } else if (fileSize / 1000 > 0) {
                return String.valueOf(fileSize / 1000) + "K";
            } else {
                return String.valueOf(fileSize) + "B";
            }
        } else {
            // The same truncating shorthand without the Unity sizes: 1,500 gives "1K" and 999
            // gives "999B".
            if (this.fileSize / 1000000 > 0) {
                return String.valueOf(this.fileSize / 1000000) + "M";
            } else if (this.fileSize / 1000 > 0) {
                return String.valueOf(this.fileSize / 1000) + "K";
            } else {
                return String.valueOf(this.fileSize) + "B";
            }
        }
    }

    public void setMode(byte mode) {
        // Only 0, 1 and 2 are accepted; any other value throws before mode changes.
        if (mode > 2 || mode < 0) {
            throw new IllegalArgumentException("");
        }
        this.mode = mode;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped rather than rejected: -5 stores 0 and 130 stores 100.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;
    }

    public void setDownloads(long downloads) {
        this.downloads = downloads;
    }

    public String formatDownloads() {
        // Truncating shorthand: 12,345 downloads gives "12k". It uses a lowercase k where
        // formatFileSize uses K.
        if (downloads / 1000000 > 0) {
            return String.valueOf(downloads / 1000000) + "M";
        } else if (downloads / 1000 > 0) {
            return String.valueOf(downloads / 1000) + "k";
        } else {
            return String.valueOf(downloads) + "B";
        }
    }

    public String getRelativePath() {
        // Drops the first 10 characters of fileLocation, so a 25-character location yields its
        // last 15. A null, empty or shorter value throws NumberFormatException instead.
        if (TextUtils.isEmpty(fileLocation) || fileLocation.length() < 10) {
            throw new NumberFormatException("The fileLocation is nonstandard!");
        }
        return fileLocation.substring(10, fileLocation.length());
    }

    public String getFileStem() {
        if (TextUtils.isEmpty(fileLocation) || fileLocation.length() < 10) {
            throw new NumberFormatException("The fileLocation is nonstandard!");
        }
        // Also drops the last 4 characters, so a 20-character location yields characters 10
        // through 15.
        return fileLocation.substring(10, fileLocation.length() - 4);
    }

    public String getUnity3DPath() {
        // Applies the same 10-character prefix rule to the 3D map location.
        if (TextUtils.isEmpty(unity3DFileLocation) || unity3DFileLocation.length() < 10) {
            throw new NumberFormatException("The mapFileLocation is nonstandard!");
        }
        return unity3DFileLocation.substring(10, unity3DFileLocation.length());
    }

    public String getUnity2DPath() {
        if (TextUtils.isEmpty(unity2DFileLocation) || unity2DFileLocation.length() < 10) {
            throw new NumberFormatException("The twoFileLocation is nonstandard!");
        }
        return unity2DFileLocation.substring(10, unity2DFileLocation.length());
    }

    public String getExplodedViewPath() {
        // Removes the server root plus 10 more characters, so it expects a URL built by a
        // constructor whose path has at least 10 characters.
        if (TextUtils.isEmpty(explodedViewUrl) || explodedViewUrl.length() < SERVER_ROOT_URL.length() + 10) {
            throw new NumberFormatException("The explodedView is nonstandard!");
        }
        return explodedViewUrl.substring(SERVER_ROOT_URL.length() + 10, explodedViewUrl.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFileSize() {
        return fileSize;
    }

    public boolean isVr() {
        return vr;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getName() {
        return name;
    }

    public String getTraffic() {
        return traffic;
    }

    public String getContent() {
        return content;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public String getExplodedViewUrl() {
        return explodedViewUrl;
    }

    public String getViewOneUrl() {
        return viewOneUrl;
    }

    public String getViewTwoUrl() {
        return viewTwoUrl;
    }

    public String getViewThreeUrl() {
        return viewThreeUrl;
    }

    public float getRatio() {
        return ratio;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public String getArea() {
        return area;
    }

    /**
     * 获取三维地图文件大小
     */
    public int getUnity3DFileSize() {
        return unity3DFileSize;
    }

    public int getUnity2DFileSize() {
        return unity2DFileSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel layout. CREATOR reads in exactly this order, so adding or
        // moving a field means changing both places together.
        dest.writeInt(fileSize);
        // The boolean is stored as an int, 1 for true; createFromParcel treats any other value as
        // false.
        dest.writeInt(vr ? 1 : 0);
        dest.writeString(sceneId);
        dest.writeString(name);
        dest.writeString(traffic);
        dest.writeString(content);
        dest.writeString(fileLocation);
        dest.writeString(explodedViewUrl);
        dest.writeString(viewOneUrl);
        dest.writeString(viewTwoUrl);
        dest.writeString(viewThreeUrl);
        dest.writeInt(type);
        dest.writeFloat(ratio);
        dest.writeString(frameRate);
        dest.writeString(area);
        dest.writeInt(unity3DFileSize);
        dest.writeInt(unity2DFileSize);
        dest.writeString(vrVersion);
        dest.writeString(vrType);
        dest.writeString(unity3DFileLocation);
        dest.writeString(unity2DFileLocation);
        dest.writeByte(mode);
        dest.writeInt(progress);
        dest.writeLong(downloads);
        dest.writeString(extra);
    }

    public String getVrVersion() {
        return vrVersion;
    }

    public String getVrType() {
        return vrType;
    }

    public String getUnity3DFileLocation() {
        return unity3DFileLocation;
    }

    /**
     * Used only by CREATOR, which fills every field straight from the parcel.
     */
    private VrScene() {

    }

    public static final Parcelable.Creator<VrScene> CREATOR  = new Parcelable.Creator<VrScene>() {
        @Override
        public VrScene createFromParcel(Parcel in) {
            VrScene vrScene = new VrScene();
            vrScene.fileSize = in.readInt();
            vrScene.vr = in.readInt() == 1;
            vrScene.sceneId = in.readString();
            vrScene.name = in.readString();
            vrScene.traffic = in.readString();
            vrScene.content = in.readString();
            vrScene.fileLocation = in.readString();
            vrScene.explodedViewUrl = in.readString();
            vrScene.viewOneUrl = in.readString();
            vrScene.viewTwoUrl = in.readString();
            vrScene.viewThreeUrl = in.readString();
            vrScene.type = in.readInt();
            vrScene.ratio = in.readFloat();
            vrScene.frameRate = in.readString();
            vrScene.area = in.readString();
            vrScene.unity3DFileSize = in.readInt();
            vrScene.unity2DFileSize = in.readInt();
            vrScene.vrVersion = in.readString();
            vrScene.vrType = in.readString();
            vrScene.unity3DFileLocation = in.readString();
            vrScene.unity2DFileLocation = in.readString();
            vrScene.mode = in.readByte();
            vrScene.progress = in.readInt();
            vrScene.downloads = in.readLong();
            vrScene.extra = in.readString();
            return vrScene;
        }

        @Override
        public VrScene[] newArray(int size) {
            return new VrScene[size];
        }
    };
}
