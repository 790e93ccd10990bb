/*
 * Returns the fixed relative path segment "/image/".
 */
package com.obmetra.config;

/**
 * 图片目录路径
 */
public class ImageDirectory {
    public static String getImagePath(){
        //返回路径
        return "/image/";
    }
}
