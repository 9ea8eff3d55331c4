/*
 * Declares the contract for reading A/B experiment results and holds, in its companion, the
 * experiment identifiers used to request them. Most experiments have a release constant and a
 * sandbox twin. getABKey and getABKeySandBox join the f_-prefixed identifiers into one
 * comma-separated string, and getABId and getABIdSandBox join the readable ones. Callers fetch an
 * implementation via getOrNull, then query the boolean methods or getABValue.
 */
package com.torbedor.eva.main.api

import com.torbedor.router.api.Router

interface IABConfigProvider {
    companion object {
        /**
         * Route under which an implementation must be registered for getOrNull to find it.
         */
        const val PATH = "/main/main/ab/"

        const val CHANNEL = "f_44674D68E9CE489F80BE6F8F910B8A1C"//主媒渠道归因实验
        const val CHANNEL_SANDBOX = "f_9043EF6BA03346D0A55128D012189A05"//主媒渠道归因实验 测试环境

        const val FEEDBACK = "f_35F975A50E6840DBB570CD84E2102D06"//FEEDBACK
        const val FEEDBACK_SANDBOX = "f_A1BB691CD966467089F8339584785B81"//FEEDBACK 测试环境

        const val AUTO_NEXT = "auto_next"
        const val PLAY_OPT = "f_5CF838B142494A5B9699B23B6ACBB415"//PLAY_OPT
        const val PLAY_URL_OPT = "f_E4BBED52C91742BA8E8F858F43C3256C"//PLAY_URL_OPT

        const val JUMP_TO_COLLECT_PLAYER = "f_E733A4D5C49047FDB4A8226398834DA1"
        const val JUMP_TO_COLLECT_PLAYER_SANDBOX = "f_328128B640DC411DB563A4A910789D75"

        const val WORD_HIGHLIGHTING = "f_08D127E9307D47AD9D616D2D1FAE82C6"
        const val WORD_HIGHLIGHTING_SANDBOX = "f_774B98CDDCDC482AA7855CF5680BA182"

        /**
         * Has the same value as AUTO_NEXT, so sandbox and release share this identifier.
         */
        const val AUTO_NEXT_SANDBOX = "auto_next"

        const val POP = "video_pop"

        const val POP_SANDBOX = "video_pop"
        const val HOIST_INSERT_RECOMMEND = "f_ED731F44525C4081913231F275DDEC9A"//插播提前到书架页推荐位实验

        const val HOIST_INSERT_RECOMMEND_SANDBOX = "f_8F44E30EF02E452BAB1EF1436FD99404"//插播提前到书架页推荐位实验 测试环境
        const val FEED_DIALOG_OPT = "f_6CC6DB4FB8994645B0AF9B1651AE8002"//书架引导优化实验

        const val FEED_DIALOG_OPT_SANDBOX = "f_8F0DDF61328A428890AB8F3C0F104F4E"//书架引导优化 测试环境

        const val THEATER_RESERVE_SANDBOX = "f_117DA2FCFB29470D90ECBE1040A2E73D"
        const val THEATER_RESERVE_RELEASE = "f_9B4282AF735A45B8A466F41D050F16B1"

        const val HALF_LOGIN_DIALOG = "f_9D7F7DF6251C4CCB99F9D02DC3FA405C"
        const val HALF_WELFARE = "f_0C37EC32D2F94D46A06499E75CACAD54"
        const val HALF_WELFARE_SANDBOX = "f_19380AB92FC74334B122B249E108E958"

        fun getOrNull(): IABConfigProvider? {
            // The safe cast turns a null or wrongly typed router result into null instead of
            // throwing, so callers must handle a missing provider.
            return Router.getInstance().getProvider<IABConfigProvider?>(PATH) as? IABConfigProvider
        }


        /*
        * 获取AB key 标识
        * */
        fun getABKey(): String {
            // Joins ten identifiers with commas and no spaces in the order written here; adding an
            // experiment means appending its constant here and, if it has a sandbox twin, in
            // getABKeySandBox too.
            return FEEDBACK + "," + CHANNEL + "," + PLAY_OPT + "," + PLAY_URL_OPT + "," + JUMP_TO_COLLECT_PLAYER + "," + WORD_HIGHLIGHTING + "," + HALF_LOGIN_DIALOG + "," + HALF_WELFARE + "," + HOIST_INSERT_RECOMMEND+","+FEED_DIALOG_OPT
        }

        /*
        * 获取AB key 标识 sandbox
        * */
        fun getABKeySandBox(): String {
            // Builds the nine-entry sandbox list: PLAY_OPT and PLAY_URL_OPT are reused from
            // release, and no half-login-dialog identifier is included.
            return FEEDBACK_SANDBOX + "," + CHANNEL_SANDBOX + "," + PLAY_OPT + "," + PLAY_URL_OPT + "," + JUMP_TO_COLLECT_PLAYER_SANDBOX + "," + WORD_HIGHLIGHTING_SANDBOX + "," + HALF_WELFARE_SANDBOX+","+HOIST_INSERT_RECOMMEND_SANDBOX+","+FEED_DIALOG_OPT_SANDBOX
        }


        /*
        * 获取AB id 标识
        * */
        fun getABId(): String {
            // Evaluates to "auto_next,video_pop".
            return AUTO_NEXT + "," + POP
        }

        /*
        * 获取AB id 标识 sandbox
        * */
        fun getABIdSandBox(): String {
            // Same result as getABId.
            return AUTO_NEXT + "," + POP
        }

    }

    fun isChannelFirst(): Boolean

    fun isChannelSecond(): Boolean

    fun isChannelThird(): Boolean

    fun getABValue(key: String): String?

    fun isFeedBackExp():Boolean

    /**
     *
     * @Description 是否支持词语高亮
     * @Return true:支持，
     */
    fun isSupportWordHighLighting(): Boolean

    /**
     * 是否阻止半屏弹窗关闭
     */
    fun isForbidCloseHalfLoginDialog(): Boolean

    /**
     * 是否展示半屏弹窗 false:不展示 true：展示
     */
    fun isShowHalfLoginDialog(): Boolean

    /**
     * 插播提前到书架页推荐位
     */
    fun isHoistInsertToRecommend():Boolean

    fun isShowHalfWelfare():Boolean

    fun isCanShowPopFirstAndSecond():Boolean
    fun isCanShowPopThirdAndFourth():Boolean
    fun isSearchNewVersion():Boolean
    /**
     * 书架引导优化，是否走新逻辑
     */
    fun isFeedDialogOpt():Boolean
    /**
     * 是否优化 【跳转阅读器，点击收藏后，为唯一面板】
     */
    fun isJumpToCollectPlayerExperiment():Boolean
}
