package com.evrino.hugo.look.util;

import java.io.File;

/**
 * 照片文件工具
 */
public class PotoUtils {

    /**
     * True when path is a file of exactly size bytes, i.e. a complete copy of the remote photo.
     * A missing file or a partial download gives false, so the caller downloads it again.
     */
    public static boolean isFileExists(String path, long size) {
        File file = new File(path);
        return file.isFile() && file.length() == size;
    }
}
