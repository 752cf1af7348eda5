/*
 * Loads the properties file afresh on every call, reading it as UTF-8. From it, each getter
 * derives either an int limit or a list of environment types.
 */
package kd.sys.ricc.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reads the system parameters that an administrator adjusts, from ricc_syspara.properties on the
 * class path.
 */
public class SysParaUtil {

    private static final String SYS_PARA_FILE = "/ricc_syspara.properties";

    private SysParaUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 批量打包时的最大数据量
     */
    public static int getPackDataLimit() {
        // A missing key or a non-numeric value throws. trim lets spaces surround the number.
        return Integer.parseInt(loadSysPara().getProperty("packdatalimit").trim());
    }

    /**
     * 开启了该管控项的环境类型
     */
    public static List<String> getSyncEnvTypes(String controlItem) {
        String envTypes = loadSysPara().getProperty(controlItem, "");
        // Spaces around the commas are dropped, e.g. "4 , 6" gives [4, 6]. A missing key gives a
        // one-element list holding an empty string, not an empty list.
        return Arrays.asList(envTypes.trim().split("\\s*,\\s*"));
    }

    private static Properties loadSysPara() {
        Properties sysPara = new Properties();
        try (InputStream in = SysParaUtil.class.getResourceAsStream(SYS_PARA_FILE)) {
            sysPara.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SYS_PARA_FILE, e);
        }
        return sysPara;
    }
}
