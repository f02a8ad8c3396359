/*
 * Serializable record of one location-based filter: its id, name, image url, its cell in a
 * nine-cell grid and its creation time in milliseconds. The class comment says the list of these
 * is stored as an object file.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import java.io.Serializable;

/**
 * 地理位置滤镜，列表以对象文件保存(geofilter.list)
 */
public class GeoFilter implements Serializable {
    /**
     * Saved lists are read back through Java serialization. Keeping this id fixed lets stored
     * files still load after compatible field changes, and changing it makes old files fail to
     * load.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String url;
    private int nineGridPosition; // 九宫格位置 1-9
    private long createTime;      // 毫秒

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getNineGridPosition() {
        return nineGridPosition;
    }

    public void setNineGridPosition(int nineGridPosition) {
        this.nineGridPosition = nineGridPosition;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
