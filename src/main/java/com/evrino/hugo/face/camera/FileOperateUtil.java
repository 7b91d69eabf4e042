/*
 * Builds per-camera folder paths, lists and sorts files by modification time, makes timestamp file
 * names, picks camera preview and picture sizes, and deletes image and thumbnail pairs.
 * getFolderPath joins the user path from FilePathManager for the default camera id, a files folder
 * name, a caller-given subfolder and a type folder, all folder names coming from string resources.
 * deleteThumbFile and deleteSourceFile rely on that layout: an image and its thumbnail differ only
 * in the type folder segment, so each derives its partner path by string replacement. The
 * three-argument listFiles filters a directory and hands the result to sortList, newest first.
 */
package com.evrino.hugo.face.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.evrino.hugo.R;
import com.evrino.hugo.util.DataUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import www.glinkwin.com.glink.common.FilePathManager;

/**
 * 文件操作Util
 */
public class FileOperateUtil {
    //用于打印调试信息的TAG
    public static final String TAG = "FileOperateUtil";

    //顶层目录，因为需要不同级别的目录，我们提供这个静态常量来指定顶层目录
    public static final int ROOT = 0X00;
    //图片类型的目录类型
    public static final int TYPE_IMAGE = 0X01;
    //缩略图类型的目录类型
    public static final int TYPE_THUMBNAIL = 0X02;
    //视频类型的目录类型
    public static final int TYPE_VIDEO = 0X03;

    private static String localPath = "";
    private static String remotePath = "/mnt/UDISK/facerec/preview/jpg";

    /**
     * For TYPE_IMAGE the result looks like userPath/filesDir/thirdDirName/imageDir with no
     * trailing separator.
     */
    public static String getFolderPath(Context context, int type, String thirdDirName) {
        localPath = FilePathManager.getInstance().getUsrPath(DataUtils.get_DefaultCamStrcid(context)) + remotePath.substring(10);
        StringBuilder builder = new StringBuilder();
        builder.append(FilePathManager.getInstance().getUsrPath(DataUtils.get_DefaultCamStrcid(context)) + File.separator);

        builder.append(context.getString(R.string.face_camera_Files));
        builder.append(File.separator);
        builder.append(thirdDirName);
        builder.append(File.separator);
        // ROOT, or any other value that matches no case, leaves the path ending at thirdDirName
        // followed by a separator.
        switch (type) {
            case TYPE_IMAGE://图片目录
                builder.append(context.getString(R.string.face_camera_imge));
                break;
            case TYPE_THUMBNAIL://缩略图目录
                builder.append(context.getString(R.string.face_camera_Thumbnail));
                break;
            case TYPE_VIDEO://视频目录
                builder.append(context.getString(R.string.face_camera_Video));
                break;
        }
        Log.i(TAG, builder.toString());
        return builder.toString();


    }

    /**
     * Both string overloads wrap the path in a File; the two-argument form passes a null filter
     * string, which lists every file with the suffix.
     */
    public static List<File> listFiles(String path, String suffix, String contains) {
        return listFiles(new File(path), suffix, contains);
    }

    public static List<File> listFiles(String path, String suffix) {
        return listFiles(new File(path), suffix, null);
    }

    /**
     * 列出指定file目录下所有指定后缀名，并且文件名包含contains字串的文件
     *
     * @param suffix 指定列出的文件的后缀名
     * @param contains 指定列出的文件名需要包含的子串
     * @return 按照时间由新到旧排列好的，指定后缀 [ 名包含contains ]列表，当file不为目录时，会返回null
     * <p>
     * 如果contains为空那么所有满足后缀名的文件都将在列出返回
     */
    public static List<File> listFiles(File file, final String suffix, final String contains) {

        // Returns null, not an empty list, when the path is missing or is not a directory, so
        // callers must check for null.
        if (file == null || !file.exists() || !file.isDirectory()) {
            return null;
        }

        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // A null or empty contains turns off the substring test; the suffix test is
                // case-sensitive, so "jpg" does not match "X.JPG".
                if (contains == null || contains.equals("")) {
                    return filename.endsWith(suffix);
                }
                return filename.contains(contains) && filename
                        .endsWith(suffix);
            }
        });

        // File.listFiles returns null on an I/O error, while an empty directory gives an empty
        // list here.
        if (files != null) {
            List<File> result = new ArrayList<File>(Arrays.asList(files));
            // Passing false puts the newest files first.
            sortList(result, false);
            return result;
        }

        return null;

    }

    /**
     * Sorts the list in place by lastModified, with asc true putting the oldest first. Example
     * with times 100 and 200 and asc false: compare(file200, file100) returns -1, so the newer
     * file comes first. Equal times keep their relative order because Collections.sort is stable.
     */
    public static void sortList(List<File> list, final boolean asc) {

        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if (lhs.lastModified() > rhs.lastModified()) {
                    return asc ? 1 : -1;
                } else if (lhs.lastModified() == rhs.lastModified()) {
                    return 0;
                } else {
                    return asc ? -1 : 1;
                }
            }
        });

    }

    /**
     * 创建一个文件名,它的命名规则是根据时间自动生成的，可以确保它的唯一性
     *
     * @param suffix 后缀名
     * @return 以suffix为后缀的文件名
     */
    public static String createFileNmae(String suffix) {

        // Names have one-second resolution and format digits with the default locale; suffix must
        // not be null, and "jpg" and ".jpg" both give a name ending in ".jpg".
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.getDefault());
        String filename = format.format(new Date());
        if (!suffix.startsWith(".")) {
            filename += "." + suffix;
        }
        else
            filename += suffix;

        return filename;
    }

    /**
     * 返回与指定的宽和高最接近的尺寸(中心裁剪)
     *
     * @param w    尺寸的参考宽
     * @param h    尺寸的参考高
     * @param list 尺寸列表
     * @return 与指定宽和高最接近的尺寸
     */
    protected static Camera.Size getCloselyPreSize(int w, int h, List<Camera.Size> list) {

        // The first pass returns an exact width and height match if the list has one.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Camera.Size s = list.get(i);
            if (s.width == w && s.height == h) {
                return s;
            }
        }

        // Otherwise the size whose width/height ratio is nearest the requested one wins; the
        // strict less-than keeps the first of equally close sizes, and an empty list returns null.
        // Example: w=1920, h=1080 gives 1.778, so 1280x720 (gap 0) beats 640x480 (gap 0.444).
        float ratio = w / (float) h;
        float minGap = Float.MAX_VALUE;
        Camera.Size result = null;
        for (int i = 0; i < size; i++) {

            Camera.Size s = list.get(i);
            float curRatio = s.width / (float) s.height;
            float gap = Math.abs(ratio - curRatio);
            if (gap < minGap) {
                minGap = gap;
                result = s;
            }
        }
        return result;
    }


    /**
     * 获取最接近指定宽高比的图片尺寸
     *
     * @param w    参考宽度
     * @param h    参考高度
     * @param list 图片尺寸列表
     */
    protected static Camera.Size getCloselyPicSize(int w, int h, List<Camera.Size> list) {

        int size = list.size();
        float ratio = w / (float) h;
        float minGap = Float.MAX_VALUE;
        Camera.Size result = null;
        for (int i = 0; i < size; i++) {

            Camera.Size s = list.get(i);

            // Only widths from 800 to 1280 inclusive are considered, so the result is null when
            // none fall in that range. Among them the closest ratio wins, the first one on ties;
            // for 4:3 (1.333), 1024x768 has gap 0 and 1280x720 has gap 0.444.
            if (s.width > 1280 || s.width < 800) continue;

            float curRatio = s.width / (float) s.height;
            float gap = Math.abs(ratio - curRatio);
            if (gap < minGap) {
                minGap = gap;
                result = s;
            }
        }
        return result;
    }

    /**
     * Deletes the thumbnail, then the image at the same path with the thumbnail folder name
     * swapped for the image folder name. Returns false if the thumbnail is absent, leaving the
     * image untouched; otherwise returns the result of the last delete attempted.
     */
    public static boolean deleteThumbFile(String path, Context context) {
        File thumbFile = new File(path);
        if (!thumbFile.exists())
            return false;
        boolean res = thumbFile.delete();

        // String.replace swaps every occurrence, so the folder name is changed wherever it appears
        // in the path.
        String imgFile = path.replace(context.getString(R.string.face_camera_Thumbnail), context.getString(R.string.face_camera_imge));
        File imageFile = new File(imgFile);
        if (!imageFile.exists())
            return res;
        res = imageFile.delete();
        return res;
    }

    /**
     * Works like deleteThumbFile in the other direction: deletes the image first, then the
     * thumbnail found by swapping the image folder name for the thumbnail folder name, with the
     * same return rules.
     */
    public static boolean deleteSourceFile(String path, Context context) {
        File imageFile = new File(path);
        if (!imageFile.exists())
            return false;
        boolean res = imageFile.delete();

        String thumbPath = path.replace(context.getString(R.string.face_camera_imge), context.getString(R.string.face_camera_Thumbnail));
        File thumbFile = new File(thumbPath);
        if (!thumbFile.exists())
            return res;
        res = thumbFile.delete();
        return res;
    }
}
