/*
 * Returns the message text held by a platform ErrorCode.
 */
package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

public class CommonUtils {

    public static String getCodeErrorMessage(ErrorCode code) {
        return code.getMessage();
    }
}
