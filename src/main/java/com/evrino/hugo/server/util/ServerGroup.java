/*
 * Lazily created singleton with an exit flag. destroy clears the instance, so the next getInstance
 * builds a fresh one with exit false. initCooket has an empty body.
 */
package com.evrino.hugo.server.util;

import android.content.Context;

public class ServerGroup {
    private  boolean exit=false;
    private  Thread CooketThread=null;

    private static ServerGroup singleton=null;
    public static ServerGroup getInstance(){
        if(singleton==null){
            singleton=new ServerGroup();
        }
        return singleton;
    }

    public void destroy(){
        singleton=null;
        exit=true;
    }

    /*初始化Cookie*/
    public void initCooket(Context context){

    }
}
