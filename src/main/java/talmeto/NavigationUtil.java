package talmeto;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 页面跳转工具类 统一管理应用中的页面跳转逻辑
 */
public class NavigationUtil {

    /**
     * 跳转到用户管理页面
     */
    public static void startUserManagementForResult(AppCompatActivity activity, int requestCode) {
        // The request code comes back in the caller's onActivityResult, where it tells this result
        // apart from others.
        Intent intent = new Intent(activity, Yxmlogo.class);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * 跳转到用户管理页面（通用版本）
     */
    public static void startUserManagement(Context context) {
        Intent intent = new Intent(context, Yxmlogo.class);
        // With a non-Activity context, startActivity needs FLAG_ACTIVITY_NEW_TASK, and the plain
        // helpers here do not add it. Callers should pass an Activity.
        context.startActivity(intent);
    }


    /**
     * 跳转到主页
     */
    public static void startHomeActivity(Context context) {
        Intent intent = new Intent(context, AiActivity.class);
        // 添加标志以避免重复创建Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * 跳转到分类页面
     */
    public static void startCategoryActivity(Context context) {
        Intent intent = new Intent(context, Fenlei.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到消息通知页面
     */
    public static void startMessageActivity(Context context) {
        Intent intent = new Intent(context, Xiaoxi.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到登录页面
     */
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, Login.class);
        context.startActivity(intent);
    }

    /**
     * 跳转到发帖页面
     * 
     * @param context 上下文
     * @param userIdInt 用户ID
     * @param userName 用户名
     * @param userNi 用户昵称
     * @param userQq 用户QQ
     * @param userType 用户组ID
     * @param isAdmin 是否管理员
     * @param isModerator 是否版主
     */
    public static void startPostCreation(Context context, int userIdInt, String userName,
                                        String userNi, String userQq, int userType,
                                        boolean isAdmin, boolean isModerator) {
        Intent intent = new Intent(context, Fatie.class);
        // These extra keys are the contract with Fatie. Renaming one here needs the same change
        // where that screen reads it.
        intent.putExtra("user_id", userIdInt);
        intent.putExtra("username", userName);
        intent.putExtra("nickname", userNi);
        intent.putExtra("qq", userQq);
        intent.putExtra("group_id", userType);
        intent.putExtra("is_admin", isAdmin);
        intent.putExtra("is_moderator", isModerator);
        context.startActivity(intent);
    }
    
    /**
     * 带返回结果地跳转到发帖页面
     * 
     * @param activity 当前Activity
     * @param requestCode 请求码，用于识别返回的结果
     */
    public static void startPostCreationForResult(AppCompatActivity activity, int requestCode) {
        Intent intent = new Intent(activity, Fatie.class);
        // Unlike startPostCreation, no user extras are passed here, so Fatie gets its defaults for
        // missing keys.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到帖子详情页
     * 
     * @param context 上下文
     * @param threadId 帖子ID
     */
    public static void startPostDetail(Context context, int threadId) {
        Intent intent = new Intent(context, Tiezi.class);
        // Tiezi is opened with the same "post_id" key here and in startPostDetailActivity, which
        // only adds "post_title".
        intent.putExtra("post_id", threadId);
        context.startActivity(intent);
    }
    
    /**
     * 带返回结果地跳转到帖子详情页
     * 
     * @param activity 当前Activity
     * @param threadId 帖子ID
     * @param requestCode 请求码，用于识别返回的结果
     */
    public static void startPostDetailForResult(AppCompatActivity activity, int threadId, int requestCode) {
        Intent intent = new Intent(activity, Tiezi.class);
        intent.putExtra("post_id", threadId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转到搜索页面
     * 
     * @param context 上下文
     * @param initialQuery 初始查询词
     */
    public static void startSearchActivity(Context context, String initialQuery) {
        Intent intent = new Intent(context, Sousuo.class);
        intent.putExtra("search_keyword", initialQuery);
        context.startActivity(intent);
    }

    /**
     * 跳转到搜索页面（带特定分类ID）
     * 
     * @param context 上下文
     * @param initialQuery 初始查询词
     * @param categoryId 分类ID
     */
    public static void startSearchActivity(Context context, String initialQuery, int categoryId) {
        Intent intent = new Intent(context, Sousuo.class);
        intent.putExtra("search_keyword", initialQuery);
        // The other overload leaves "category_id" out, so Sousuo falls back to whatever default it
        // reads for a missing key.
        intent.putExtra("category_id", categoryId);
        context.startActivity(intent);
    }

    /**
     * 跳转到个人主页
     * 
     * @param context 上下文
     * @param userId 用户ID
     */
    public static void startProfileActivity(Context context, int userId) {
        Intent intent = new Intent(context, Ziliao.class);
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    /**
     * 跳转到我的帖子页面
     * 
     * @param context 上下文
     * @param userId 用户ID
     * @param tabType 标签类型
     */
    public static void startMyPostsActivity(Context context, int userId, String tabType) {
        Intent intent = new Intent(context, Wdtz.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("type", tabType);
        context.startActivity(intent);
    }

    /**
     * 跳转到审核页面
     * 
     * @param context 上下文
     * @param userId 用户ID
     * @param isAdmin 是否为管理员
     * @param isModerator 是否为版主
     */
    public static void startModerationActivity(Context context, int userId, boolean isAdmin, boolean isModerator) {
        Intent intent = new Intent(context, Shenhe.class);
        // The admin and moderator flags are passed as given; no check on them happens here.
        intent.putExtra("user_id", userId);
        intent.putExtra("is_admin", isAdmin);
        intent.putExtra("is_moderator", isModerator);
        context.startActivity(intent);
    }

    /**
     * 跳转到分类详情页面
     * 
     * @param context 上下文
     * @param categoryId 分类ID
     * @param categoryName 分类名称
     */
    public static void startCategoryDetailActivity(Context context, int categoryId, String categoryName) {
        Intent intent = new Intent(context, Danlei.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        context.startActivity(intent);
    }
    
    /**
     * 跳转到分类详情页面（带筛选类型）
     * 
     * @param context 上下文
     * @param categoryId 分类ID
     * @param categoryName 分类名称
     * @param filterType 筛选类型
     * @param filterName 筛选名称
     */
    public static void startCategoryDetailActivity(Context context, int categoryId, String categoryName, String filterType, String filterName) {
        Intent intent = new Intent(context, Danlei.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("filter_type", filterType);
        intent.putExtra("filter_name", filterName);
        context.startActivity(intent);
    }

    /**
     * 跳转到帖子详情页面
     * 
     * @param context 上下文
     * @param threadId 帖子ID
     * @param threadTitle 帖子标题
     */
    public static void startPostDetailActivity(Context context, int threadId, String threadTitle) {
        Intent intent = new Intent(context, Tiezi.class);
        intent.putExtra("post_id", threadId);
        intent.putExtra("post_title", threadTitle);
        context.startActivity(intent);
    }
    
    /**
     * 跳转到下载页面
     * 
     * @param context 上下文
     */
    public static void startDownloadActivity(Context context) {
        Intent intent = new Intent(context, Xiazai.class);
        context.startActivity(intent);
    }
    
    /**
     * 退出应用程序
     * 
     * @param context 上下文
     */
    public static void exitApplication(Context context) {
        // 使用HOME键返回到桌面
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // The home screen lives in another task, so NEW_TASK is required. This app's activities
        // and process keep running in the background.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }
    
    /**
     * 重新启动应用程序
     * 
     * @param context 上下文
     */
    public static void restartApplication(Context context) {
        // 清除所有活动并跳转到主页
        Intent intent = new Intent(context, AiActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. The current task is emptied and
        // AiActivity becomes its only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
