/*
 * Defines the integer error codes that extractors store in VideoInfo.code, and maps each code to a
 * Chinese message for the user. The codes are not contiguous, so values with no constant, such as
 * 5 or 7, have no meaning of their own.
 */
package com.quamevan.player.common.plugins.extractor

class VideoCode {
    companion object {
        /**
         * 解析数据为空
         */
        val DATA = 3
        /**
         * 云端视频已下架
         */
        val VIDEO_NOTFOUND = 10
        /**
         * 视频为收费视频
         */
        val IS_VIP = 11
        /**
         * 网络请求超时
         */
        val TIMEOUT = 6
        /**
         * 网络不可用
         */
        val UNKNOWNHOST = 8
        /**
         * 网络请求异常
         */
        val IO = 9
        /**
         * 解析异常
         */
        val EXCEPTION = 4
        /**
         * 视频播放地址异常
         */
        val PLAY_URL = 100


        /**
         * 版本过旧
         */
        val TOO_LOW_VERSION = 12

        /**
         * Android TV版本错误
         */
        val TV_WRONG_VERSION = 13

        /**
         * 手机版版本错误
         */
        val MOBILE_WRONG_VERSION = 14

        /**
         * Compares code against each constant in turn. Any value without a branch falls to "未知",
         * including the success code 0 that Xiaoxiao sets. For example, errorString(6) gives the
         * timeout text and errorString(0) gives "未知".
         */
        fun errorString(code:Int) :String{
            return when(code){
                DATA -> "解析视频数据不正确"
                VIDEO_NOTFOUND -> "未能找到视频，视频已下架"
                IS_VIP -> "播放源是收费视频，无法播放"
                TIMEOUT -> "连接网络超时"
                UNKNOWNHOST -> "没有网络"
                IO -> "网络请求异常"
                EXCEPTION -> "解析视频地址异常"
                TOO_LOW_VERSION -> "版本过旧，请到应用宝搜索\"完美视频大全HD\"或点击我的>关于>检查更新,下载最新版"
                TV_WRONG_VERSION -> "请到\"悟空遥控器\"搜索完美视频大全安装，或打开链接（http://download.example/app）下载"
                MOBILE_WRONG_VERSION -> "请打开链接（http://download.example/app）下载，或到\"手机乐园\"搜索完美视频大全安装"
                PLAY_URL -> "视频播放地址错误"
                else -> "未知"
            }
        }
    }
}
