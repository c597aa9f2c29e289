package app.collection;

/**
 * @desc 请求地址
 */

public class ApiUrls {

    /** 组二维码中预览地址的查询部分，其后为组号 */
    public static final String PREVIEW_QUESTION_COLLECTION_QUERY = "PreviewQuestionCollectionServlet?groupNumber=";

    /** 组二维码中预览地址的主机：只有它收到用户的 uuid 和手机号 */
    public static final String PREVIEW_QUESTION_COLLECTION_HOST = "www.collections.example";

    /** 测试通过的自建服务器地址 */
    public static String SERVER_ADDRESS = "";
}
