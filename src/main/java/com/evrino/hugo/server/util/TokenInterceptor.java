/*
 * An OkHttp interceptor that sends each request and reads the JSON body. If the body's "code"
 * equals CODE_TOKEN, it logs in again synchronously with the stored username and password, saves
 * the token, and resends the request once with the new ROBOT-AUTHORIZATION header. The body is
 * read from a cloned buffer, so the caller still gets the full original content. Bodies that are
 * not JSON or lack "code" pass through unchanged.
 */
package com.evrino.hugo.server.util;

import com.evrino.hugo.Global;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request); // 先走一次，看看是否过期

        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        // The whole body is pulled into memory so that it can be inspected and still returned.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }

        // 复制一份buffer对象，再从备份流中读取数据，不影响原流的数据
        // 否则拦截器处理后，上面的回调方法获取到的值就是空的了
        String bodyString=buffer.clone().readString(charset);

        try{
            JSONObject json=new JSONObject(bodyString);
            // This checks the JSON code, not the HTTP status; a 200 reply whose body says 401
            // still triggers re-login.
            if(json.getInt("code")==ServerConstent.CODE_TOKEN){
                // If login yields no token, this is "", and the retry goes out with an empty
                // header.
                String newToken = getNewToken();// 通过同步请求方式获取新的token，
                // 获取新的token后，重新给request添加头
                Request newRequest = request.newBuilder().header("ROBOT-AUTHORIZATION", newToken).build();
                response.body().close(); // 关闭之前的response
                // The retried response is returned without another check, so each call retries at
                // most once.
                return chain.proceed(newRequest); // 重新请求
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        return response; // 如果没过期的话返回最初的response
    }

    private boolean isTokenExpired(Response response){// app需要重新登录的状态码
        return response.code() ==ServerConstent.CODE_TOKEN;
    }

    private String getNewToken() throws IOException {// 重新登录获取新的token并保存
        FormBody.Builder formBody = new FormBody.Builder()
                .add("username", Global.getInstance().getUsername())
                .add("password",Global.getInstance().getPassword());
        Request requestBuild = new Request.Builder()
                .url(ServerConstent.baseURL + "/user/login")
                .post(formBody.build())
                .build();
        // Blocking execute is used because intercept must return a Response synchronously.
        Response response = Global.getInstance().getOkHttpClient().newCall(requestBuild).execute();
        String responseString=response.body().string();
        String newToken="";
        try{
            JSONObject json=new JSONObject(responseString);
             // getString throws when "token" is absent, leaving newToken as "" and the stored
             // token unchanged.
             newToken = json.getString("token");
            if(newToken!=null){
                Global.getInstance().setToken(newToken);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        return newToken;
    }
}
