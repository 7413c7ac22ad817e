/*
 * Declares one JNI method taking three file paths and returning an int. Its native library must be
 * loaded before the call.
 */
package com.obtatec.gamehall.logic.appupdate;

public class PatchUtils {

    public native static int patch(String oldfilePath, String newFilePath, String patchPath);
}
