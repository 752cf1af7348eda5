/*
 * Fills and checks the target-data-center fields of a transfer form. Default centers for the
 * single field or the first entry row come from the current user's newest matching log record, or
 * else a default center, and the newest transfer record supplies a user phone. Each entry row's
 * transfer type follows its center's environment type, and transfer-and-sync stays enabled only
 * while every row that has a center uses an environment type from the system-parameter sync list.
 * The validation methods return the first error message for an entry collection. All state lives
 * in the form model and view passed in.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.query.CommonQuery;

public class TransferUtil {
    /**
     * Throwing here means even a reflective call cannot create an instance; every member is
     * static.
     */
    private TransferUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 设置默认数据中心
     */
    public static void setDefaultCenterAndUser(IFormView view) {
        Object targetDataCenterValue = view.getModel().getValue("targetdatacenter");
        // Defaults are applied only when the field is empty, so a center the user already picked
        // is kept; the phone is filled only together with a new default and only if it is still
        // empty.
        if (targetDataCenterValue == null) {
            // When the authorized id list is empty, getDataCenter returns 0, and that 0 is still
            // written to the field and passed to the phone lookup.
            long dataCenter = getDataCenter();
            view.getModel().setValue("targetdatacenter", dataCenter);
            String phone = (String) view.getModel().getValue("targetdatacenteruser");
            if (StringUtils.isEmpty(phone)) {
                // 取最新传输记录中的用户手机号
                view.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(dataCenter));
            }
        }
    }

    /**
     * 设置默认的日志中心
     */
    public static void setDefaultLogCenter(IFormView view) {
        Object logCenterValue = view.getModel().getValue("logcenter");
        // Same rule as for the data center: an existing log center is never overwritten.
        if (logCenterValue == null) {
            long dataCenter = getLogCenter();
            view.getModel().setValue("logcenter", dataCenter);
        }
    }

    /**
     * 设置默认数据中心（分录第一行）
     */
    public static void setDefaultCenterAndUserMulti(IFormView view) {
        // Same steps as setDefaultCenterAndUser, but reads and writes only row 0 of the entry, so
        // the other rows are left as they are.
        Object targetDataCenterValue = view.getModel().getValue("targetdatacenter", 0);
        if (targetDataCenterValue == null) {
            long dataCenter = getDataCenter();
            view.getModel().setValue("targetdatacenter", dataCenter, 0);
            String phone = (String) view.getModel().getValue("targetdatacenteruser", 0);
            if (StringUtils.isEmpty(phone)) {
                // 取最新传输记录中的用户手机号
                view.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(dataCenter), 0);
            }
        }
    }

    /**
     * 设置单据体传输类型
     */
    public static void setEntryTransferType(IFormView view) {
        DynamicObjectCollection targetDataEntry = view.getModel().getEntryEntity("targetdataentry");
        // A null or empty entry changes nothing and triggers no view refresh.
        if (targetDataEntry != null && !targetDataEntry.isEmpty()) {
            for (DynamicObject targetData : targetDataEntry) {
                DynamicObject targetDataCenter = targetData.getDynamicObject("targetdatacenter");
                if (targetDataCenter == null) {
                    continue;
                }
                String tarEvnType = targetDataCenter.getString("evnType");
                String transferType;
                // Only the SIT environment type ("4") gets transfer-and-sync; every other type,
                // including null, gets plain transfer. Rows without a data center keep their
                // current transfer type.
                if (EnvRoleEnum.SIT.getVal().equals(tarEvnType)) {
                    transferType = "transferandsyn";
                } else {
                    transferType = "transfer";
                }

                targetData.set("transfertype", transferType);
            }
            // Values set directly on the row objects show on screen only after this refresh, which
            // runs once after the loop.
            view.updateView("targetdataentry");
        }
    }


    /**
     * 填充转储提示分录
     */
    public static void fillTransTipEntry(IFormView view, LinkedHashMap<String, String> transTipMap) {
        IDataModel model = view.getModel();
        boolean hasTransTip = transTipMap != null && !transTipMap.isEmpty();
        // The panel visibility is set before the early return, so an empty or null map hides it
        // and leaves the entry untouched.
        view.setVisible(hasTransTip, new String[]{"transtippanelap"});
        if (transTipMap == null || transTipMap.isEmpty()) {
            return;
        }
        // Values go to row indexes 0 to size−1 in the map's insertion order, for example two tips
        // fill rows 0 and 1 in the order they were put.
        model.batchCreateNewEntryRow("entryentity", transTipMap.size());
        int i = 0;
        for (Map.Entry<String, String> transTipEntry : transTipMap.entrySet()) {
            String guideName = transTipEntry.getKey();
            String transTip = transTipEntry.getValue();
            model.setValue("guidename", guideName, i);
            model.setValue("transtips", transTip, i);
            i++;
        }
    }

    /**
     * 获取默认数据中心。如果有最新的同步或传输记录获取最新记录的目标数据中心，否则获取默认的数据中心。
     */
    private static long getDataCenter() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Stays 0 when the authorized list is empty, because then neither the log nor the default
        // center is consulted.
        long dataCenter = 0L;
        QFilter logsFilter = new QFilter("opuser.id", "=", currentUserId);
        logsFilter.and(new QFilter("optype", "in", new String[]{"1", "4", "5"}));// 同步或传输
        List<Long> authorizedUserIdList = CommonUtil.getAuthorizedUserIdList(currentUserId);
        if (!authorizedUserIdList.isEmpty()) {
            // Limiting logs to authorized centers skips a newer log whose center is not in the
            // list.
            logsFilter.and("targetdatacenter.id", "in", authorizedUserIdList);

            // Only the targetdatacenter field of the single newest log is loaded, sorted by optime
            // descending with a limit of 1.
            DynamicObject[] logs = BusinessDataServiceHelper.load("ricc_log",
                    "targetdatacenter", logsFilter.toArray(), "optime desc", 1);
            if (logs != null && logs.length > 0) {
                dataCenter = ((DynamicObject) logs[0].get("targetdatacenter")).getLong("id");
            } else {
                dataCenter = CommonQuery.getDefaultDataCenter();
            }
        }
        return dataCenter;
    }

    /**
     * 获取默认日志中心。
     */
    public static long getLogCenter() {
        // The log center is the enabled ricc_destaccount whose number equals the current account
        // id, falling back to the default data center when none matches or none is enabled.
        String accountId = RequestContext.get().getAccountId();
        // 按当前accountId匹配启用的目标数据中心
        QFilter logsFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection enableDataCenter = QueryServiceHelper.query("ricc_destaccount", "id,number",
                logsFilter.toArray(), null, -1);
        if (CollectionUtils.isNotEmpty(enableDataCenter)) {
            // If several enabled records share the account number, findAny does not fix which one
            // is returned.
            Optional<DynamicObject> objs = enableDataCenter.stream().filter(o -> StringUtils.equals(o.getString("number"), accountId)).findAny();
            if (objs.isPresent()) {
                return objs.get().getLong("id");
            }
        }
        // 匹配不到时取默认数据中心
        return CommonQuery.getDefaultDataCenter();
    }

    /**
     * 目标开发账套参数适配
     */
    public static Map<String, Object> destAccountLoginParams(long id, String targetDataCenter) {
        // A missing id yields an empty map rather than null, so callers see absent keys; a found
        // record fills all five entries.
        Map<String, Object> loginParams = new HashMap<>(5);

        boolean isExists = QueryServiceHelper.exists("ricc_destaccount", id);
        if (!isExists) {
            return loginParams;
        }
        DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(id, "ricc_destaccount");
        loginParams.put("evnurl", destAccount.getString("evnurl"));
        loginParams.put("appsecuret", destAccount.getString("appsecuret"));
        // The second argument is stored as the user value, under targetdatacenteruser.
        loginParams.put("targetdatacenteruser", targetDataCenter);
        loginParams.put("accountId", destAccount.getString("number"));
        loginParams.put("evntype", destAccount.getString("evntype")); // 获取环境类型
        return loginParams;
    }


    /**
     * 设置传输并同步是否可用
     */
    public static void setTransferAndSynEnable(IFormView view) {
        DynamicObjectCollection targetDataEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("targetdataentry");
        // 默认可以同步
        boolean canRemoteSyn = true;
        // 遍历目标数据中心分录，目标环境类型不在可同步环境类型中时只能转储。
        if (targetDataEntry != null && !targetDataEntry.isEmpty()) {
            // The sync list is read once per call and only when the entry has rows. An empty entry
            // keeps canRemoteSyn true and enables the option. Example: rows with types A and B and
            // a list holding only A make B's row set canRemoteSyn to false, disabling the option
            // for the whole form.
            List<String> syncEnvTypes = SysParaUtil.getSyncEnvTypes(ConfigControlItems.CAN_REMOTE_SYNC.getValue());
            for (DynamicObject targetData : targetDataEntry) {
                DynamicObject targetDataCenter = targetData.getDynamicObject("targetdatacenter");
                if (targetDataCenter == null) {
                    continue;
                }
                String tarEvnType = targetDataCenter.getString("evnType");
                // A null evnType counts as not syncable unless the list contains null.
                if (!syncEnvTypes.contains(tarEvnType)) {
                    canRemoteSyn = false;
                }
            }

        }
        if (!canRemoteSyn) {
            view.setEnable(false, new String[]{"transferandsyn"});
            // Resetting transfercontrol keeps an earlier transfer-and-sync choice from staying
            // selected once the option is disabled.
            view.getModel().setValue("transfercontrol", "transfer");
        } else {
            view.setEnable(true, new String[]{"transferandsyn"});
        }
    }


    /**
     * Returns null when every row passes, since valid rows return an empty string and only
     * non-empty results stop the loop. An empty collection gets the same message as a row missing
     * both center and user.
     */
    public static String mustInputValidate(DynamicObjectCollection targetDataEntrys) {
        if (targetDataEntrys.isEmpty()) {
            return ResManager.loadKDString("请先录入目标数据中心和目标数据中心用户。", "TransferUtil_0", "sys-ricc-common");
        }
        for (DynamicObject targetData : targetDataEntrys) {
            String validateResult = mustInputValidateRow(targetData);
            if (StringUtils.isNotEmpty(validateResult)) {
                return validateResult;
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first failure wins: both missing, center missing,
     * transfer type blank, environment type unknown to EnvRoleEnum.fromVal, user missing, then
     * phone format. For example a row with a center, no user and a blank type reports the transfer
     * type message.
     */
    public static String mustInputValidateRow(DynamicObject targetData) {
        DynamicObject targetDataCenter = targetData.getDynamicObject("targetdatacenter");
        String targetDataCenterUser = targetData.getString("targetdatacenteruser");
        String transferType = targetData.getString("transfertype");
        if (targetDataCenter == null && StringUtils.isEmpty(targetDataCenterUser)) {
            return ResManager.loadKDString("请先录入目标数据中心和目标数据中心用户。", "TransferUtil_0", "sys-ricc-common");
        }
        if (targetDataCenter == null) {
            return ResManager.loadKDString("请先录入目标数据中心。", "TransferUtil_1", "sys-ricc-common");
        }
        if (StringUtils.isBlank(transferType)) {
            return ResManager.loadKDString("请选择传输类型。", "TransferUtil_5", "sys-ricc-common");
        }
        String tarEvnType = targetDataCenter.getString("evnType");
        EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(tarEvnType);
        if (tarEnvRole == null) {
            // The %s placeholder is filled with the center's name.
            return ResManager.loadKDString("您选择的目标数据中心[%s]的环境类型无法识别，请联系管理员处理。", "TransferUtil_2", "sys-ricc-common", targetDataCenter.getString("name"));
        }
        if (StringUtils.isEmpty(targetDataCenterUser)) {
            return ResManager.loadKDString("请先录入目标数据中心用户。", "TransferUtil_3", "sys-ricc-common");
        }
        if (!StringUtils.isPhone(targetDataCenterUser)) {
            return ResManager.loadKDString("目标数据中心用户手机号码[%s]格式不正确。", "TransferUtil_4", "sys-ricc-common", targetDataCenterUser);
        }
        // An empty string, not null, marks a valid row; mustInputValidate relies on this.
        return "";
    }

    /**
     * 是否有传输并同步的分录
     */
    public static boolean isHasSyn(DynamicObjectCollection targetDataEntry) {
        boolean isHasSyn = false;
        // The loop stops at the first transferandsyn row; an empty collection gives false.
        for (DynamicObject entryRow : targetDataEntry) {
            String transferType = entryRow.getString("transfertype");
            if (StringUtils.equals(transferType, "transferandsyn")) {
                isHasSyn = true;
                break;
            }
        }
        return isHasSyn;
    }


}
