/*
 * Seeds the platform's record store and request context, starts two target environment servers,
 * then runs the library's jobs in numbered order and prints each result through show. The records
 * saved first feed the later queries. The form view made at step 12 is shared by steps 14 to 21.
 * Each of those steps reads what earlier steps wrote into its model, so their order matters.
 */
package kd.sys.ricc.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.TransferUtil;
import targetenv.TargetEnvServer;
import targetenv.TargetEnvServer.DataCenter;

/**
 * Runs every job of the library once, as a form plug-in or web API of the platform would, on the
 * platform stand-in and against a target environment stand-in on a free loopback port.
 */
public class Example {

    private static void show(String job, Object result) {
        // Object arrays, such as step 1's enum values, go through deepToString so that their
        // elements print. Anything else is concatenated, so null prints as null.
        System.out.println(job + ": " + (result instanceof Object[] ? Arrays.deepToString((Object[]) result) : result));
    }

    public static void main(String[] args) throws Exception {
        // The host's part: the target environment, the current user and account, records and services.
        TargetEnvServer target = new TargetEnvServer(0, false, new DataCenter("100001", "SIT数据中心", "sit-secret", "13800000001"),
                new DataCenter("200002", "UAT数据中心", "uat-secret", "13800000002"));
        // The true flag makes this server answer over https, which step 10's GET uses.
        TargetEnvServer httpsTarget = new TargetEnvServer(0, true, new DataCenter("300003", "HTTPS数据中心", "s"));
        // The phone, default-center and log-center jobs read this user and account from the
        // context. The account equals the uat center's number, so step 15 shows uat.
        RequestContext.getOrCreate().setCurrUserId(10L);
        RequestContext.get().setAccountId("200002");
        DynamicObject me = new DynamicObject("id", 10L, "phone", "13800000010");
        BusinessDataServiceHelper.save("bos_user", me, new DynamicObject("id", 11L, "phone", "13800000011"));
        // Listing user 10 in userentry is what makes both centers authorized for the current user,
        // since CommonUtil.getAuthorizedUserIdList filters on that entry.
        DynamicObjectCollection users = new DynamicObjectCollection(List.of(new DynamicObject("user", me)));
        // evntype 4 is the SIT role's value, as EnvRoleEnum.fromVal("4") shows.
        DynamicObject sit = new DynamicObject("id", 1L, "number", "100001", "name", Map.of("zh_CN", "SIT数据中心"), "evntype", "4",
                "isdefault", "0", "enable", "1", "appsecuret", "sit-secret", "evnurl", target.getUrl(), "userentry", users);
        // isdefault 1 on an enabled center makes uat the default that step 3 returns, id 2.
        DynamicObject uat = new DynamicObject("id", 2L, "number", "200002", "name", Map.of("zh_CN", "UAT数据中心"), "evntype", "2",
                "isdefault", "1", "enable", "1", "appsecuret", "uat-secret", "evnurl", target.getUrl(), "userentry", users);
        BusinessDataServiceHelper.save("ricc_destaccount", sit, uat);
        // Log 1 goes to uat (id 2) and log 2 to sit, both by the current user. Step 5, asked for
        // center 2, therefore answers with log 1's target user.
        BusinessDataServiceHelper.save("ricc_log",
                new DynamicObject("id", 1L, "opuser", me, "optype", "4", "optime", 1L, "targetdatacenter", uat, "targetdatacenteruser", "13800000002"),
                new DynamicObject("id", 2L, "opuser", me, "optype", "1", "optime", 2L, "targetdatacenter", sit, "targetdatacenteruser", "13800000001"));
        BusinessDataServiceHelper.save("ricc_configitems", new DynamicObject("id", 1L, "number", "bos_user", "controlled", "1", "enable", "1"),
                new DynamicObject("id", 2L, "number", "bos_org", "controlled", "0", "enable", "1"));
        DynamicObject org = new DynamicObject("id", 100L, "name", Map.of("zh_CN", "总部"));
        // The materials are saved out of number order, and one has no createorg. Step 6 filters on
        // two numbers and gets them back sorted by number.
        BusinessDataServiceHelper.save("demo_material", new DynamicObject("id", 2L, "number", "M002", "name", Map.of("zh_CN", "螺栓"), "createorg", org),
                new DynamicObject("id", 1L, "number", "M001", "name", Map.of("zh_CN", "螺母"), "createorg", org),
                new DynamicObject("id", 3L, "number", "M003", "name", Map.of("zh_CN", "垫片"), "createorg", null));
        // Step 13 reaches this service by the app id bamp. It echoes factory, service, method and
        // arguments, so the output shows how the call was routed.
        ServiceLookup.register("bamp", (DispatchService) (factory, service, method, params) -> factory + " " + service + "." + method + Arrays.toString(params));

        show("1 environment roles", EnvRoleEnum.values());
        show("1 fromVal 4 / 3", EnvRoleEnum.fromVal("4") + " / " + EnvRoleEnum.fromVal("3"));
        show("2 controlled config items", CommonQuery.getControlledItems());
        show("3 default data center", CommonQuery.getDefaultDataCenter());
        show("4 current user's phone", CommonQuery.getCurrentUserPhone());
        show("5 last target user phone", CommonQuery.getTransferLatestUserPhone(2L));
        show("6 pack rows", CommonQuery.getAllSelectData("demo_material", "number in M001,M002"));
        List<Map<String, Object>> customParam = new ArrayList<>();
        // With a null filter every material is packed. With true and customParam, the call adds
        // one map per packed row with the name field resolved to text, and step 6's second line
        // prints those maps. The returned rows themselves are discarded.
        CommonQuery.getAllSelectData("demo_material", (QFilter) null, true, customParam, Set.of("name"));
        show("6 pack rows' custom maps", customParam);
        // Built once for center 1 and its target user, then reused by the login, the transfer,
        // both reads and step 18.
        Map<String, Object> loginParams = TransferUtil.destAccountLoginParams(1L, "13800000001");
        show("7 log in to a target environment", ApiUtil.doLogin(loginParams));
        Map<String, String> data = new HashMap<>(Map.of("bos_user", "[\"13800000010\"]"));
        show("8 transfer to a target", ApiUtil.transfer(data, loginParams));
        show("9 read target data", ApiUtil.getDestAccountData(new HashMap<>(), loginParams, "bos_user"));
        show("9 read target meta log data", ApiUtil.getDestAccountMetaLogData(new HashMap<>(), loginParams, "bos_user"));
        show("10 HTTP POST", ApiUtil.doPostByHttpClient(target.getUrl() + "/api/getAppToken.do", "{\"appId\":\"ricc\",\"accountId\":\"200002\"}"));
        show("10 HTTPS GET", ApiUtil.doGetByHttpClient(httpsTarget.getUrl() + "/auth/getAllDatacenters.do"));
        show("11 target data centers", ApiUtil.getDestDataCenterList(target.getUrl()));
        show("11 target data centers text", ApiUtil.getDestDataCenterStr(target.getUrl()));
        IFormView view = ApiUtil.createViewForApi();
        IDataModel model = view.getModel();
        show("12 web-API form view", view.getClass().getSimpleName() + " " + model.getDataEntity(true));
        show("13 call another app's service", ApiUtil.invokeRiccServiceByAppId("bamp", "DataService", "count", "bos_user"));
        // Per TransferUtilTest, an empty target center is filled with the newest authorized center
        // and that center's latest target user.
        TransferUtil.setDefaultCenterAndUser(view);
        show("14 default target center and user", ((DynamicObject) model.getValue("targetdatacenter")).getString("number") + " " + model.getValue("targetdatacenteruser"));
        model.batchCreateNewEntryRow("targetdataentry", 2);
        TransferUtil.setDefaultCenterAndUserMulti(view);
        // Row 1 is set by hand to center 2, with a user too short for the phone format, which
        // gives step 20 a failing row.
        model.setValue("targetdatacenter", 2L, 1);
        model.setValue("targetdatacenteruser", "138", 1);
        show("14 default target center and user (row 0)", ((DynamicObject) model.getValue("targetdatacenter", 0)).getString("number") + " " + model.getValue("targetdatacenteruser", 0));
        TransferUtil.setDefaultLogCenter(view);
        show("15 default log center", ((DynamicObject) model.getValue("logcenter")).getString("number") + " " + TransferUtil.getLogCenter());
        TransferUtil.setEntryTransferType(view);
        DynamicObjectCollection rows = model.getEntryEntity("targetdataentry");
        show("16 transfer type per row", rows.get(0).getString("transfertype") + " " + rows.get(1).getString("transfertype"));
        // A LinkedHashMap keeps the order in which tips are added, and fillTransTipEntry writes
        // one entry row per tip in that order.
        LinkedHashMap<String, String> tips = new LinkedHashMap<>(Map.of("bos_user", "用户将按手机号匹配"));
        TransferUtil.fillTransTipEntry(view, tips);
        show("17 transfer tips", view.isVisible("transtippanelap") + " " + model.getEntryEntity("entryentity"));
        show("18 login parameters of a center", loginParams);
        // transfercontrol is set first so that step 19 shows whether it survives. Per the test, it
        // is reset to transfer and the option is disabled when some row's type cannot sync.
        model.setValue("transfercontrol", "transferandsyn");
        TransferUtil.setTransferAndSynEnable(view);
        show("19 transfer-and-sync allowed", view.isEnable("transferandsyn") + " " + model.getValue("transfercontrol"));
        show("20 input validation", TransferUtil.mustInputValidate(rows));
        show("21 any transfer-and-sync row", TransferUtil.isHasSyn(rows));
        target.stop();
        httpsTarget.stop();
    }
}
