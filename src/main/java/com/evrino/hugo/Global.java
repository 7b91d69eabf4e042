/*
 * Process-wide singleton holding session values (token, credentials, times, version and face
 * data), the UDP client objects, a Context and a lazily built OkHttpClient. getInstance creates
 * the instance on first use. destroyGlobal drops the version info, the UDP clients and the HTTP
 * client but keeps the token and credentials, so the next getOkHttpClient call builds a fresh
 * client.
 */
package com.evrino.hugo;

import android.content.Context;

import com.evrino.hugo.face.modul.FaceRegModul;
import com.evrino.hugo.modul.RobotVersionInfo;
import com.evrino.hugo.server.util.ServerConstent;
import com.evrino.hugo.server.util.TokenInterceptor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;

/**
 * 全局数据变量
 *
 */
public class Global {

	public RobotVersionInfo robotVersionInfo;
	private static Global instance;
	public boolean FirstStartup = false;
	public String Token = "";
	private String username = "";
	private String password = "";
	private String email = "";
	private String robotTime = "";
	private String appTime = "";
	public FaceRegModul faceRegModul;
	public SSUDPClient ssudpClient;
	public SSUDPClientGroup ssudpClientGroup;
	public OkHttpClient okHttpClient;

	public FaceRegModul getFaceRegModul() {
		return faceRegModul;
	}

	public void setFaceRegModul(FaceRegModul faceRegModul) {
		this.faceRegModul = faceRegModul;
	}

	public String getAppTime() {
		return appTime;
	}

	/**
	 * This also overwrites robotTime, so setRobotTime must be called afterwards if the two values
	 * should differ.
	 */
	public void setAppTime(String appTime) {
		this.appTime = appTime;
		this.robotTime = appTime;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public RobotVersionInfo getRobotVersionInfo() {
		return robotVersionInfo;
	}

	public void setRobotVersionInfo(RobotVersionInfo robotVersionInfo) {
		this.robotVersionInfo = robotVersionInfo;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. A null field, such as
	 * after destroyGlobal, triggers a rebuild.
	 */
	public synchronized OkHttpClient getOkHttpClient() {
		if (okHttpClient == null) {
			okHttpClient = initOkhttpClient();
		}
		return okHttpClient;
	}

	/**
	 * 初始化okhttpclient
	 */
	public OkHttpClient initOkhttpClient() {
		// This method assigns the field itself, so calling it directly replaces the cached client.
		// The client uses 30-second connect, read and write timeouts, the platform default
		// hostname check, and TokenInterceptor on every request.
		okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.sslSocketFactory(ServerConstent.createSSLSocketFactory())
				.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String s, SSLSession sslSession) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
					}
				})
				.addInterceptor(new TokenInterceptor())
				.build();
		return okHttpClient;

	}

	/**
	 * Token, credentials, times, face data and context are left unchanged.
	 */
	public void destroyGlobal(){
		robotVersionInfo = null;
		ssudpClient = null;
		ssudpClientGroup = null;
		okHttpClient = null;
	}

	public boolean isFirstStartup() {
		return FirstStartup;
	}

	public void setFirstStartup(boolean firstStartup) {
		FirstStartup = firstStartup;
	}

	public SSUDPClient getSsudpClient() {
		return ssudpClient;
	}

	public void setSsudpClient(SSUDPClient ssudpClient) {
		this.ssudpClient = ssudpClient;
	}

	public SSUDPClientGroup getSsudpClientGroup() {
		return ssudpClientGroup;
	}

	public void setSsudpClientGroup(SSUDPClientGroup ssudpClientGroup) {
		this.ssudpClientGroup = ssudpClientGroup;
	}

	/**
	 * Lazy creation under the class lock; the message prints only when the instance is first
	 * created.
	 */
	public static synchronized Global getInstance() {
		if (instance == null) {
			instance = new Global();
			System.out.println("创建Global");
		}
		return instance;
	}

	Context context_ = null;

	public void setContext(Context context) {
		context_ = context;
	}
	synchronized public Context getContext() {
		return context_;
	}

	/**
	 * 获取当前使用语言
	 * @return 语言代码：1英语，2汉语
	 */
	public byte getLanguage() {
		// Only "zh" yields 2; "en" and every other language yield 1, so "fr" gives 1.
		String lang = Locale.getDefault().getLanguage();

		byte language = 1;

		if(!lang.equalsIgnoreCase("en")){
			if(lang.equalsIgnoreCase("zh"))
				language = 2;//ChineseSimpl
		}

		return language;
	}

	public void setRobotTime(String s) {
		this.robotTime = s;
	}
	public String getRobotTime() {
		return robotTime;
	}

}
