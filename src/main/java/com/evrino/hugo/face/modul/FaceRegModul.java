/*
 * Holds one registered face album: its user id, its name, and photo slot numbers 0 to MAX_SIZE-1
 * split between a used map and a free map. Each slot maps to a prefix of the form
 * album_userid_slot_, so album 5 slot 3 gives "5_3_". setPhoto_use_id seeds both maps from
 * existing photo names. addPhoto_use_id moves a free slot to used, deletePhoto_use_id moves it
 * back, and update_Use_Left_AlbumId rewrites every prefix for a new id.
 */
package com.evrino.hugo.face.modul;

import com.evrino.hugo.face.util.FaceConstent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FaceRegModul implements Serializable {
    private Map<Integer, String> photo_use_id = new HashMap<Integer, String>();
    private Map<Integer, String> photo_left_id = new HashMap<Integer, String>();
    private int album_userid;
    private String name;

    public Map<Integer, String> getPhoto_use_id() {
        return photo_use_id;
    }

    //在新拍摄图片以后，先将可用的readyforuse的取出来作为新的唯一的index,再将其放入Use中
    public String addPhoto_use_id() {
        String value = null;
        // Below MAX_SIZE used slots, it takes whichever free key the iterator yields first, so the
        // free map must not be empty; at the limit it returns null and changes nothing.
        if (photo_use_id.keySet().size() < FaceConstent.MAX_SIZE) {
            Iterator<Integer> it = photo_left_id.keySet().iterator();
            int key = it.next();
            value = photo_left_id.get(key);
            photo_use_id.put(key, value);
            photo_left_id.remove(key);
        }
        return value;
    }

    //在删除文件以后，将其放进readyforuse框里
    public void deletePhoto_use_id(String photoName) {

        if (photo_use_id.keySet().size() > 0) {
            // The slot number is the second underscore-separated field of the photo name, so
            // "5_3_x.jpg" gives 3.
            int key = Integer.parseInt(photoName.split("_")[1]);

            String value = photo_use_id.get(key);
            photo_left_id.put(key, value);
            photo_use_id.remove(key);
        }

    }

    public void setPhoto_use_id(List<String> files) {
        photo_use_id = new HashMap<Integer, String>();
        photo_left_id = new HashMap<Integer, String>();
        //第一步根据目录里有的图片设置useId
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i);
            String key_value[] = name.split("_");
            // Duplicate slot numbers overwrite one entry; prefixes use the current album_userid,
            // so set it before calling this.
            photo_use_id.put(Integer.parseInt(key_value[1]), album_userid + "_" + key_value[1] + "_");
        }

        //第二步把全局没有的放进leftId
        for (int i = 0; i < FaceConstent.MAX_SIZE; i++) {
            if (!photo_use_id.containsKey(i)) {
                photo_left_id.put(i, album_userid + "_" + i + "_");
            }
        }
    }

    public void update_Use_Left_AlbumId(int album_userid) {
        setAlbum_userid(album_userid);
        Iterator<Integer> it = photo_use_id.keySet().iterator();
        while (it.hasNext()) {
            // Putting a new value for an existing key changes no map structure, so doing it while
            // iterating keySet is allowed.
            int key = it.next();
            photo_use_id.put(key, album_userid + "_" + key + "_");
            System.out.println("user:" + album_userid + "_" + key + "_");
        }

        it = photo_left_id.keySet().iterator();
        while (it.hasNext()) {
            int key = it.next();
            photo_left_id.put(key, album_userid + "_" + key + "_");
            System.out.println("left:" + album_userid + "_" + key + "_");
        }
    }

    public Map<Integer, String> getPhoto_left_id() {
        return photo_left_id;
    }

    public int getAlbum_userid() {
        return album_userid;
    }

    public void setAlbum_userid(int album_userid) {
        this.album_userid = album_userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
