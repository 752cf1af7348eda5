/*
 * Maps each configuration control item to the parameter key under which its setting is looked up.
 */
package kd.sys.ricc.common.enums;

/**
 * 配置管控项
 */
public enum ConfigControlItems {

    /**
     * 可远程同步的环境类型
     */
    CAN_REMOTE_SYNC("canremotesync");

    /**
     * 管控项的参数键
     */
    private final String value;

    ConfigControlItems(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
