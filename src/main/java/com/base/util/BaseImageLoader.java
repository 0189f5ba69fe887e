/*
 * A static initializer runs once, when the class or a subclass is first initialized. It gives the
 * shared ImageLoader a default configuration unless it is already set up. applicationContext must
 * be set by then.
 */
package com.base.util;

import com.base.main.sys.BaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载基类: 首次使用子类时以默认配置初始化ImageLoader
 */
public class BaseImageLoader {
    static {
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(BaseApplication.applicationContext));
    }
}
