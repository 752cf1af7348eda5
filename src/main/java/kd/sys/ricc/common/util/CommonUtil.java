/*
 * Loads, through the platform's business data service, the ids of the enabled data centers whose
 * user entry lists a given user.
 */
package kd.sys.ricc.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtil {

    private CommonUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取用户有权使用的启用数据中心Id, 数据中心在用户分录(userentry)中列出其用户
     * @param userId 用户Id
     * @return 数据中心Id列表
     */
    public static List<Long> getAuthorizedUserIdList(long userId) {
        // Both conditions are joined with and, so a disabled center is left out even when it lists
        // the user. No match gives an empty list.
        QFilter qFilter = new QFilter("enable", QCP.equals, Boolean.TRUE).and("userentry.user.id", QCP.equals, userId);
        return Arrays.stream(BusinessDataServiceHelper.load("ricc_destaccount", "id", qFilter.toArray()))
                .map(dataCenter -> dataCenter.getLong("id"))
                .collect(Collectors.toList());
    }
}
