/*
 * Reads a bundled asset into a UTF-8 string and pulls parts out of URL strings with regular
 * expressions. It can extract the scheme-and-host prefix and the numeric game_id and site_id query
 * values, each returning null when absent.
 */
package com.melrodor.sdk.util;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取assets文件夹下的配置文件
 *
 */
public class AssetsTool {

    public static String getAssets2String(Activity act, String path){
    	// Any failure, including a missing asset, is logged and returns an empty string, so
    	// callers cannot tell a missing file from an empty one.
    	try (InputStream in = act.getApplicationContext().getAssets().open(path)) {
	
	
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[4096];
	        int read;
	        while ((read = in.read(buffer,0,4096)) > 0) {
	            baos.write(buffer, 0, read);
	        }
	        return baos.toString("utf-8");
    	} catch (Exception e) {
    		ICC_Logger.info(String.format("Asset %s not found.", path));
    		return "";
    	}
    }
    
    /**
     * 从地址中提取出接口url
     */
    public static String parseInterfaceURL(String str){
    	Matcher matcher = Pattern.compile( "^(https?://.*?/).*$").matcher(str);
        if (matcher.find())
        	return matcher.group(1);
        else return null;
    }
    /**
     * 从地址中提取出game_id
     */
    public static String parseGameId(String str){
    	Matcher matcher = Pattern.compile( "[\\?&]game_id=(\\d+)").matcher(str);
        if (matcher.find())
        	return matcher.group(1);
        else return null;
    }
    
    /**
     * 从地址中提取出site_id
     */
    public static String parseSiteId(String str){
    	Matcher matcher = Pattern.compile( "[\\?&]site_id=(\\d+)").matcher(str);
        if (matcher.find())
        	return matcher.group(1);
        else return null;
    }
}
