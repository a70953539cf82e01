// Stand-in for JPush's CmdMessage: the result of an SDK command (the app issues none).
package cn.jpush.android.api;

public class CmdMessage {
}
