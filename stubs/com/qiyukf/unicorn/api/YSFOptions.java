// Stand-in for NetEase Qiyu's YSFOptions: SDK options (the app sets none).
package com.qiyukf.unicorn.api;

public class YSFOptions {
}
