package com.dordania.database.models;

public interface MsgState {

    //聊天 发送消息状态
    int STATE_SENDING = -1;//发送中
    int STATE_SUCC = 0;
    int STATE_FAILED = 1;

    //发送消息类型
    int TEXT = 0;//文本
    int VOICE = 1;//语音
    int USER_CARD = 2;//用户名片
    int IMAGE = 3;//图片
    int VIDEO = 4;//视频
    int GROUP = 5;//群组
    int FILE = 6;//文件
    int DISCOVER_ITEM = 7;//发现条目

    //聊天类型
    int MODE_P2P = 0;//单聊
    int MODE_GROUP = 1;//群聊
    int MODE_TEAM = 2;//组
    int MODE_OFFICIAL = 3;  //公众号
}
