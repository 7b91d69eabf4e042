/*
 * Builds and creates the app's folder tree on external storage and the per-user folders inside it.
 * initGlobalPath must run first: it sets the static root and the database, sound and background
 * paths that every getter and creator reads. initUsrPath makes a user's folder with one subfolder
 * per name in usrFoderName, and the getters join root, user name and a fixed index into that list.
 * DeleteFile removes a file or a whole directory tree.
 */
package www.glinkwin.com.glink.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePathManager {

    public static String pathname;
    public static String usrPath;
    public static String rtmsgCfgName;
    public static String rtmsgListName;
    public static String soundPath;
    public static String backPath;
    private static String folderName;
    private static FilePathManager singleton;
    /**
     * Getters refer to these names by index, so reordering the list changes which folder each
     * getter returns. Index 0, "rtmsg", also holds face photos and settings.
     */
    private static final ArrayList<String> usrFoderName = new ArrayList<String>(Arrays.asList("rtmsg","camvideo","camphoto","video","photo","document","facerec"));

    public static FilePathManager getInstance() {
        if (singleton == null) {
            singleton = new FilePathManager();
        }
        return singleton;
    }

    /**
     * With root folder "app" and user "u1", this returns <external>/app/u1/rtmsg/face.jpg.
     */
    public String getFacePhotoName(String usr_name){
        return pathname+"/"+usr_name+"/"+usrFoderName.get(0)+"/"+"face.jpg";
    }

    public String getUsrSetingPath(String usr_name) {
        return pathname + "/" + usr_name +"/"+usrFoderName.get(0);
    }

    public String getUsrPath(String usr_name) {
        return pathname + "/" + usr_name;
    }

    public static String getRtmsgPath(String usr_name) {
        return pathname + "/" + usr_name +"/"+usrFoderName.get(0);
    }

    public static String getCamVideoPath(String usr_name) {
        return pathname + "/" + usr_name +"/"+usrFoderName.get(1);
    }

    /**
     * Unlike most getters, it creates the folder and any missing parents with mkdirs.
     */
    public static String getCamPhotoPath(String usr_name) {
        String n=pathname+"/"+usr_name+"/"+usrFoderName.get(2);
        File f = new File(n);
        if(!f.exists())
            f.mkdirs();
        return n;
    }

    public String getVideoPath(String usr_name) {
        String n=pathname + "/" + usr_name +"/"+usrFoderName.get(3);
        File f = new File(n);
        if(!f.exists())
            f.mkdirs();
        return n;
    }

    public String getPhotoPath(String usr_name) {
        return pathname + "/" + usr_name +"/"+usrFoderName.get(4);
    }

    public String getDocumentPath(String usr_name) {
        return pathname + "/" + usr_name +"/"+usrFoderName.get(5);
    }

    /**
     * mkdir creates only one level, so the root must already exist, which initGlobalPath ensures.
     */
    public static void initUsrPath(String dstPath){
        File file = new File(pathname + "/" + dstPath +"/");
        if( !file.exists()){
            file.mkdir();
        }

        for(int i=0;i<usrFoderName.size();i++){
            File f = new File(pathname + "/" + dstPath +"/"+usrFoderName.get(i)+"/");
            if( !f.exists()){
                f.mkdir();
            }
        }
    }

    public static void deleteUsrFolder(String path){
        File dstPath = new File(usrPath+ "/"+path+"/");

        DeleteFile(dstPath);
    }

    /**
     * Children are deleted first because a directory must be empty before delete can remove it. An
     * empty or unreadable listing deletes the directory at once.
     */
    public static void DeleteFile(File file)
    {

        if(!file.exists())
        {
            return;
        }
        if(file.isFile())
        {
            file.delete();
        }
        else if(file.isDirectory())
        {
            File[] files = file.listFiles();

            if((files==null) || (files.length ==0)){
                file.delete();
            }else{
                for(File f : files)
                    DeleteFile(f);
                file.delete();
            }
        }
    }

    public static void initGlobalPath(String path){
        folderName=path;
        // Returns the path only. Creating the folders happens below, parents before children,
        // since each mkdir needs its parent to exist.
        pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+folderName;
        rtmsgListName=pathname+"/database/"+"rtmsg.lst";
        rtmsgCfgName=pathname+"/database/"+"rtmsg.cfg";

        usrPath =pathname;
        soundPath =pathname+"/database/sound";
        backPath=pathname+"/database/background";

        File file = new File(pathname + "/");
        if( !file.exists()){
            file.mkdir();
        }

        File db = new File(pathname + "/"+"database/");
        if( !db.exists()){
            db.mkdir();
        }

        File ef = new File(soundPath);
        if( !ef.exists()){
            ef.mkdir();
        }

        // usrPath equals pathname, so this repeats the root check.
        File user = new File(usrPath + "/");
        if( !user.exists()){
            user.mkdir();
        }
    }
}
