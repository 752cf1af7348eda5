/*
 * Defines the fixed set of environment roles a data center can take. Each role carries a localized
 * display name, a string code and a localized explanation. Each constant gets its name and
 * explanation at class initialization by passing its own code to two switch-based lookups. Those
 * lookups load text from the sys-ricc-common resource bundle, and fromVal maps a stored code back
 * to its constant.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据中心的comboBox控件下拉框选项值
 *
 */
public enum EnvRoleEnum {

    /**
     * 其中SIT 环境为 4 而不是 3
     */
    SRC(getEnumName("0"), "0", getEnumExplain("0")),
    PRD(getEnumName("1"), "1", getEnumExplain("1")),
    UAT(getEnumName("2"), "2", getEnumExplain("2")),
    SIT(getEnumName("4"), "4", getEnumExplain("4")),
    DEV(getEnumName("5"), "5", getEnumExplain("5")),
    NIC(getEnumName("6"), "6", getEnumExplain("6"));

    /**
     * Loads the display name for a code through ResManager.loadKDString, which takes the Chinese
     * literal as default text, a resource key and the bundle name. A code with no case, such as
     * "3", falls through to default and yields an empty string.
     */
    private static String getEnumName(String val) {
        String enumName = "";
        switch (val) {
            case "0":
                enumName = ResManager.loadKDString("配置环境","EnvRoleEnum_0", "sys-ricc-common");
                break;
            case "1":
                enumName = ResManager.loadKDString("生产环境","EnvRoleEnum_1", "sys-ricc-common");
                break;
            case "2":
                enumName = ResManager.loadKDString("UAT环境", "EnvRoleEnum_14", "sys-ricc-common");
                break;
            case "4":
                enumName = ResManager.loadKDString("SIT环境","EnvRoleEnum_4", "sys-ricc-common");
                break;
            case "5":
                enumName = ResManager.loadKDString("开发环境","EnvRoleEnum_5", "sys-ricc-common");
                break;
            case "6":
                enumName = ResManager.loadKDString("非受控环境","EnvRoleEnum_6", "sys-ricc-common");
                break;
            default:
                break;
        }
        return enumName;
    }

    /**
     * Follows the same switch pattern as getEnumName but is public, so callers can look up an
     * explanation by code without a constant. Any code outside the listed cases returns an empty
     * string.
     */
    public static String getEnumExplain(String val) {
        String enumExplain = "";
        switch (val) {
            case "0":
                enumExplain = ResManager.loadKDString("基础配置源头，需保证配置的稳定性；","EnvRoleEnum_7", "sys-ricc-common");
                break;
            case "1":
                enumExplain = ResManager.loadKDString("客户正式使用的数据中心；","EnvRoleEnum_8", "sys-ricc-common");
                break;
            case "2":
                enumExplain = ResManager.loadKDString("仿生产环境的数据中心，用于用户验证；","EnvRoleEnum_9", "sys-ricc-common");
                break;
            case "3":
                enumExplain = ResManager.loadKDString("用于二开集成测试的数据中心。","EnvRoleEnum_10", "sys-ricc-common");
                break;
            case "4":
                enumExplain = ResManager.loadKDString("用于验证基础配置是否正确的数据中心；","EnvRoleEnum_11", "sys-ricc-common");
                break;
            case "5":
                enumExplain = ResManager.loadKDString("用于二开环境开发测试的数据中心；","EnvRoleEnum_12", "sys-ricc-common");
                break;
            case "6":
                enumExplain = ResManager.loadKDString("用于公共演示环境或者备份环境等非发布流程的数据中心；","EnvRoleEnum_13", "sys-ricc-common");
                break;
            default:
                break;
        }
        return enumExplain;
    }

    /**
     * 描述
     */
    private final String name;

    /**
     * 实际值
     */
    private final String val;

    /**
     * 含义
     */
    private final String explain;

    /**
     * The three values are final and set once here, and the getters return them exactly as stored.
     */
    EnvRoleEnum(String name, String val, String explain) {
        this.name = name;
        this.val = val;
        this.explain = explain;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    public String getExplain() {
        return explain;
    }

    @Override
    public String toString() {
        // Joins the three fields with colons, so PRD prints as its name, then ":1:", then its
        // explanation.
        return name + ":" + val + ":" + explain;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches. Input
     * that StringUtils.isEmpty rejects skips the scan, and a code no constant carries, such as
     * "3", also returns null, so callers must check for null.
     */
    public static EnvRoleEnum fromVal(String val) {
        if (!StringUtils.isEmpty(val)) {
            for (EnvRoleEnum roleEnum : values()) {
                if (StringUtils.equals(val, roleEnum.getVal())) {
                    return roleEnum;
                }
            }
        }
        return null;
    }
}
