/*
 * Holds one level of the first game: level id, map and image paths, content, open flag, linked
 * scene data, NPC count and speeds, plus a local storage path. Instances order by ascending level
 * id, so sorting a list puts the levels in sequence.
 */
package com.quasanor.VRSportTV.httpbean;

/**
 * 游戏1，按关卡编号排序
 */

public class GameOneInfo implements Comparable<GameOneInfo> {
    @Override
    public int compareTo(GameOneInfo o) {
        int flag;
        int levelId = getGameLevelId();
        int otherId = o.getGameLevelId();
        // Compares instead of subtracting, so extreme ids cannot overflow. 3 against 7 gives -1, 7
        // against 3 gives 1, and equal ids give 0.
        flag = levelId > otherId ? 1 : levelId == otherId ? 0 : -1;
        return flag;
    }

    private int gameLevelId;
    private String gameMapPath;
    private String gameImg;
    private String gameContent;
    private int gameIsOpen;
    private String vrName;
    private int vrId;
    private String vrVersion;
    private int vrFileSize;
    private int npcNum;
    private String npcMaxSpeeds;

    private String localPath;//本地存储路径

    public String getLocalPath() {
        // A path never set comes back as an empty string, not null.
        if (localPath == null) {
            return "";
        }
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileName() {
        // Both name getters drop the first ten characters of the server path; a null path, or one
        // shorter than ten characters, throws.
        return gameMapPath.substring(10, gameMapPath.length());
    }

    //获取唯一标志的地址
    public String getImgName() {
        return gameImg.substring(10, gameImg.length());
    }

    public int getGameLevelId() {
        return gameLevelId;
    }

    public String getGameMapPath() {
        return gameMapPath;
    }

    public String getGameImg() {
        return gameImg;
    }

    public String getGameContent() {
        return gameContent;
    }

    public int getGameIsOpen() {
        return gameIsOpen;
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

    public int getNpcNum() {
        return npcNum;
    }

    public String getNpcMaxSpeeds() {
        return npcMaxSpeeds;
    }
}
