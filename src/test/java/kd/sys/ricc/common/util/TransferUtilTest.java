/*
 * Tests TransferUtil on an API form view rebuilt before each test over three seeded data centers
 * and one current user. Centers 1 and 2 list the user in userentry and have environment types 4
 * and 2; center 2 is the default. Center 3 has type 3 and no users. The log and row helpers add
 * just the records and entry rows each check needs.
 */
package kd.sys.ricc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TransferUtilTest {

    /**
     * One shared user; the user entries and logs all point at this object.
     */
    private static final DynamicObject ME = new DynamicObject("id", 10L, "phone", "13800000010");

    private IFormView view;

    private IDataModel model;

    @BeforeEach
    void setUp() {
        BusinessDataServiceHelper.clear();
        RequestContext.getOrCreate().setCurrUserId(10L);
        // This account is center 1's number, which the log-center test relies on.
        RequestContext.get().setAccountId("100001");
        BusinessDataServiceHelper.save("bos_user", ME);
        DynamicObjectCollection users = new DynamicObjectCollection(List.of(new DynamicObject("user", ME)));
        BusinessDataServiceHelper.save("ricc_destaccount",
                center(1L, "100001", "4", "0", users), center(2L, "200002", "2", "1", users), center(3L, "300003", "3", "0", null));
        view = ApiUtil.createViewForApi();
        model = view.getModel();
    }

    private static DynamicObject center(long id, String number, String evnType, String isDefault, DynamicObjectCollection users) {
        // Every center is enabled and points at a closed local port. Its secret is derived from
        // its id, which the login-params test checks.
        return new DynamicObject("id", id, "number", number, "name", Map.of("zh_CN", "中心" + number), "evntype", evnType,
                "isdefault", isDefault, "enable", "1", "evnurl", "http://127.0.0.1:1", "appsecuret", "s" + id, "userentry", users);
    }

    private static void log(long id, long centerId, String optype, long optime, String phone) {
        // The center is loaded from the store, so the log refers to the saved record with its
        // number and name.
        BusinessDataServiceHelper.save("ricc_log", new DynamicObject("id", id, "opuser", ME, "optype", optype, "optime", optime,
                "targetdatacenter", BusinessDataServiceHelper.loadSingle(centerId, "ricc_destaccount"), "targetdatacenteruser", phone));
    }

    private DynamicObject row(Object centerId, String user, String transferType) {
        // Only one row is asked for, so the first returned index is the new row's index.
        int index = model.batchCreateNewEntryRow("targetdataentry", 1)[0];
        model.setValue("targetdatacenter", centerId, index);
        model.setValue("targetdatacenteruser", user, index);
        model.setValue("transfertype", transferType, index);
        return model.getEntryEntity("targetdataentry").get(index);
    }

    @Test
    void emptyCenterGetsTheNewestAuthorizedTargetAndItsLatestUser() {
        // With no logs yet, center 2 is filled and the user falls back to the current user's own
        // phone.
        TransferUtil.setDefaultCenterAndUser(view);
        assertEquals(2L, ((DynamicObject) model.getValue("targetdatacenter")).getPkValue());
        assertEquals("13800000010", model.getValue("targetdatacenteruser"));

        // Logs 3 and 4 are newer than log 1. Even so, the multi-row defaults put center 1 and log
        // 1's phone in row 0 and leave row 1 empty.
        log(1L, 1L, "4", 5L, "13900000001");
        log(2L, 2L, "1", 3L, "13900000002");
        log(3L, 3L, "5", 9L, "13900000003");
        log(4L, 2L, "2", 9L, "13900000004");
        IFormView multi = ApiUtil.createViewForApi();
        multi.getModel().batchCreateNewEntryRow("targetdataentry", 2);
        TransferUtil.setDefaultCenterAndUserMulti(multi);
        assertEquals(1L, ((DynamicObject) multi.getModel().getValue("targetdatacenter", 0)).getPkValue());
        assertEquals("13900000001", multi.getModel().getValue("targetdatacenteruser", 0));
        assertNull(multi.getModel().getValue("targetdatacenter", 1));

        // With a center already set and the user cleared, the call changes neither: the center
        // stays 2 and the user stays null.
        model.setValue("targetdatacenteruser", null);
        TransferUtil.setDefaultCenterAndUser(view);
        assertEquals(2L, ((DynamicObject) model.getValue("targetdatacenter")).getPkValue());
        assertNull(model.getValue("targetdatacenteruser"));
    }

    @Test
    void logCenterIsTheCenterOfTheContextsAccountElseTheDefault() {
        // The context account is center 1's number, so center 1 becomes the log center. An unknown
        // account falls back to the default, center 2.
        TransferUtil.setDefaultLogCenter(view);
        assertEquals(1L, ((DynamicObject) model.getValue("logcenter")).getPkValue());
        RequestContext.get().setAccountId("999999");
        assertEquals(2L, TransferUtil.getLogCenter());
    }

    @Test
    void transferTypeFollowsTheCentersEnvironmentType() {
        // Row 0 has no type, and its center 1 (type 4) gives transferandsyn. Row 1's preset value
        // is replaced by transfer for center 2. Row 2 has no center and keeps its own value.
        row(1L, "13800000010", null);
        row(2L, "13800000010", "transferandsyn");
        row(null, "13800000010", "keep");
        TransferUtil.setEntryTransferType(view);
        DynamicObjectCollection rows = model.getEntryEntity("targetdataentry");
        assertEquals("transferandsyn", rows.get(0).getString("transfertype"));
        assertEquals("transfer", rows.get(1).getString("transfertype"));
        assertEquals("keep", rows.get(2).getString("transfertype"));
    }

    @Test
    void transTipsFillOneRowPerEntryInOrderAndHideWhenEmpty() {
        LinkedHashMap<String, String> tips = new LinkedHashMap<>();
        // b is put before a, so the rows can only match insertion order, not key order.
        tips.put("b", "second");
        tips.put("a", "first");
        TransferUtil.fillTransTipEntry(view, tips);
        assertTrue(view.isVisible("transtippanelap"));
        assertEquals("b", model.getValue("guidename", 0));
        assertEquals("first", model.getValue("transtips", 1));

        IFormView empty = ApiUtil.createViewForApi();
        // An empty map hides the tip panel and adds no rows.
        TransferUtil.fillTransTipEntry(empty, new LinkedHashMap<>());
        assertFalse(empty.isVisible("transtippanelap"));
        assertTrue(empty.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void loginParamsAreTheCentersOrEmptyForAnUnknownId() {
        // Center 2's map holds its URL, secret, account id and environment type plus the given
        // user. An unknown id gives an empty map, not an exception.
        assertEquals(Map.of("evnurl", "http://127.0.0.1:1", "appsecuret", "s2", "targetdatacenteruser", "13800000099",
                "accountId", "200002", "evntype", "2"), TransferUtil.destAccountLoginParams(2L, "13800000099"));
        assertTrue(TransferUtil.destAccountLoginParams(99L, "13800000099").isEmpty());
    }

    @Test
    void transferAndSynIsDisabledAndResetWhenARowsTypeCannotSync() {
        // With only a sync-capable row, the option stays enabled and the value is kept. Adding a
        // transfer row disables the option and resets transfercontrol to transfer.
        row(1L, "13800000010", "transferandsyn");
        model.setValue("transfercontrol", "transferandsyn");
        TransferUtil.setTransferAndSynEnable(view);
        assertTrue(view.isEnable("transferandsyn"));
        assertEquals("transferandsyn", model.getValue("transfercontrol"));

        row(2L, "13800000010", "transfer");
        TransferUtil.setTransferAndSynEnable(view);
        assertFalse(view.isEnable("transferandsyn"));
        assertEquals("transfer", model.getValue("transfercontrol"));
    }

    @Test
    void validationReportsTheFirstFailingCheckInOrder() {
        DynamicObjectCollection rows = model.getEntryEntity("targetdataentry");
        // rows is the live entry collection, so rows added later show up in it. No rows at all
        // gives the combined missing message. Success is null from mustInputValidate but an empty
        // string from mustInputValidateRow.
        assertEquals("请先录入目标数据中心和目标数据中心用户。", TransferUtil.mustInputValidate(rows));
        DynamicObject row = row(1L, "13800000010", "transfer");
        assertNull(TransferUtil.mustInputValidate(rows));
        assertEquals("", TransferUtil.mustInputValidateRow(row));

        // A ten-digit user fails the phone format, and the message quotes the value.
        row.set("targetdatacenteruser", "1380000001");
        assertEquals("目标数据中心用户手机号码[1380000001]格式不正确。", TransferUtil.mustInputValidate(rows));
        row.set("targetdatacenteruser", "");
        assertEquals("请先录入目标数据中心用户。", TransferUtil.mustInputValidateRow(row));
        // Read backwards, the steps give the check order. It is: both missing, then no center (an
        // id of 0 counts as none), blank transfer type, unknown environment type (center 3's type
        // 3), and empty user. The phone format is checked on a user that is present.
        model.setValue("targetdatacenter", 3L, 0);
        assertEquals("您选择的目标数据中心[中心300003]的环境类型无法识别，请联系管理员处理。", TransferUtil.mustInputValidateRow(row));
        row.set("transfertype", " ");
        assertEquals("请选择传输类型。", TransferUtil.mustInputValidateRow(row));
        row.set("targetdatacenteruser", "13800000010");
        model.setValue("targetdatacenter", 0L, 0);
        assertEquals("请先录入目标数据中心。", TransferUtil.mustInputValidateRow(row));
        row.set("targetdatacenteruser", null);
        assertEquals("请先录入目标数据中心和目标数据中心用户。", TransferUtil.mustInputValidateRow(row));
    }

    @Test
    void hasSynWhenARowTransfersAndSyncs() {
        // A single transfer row gives false; adding any transferandsyn row makes it true.
        row(1L, "13800000010", "transfer");
        assertFalse(TransferUtil.isHasSyn(model.getEntryEntity("targetdataentry")));
        row(2L, "13800000010", "transferandsyn");
        assertTrue(TransferUtil.isHasSyn(model.getEntryEntity("targetdataentry")));
    }
}
