package com.lorririo.sjd.callback;

/**
 * 同步异步  获取总积分数
 */
public interface JdTotalScoreListenter
{


    /**
     * 获取总积分回调
     *
     * @param currentScore 当前总积分
     */
     void jdGetTotalSore(int currentScore);


}
