/*
 * Checks the role lookups. toString joins name, value and explanation with colons, getEnumExplain
 * finds the explanation by value, and fromVal returns the matching role, or null for an unknown,
 * empty or null value.
 */
package kd.sys.ricc.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnvRoleEnumTest {

    @Test
    void rolesHaveNameValueAndExplanationAndAreFoundByValue() {
        assertEquals("SIT环境:4:用于验证基础配置是否正确的数据中心；", EnvRoleEnum.SIT.toString());
        assertEquals("UAT环境", EnvRoleEnum.UAT.getName());
        assertEquals("用于二开集成测试的数据中心。", EnvRoleEnum.getEnumExplain("3"));
        assertEquals(EnvRoleEnum.SIT, EnvRoleEnum.fromVal("4"));
        assertEquals(EnvRoleEnum.NIC, EnvRoleEnum.fromVal("6"));
        assertNull(EnvRoleEnum.fromVal("3"));
        assertNull(EnvRoleEnum.fromVal(""));
        assertNull(EnvRoleEnum.fromVal(null));
    }
}
