/*
 * Holds one level of the second game, shaped like GameOneInfo but with a game type and without the
 * NPC data. Instances sort by ascending level id through compareTo.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 金币游戏2，按关卡编号排序
 */

public class GameTwoInfo implements Comparable<GameTwoInfo> {
    @Override
    public int compareTo(GameTwoInfo o) {
        int flag;
        int levelId = getGoldGameLevelsId();
        int otherId = o.getGoldGameLevelsId();
        // Equal ids give 0, and Collections.sort is stable, so levels sharing an id keep their
        // relative order.
        flag = levelId > otherId ? 1 : levelId == otherId ? 0 : -1;
        return flag;
    }

    private int goldGameLevelsId;
    private String goldGameMapPath;
    private String goldGameImg;
    private String goldGameContent;
    private int goldGameType;
    private int goldGameIsOpen;
    private String vrName;
    private int vrId;
    private String vrVersion;
    private int vrFileSize;

    private String localPath;//本地存储路径

    public String getLocalPath() {
        // Unlike GameOneInfo, a path never set is returned as null, not an empty string.
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getGoldGameLevelsId() {
        return goldGameLevelsId;
    }

    public String getGoldGameMapPath() {
        return goldGameMapPath;
    }

    public String getGoldGameImg() {
        return goldGameImg;
    }

    public String getGoldGameContent() {
        return goldGameContent;
    }

    public int getGoldGameType() {
        return goldGameType;
    }

    public int getGoldGameIsOpen() {
        return goldGameIsOpen;
    }

    public String getVrName() {
        return vrName;
    }

    public int getVrId() {
        return vrId;
    }

    public String getVrVersion() {
        return vrVersion;
    }

    public int getVrFileSize() {
        return vrFileSize;
    }

    public String getFileName() {
        // Drops the first ten characters of the map path, as in GameOneInfo, so a 24-character
        // path gives its last 14.
        return goldGameMapPath.substring(10, goldGameMapPath.length());
    }

    //获取唯一标志的地址
    public String getImgName() {
        return goldGameImg.substring(10, goldGameImg.length());
    }
}
