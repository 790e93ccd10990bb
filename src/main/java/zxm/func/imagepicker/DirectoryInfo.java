/*
 * Holds one image directory's path, its derived name, its first image's path and its image count,
 * where -1 means the count is unknown and DirectoryAdapter shows no count text.
 */
package zxm.func.imagepicker;

/**
 * 一个目录的信息
 * 路径
 * 目录名（按照路径本身计算）
 * 首张图片路径
 * 图片数量
 */

public class DirectoryInfo {

    private String path;                    // 目录路径
    private String name;                    // 目录名
    private String firstImagePath;          // 首张图片的地址
    private int imageCount = -1;            // 目录下图片数量

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
        // The name is the text after the last "/": "/sdcard/DCIM/Camera" gives "Camera", and a
        // path with no slash is used whole. A null path throws NullPointerException.
        this.name = path.substring(this.path.lastIndexOf("/") + 1);
    }

    public String getName() {
        return this.name;
    }

    public String getFirstImagePath() {
        return this.firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

}
