/*
 * Builds the path of a fixed temporary camera file under the configured camera base location and
 * has FileUtil create it before returning the path.
 */
package com.talvavia.fun.module.cameraresource;

import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.utils.FileUtil;

import java.io.File;

public class CameraFileManager {



    public static String getCameraTmpFile() {
        String tmpFilePath = FileConfig.cameraBaseUri + "tmpFile";
        FileUtil.createFile(new File(tmpFilePath));
        return tmpFilePath;
    }




}
