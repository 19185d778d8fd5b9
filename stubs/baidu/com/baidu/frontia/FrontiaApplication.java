package com.baidu.frontia;

import android.app.Application;

/**
 * 百度 SDK（Frontia）的替身：百度的 SDK 不随项目提供，这里只有 KGApplication 继承所需的类
 */
public class FrontiaApplication extends Application {
}
