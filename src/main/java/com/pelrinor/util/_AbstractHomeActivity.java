package com.pelrinor.util;

/**
 * 启动页(SplashActivity)的基类, sharedPreferences、aQuery等都来自_AbstractActivity
 */
public class _AbstractHomeActivity extends _AbstractActivity
{
}
