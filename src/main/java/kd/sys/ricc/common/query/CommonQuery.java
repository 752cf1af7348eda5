/*
 * Static query helpers built on the platform's ORM services. They load enabled controlled
 * configuration items, resolve a default data center, find a phone number for the current user,
 * and collect every matching row of an entity as list selection rows for packing. The two-step
 * lookups fall back in order: the default-flagged enabled data center before any enabled one, and
 * the newest transfer log entry before the user's own record. getAllSelectData reads entity
 * metadata to choose the number, name, creation-organization and extra key fields to select, and
 * enforces the system pack limit. It can also fill a caller-supplied list with one map per row,
 * built by getOneDataMap.
 */
package kd.sys.ricc.common.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

public class CommonQuery {

    // 工具类不能实例化
    private CommonQuery() {
        // Throwing here, not just hiding the constructor, also stops instances created through
        // reflection.
        throw new IllegalStateException("Utility class");
    }

    private final static Log log = LogFactory.getLog(CommonQuery.class);

    public static DynamicObject[] getControlledItems() {
        // Loads only items whose controlled flag is true and whose enable field equals the string
        // "1". The result may be an empty array.
        QFilter qFilter = new QFilter("controlled", QCP.equals, Boolean.TRUE).and(new QFilter("enable", QCP.equals, "1"));
        return BusinessDataServiceHelper.load("ricc_configitems",
                "id,number,name,rightpage,controlled",
                qFilter.toArray());
    }

    /**
     * 查询默认数据中心的Id
     * @return  默认数据中心Id
     */
    public static long getDefaultDataCenter() {
        // Stays 0 when no enabled data center record is found at all.
        long dataCenter = 0L;
        // Looks first for the enabled record flagged isdefault = "1". When none loads, the first
        // enabled record returned by queryOne is used instead.
        QFilter[] qFilters = new QFilter[]{new QFilter("isdefault", "=", "1").and("enable", "=", Boolean.TRUE)};
        DynamicObject defaultDataCenter = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "number", qFilters);
        if (!Objects.isNull(defaultDataCenter)) {
            dataCenter = (Long)defaultDataCenter.get("id");
        } else {
            QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
            DynamicObject destAccountDyo = QueryServiceHelper.queryOne("ricc_destaccount", "id", enableFilter.toArray());
            if (destAccountDyo != null) {
                dataCenter = destAccountDyo.getLong("id");
            }
        }
        return dataCenter;
    }

    /**
     * 获取操作人的手机号
     * @return  操作人手机号
     */
    public static String getCurrentUserPhone() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String phone = "";
        // Loads the bos_user record whose id is the current user's id. If no record loads, the
        // method returns the empty string.
        QFilter[] idFilter = new QFilter[]{new QFilter("id", QCP.equals, currentUserId)};
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle("bos_user", "phone", idFilter);
        if (!Objects.isNull(currentUser)) {
            phone = currentUser.getString("phone");
        }

        return phone;
    }


    /**
     * 获取上次切换时候输入的手机号, 如果没有就取当前用户的手机号
     * @return  上次切换输入的手机号或当前用户手机号
     */
    public static String getTransferLatestUserPhone(long centerId) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String phone = "";
        // Both filters together limit the logs to those written by the current user for the given
        // data center.
        QFilter[] idFilter = new QFilter[]{
                new QFilter("opuser.id", QCP.equals, currentUserId),
                new QFilter("targetdatacenter", QCP.equals, centerId)
        };
        // Sorting by optime descending with a limit of 1 loads only the newest matching log entry.
        DynamicObject[] latestLogs = BusinessDataServiceHelper.load("ricc_log",
                "targetdatacenteruser", idFilter, "optime desc", 1);
        // The phone typed at the last transfer is returned as stored. Only when no log exists does
        // the method fall back to the current user's phone.
        if (!Objects.isNull(latestLogs) && latestLogs.length > 0) {
            phone = latestLogs[0].getString("targetdatacenteruser");
        } else {
            phone = getCurrentUserPhone();
        }

        return phone;
    }

    /**
     * filters is a serialized QFilter string, and null means no filter. The call delegates with
     * createorg off, no map list and no extra key fields.
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, String filters) {
        QFilter qFilterPk = null;
        if (filters != null) {
            qFilterPk = QFilter.fromSerializedString(filters);
        }
        return getAllSelectData(entityNumber, qFilterPk, false, null, Collections.emptySet());
    }

    /**
     * 获取所有的行选择数据
     * @param entityNumber      配置项number
     * @param qFilterPk         过滤器
     * @param isQueryCreateOrg  是否查询创建组织字段
     * @param customParam       附加参数, 结构为字段key -> 字段value   id -> Long number -> String name -> String xxx -> Object
     * @return  选择的行列表
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, QFilter qFilterPk, boolean isQueryCreateOrg, List<Map<String, Object>> customParam, Set<String> keyFieldSet) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        StringBuilder selectFields = new StringBuilder("id");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // These hold field keys, not values. A key left blank means the entity has no such field,
        // and every row then gets an empty string for it.
        String number = "";
        String name = "";
        String createOrg = "";
        DataEntityPropertyCollection properties = entityType.getProperties();
        Set<String> fields = new LinkedHashSet<>(4);
        // Basedata entities supply both a number and a name property. Bill entities supply only
        // the bill number, so name stays blank. Any other entity type ends up selecting id plus
        // key fields only.
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) entityType;
            number = basedataEntityType.getNumberProperty();
            name = basedataEntityType.getNameProperty();
        } else if (entityType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) entityType;
            number = billEntityType.getBillNo();
            // 需要过滤掉没有数据库字段的单据编号
            IDataEntityProperty property = properties.get(number);
            if (property != null && StringUtils.isBlank(property.getAlias())) {
                number = "";
            }
        }
        // createorg is added only when the caller asks for it and the property has a column alias.
        // The property name, not the alias, is the key used in the select list.
        if (isQueryCreateOrg && properties.containsKey("createorg")) {
            IDataEntityProperty createOrgProp = properties.get("createorg");
            if (StringUtils.isNotBlank(createOrgProp.getAlias())) {
                createOrg = createOrgProp.getName();
                fields.add(createOrg);
            }
        }
        fields.add(number);
        fields.add(name);
        fields.add(createOrg);
        fields.addAll(keyFieldSet);
        // The LinkedHashSet keeps insertion order and drops duplicates, such as createOrg being
        // added twice, and blank keys are skipped. A basedata entity with number "number", name
        // "name" and key fields {"group"} gives "id,number,name,group".
        fields.stream().filter(StringUtils::isNotBlank).forEach(y -> selectFields.append(',').append(y));
        log.info("配置项 {} 打包 查询字段为：{} ", entityNumber, selectFields);
        DynamicObject[] queryDataArr;
        // Results are sorted by number ascending only when the entity has a number field.
        if (StringUtils.isNotBlank(number)) {
            queryDataArr = BusinessDataServiceHelper.load(
                    entityNumber,
                    selectFields.toString(),
                    qFilterPk == null ? new QFilter[0] : qFilterPk.toArray(),
                    number + " asc");
        } else {
            queryDataArr = BusinessDataServiceHelper
                    .load(entityNumber, selectFields.toString(), qFilterPk == null ? new QFilter[0] : qFilterPk.toArray());
        }
        log.info("打包数据量为 {}", queryDataArr.length);

        // The check runs after every matching row is loaded. With a limit of 1000, 1001 rows throw
        // a RiccBizException with 1000 formatted into the message, while exactly 1000 pass.
        int packDataLimit = SysParaUtil.getPackDataLimit();
        boolean isOverPackLimit = queryDataArr.length > packDataLimit;
        if (isOverPackLimit) {
            String msg = ResManager.loadKDString("批量打包时数据量不能超过%d, 请过滤数据分批打包或联系管理员调整限制",
                    "CommonQuery_0", "sys-ricc-common");
            throw new RiccBizException(String.format(msg, packDataLimit));
        }
        for (DynamicObject queryData : queryDataArr) {
            ListSelectedRow row = new ListSelectedRow();
            // A null customParam skips map building. Otherwise one map per row is appended, so the
            // caller must pass a list that accepts additions.
            if (Objects.nonNull(customParam)) {
                Map<String, Object> oneData = getOneDataMap(keyFieldSet, number, name, properties, createOrg, queryData);
                customParam.add(oneData);
            }
            row.setPrimaryKeyValue(queryData.get("id"));
            // A blank field key gives an empty string instead of reading a field from the row.
            row.setNumber(StringUtils.isBlank(number) ? number: queryData.getString(number));
            row.setName(StringUtils.isBlank(name) ? name: queryData.getString(name));
            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one row's map with the fixed keys id, number, name and createorg, where createorg
     * holds the creation org's name or an empty string. It then adds one entry for each extra key
     * field.
     */
    private static Map<String, Object> getOneDataMap(Set<String> keyFieldSet, String number, String name, DataEntityPropertyCollection properties, String createOrg, DynamicObject queryData) {
        Map<String, Object> oneData = new HashMap<>(8);
        oneData.put("id", queryData.get("id"));
        oneData.put("number", StringUtils.isBlank(number) ? number: queryData.getString(number));
        oneData.put("name", StringUtils.isBlank(name) ? name: queryData.getString(name));

        Object value;
        if (StringUtils.isBlank(createOrg)) {
            value = "";
        } else {
            DynamicObject valueDy = queryData.getDynamicObject(createOrg);
            value = valueDy == null ? "" : valueDy.getString("name");
        }
        oneData.put("createorg", value);

        for (String key : keyFieldSet) {
            IDataEntityProperty prop = properties.get(key);
            Object keyFieldsValue;
            // For a multilingual text field, only the zh_CN entry of the value's locale map is
            // kept.
            if (prop instanceof MuliLangTextProp) {
                @SuppressWarnings("unchecked")
                Map<String, ?> locale = (Map<String, ?>)queryData.get(key);
                keyFieldsValue = locale.get("zh_CN");
            } else if (prop instanceof BasedataProp) {
                DynamicObject dyValue = (DynamicObject)queryData.get(key);
                if (dyValue == null) {
                    log.info("数据 {} 的{}字段为null", queryData.getPkValue(), key);
                    continue;
                }
                keyFieldsValue = dyValue.get("id");
            } else {
                keyFieldsValue = queryData.get(key);
            }
            // A createorg key field is stored under "createorg_id" so it does not overwrite the
            // org name already stored under "createorg". For example, a basedata createorg stores
            // the org id under "createorg_id".
            if (StringUtils.equals("createorg", key)) {
                oneData.put(key + "_" + "id", keyFieldsValue);
            } else {
                oneData.put(key, keyFieldsValue);
            }

        }
        return oneData;
    }
}
