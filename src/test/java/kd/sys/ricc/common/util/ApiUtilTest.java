/*
 * Exercises ApiUtil against one target environment server that is started before all tests and
 * stopped after them. The server holds two data centers, and the SIT one keeps the packets it
 * receives for the transfer test to inspect. Login-based tests seed center 7 through loginParams,
 * which first clears the record store. The blank-account and https cases start their own servers
 * and stop them in finally blocks.
 */
package kd.sys.ricc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.exception.RiccBizException;
import targetenv.TargetEnvServer;
import targetenv.TargetEnvServer.DataCenter;

class ApiUtilTest {

    private static final DataCenter SIT = new DataCenter("100001", "SIT数据中心", "secret", "13800000001");

    private static TargetEnvServer target;

    @BeforeAll
    static void startTarget() throws Exception {
        target = new TargetEnvServer(0, false, SIT, new DataCenter("100002", "UAT数据中心", "other"));
    }

    @AfterAll
    static void stopTarget() {
        target.stop();
    }

    /**
     * Replaces all records with center 7, whose number is SIT's account id, whose URL is the
     * server's and whose evntype is 4. It then returns that center's login parameters for the
     * given user, so a wrong secret or an unknown user drives the failure paths.
     */
    private static Map<String, Object> loginParams(String appSecret, String user) {
        BusinessDataServiceHelper.clear();
        BusinessDataServiceHelper.save("ricc_destaccount", new DynamicObject("id", 7L, "number", SIT.accountId,
                "evnurl", target.getUrl(), "appsecuret", appSecret, "evntype", "4"));
        return TransferUtil.destAccountLoginParams(7L, user);
    }

    @Test
    void loginGivesTheTargetsAccessToken() {
        assertFalse(StringUtils.isBlank(ApiUtil.doLogin(loginParams("secret", "13800000001"))));
    }

    @Test
    void failedLoginCarriesTheTargetsErrorMsg() {
        RiccBizException wrongSecret = assertThrows(RiccBizException.class, () -> ApiUtil.doLogin(loginParams("wrong", "13800000001")));
        // The prefix tells which step failed, app token or access token. The text after the colon
        // is the target's own error.
        assertEquals("获取appToken失败：appId or appSecuret is wrong for account 100001", wrongSecret.getMessage());
        RiccBizException unknownUser = assertThrows(RiccBizException.class, () -> ApiUtil.doLogin(loginParams("secret", "13900000000")));
        assertEquals("获取accessToken失败：user 13900000000 does not exist", unknownUser.getMessage());
    }

    @Test
    void transferPostsTheDataAndTheReadsAnswerWhatTheTargetHolds() {
        Map<String, Object> loginParams = loginParams("secret", "13800000001");
        Map<String, String> data = new HashMap<>();
        data.put("ricc_configitems", "[\"A001\"]");
        // The target echoes what it received, so the answer's received object must equal SIT's
        // newest packet. That packet shows that transfer sent apiName transfer and the zh_CN
        // language.
        JSONObject answer = JSON.parseObject(ApiUtil.transfer(data, loginParams));
        assertEquals("100001", answer.getString("accountId"));
        JSONObject received = SIT.packets.get(SIT.packets.size() - 1);
        assertEquals(received, answer.getJSONObject("received"));
        assertEquals("transfer", received.getString("apiName"));
        assertEquals("zh_CN", received.getString("lang"));

        // The read returns the value just transferred for ricc_configitems. The meta log read for
        // an unknown type returns an empty data array.
        JSONObject targetData = JSON.parseObject(ApiUtil.getDestAccountData(new HashMap<>(), loginParams, "ricc_configitems"));
        assertEquals("getTargetData", targetData.getString("api"));
        assertEquals("[\"A001\"]", targetData.getJSONArray("data").getString(0));
        JSONObject metaLogData = JSON.parseObject(ApiUtil.getDestAccountMetaLogData(new HashMap<>(), loginParams, "none"));
        assertEquals("obtainData", metaLogData.getString("api"));
        assertEquals("none", metaLogData.getString("bizType"));
        assertTrue(metaLogData.getJSONArray("data").isEmpty());
    }

    @Test
    void destDataCentersAreListedAndABlankAccountIdIsRejected() throws Exception {
        // Index 1 is the second center given to the server, so the listing keeps that order.
        List<JSONObject> dataCenters = ApiUtil.getDestDataCenterList(target.getUrl());
        assertEquals("UAT数据中心", dataCenters.get(1).getString("accountName"));
        String text = ApiUtil.getDestDataCenterStr(target.getUrl());
        // Each center becomes one line: account id, a run of dashes, then name. endsWith leaves
        // any text before those lines unchecked.
        assertTrue(text.endsWith("\n100001---------SIT数据中心\n100002---------UAT数据中心\n"), text);

        // An account id of a single space counts as blank, and it makes the listing throw instead
        // of returning the center.
        TargetEnvServer blank = new TargetEnvServer(0, false, new DataCenter(" ", "blank", "secret"));
        try {
            RiccBizException e = assertThrows(RiccBizException.class, () -> ApiUtil.getDestDataCenterList(blank.getUrl()));
            assertTrue(e.getMessage().startsWith("未检测到目标数据中心信息"), e.getMessage());
        } finally {
            blank.stop();
        }
    }

    @Test
    void httpErrorsAndUnreachableTargetsThrowWithoutTheToken() {
        // A forged token draws a 401. The message ends with the URL cut before its query string,
        // so the token never appears in it.
        String url = target.getUrl() + "/kapi/app/ricc/transfer?access_token=forged";
        RiccBizException unauthorized = assertThrows(RiccBizException.class, () -> ApiUtil.doPostByHttpClient(url, "{}"));
        assertTrue(unauthorized.getMessage().contains("401"), unauthorized.getMessage());
        assertTrue(unauthorized.getMessage().endsWith("访问地址：" + target.getUrl() + "/kapi/app/ricc/transfer?"), unauthorized.getMessage());

        // Port 1 is expected to refuse connections, so POST and GET both fail to connect, each
        // with its own message prefix. A reachable but unknown path gives the no-data-center
        // message instead.
        String closed = "http://127.0.0.1:1";
        assertTrue(assertThrows(RiccBizException.class, () -> ApiUtil.doPostByHttpClient(closed + "/api/login.do", "{}"))
                .getMessage().startsWith("连接目标苍穹服务器发生异常："));
        assertTrue(assertThrows(RiccBizException.class, () -> ApiUtil.doGetByHttpClient(closed + "/auth/getAllDatacenters.do"))
                .getMessage().startsWith("网络连接超时"));
        assertTrue(assertThrows(RiccBizException.class, () -> ApiUtil.doGetByHttpClient(target.getUrl() + "/auth/none"))
                .getMessage().startsWith("未检测到目标数据中心信息"));
    }

    @Test
    void httpsTargetWithSelfSignedCertificateIsReachedThroughSslClient() throws Exception {
        TargetEnvServer https = new TargetEnvServer(0, true, SIT);
        try {
            assertEquals("100001", ApiUtil.getDestDataCenterList(https.getUrl()).get(0).getString("accountId"));
            Map<String, Object> loginParams = loginParams("secret", "13800000001");
            // loginParams points at the plain server, so evnurl is replaced with the https URL
            // before logging in.
            loginParams.put("evnurl", https.getUrl());
            assertFalse(StringUtils.isBlank(ApiUtil.doLogin(loginParams)));
        } finally {
            https.stop();
        }
    }

    @Test
    void viewForApiHoldsTheDataPacketForm() {
        loginParams("secret", "13800000001");
        // Setting center 7 by id into logcenter reads back as the full record with its number, and
        // the target entry starts empty.
        IFormView view = ApiUtil.createViewForApi("ricc_datapacket", "ricc");
        view.getModel().setValue("logcenter", 7L);
        assertEquals(SIT.accountId, ((DynamicObject) view.getModel().getValue("logcenter")).getString("number"));
        assertTrue(view.getModel().getEntryEntity("targetdataentry").isEmpty());
    }

    @Test
    void riccServiceOfAnotherAppIsInvokedThroughItsDispatchService() {
        ServiceLookup.register("bamp", (DispatchService) (factory, service, method, args) -> factory + "#" + service + "." + method + Arrays.toString(args));
        // The echoing service shows that the call passes RICC_SERVICE_FACTORY as the factory and
        // the trailing arguments in order.
        assertEquals(ApiUtil.RICC_SERVICE_FACTORY + "#DataService.count[a, 1]", ApiUtil.invokeRiccServiceByAppId("bamp", "DataService", "count", "a", 1));
    }
}
