/*
 * Tests CommonQuery on the platform's record store, which each test clears and seeds itself, with
 * the current user fixed to id 10. The cases cover controlled config items, the default data
 * center, the current user's phone and the latest target user from the logs. They also cover
 * getAllSelectData's filtering, sorting, custom maps and pack-size limit.
 */
package kd.sys.ricc.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

class CommonQueryTest {

    /**
     * Only an id is set; the logs refer to center 1 through it.
     */
    private static final DynamicObject CENTER = new DynamicObject("id", 1L);

    @BeforeEach
    void clear() {
        // Without clearing, records saved by one test would be seen by the next.
        BusinessDataServiceHelper.clear();
        RequestContext.getOrCreate().setCurrUserId(10L);
    }

    @Test
    void controlledItemsAreTheControlledAndEnabledOnes() {
        // controlled and enable mix booleans with "1" and "0" strings to show that both forms
        // count. Items 1 and 4 pass; 2 is not controlled and 3 is disabled.
        BusinessDataServiceHelper.save("ricc_configitems",
                new DynamicObject("id", 1L, "controlled", true, "enable", "1"),
                new DynamicObject("id", 2L, "controlled", false, "enable", "1"),
                new DynamicObject("id", 3L, "controlled", "1", "enable", "0"),
                new DynamicObject("id", 4L, "controlled", "1", "enable", true));
        assertEquals(List.of(1L, 4L), Arrays.stream(CommonQuery.getControlledItems()).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void defaultDataCenterIsTheEnabledDefaultElseAnyEnabledElseZero() {
        // With no center saved the answer is 0, not null.
        assertEquals(0L, CommonQuery.getDefaultDataCenter());
        // A is the default but disabled, and B is enabled but not the default, so B (id 2) is
        // picked as the enabled fallback. Once C is an enabled default, it wins with 3.
        BusinessDataServiceHelper.save("ricc_destaccount",
                new DynamicObject("id", 1L, "number", "A", "isdefault", "1", "enable", "0"),
                new DynamicObject("id", 2L, "number", "B", "isdefault", "0", "enable", "1"));
        assertEquals(2L, CommonQuery.getDefaultDataCenter());
        BusinessDataServiceHelper.save("ricc_destaccount",
                new DynamicObject("id", 3L, "number", "C", "isdefault", true, "enable", true));
        assertEquals(3L, CommonQuery.getDefaultDataCenter());
    }

    @Test
    void currentUserPhoneIsTheUsersOrEmpty() {
        assertEquals("", CommonQuery.getCurrentUserPhone());
        // The phone is an empty string before any user exists, and afterwards only user 10 matches
        // the context.
        BusinessDataServiceHelper.save("bos_user", new DynamicObject("id", 10L, "phone", "13800000010"),
                new DynamicObject("id", 11L, "phone", "13800000011"));
        assertEquals("13800000010", CommonQuery.getCurrentUserPhone());
    }

    @Test
    void latestTransferPhoneIsFromTheUsersNewestLogToTheCenterElseTheUsersOwn() {
        DynamicObject me = new DynamicObject("id", 10L, "phone", "13800000010");
        BusinessDataServiceHelper.save("bos_user", me);
        // Logs 1 to 3 are the user's own to center 1, at times 1, 3 and 2, so the log at time 3
        // gives the expected phone. Log 4 is newer but was made by user 11, so it is ignored.
        // Center 2 has no logs, so the second call falls back to the user's own phone.
        BusinessDataServiceHelper.save("ricc_log",
                new DynamicObject("id", 1L, "opuser", me, "targetdatacenter", CENTER, "optime", 1L, "targetdatacenteruser", "13900000001"),
                new DynamicObject("id", 2L, "opuser", me, "targetdatacenter", CENTER, "optime", 3L, "targetdatacenteruser", "13900000003"),
                new DynamicObject("id", 3L, "opuser", me, "targetdatacenter", CENTER, "optime", 2L, "targetdatacenteruser", "13900000002"),
                new DynamicObject("id", 4L, "opuser", new DynamicObject("id", 11L), "targetdatacenter", CENTER, "optime", 9L,
                        "targetdatacenteruser", "13900000009"));
        assertEquals("13900000003", CommonQuery.getTransferLatestUserPhone(1L));
        assertEquals("13800000010", CommonQuery.getTransferLatestUserPhone(2L));
    }

    private static void saveMaterials(int count) {
        // Saved from the highest id down, so only the query's sorting can produce number order.
        // enable is the id's parity, and id 1 alone has no group.
        for (int i = count; i > 0; i--) {
            BusinessDataServiceHelper.save("test_material", new DynamicObject("id", (long) i, "number", String.format("M%04d", i),
                    "name", Map.of("zh_CN", "物料" + i, "en_US", "material " + i), "enable", i % 2,
                    "createorg", new DynamicObject("id", 100L, "name", Map.of("zh_CN", "总部")),
                    "group", i == 1 ? null : new DynamicObject("id", 200L)));
        }
    }

    @Test
    void selectDataIsFilteredAndSortedByNumber() {
        saveMaterials(5);
        ListSelectedRowCollection rows = CommonQuery.getAllSelectData("test_material", "enable = 1");
        // Rows print as id, number and zh_CN name; the odd ids are the enabled ones.
        assertEquals("[1 M0001 物料1, 3 M0003 物料3, 5 M0005 物料5]", rows.toString());
    }

    @Test
    void selectDataFillsTheCustomMapsAndLeavesOutABillNoWithoutColumn() {
        saveMaterials(2);
        List<Map<String, Object>> customParam = new ArrayList<>();
        // The expected map shows the flattening. The multilingual name becomes its zh_CN text, and
        // createorg becomes the org's name plus createorg_id holding its id 100. M0001 has no
        // group key, while M0002's group appears as its id 200.
        CommonQuery.getAllSelectData("test_material", new QFilter("number", "in", new String[]{"M0001", "M0002"}), true, customParam,
                Set.of("createorg", "name", "group"));
        assertEquals(Map.of("id", 1L, "number", "M0001", "name", "物料1", "createorg", "总部", "createorg_id", 100L), customParam.get(0));
        assertEquals(200L, customParam.get(1).get("group"));

        // The bill row prints id 9 with an empty number and name; its billno is not put in their
        // place.
        BusinessDataServiceHelper.save("test_bill", new DynamicObject("id", 9L, "billno", "B9"));
        assertEquals("[9  ]", CommonQuery.getAllSelectData("test_bill", null).toString());
    }

    @Test
    void selectDataOverThePackLimitThrowsWithTheLimit() {
        // The limit comes from the properties file, so the test follows whatever value is
        // configured.
        int limit = SysParaUtil.getPackDataLimit();
        saveMaterials(limit);
        assertEquals(limit, CommonQuery.getAllSelectData("test_material", null).size());
        // Exactly limit rows still pass. One more row makes limit + 1, which throws with the limit
        // in its message.
        BusinessDataServiceHelper.save("test_material", new DynamicObject("id", 0L, "number", "M0000"));
        RiccBizException e = assertThrows(RiccBizException.class, () -> CommonQuery.getAllSelectData("test_material", null));
        assertTrue(e.getMessage().contains(String.valueOf(limit)), e.getMessage());
    }
}
