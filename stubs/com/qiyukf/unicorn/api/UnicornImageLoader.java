// Stand-in for NetEase Qiyu's UnicornImageLoader: the image loader handed to Unicorn.config.
package com.qiyukf.unicorn.api;

public interface UnicornImageLoader {
}
