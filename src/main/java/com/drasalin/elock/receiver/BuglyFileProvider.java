package com.drasalin.elock.receiver;

import androidx.core.content.FileProvider;

/**
 * 供Bugly使用的FileProvider
 */

public class BuglyFileProvider extends FileProvider {

}
