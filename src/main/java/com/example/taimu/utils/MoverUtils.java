package com.example.taimu.utils;

/**
 * 标记移动（PosttionFragment 中只保存列表，没有使用成员）
 */
public class MoverUtils {
}
