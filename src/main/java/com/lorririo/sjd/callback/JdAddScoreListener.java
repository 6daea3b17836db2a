package com.lorririo.sjd.callback;

/**
 * 监听积分积分数 积分单位  积分描述
 *
 */
public interface JdAddScoreListener
{

    /**
     * 积分获得
     *
     * @param opcode     状态
     * @param tipPts     积分
     * @param unit       积分单位
     * @param summary    总积分
     * @param uniqueCode 标识符
     */
    void jdAddScoreSucceed(int opcode, int tipPts, String unit, String summary, String uniqueCode

    );

    /**
     * 积分到账失败回调
     */
    void jdAddScoreFaild(String requestId,String url,String error);

}
