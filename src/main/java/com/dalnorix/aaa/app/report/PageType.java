package com.dalnorix.aaa.app.report;

/**
 * 页面类型
 */
public enum PageType {
    /**
     * Reordering or inserting constants changes ordinal() values, which matters wherever ordinals
     * are stored or compared.
     */
    p_system_init,      //系统启动
    p_index,            //首页
    p_list_star,        //演员列表
    p_detail_video,     //影片详情
    p_detail_star,      //演员详情
    p_list_video,       //影片列表
    p_search,           //首页-搜索
    p_user_center,      //个人中心
    p_user_collect,     //个人中心—收藏
    p_filter_video,     //筛选影片
    p_player,           //播放器
    p_history,          //播放历史
    p_login,            //登录
    p_register,         //注册
    p_setting,          //设置页面
    p_pay_info,         //支付页面
    p_pay_ok,           //支付成功
    p_pay_failed,       //支付失败
    p_multi_screen,     //多屏
    p_channel_list,     //频道列表
    p_share,            //分享
    p_user_homepage,    //主页
    p_user_edit,        //编辑个人信息
    p_vod_list,         //已点单影片
    p_add_review,       //已看过，去评论
    p_all_reply,        //查看全部回复
    p_binding_stb_page,  //设备连接wifi（绑定机顶盒）
    p_qr_scanner_page,  //扫描二维码页面
    p_personal_info,    //个人信息设置页面
    p_appointment_page, //预约页面
    p_assistant_page,   //管家选择模式页
    p_multi_setting_page,  //设置面板页
    p_recommend_playback_page,  //推荐播放页面
    /**
     * Marks a page with no listed type; it is the only constant without the p_ prefix.
     */
    undefine            //未定义的页面类型
}
