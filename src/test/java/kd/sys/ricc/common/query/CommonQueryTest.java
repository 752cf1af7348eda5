package kd.sys.ricc.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CommonQueryTest {

    @BeforeEach
    void clear() {
        BusinessDataServiceHelper.clear();
    }

    @Test
    void defaultDataCenterIsTheEnabledDefaultElseAnyEnabledElseZero() {
        assertEquals(0L, CommonQuery.getDefaultDataCenter());
        BusinessDataServiceHelper.save("ricc_destaccount",
                new DynamicObject("id", 1L, "number", "A", "isdefault", "1", "enable", "0"),
                new DynamicObject("id", 2L, "number", "B", "isdefault", "0", "enable", "1"));
        assertEquals(2L, CommonQuery.getDefaultDataCenter());
        BusinessDataServiceHelper.save("ricc_destaccount",
                new DynamicObject("id", 3L, "number", "C", "isdefault", true, "enable", true));
        assertEquals(3L, CommonQuery.getDefaultDataCenter());
    }
}
