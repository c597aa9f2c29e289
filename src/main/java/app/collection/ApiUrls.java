package app.collection;

/**
 * @desc 请求地址
 */

public class ApiUrls {

    /** 组二维码中预览地址的查询部分，其后为组号 */
    public static final String PREVIEW_QUESTION_COLLECTION_QUERY = "PreviewQuestionCollectionServlet?groupNumber=";

    /** 测试通过的自建服务器地址 */
    public static String JOIN_GROUP_NUMBER = "";
}
