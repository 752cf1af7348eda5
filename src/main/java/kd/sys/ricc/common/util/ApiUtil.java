/*
 * Wraps HTTP calls from this environment to a target environment's open API, plus a few platform
 * helpers. Each data call first runs doLogin, which posts the app secret to getAppToken, passes
 * the returned app_token to getAccessToken, and returns the access_token. The caller then adds
 * that token as a query parameter to a kapi URL and posts its own map, with the current request
 * locale added, as JSON through doPostByHttpClient. Failed HTTP calls, and token responses whose
 * state is not success, surface as RiccBizException with a localized message. Separate helpers
 * fetch the target's data center list over GET, build an API form view, and dispatch to another
 * app's service factory.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Stateless static helper; the private constructor blocks instantiation.
 */
public class ApiUtil {
    private ApiUtil(){

    }
    /**
     * 日志
     **/
    private static final Log logger = LogFactory.getLog(ApiUtil.class);
    /**
     * 套件的appid
     **/
    private static final String APPID = "ricc";
    /**
     * 传输接口的标识
     **/
    private static final String API_TRANSFER = "transfer";
    /**
     * app_token字符串
     **/
    private static final String APP_TOKEN = "app_token";
    /**
     * access_token字符串
     **/
    private static final String ACCESS_TOKEN = "access_token";
    /**
     * 请求服务Service的类名
     */
    public static final String RICC_SERVICE_FACTORY = "kd.bamp.ricc.servicehelper.ServiceFactory";

    /**
     * ContentType
     **/
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * UTF-8
     **/
    public static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=UTF-8";

    /**
     * 描述：传输接口
     *
     * @param data 传输数据
     * @return String 接口返回结果
     */
    public static String transfer(Map<String, String> data, Map<String, Object> loginParam) {
        /*取access_token*/
        String accessToken = ApiUtil.doLogin(loginParam);
        /*取目标环境url*/
        String evnUrl = String.valueOf(loginParam.get("evnurl"));
        String url = evnUrl + "/kapi/app/" + APPID + "/" + API_TRANSFER + "?access_token=" + accessToken;
        // This changes the caller's map: apiName and lang are added before serialization,
        // overwriting any values already stored under those keys.
        data.put("apiName", API_TRANSFER);
        // lang is the string form of the current request context's locale, for example zh_CN.
        data.put("lang", RequestContext.getOrCreate().getLang().getLocale().toString());
        String jsonStr = JSON.toJSONString(data);
        return ApiUtil.doPostByHttpClient(url, jsonStr);
    }

    /**
     * Logs in afresh on every call, tags the caller's map with bizType and lang, and posts it to
     * the v2 dataCompare getTargetData endpoint. The raw response body is returned unparsed.
     */
    public static String getDestAccountData(Map<String, Object> data, Map<String, Object> loginParam, String type) {
        /*取access_token*/
        String accessToken = ApiUtil.doLogin(loginParam);
        /*取目标环境url*/
        data.put("bizType", type);
        data.put("lang", RequestContext.getOrCreate().getLang().getLocale().toString());
        String evnUrl = String.valueOf(loginParam.get("evnurl"));
        String url = evnUrl + "/kapi/v2/" + APPID + "/openApi/dataCompare/getTargetData?access_token=" + accessToken;
        String jsonStr = JSON.toJSONString(data);
        return ApiUtil.doPostByHttpClient(url, jsonStr);
    }

    /**
     * Same flow as getDestAccountData, but against the v2 data obtainData endpoint; the raw JSON
     * body is left for the caller to parse.
     */
    public static String getDestAccountMetaLogData(Map<String, Object> data, Map<String, Object> loginParam, String type) {
        /*取access_token*/
        String accessToken = ApiUtil.doLogin(loginParam);
        /*取目标环境url*/
        data.put("bizType", type);
        data.put("lang", RequestContext.getOrCreate().getLang().getLocale().toString());
        String evnUrl = String.valueOf(loginParam.get("evnurl"));
        String url = evnUrl + "/kapi/v2/" + APPID + "/openApi/data/obtainData?access_token=" + accessToken;
        String jsonStr = JSON.toJSONString(data);
        return ApiUtil.doPostByHttpClient(url, jsonStr);
    }

    /**
     * 描述：接口登陆
     *
     * @param loginParam 登陆参数
     * @return String token
     */
    public static String doLogin(Map<String, Object> loginParam) {
        // 用户登录名
        String phoneNumber = (String) loginParam.get("targetdatacenteruser");
        // 租户id
        String accountId = (String) loginParam.get("accountId");
        // 环境地址
        String evnurl = (String) loginParam.get("evnurl");
        // 应用密钥
        String appsecuret = (String) loginParam.get("appsecuret");
        //取app_token
        Map<String, Object> mapAppToken = ApiUtil.getAppToken(accountId, evnurl, appsecuret);
        // getAppToken has already thrown unless state is success, so data is expected to be a map
        // here. A response without a data entry would throw NullPointerException, not
        // RiccBizException.
        String appToken = (String) ((Map) mapAppToken.get("data")).get(APP_TOKEN);
        //取access_token
        Map<String, Object> mapUserToken = ApiUtil.getAccessToken(phoneNumber, accountId, evnurl, appToken);
        // No token is cached, so each public transfer or data call makes two extra login round
        // trips before its own request.
        return (String) ((Map) mapUserToken.get("data")).get(ACCESS_TOKEN);
    }

    /**
     * 描述：取access_token
     *
     * @param phoneNumber 用户登录名
     * @param accountId   租户id
     * @param evnurl      环境地址
     * @param appToken    app_token
     * @return Map<String, Object> token
     */
    public static Map<String, Object> getAccessToken(String phoneNumber, String accountId, String evnurl, String appToken) {
        // Sends the current request locale as the language query parameter. The body identifies
        // the user by login name, with usertype Mobile, and proves the app with the app_token.
        String url = evnurl + "/api/login.do?language=" + RequestContext.getOrCreate().getLang().getLocale().toString();
        Map<String, String> param = new HashMap<>(5);
        param.put("user", phoneNumber);
        param.put("apptoken", appToken);
        param.put("accountId", accountId);
        param.put("usertype", "Mobile");
        String data = JSON.toJSONString(param);
        String response = ApiUtil.doPostByHttpClient(url, data);
        Map<String, Object> mapUserToken = JSON.parseObject(response, Map.class);
        // Any state other than the exact string success counts as failure, including a missing
        // state. The target's errorMsg goes into the exception, and only the URL is logged, which
        // holds no token.
        if (!StringUtils.equals((String) mapUserToken.get("state"), "success")) {
            logger.info("获取access_token失败！" + url);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取accessToken失败：%s", "ApiUtil_21", "sys-ricc-common"), mapUserToken.get("errorMsg")));
        }
        return mapUserToken;
    }

    /**
     * 描述：取app_token
     *
     * @param accountId  租户id
     * @param evnUrl     环境地址
     * @param appSecuret 应用密钥
     * @return Map<String, Object> token
     */
    public static Map<String, Object> getAppToken(String accountId, String evnUrl, String appSecuret) {
        // Authenticates the ricc app for the tenant; the app secret goes in the JSON body, not in
        // the URL.
        String url = evnUrl + "/api/getAppToken.do?language=" + RequestContext.getOrCreate().getLang().getLocale().toString();
        Map<String, String> data = new HashMap<>(5);
        data.put("appId", APPID);
        data.put("appSecuret", appSecuret);
        data.put("accountId", accountId);
        String str = JSON.toJSONString(data);
        String response = ApiUtil.doPostByHttpClient(url, str);
        Map<String, Object> mapAppToken = JSON.parseObject(response, Map.class);
        // Same success check as getAccessToken: anything but state success throws, carrying the
        // target's errorMsg.
        if (!StringUtils.equals((String) mapAppToken.get("state"), "success")) {
            logger.info("获取app_token失败！" + url);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取appToken失败：%s", "ApiUtil_22", "sys-ricc-common"), mapAppToken.get("errorMsg")));
        }
        return mapAppToken;
    }

    /**
     * 描述：doPost方式提交访问
     *
     * @param url  请求地址
     * @param data 请求参数
     * @return String 访问结果
     */
    public static String doPostByHttpClient(String url, String data) {
        // A new client is created for each call and closed by try-with-resources. URLs that start
        // with https, in any letter case, use SSLClient; all others use the default client.
        try (CloseableHttpClient httpClient = url.toLowerCase(Locale.ENGLISH).startsWith("https://") ? new SSLClient() : HttpClients.createDefault()) {
            HttpPost httpPost = buildHttpPost(url);
            // 添加content_type
            httpPost.addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8);
            // 拼接参数请求
            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("text/json");
            se.setContentEncoding(new BasicHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8));
            httpPost.setEntity(se);
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // The URL is cut just before access_token so the token never appears in the
                // message: .../transfer?access_token=T becomes .../transfer? with the question
                // mark kept.
                String outUrl = url;
                int index = url.indexOf("access_token");
                if (index != -1) {
                    outUrl = url.substring(0, index);
                }
                // The second placeholder gets the trimmed URL; the first gets the response
                // object's string form, not its body.
                throw new RiccBizException(String.format(ResManager.loadKDString("%n连接目标苍穹服务器发生错误: %n%1$s%n 访问地址：%2$s", "ApiUtil_23", "sys-ricc-common"), response, outUrl));
            }
            return EntityUtils.toString(response.getEntity());
        } catch (RiccBizException e) {
            throw e;
        } catch (Exception e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("连接目标苍穹服务器发生异常：%s", "ApiUtil_24", "sys-ricc-common"), e.getMessage()), e);
        }
    }

    private static HttpPost buildHttpPost(String url) {
        return new HttpPost(url);
    }

    /**
     * 描述：doGet方式提交访问
     *
     * @param url 请求地址
     */
    public static String doGetByHttpClient(String url) {
        try (CloseableHttpClient httpClient = url.toLowerCase(Locale.ENGLISH).startsWith("https://") ? new SSLClient() : HttpClients.createDefault()) {
            URIBuilder uriBuilder = new URIBuilder(url);
            // GET requests get a 10-second limit each for connecting, for obtaining a connection
            // from the pool, and for waiting on data; the POST path sets no such limits.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();
            HttpUriRequest httpGet = RequestBuilder.get(uriBuilder.build()).setConfig(requestConfig).addHeader(CONTENT_TYPE, APPLICATION_JSON_CHARSET_UTF_8).build();
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // The error body is logged for diagnosis, while the message shown to the user
                // carries only the status code.
                logger.error(EntityUtils.toString(response.getEntity()));
                throw new RiccBizException(String.format(ResManager.loadKDString("连接服务器发生错误！错误代码为%s", "ApiUtil_25", "sys-ricc-common"), statusCode));
            }
            return EntityUtils.toString(response.getEntity());
        } catch (ConnectException e) {
            logger.error("网络连接超时，请检查录入的环境地址是否正确，或联系管理员检查当前环境与目标环境网络连接是否正常。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("网络连接超时，请检查录入的环境地址是否正确，或联系管理员检查当前环境与目标环境网络连接是否正常。%s", "ApiUtil_29", "sys-ricc-common"), getEvnUrlMessage()), e);
        } catch (UnknownHostException | URISyntaxException e) {
            logger.error("不正确的目标环境地址，请输入正确的目标环境地址。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("不正确的目标环境地址，请输入正确的目标环境地址。%s", "ApiUtil_30", "sys-ricc-common"), getEvnUrlMessage()), e);
        } catch (Exception e) {
            logger.error("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。", e);
            throw new RiccBizException(String.format(ResManager.loadKDString("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。%s", "ApiUtil_31", "sys-ricc-common"), getEvnUrlMessage()), e);
        }
    }

    /**
     * 创建动态表单服务
     * @param formId 表单标识
     * @param app    应用标识
     * @return 表单视图
     */
    public static IFormView createViewForApi(String formId,String app){
        // Builds the open parameters for a dynamic form in VIEW status, with an empty pkId and
        // empty link-query lists, for the given form and app.
        Map<String, Object> openParameter = new HashMap<>(8);
        openParameter.put("formId", formId);
        openParameter.put("type", "bos_dynamicform");
        openParameter.put("billFormId", "bos_dynamicform");
        openParameter.put("linkQueryPkIds", new ArrayList<>());
        openParameter.put("linkQueryPkIdIntervals", new ArrayList<>());
        openParameter.put("pkId", "");
        openParameter.put("Status", "VIEW");
        openParameter.put("app", app);
        BillShowParameter formshowpara = new BillShowParameter();
        // The BillShowParameter serves only to create the web-API view; the cast assumes that view
        // is a BillViewForWebApi.
        BillViewForWebApi formView = (BillViewForWebApi)formshowpara.createViewForWebApi();
        FormShowParameter sp = FormShowParameter.createFormShowParameter(openParameter);
        FormConfig formConfig = new FormConfig();
        // The entity type is fixed to ricc_datapacket whatever formId is passed in.
        formConfig.setEntityTypeId("ricc_datapacket");
        sp.setFormConfig(formConfig);
        // The view is initialized with the assembled show parameter before it is returned.
        formView.initialize(sp);
        return formView;
    }
    /**
     * 创建动态表单服务
     * @return 表单视图
     */
    public static IFormView createViewForApi(){
        // Default overload: opens ricc_datapacket under app bos.
        return createViewForApi("ricc_datapacket", "bos");
    }

    /**
     * 使用appID获取其他app服务
     */
    public static Object invokeRiccServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        // Looks up the dispatch service registered for appId and calls methodName on serviceName
        // through the ricc service factory class, passing params straight through; the method's
        // return value is returned as is.
        DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, appId);
        return dispatchService.invoke(RICC_SERVICE_FACTORY, serviceName, methodName, params);
    }

    /**
     * 描述：获取目标环境数据中心列表
     *
     * @param evnUrl 环境地址
     * @return List<JSONObject> 数据中心列表
     */
    public static List<JSONObject> getDestDataCenterList(String evnUrl) {
        List<JSONObject> retList = null;
        // The list endpoint is called by GET with no token, so no login is needed to discover data
        // centers.
        String url = evnUrl + "/auth/getAllDatacenters.do";
        String response = doGetByHttpClient(url);
        try {
            // A body that does not parse as a JSON list, for example an HTML error page sent with
            // status 200, is reported as a data center lookup failure.
            retList = JSON.parseObject(response, List.class);
        } catch (Exception e) {
            logger.error("获取目标数据中心账套失败,请检查录入的环境地址是否正确或环境是否服务异常。" + url, e);
            throw new RiccBizException(String.format(ResManager.loadKDString("获取目标数据中心账套失败,请检查录入的环境地址是否正确或环境是否服务异常。%s", "ApiUtil_26", "sys-ricc-common"), getEvnUrlMessage()), e);
        }
        // Every entry must have a non-blank accountId, and one blank entry rejects the whole list.
        // An empty list passes this check and is returned as is.
        for (JSONObject ret : retList) {
            String accountId = ret.getString("accountId");
            if (StringUtils.isBlank(accountId)) {
                throw new RiccBizException(String.format(ResManager.loadKDString("未检测到目标数据中心信息，请检查录入的环境地址是否正确或环境是否服务异常。%s", "ApiUtil_31", "sys-ricc-common"), getEvnUrlMessage()));
            }
        }
        return retList;
    }

    /**
     * 描述：获取目标环境数据中心信息文本
     *
     * @param evnUrl 环境地址
     * @return String 访问结果
     */
    public static String getDestDataCenterStr(String evnUrl) {
        List<JSONObject> dataCenterList = getDestDataCenterList(evnUrl);
        StringBuilder stringBuilder = new StringBuilder();
        // The output is the URL followed directly by the title, then a header row and one line per
        // data center, for example 100001---------Main.
        stringBuilder.append(evnUrl);
        stringBuilder.append(ResManager.loadKDString("环境数据中心信息", "ApiUtil_27", "sys-ricc-common")).append('\n');//分割用回车
        stringBuilder.append(ResManager.loadKDString("数据中心id---------数据中心名称", "ApiUtil_28", "sys-ricc-common")).append('\n');
        for (JSONObject oneCenter : dataCenterList) {
            stringBuilder.append(oneCenter.getString("accountId"));
            stringBuilder.append("---------");
            stringBuilder.append(oneCenter.getString("accountName"));
            stringBuilder.append('\n');//分割用回车
        }
        return stringBuilder.toString();
    }

    private static String getEvnUrlMessage() {
        // Builds the localized hint pointing to the documentation on entering environment
        // addresses, preceded by the platform line separator; it is appended to the connection and
        // lookup error messages above.
        return String.format(ResManager.loadKDString("环境地址的录入请参考社区文档：%1$s%2$s", "ApiUtil_32", "sys-ricc-common"), System.lineSeparator(), "https://docs.example/article/485100837476354048");
    }
}
